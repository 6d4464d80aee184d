/*
 * Draws each scheduled arrival as a row with its 12-hour time text, an AM or PM icon, and a
 * disabled seek bar set to arrival_time_bar. Rows are read from the list given at construction, so
 * changes to that list appear after notifyDataSetChanged.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrivalTimeScheduledAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context						context;
	/**
	 * Holds the caller's own list instance, not a copy.
	 */
	private final ArrayList<HashMap<String,String>>	values;

	public ArrivalTimeScheduledAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_arrival_time_scheduled_list_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated for each position; convertView is not reused.
		View rowView = inflater.inflate(R.layout.activity_arrival_time_scheduled_list_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		ImageView iconView = (ImageView) rowView.findViewById(R.id.img_icon);
		SeekBar seekbarView = (SeekBar) rowView.findViewById(R.id.sbr_seekbar);

		HashMap<String, String> timeHashMap = values.get(position);
		String title = timeHashMap.get("arrival_time_12");
		// arrival_time_bar must be an integer string, or parseInt throws NumberFormatException.
		// The seek bar clamps the value to its own range.
		int arrival_time_bar = Integer.parseInt(timeHashMap.get("arrival_time_bar"));
		int icon = R.drawable.ic_icon_am;
		
		// Any title containing "PM" gets the PM icon; for example "1:05 PM" gets PM, and
		// everything else gets AM.
		if (title.contains("PM")) {
			icon = R.drawable.ic_icon_pm;
		}
		
		titleView.setText(title);
		iconView.setImageResource(icon);
		seekbarView.setProgress(arrival_time_bar);
		// Disabled so the bar only shows progress and cannot be dragged.
		seekbarView.setEnabled(false);
		
		return rowView;
	}
}
