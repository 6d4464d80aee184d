/*
 * Draws each DaBusMenuItem as a row with its title, subtitle and icon resource, inflating a new
 * cell on every getView call and reading the item at the given position from the list passed to
 * the constructor.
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

public class ArrivalOptionAdapter extends ArrayAdapter<DaBusMenuItem> {
    private final Context context;
    private final ArrayList<DaBusMenuItem> values;
     
    public ArrivalOptionAdapter(Context context, ArrayList<DaBusMenuItem> values) {
        super(context, R.layout.activity_arrival_option_cell, values);
        this.context = context;
        this.values = values;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.activity_arrival_option_cell, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
        TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
        ImageView logoView = (ImageView) rowView.findViewById(R.id.img_icon);
 
        //Get data from an ArrayList every time when getView is executed with “position”
        DaBusMenuItem menuItem = values.get(position);
		// Only the title, subtitle and icon are read here; the item's activity class name plays no
		// part in drawing the row.
		titleView.setText(menuItem.getTitle());
		subtitleView.setText(menuItem.getSubtitle());
		logoView.setImageResource(menuItem.getIcon());
 
        return rowView;
    }
}
