/*
 * Adapter that draws each news-source row with its title, subtitle and an icon loaded
 * asynchronously from the row's image2xUrl. The constructor sets up the image loader singleton and
 * the display options once. getView inflates a row and passes the URL to the loader, which shows a
 * stub image until the real one arrives.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsMenuAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	/**
	 * The same list object the activity fills, so its changes appear after notifyDataSetChanged.
	 */
	private final ArrayList<HashMap<String, String>> values;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	public NewsMenuAdapter(Context context, ArrayList<HashMap<String, String>> values) {
		super(context, R.layout.activity_news_menu_cell, values);
		this.context = context;
		this.values = values;

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		
		// While loading, ic_icon_loading is shown, and a null or empty URL shows ic_icon_arrow.
		// Images are cached in memory and on disk, downsampled by powers of two, and drawn with
		// corners rounded by 3 pixels.
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_icon_loading)
		.showImageForEmptyUri(R.drawable.ic_icon_arrow)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.displayer(new RoundedBitmapDisplayer(3))
		.build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_news_menu_cell, parent, false);

		TextView titleTextView = (TextView) rowView.findViewById(R.id.txt_title);
		TextView subtitleTextView = (TextView) rowView.findViewById(R.id.txt_subtitle);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img_icon);

		HashMap<String, String> obj = values.get(position);

		// Every map must hold title and subtitle; if a key is absent, get returns null and
		// toString throws.
		titleTextView.setText(obj.get("title").toString());
		subtitleTextView.setText(obj.get("subtitle").toString());
		
		// The loader fetches on its own threads and sets the image on this row's ImageView when it
		// is ready.
		String url = obj.get("image2xUrl");		
		imageLoader.displayImage(url, imageView, imageOptions);

		return rowView;
	}
}
