/*
 * Renders each tweet map built by TweetsActivity as one list row: the message text, the user name
 * with a reformatted date, and a profile image loaded asynchronously by Universal Image Loader.
 * The adapter holds the same list object that the activity fills, so changes show after
 * notifyDataSetChanged. unescape is a standalone helper that replaces numeric character references
 * and four named entities in a string.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.text.Html;
import android.util.Log;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TweetsAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Context context;
	/**
	 * The same list passed to super; getView reads rows from it by position.
	 */
	private final ArrayList<HashMap<String,String>> values;
	private ImageLoader imageLoader; 
	private DisplayImageOptions imageOptions; 
	
	// --------------------
	public TweetsAdapter(Context context, ArrayList<HashMap<String,String>> values) {
		super(context, R.layout.activity_tweets_cell, values);
		this.context = context;
		this.values = values;
		// Images
		imageLoader = ImageLoader.getInstance(); 
		// Configures the process-wide ImageLoader instance with default settings before any
		// displayImage call.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_icon_loading)          // Display Stub Image
		.showImageForEmptyUri(R.drawable.ic_icon_arrow)  // If Empty image found
		.cacheInMemory()                        // Cache image in memory
		.cacheOnDisc()                           // Cache image on disc
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)  // Image scale type
		.displayer(new RoundedBitmapDisplayer(3))  // Rounded image corner
		.build();
	}
	// --------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on each call; passing parent with false supplies layout params
		// without attaching the row.
		View rowView = inflater.inflate(R.layout.activity_tweets_cell, parent, false);
		// ---------------------------- begin
		HashMap<String, String> tweetHashMap = values.get(position);
		TextView msgView = (TextView) rowView.findViewById(R.id.txt_msg);
		String message = tweetHashMap.get("message");
		// fromHtml turns entities such as &amp; in the tweet text into plain characters.
		String decodedMessage = Html.fromHtml(message).toString(); 
		msgView.setText(decodedMessage);
		
		// Format date
		TextView createdByView = (TextView) rowView.findViewById(R.id.txt_created_by);
		String create_at_formatedString = "";
		try {
			// Matches the created_at form of day name, month name, day, time, numeric zone offset
			// and year. Locale.US keeps the English names parsable on devices set to other
			// languages. On ParseException the date part stays empty and the row still shows the
			// user name.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
			String create_at_string = tweetHashMap.get("created_at");
			Date create_at_date = dateFormat.parse(create_at_string);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy @h:mm aa", Locale.US);
			create_at_formatedString = sdf.format(create_at_date);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// -------------- end formating date
		createdByView.setText(new StringBuilder(String.valueOf(tweetHashMap.get("user_name")))
											.append("\n")
											.append(create_at_formatedString)
											.toString());
		String url = tweetHashMap.get("user_profile_image_url");		
		Log.d("TweetsAdapter at: " + position, url);
		
		ImageView iconView = (ImageView) rowView.findViewById(R.id.img_icon);
		// Loads asynchronously. The loading stub shows until the image arrives, and the arrow
		// drawable shows for a null or empty URL.
		imageLoader.displayImage(url, iconView, imageOptions);
		
		return rowView;
	}
	// --------------------
	public static String unescape(String s) {
		// Index where the next search for "&#" begins.
		int from = 0;
		while (true) {
			int n = s.indexOf("&#", from);
			if (n < 0)
				break;
			int m = s.indexOf(";", n + 2);
			if (m < 0)
				break;

			try {
				// After a replacement the loop searches again from the same from, because the
				// shorter string moves later text left; e.g. "a&#65;b" becomes "aAb". A reference
				// that fails to parse moves from past its "&#" so it is not retried forever.
				s = s.substring(0, n) + (char) Integer.parseInt(s.substring(n + 2, m)) + s.substring(m + 1);
			} catch (Exception e) {
				// An entity that isn't a decimal number stays as it is.
				from = n + 2;
			}
		}
		s = s.replace("&quot;", "\"");
		s = s.replace("&lt;", "<");
		s = s.replace("&gt;", ">");
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<".
		s = s.replace("&amp;", "&");
		return s;
	}

}
