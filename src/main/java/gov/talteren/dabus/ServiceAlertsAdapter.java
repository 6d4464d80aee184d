package gov.talteren.dabus;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;

/* ============================================
 * List adapter for the service alerts
 * ============================================ */
public class ServiceAlertsAdapter extends ArrayAdapter<HashMap<String,String>> {
  	/**
  	 * Each row map must hold the keys cause, effect, headerText, descrText and url, as
  	 * ServiceAlertsActivity fills them.
  	 */
  	private final Context context;
  	private final ArrayList<HashMap<String,String>> values;
  	
  	// Universal Image Loader
  	private ImageLoader imageLoader;
  	private DisplayImageOptions imageOptions;



  	/* ============================================
	 * ============================================ */
  	public ServiceAlertsAdapter(Context context, ArrayList<HashMap<String,String>> values) {
		super(context, R.layout.activity_service_alerts_cell, values);
		this.context = context;
		this.values = values;
		
	  	// Universal Image Loader set up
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
	} // End of ServiceAlertsAdapter()



	/* ============================================
	 * ============================================ */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.activity_service_alerts_cell, parent, false);
		HashMap<String,String> alertHashMap = values.get(position);

		//----------------------------------
		// Update the title
		//----------------------------------
		TextView duetoView = (TextView) rowView.findViewById(R.id.txt_due_to);
		String strCause = alertHashMap.get("cause");
		String strEffect = alertHashMap.get("effect");
		String strDueTo = strCause + "\n" + strEffect;
		duetoView.setText(strDueTo);

		//-----------------------------------------
		// Update the MsgTextView
		//-----------------------------------------
		TextView msgView = (TextView) rowView.findViewById(R.id.txt_msg);
		String strHeaderText = alertHashMap.get("headerText");
		String strDescrText = alertHashMap.get("descrText");
		String strMsg = strHeaderText + "\n\n" + strDescrText;
		// unescape decodes only decimal "&#n;" references and four named entities.
		String strCode = unescape(strMsg);
		msgView.setText(strCode);

		
		//--------------------------------
		// Download the image
		//--------------------------------
		String iconUrl = alertHashMap.get("url");
		Log.d("TweetsAdapter at: " + position, iconUrl);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img_icon);
		imageLoader.displayImage(iconUrl, imageView, imageOptions);
		int id = R.drawable.ic_icon_other1;
	    // A header of "construction" in any case wins over the cause test.
	    if (strHeaderText.equalsIgnoreCase("construction")) {
	    	id = R.drawable.ic_icon_construction1;
	    } else if (strCause.equalsIgnoreCase("unknown_cause")) {
	    	id = R.drawable.ic_icon_unknown1;
	    }
	    imageView.setImageResource(id);

		return rowView;
	} // End of getView()



	// ==============================================
	// Unscape the HTML
	// ==============================================
	public static String unescape(String s) {
	  // Decodes the first "&#n;" on each pass until none is left, e.g. "A&#66;C" becomes "ABC". If
	  // the number does not parse, as in "&#x41;", that entity stays and the search goes on after
	  // it. The char cast keeps only the low 16 bits, so 65601 gives 'A'.
	  int from = 0;
	  for (;;) {
	    int n = s.indexOf("&#", from);
	    if (n < 0) break;
	    int m = s.indexOf(";",n+2);
	    // A "&#" with no ";" after it ends decoding, but the named entities below still get
	    // replaced.
	    if (m < 0) break; // no match, fail
	    try {
	      s = s.substring(0,n) +
	            (char) Integer.parseInt(s.substring(n+2,m)) +
	            s.substring(m+1);
	    } catch (Exception e) { from = n + 2; }
	  }
	  s = s.replace("&quot;","\"");
	  s = s.replace("&lt;","<");
	  s = s.replace("&gt;",">");
	  // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
	  s = s.replace("&amp;","&");
	  return s;
	}

}; // End ServiceAlertsAdapter
