/*
 * Turns each video map in the activity's list into a row showing its title and subtitle. It holds
 * the same list object it was constructed with, so the owner's in-place changes, followed by
 * notifyDataSetChanged, appear here.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoMenuAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final ArrayList<HashMap<String, String>> values;
	private final Context context;

	public VideoMenuAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_video_menu_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_video_menu_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
		// position indexes the shared list, so it must be within that list's current size.
		HashMap<String, String> videoItem = values.get(position);

		titleView.setText(videoItem.get("title"));
		subtitleView.setText(videoItem.get("subtitle"));

		return rowView;
	}

}
