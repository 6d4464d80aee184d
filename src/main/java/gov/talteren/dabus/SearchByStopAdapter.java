/*
 * Builds one list row per stop map, titled with the stop label followed by stop_code, subtitled
 * with stop_name, and showing a fixed stop icon. The list given to the constructor goes both to
 * ArrayAdapter and into values, so getView reads the same entries the adapter counts.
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

public class SearchByStopAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;

	public SearchByStopAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context,
				R.layout.activity_search_by_stop_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused; attachToRoot is false
		// so the ListView adds the row itself.
		View rowView = inflater.inflate(R.layout.activity_search_by_stop_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
		ImageView logoView = (ImageView) rowView.findViewById(R.id.logo);

		// Each map is expected to hold non-null stop_code and stop_name, since both are read with
		// toString.
		HashMap<String, String> stopHashMap = values.get(position); 

		// For example, a stop label "Stop" and a stop_code "1234" give the title "Stop 1234".
		String stopPrefix = context.getString(R.string.stop) + " ";
		titleView.setText(stopPrefix+stopHashMap.get("stop_code").toString());
		subtitleView.setText(stopHashMap.get("stop_name").toString());
		logoView.setImageResource(R.drawable.ic_icon_stop);

		return rowView;
	}
}
