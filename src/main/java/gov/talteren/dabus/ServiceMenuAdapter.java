/*
 * Renders each service-menu row map as a cell with its "title" and "subtitle" texts and a fixed
 * rider-alert icon. It reads from the same list object the activity passes in, so rows change when
 * that list is refilled and notifyDataSetChanged is called.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/* ============================================
 * List adapter for the service menu
 * ============================================ */
public class ServiceMenuAdapter extends ArrayAdapter<HashMap<String,String>> {
  	private final Context context;
  	/**
  	 * The caller's list itself, not a copy, so getView sees the activity's updates.
  	 */
  	private final ArrayList<HashMap<String,String>> values;



  	/* ============================================
	 * ============================================ */
  	public ServiceMenuAdapter(Context context, ArrayList<HashMap<String,String>> values) {
		super(context, R.layout.activity_service_menu_cell, values);
		this.context = context;
		this.values = values;
	} // End of ServiceMenuAdapter()



	/* ============================================
	 * ============================================ */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_service_menu_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
		ImageView logoView = (ImageView) rowView.findViewById(R.id.img_icon);
		// Every row map needs "title" and "subtitle", including the fixed first row; other keys
		// are ignored here.
		HashMap<String,String> menuItem = values.get(position);

		titleView.setText(menuItem.get("title").toString());
		subtitleView.setText(menuItem.get("subtitle").toString());
		// Every row gets the same drawable, whatever its map holds.
		logoView.setImageResource(R.drawable.ic_icon_rider_alert);
		
		return rowView;
	} // End of getView()

}; // End ServiceMenuAdapter
