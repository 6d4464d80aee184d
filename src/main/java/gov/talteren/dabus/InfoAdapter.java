/*
 * Renders each DaBusMenuItem as a row showing its title and icon, inflating activity_info_cell for
 * every position. The list it reads is the same one InfoActivity uses to resolve taps, so the row
 * order and the tap mapping always agree.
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

/**
 * The Class InfoAdapter is an ArrayAdapter that displays a list item that
 * contains a menu item's icon and title.
 */
public class InfoAdapter extends ArrayAdapter<DaBusMenuItem> {
	private final Context context;
	private final ArrayList<DaBusMenuItem> values;

	public InfoAdapter(Context context, ArrayList<DaBusMenuItem> values) {
		super(context, R.layout.activity_info_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.activity_info_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		ImageView logoView = (ImageView) rowView.findViewById(R.id.img_icon);
		DaBusMenuItem menuItem = values.get(position);
		titleView.setText(menuItem.getTitle());
		// getIcon must return a valid drawable resource id; every entry built in InfoActivity sets
		// one.
		logoView.setImageResource(menuItem.getIcon());
		return rowView;
	}
}
