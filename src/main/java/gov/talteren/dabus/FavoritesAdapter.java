/*
 * Turns each stop map in the favorites list into a row. The title is the localized stop label plus
 * the stop code, the subtitle is the stop name, and the icon is always the same stop image. The
 * adapter keeps the list reference it was given, so changes the activity makes to that list appear
 * after notifyDataSetChanged.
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

/**
 * The Class FavoritesAdapter is an ArrayAdapter that displays a list item that
 * contains a favorite stop's code and name.
 */
public class FavoritesAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;

	public FavoritesAdapter(Context context,
			ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_favorites_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_favorites_cell,
				parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
		ImageView logoView = (ImageView) rowView.findViewById(R.id.logo);
		HashMap<String, String> stopHashMap = values.get(position);
		String string_stop = context.getString(R.string.stop) + " "; 
		// Every map must hold both stop_code and stop_name, since toString is called on each
		// value.
		titleView.setText(string_stop + stopHashMap.get("stop_code").toString());
		subtitleView.setText(stopHashMap.get("stop_name").toString());
		logoView.setImageResource(R.drawable.ic_icon_stop);
		return rowView;
	}
}
