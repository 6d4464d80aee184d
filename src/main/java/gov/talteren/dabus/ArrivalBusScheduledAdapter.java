/*
 * Turns each trip map into a list row for ArrivalBusScheduledActivity. The title is the localized
 * route label plus route_short_name, the subtitle is trip_headsign, and the icon is always the
 * route icon. The adapter keeps the activity's own list, so after the activity refills that list
 * and calls notifyDataSetChanged, the rows show the new trips.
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

public class ArrivalBusScheduledAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context							context;
	private final ArrayList<HashMap<String, String>>	values;

	/**
	 * Build an adapter object for a list view.
	 * 
	 * @param context
	 * @param values
	 */
	public ArrivalBusScheduledAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_arrival_bus_scheduled_list_cell, values);
		this.context = context;
		this.values = values;
	}

	/**
	 * Build a list view row.
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToRoot false gives the row the list's layout parameters
		// without adding it to the parent, which ListView does itself.
		View rowView = inflater.inflate(R.layout.activity_arrival_bus_scheduled_list_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
		ImageView iconView = (ImageView) rowView.findViewById(R.id.img_icon);

		HashMap<String, String> busHashMap = values.get(position);

		String routeLabel = context.getString(R.string.route);
		// If route_short_name were absent, string concatenation would show the label followed by
		// "null".
		String title = routeLabel + " " + busHashMap.get("route_short_name");
		String subtitle = busHashMap.get("trip_headsign");

		titleView.setText(title);
		subtitleView.setText(subtitle);
		iconView.setImageResource(R.drawable.ic_icon_route);

		return rowView;
	}
}
