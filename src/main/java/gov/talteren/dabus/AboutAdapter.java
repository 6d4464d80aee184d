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
 * Builds About rows from each DaBusMenuItem's title, icon and arrow visibility.
 */
public class AboutAdapter extends ArrayAdapter<DaBusMenuItem> {
	private final Context				context;
	private final ArrayList<DaBusMenuItem>	values;

	/**
	 * Instantiates a new about adapter.
	 * 
	 * @param context the context
	 * @param values the values
	 */
	public AboutAdapter(Context context, ArrayList<DaBusMenuItem> values) {
		super(context, R.layout.activity_info_cell, values);
		this.context = context;
		this.values = values;
	}

	/*************************************************************************************************
	 * Build a list view row.
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 *************************************************************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean isClickable = false;
		DaBusMenuItem item = values.get(position);

		LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_about_cell, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		ImageView logoView = (ImageView) rowView.findViewById(R.id.img_icon);
		ImageView arrowView = (ImageView) rowView.findViewById(R.id.img_arrow);

		titleView.setText(item.getTitle());
		logoView.setImageResource(item.getIcon());
		// getShowArrow holds a View visibility constant, which is used unchanged.
		arrowView.setVisibility(item.getShowArrow());
		if (item.getShowArrow() == View.INVISIBLE) {
			isClickable = true;
		}
		// A clickable row handles the touch itself, so the list's item click listener is not
		// called for rows whose arrow value is View.INVISIBLE.
		rowView.setClickable(isClickable);
		return rowView;
	}
}
