/*
 * Adapts a list of groups, each holding arrival rows, to an ExpandableListView. Group 0 rows show
 * only a route title; group 1 rows show a title, a subtitle, a background icon and a status icon
 * chosen from words in the subtitle that ExpandListArrival builds. Child views are recycled per
 * layout with a tag string, and any group the user collapses is expanded again at once. The groups
 * list is held by reference, so both addItem and the caller's own changes to that list decide what
 * the adapter shows.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpandListAdapter extends BaseExpandableListAdapter{
	private ArrayList<ExpandListGroup> groups;
	private Context context;
	/**
	 * The list view this adapter serves; it is used only to re-expand collapsed groups.
	 */
	private ExpandableListView expandList;

	public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups, ExpandableListView list) {
		this.context = context;
		this.groups = groups;
		expandList = list;
	}

	/**
	 * Groups are matched by equals, so a group equal to one already present receives the item;
	 * otherwise the group is appended at the end first and then given the item.
	 */
	public void addItem(ExpandListArrival item, ExpandListGroup group) {
		if(!groups.contains(group)) {
			groups.add(group);
		}
		int index = groups.indexOf(group);
		ArrayList<ExpandListArrival> ch = groups.get(index).getItems();		
		ch.add(item);
		groups.get(index).setItems(ch);		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<ExpandListArrival> chList = groups.get(groupPosition).getItems();
		return chList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child's id is its position within its group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		// Only groups 0 and 1 have a child layout; the tag set on each inflated view records which
		// layout it holds.
		ExpandListArrival arrival = (ExpandListArrival) getChild(groupPosition, childPosition);
		if (view == null) {
			if (groupPosition == 0){
				//then child layout of groupPosition=0
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.expandlist_child0_item, null);	
					view.setTag("GroupPosition=0");
			} 
			else if (groupPosition == 1){
				//then child layout of groupPosition=1
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.expandlist_child1_item, null);
					view.setTag("GroupPosition=1");
			}
			
			//else R.id.title of layout is not found, exception happens.
		} 
		
		// A recycled view may come from the other group, so the tag shows which layout it has, and
		// on a mismatch the right layout is inflated before any lookup by id; e.g. a group-0 view
		// offered for a group-1 row is replaced with a fresh group-1 view.
		if (view != null){
			String groupString = view.getTag().toString();
			if (groupString.contentEquals("GroupPosition=0") && groupPosition == 1){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.expandlist_child1_item, null);
					view.setTag("GroupPosition=1");
			}
			
			if (groupString.contentEquals("GroupPosition=1") && groupPosition == 0){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.expandlist_child0_item, null);	
					view.setTag("GroupPosition=0");
			}			
		}
		
		if (groupPosition == 0){
			
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			tvTitle.setText(arrival.getRouteTitle().toString());	
		}
		
		if (groupPosition == 1){
			//Title
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			tvTitle.setText(arrival.getTitle().toString());	
			
			// Subtitle may change anytime e.g. Bus 1503 - 10:13AM - in 2 mins - Arriving
			TextView tvSubtitle = (TextView) view.findViewById(R.id.subtitle);
			// The subtitle is rebuilt from the current time on each bind, so the minutes and
			// status change as the list is redrawn.
			String subtitle = arrival.getSubtitle(context).toString();
			tvSubtitle.setText(subtitle);	
			
			//icon on background
			ImageView ivImageBG = (ImageView) view.findViewById(R.id.image1);			
			ivImageBG.setImageResource(arrival.getBGImageId()); 
			
			//icon on foreground
			ImageView ivImageFG = (ImageView) view.findViewById(R.id.image2);
			
			//arrive
			if (subtitle.indexOf("Arriving") > 0){
				// The word is found past index 0, which holds because getSubtitle starts every
				// subtitle with the bus or NO GPS prefix; the checks run as Arriving, Arrived,
				// Departed, so the first word found decides the icon, flash and text colour.
				ivImageFG.setImageResource(arrival.getFGImageId("Arriving")); 
				// Load the animation like this
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.bus_arriving_flash);
				ivImageFG.startAnimation(animation);
				tvSubtitle.setTextColor(Color.parseColor("#ff0000"));
			}else if (subtitle.indexOf("Arrived") > 0){
				ivImageFG.setImageResource(arrival.getFGImageId("Arrived")); 
				// Load the animation like this
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.bus_arrived_flash);
				ivImageFG.startAnimation(animation);				
				tvSubtitle.setTextColor(Color.parseColor("#a22867"));
			}else if (subtitle.indexOf("Departed") > 0){
				// Departed and normal rows clear any flash left on a recycled image view, because
				// the arriving and arrived cases start one on every bind.
				ivImageFG.clearAnimation();
				ivImageFG.setImageResource(arrival.getFGImageId("Departed")); 
				tvSubtitle.setTextColor(Color.parseColor("#bebebe"));				
			}else{
				ivImageFG.clearAnimation();
				ivImageFG.setImageResource(arrival.getFGImageId("Normal"));
				tvSubtitle.setTextColor(Color.parseColor("#003366"));
			}
		}
		return view;	
	}	
	
	/**
	 * Posts the start to the image's message queue, so it runs later on the UI thread rather than
	 * during this call.
	 */
	public void startAnimation(final ImageView imageView){
		 imageView.post(new Runnable() {
		     public void run() {
		    	 Animation animation = AnimationUtils.loadAnimation(context, R.anim.bus_arriving_flash);
					imageView.startAnimation(animation);
		     }
		 });
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ExpandListArrival> chList = groups.get(groupPosition).getItems();
		return chList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {
		ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
		// Group headers share one layout, so any recycled view is reused as it is.
		if (view == null) {
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inf.inflate(R.layout.expandlist_group_item, null);	
		}
		TextView tv = (TextView) view.findViewById(R.id.tvGroup);
		
		tv.setText(group.getName());
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Expanding a group as soon as it collapses keeps every group open, so the user can't hide
		// a group's rows.
		expandList.expandGroup(groupPosition);
	}
}
