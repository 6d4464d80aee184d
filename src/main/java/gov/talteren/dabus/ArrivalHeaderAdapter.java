/*
 * Renders the header rows of a stop screen from maps that carry title, subtitle, icon and
 * show_arrow strings. Each getView call inflates a fresh cell, sets the two texts and turns the
 * icon string back into a drawable id. When show_arrow equals no, it hides the arrow and turns off
 * clicks on the row.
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

public class ArrivalHeaderAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;
	 
			public ArrivalHeaderAdapter(Context context, ArrayList<HashMap<String, String>> values) {
				super(context, R.layout.activity_arrival_header_cell, values);
				this.context = context;
				this.values = values;
			}
		 
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
		
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.activity_arrival_header_cell, parent, false);
		 
				//Get data from an ArrayList every time when getView is executed with “position”
				HashMap<String, String> headerHashMap = values.get(position);
				
				//Title
				String title = headerHashMap.get("title");
				TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
		        titleView.setText(title);
		        
				//Subtitle
				String subtitle = headerHashMap.get("subtitle");
				TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
				subtitleView.setText(subtitle);
				
				//Icon
				String icon_str = headerHashMap.get("icon");
				// The icon value holds a decimal resource id; a missing or non-numeric value
				// throws NumberFormatException.
				int icon =  Integer.parseInt(icon_str);
				ImageView iconView = (ImageView) rowView.findViewById(R.id.img_icon);
				iconView.setImageResource(icon);
		        
				//Arrow
				String showArrow = headerHashMap.get("show_arrow");
				ImageView arrowView = (ImageView) rowView.findViewById(R.id.img_arrow);
				// show_arrow must be present. Any value other than no leaves the arrow as the
				// layout sets it. INVISIBLE keeps the arrow's space, so the texts do not shift.
				if(showArrow.equals("no")){
					arrowView.setVisibility(View.INVISIBLE);
					rowView.setClickable(false);
				}		        
			
				return rowView;
			}
}
