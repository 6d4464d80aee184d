/*
 * Builds one row per scheduled date from maps that hold scheduled_date and is_special strings.
 * Each getView call inflates a new cell and parses the date. It titles the row with the today
 * label when the date string matches today's, and with a long-form date otherwise. It asks CodeLib
 * for the subtitle and icon.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ArrivalDateScheduledAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	private final ArrayList<HashMap<String, String>> values;
	private CodeLib mCodeLib;
			 
			public ArrivalDateScheduledAdapter(Context context, ArrayList<HashMap<String, String>> values) {
				super(context, R.layout.activity_arrival_date_scheduled_list_cell, values);
				this.context = context;
				this.values = values;
				mCodeLib = new CodeLib(context);
			}
		 
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
		
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.activity_arrival_date_scheduled_list_cell, parent, false);
				TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
				TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
				ImageView iconView = (ImageView) rowView.findViewById(R.id.img_icon);
		 
				//Get data from an ArrayList every time when getView is executed with “position”
				HashMap<String, String> dateItemHashMap = values.get(position);
				// Both keys must be present, because toString on a missing value throws.
				String scheduled_date_str = dateItemHashMap.get("scheduled_date").toString();
				String is_special = dateItemHashMap.get("is_special").toString();
				// df1 is the server form, month/day/year without leading zeros; df2 gives the full
				// month name, a two-digit day and the year.
				DateFormat df1 = new SimpleDateFormat("M/d/yyyy");	
				DateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy");	
				Date scheduled_date = new Date();
				Date today = new Date();
				String today_str = "";
				
				//Convert to date
				try {
					// If parsing fails, scheduled_date keeps the current time and today_str stays
					// empty, so the title falls back to the long-form current date.
					scheduled_date =  df1.parse(scheduled_date_str);
					today_str = df1.format(today);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			
				//Title
				String title = "";
				// Today is found by string match, so a server date written with leading zeros
				// never equals today_str, even on the same day.
				if(today_str.equals(scheduled_date_str)){
					String todayLabel = context.getString(R.string.today);
					title = todayLabel;
				} else{
					title = df2.format(scheduled_date);
				}
				titleView.setText(title);
				
				//Subtitle
				String subtitle = mCodeLib.getArrivalDateSubtitle(scheduled_date, is_special, context);
				// CodeLib derives the subtitle from the parsed date and the is_special text, and
				// the icon from the parsed date alone.
				subtitleView.setText(subtitle);
				
				//Icon
				int icon = mCodeLib.getArrivalDateIcon(scheduled_date);
				iconView.setImageResource(icon);
		        
				return rowView;
			}
}
