/*
 * Turns each search-menu row, a map of strings, into a cell view that shows its title and
 * subtitle.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMenuAdapter extends ArrayAdapter<HashMap<String, String>> 
{
	   private final Context context;
	   /**
	    * The caller's list; getView reads rows from it by position.
	    */
	   private final ArrayList<HashMap<String, String>> values;
	   private ImageLoader imageLoader;
	   private DisplayImageOptions imageOptions;
	 
	   public SearchMenuAdapter(Context context, ArrayList<HashMap<String, String>> values) 
	   {
	      super(context, R.layout.activity_search_menu_cell, values);
	      this.context = context;
	      this.values = values;
	      
	      // Initializes the shared ImageLoader with its default configuration. It builds display
	      // options with a loading stub, a fallback image for empty URIs, memory and disk caching,
	      // power-of-two downsampling and corners rounded by 3.
	      imageLoader = ImageLoader.getInstance();
	      imageLoader.init(ImageLoaderConfiguration.createDefault(context)); 
	      imageOptions = new DisplayImageOptions.Builder()
	     	.showStubImage(R.drawable.ic_icon_loading)
	     	.showImageForEmptyUri(R.drawable.ic_icon_arrow)
	     	.cacheInMemory()
	     	.cacheOnDisc()
	     	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	     	.displayer(new RoundedBitmapDisplayer(3))
	     	.build();
	   }
	 
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // Inflates a fresh row on every call without reusing convertView.
	      View rowView = inflater.inflate(R.layout.activity_search_menu_cell, parent, false);
	      TextView titleView = (TextView) rowView.findViewById(R.id.txt_title);
	      TextView subtitleView = (TextView) rowView.findViewById(R.id.txt_subtitle);
	      
	      HashMap<String, String> valueHashMap = values.get(position);
	      
	      // Both the title and subtitle keys must be present, since toString on a missing value
	      // throws NullPointerException.
	      titleView.setText(valueHashMap.get("title").toString());
	      subtitleView.setText(valueHashMap.get("subtitle").toString());
	 
	      return rowView;
	   }
}
