/*
 * Adapter that draws each route result with a fixed route icon, a two-line title built from
 * routeNum and headsign, and a subtitle from firstStop, each text led by a localized prefix.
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

public class SearchByRouteAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	/**
	 * Backing list shared with the caller; getView indexes it by position.
	 */
	private final ArrayList<HashMap<String, String>> values;

	public SearchByRouteAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_search_by_route_cell, values);
		this.context = context;
		this.values = values;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_search_by_route_cell, parent, false);

		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
		ImageView logoImageView = (ImageView) rowView.findViewById(R.id.logo);

		HashMap<String, String> obj = values.get(position);
		String str = context.getString(R.string.route);
		// For routeNum 12 and headsign Downtown, the title is the route string, a space and 12,
		// with Downtown on a second line. A missing key prints as null through string
		// concatenation.
		titleView.setText(str + " " + obj.get("routeNum") + "\n" + obj.get("headsign"));
		
		str = context.getString(R.string.starting_at);
		subtitleView.setText(str + " " + obj.get("firstStop"));
		
		// The same drawable is used for every row.
		logoImageView.setImageResource(R.drawable.ic_icon_route);
		return rowView;
	}
}
