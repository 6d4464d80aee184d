package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.transit.realtime.GtfsRealtime;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainActivity extends SherlockActivity {
	/**
	 * THEME is read at each onCreate, so a change affects only activities created afterward.
	 */
	public static int THEME = R.style.Theme_Sherlock;
	
	//UI elements
	private Button btn_nearby, btn_search, btn_favorites, btn_info;
	private TextView txt_alert;

	//Parameters
	private int mAlpha = 130;
	private Bundle mBundle;
	private CodeLib mCodeLib = new CodeLib(this);
	
	//Blink
	private AnimationDrawable mBlinkAnimation;
	private ImageView mImageView;
	
	//Variables
	private String mAlertMessage = null;
	private boolean mIsActive = false;
	private DataServiceDAO mPausedResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views inflated below already use
		// it.
		setTheme(THEME);
		super.onCreate(savedInstanceState);

		//Inflate Views
		setContentView(R.layout.activity_main);
		
		//Construct the bundle for Subtitle
		mBundle=new Bundle();
		// The activity title is passed as "subtitle" to every screen started from here.
		mBundle.putString("subtitle", getTitle().toString());
		
		//Button Styles
		btn_nearby = (Button) findViewById(R.id.btn_nearby_stops);
		// Alpha ranges from 0 to 255, so 130 leaves the button backgrounds about half opaque.
		btn_nearby.getBackground().setAlpha(mAlpha);
		
		btn_search = (Button) findViewById(R.id.btn_search_stop);
		btn_search.getBackground().setAlpha(mAlpha);
		
		btn_favorites = (Button) findViewById(R.id.btn_favorites);
		btn_favorites.getBackground().setAlpha(mAlpha);
		
		btn_info = (Button) findViewById(R.id.btn_information);
		btn_info.getBackground().setAlpha(mAlpha);
		
		//Alert Event
		txt_alert = (TextView) findViewById(R.id.txt_alert);
		txt_alert.setOnClickListener(new View.OnClickListener () {
		    public void onClick(View v) {
		    	//Startup an new activity
		    	Intent i = new Intent(v.getContext(), ServiceAlertsActivity.class);
		    	startActivity(i);
		    	// The slide transition has to follow startActivity to apply to that launch.
		    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		    }
		});

		//Load Alerts from Server
		if(mAlertMessage==null){
			//Instance of the Task
			ReadServiceAlertsTask readServiceAlertsTask = new ReadServiceAlertsTask();
				
			//Execute the Task
			readServiceAlertsTask.execute(new String[]{"http://webapps.thebus.org/transitdata/production/serviceAlerts/"});
		}
		
		//Eye Animation
		mImageView = (ImageView) findViewById(R.id.img_eyes);
		Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_alpha);
		mImageView.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				doOnAnimationEnd();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
	private void doOnAnimationEnd() {
    	mImageView = (ImageView) findViewById(R.id.img_eyes);
		// The layout must give img_eyes an AnimationDrawable, otherwise this cast fails.
		mBlinkAnimation = (AnimationDrawable) mImageView.getDrawable();
    	// Starting the animation is queued on the view's message queue instead of being called
    	// inline.
    	mImageView.post(new BlinkStarter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			new ReadServiceAlertsTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
    	
		//Check ConnectionAvailable
        if( !mCodeLib.isOnline() ){
        	mCodeLib.toastMakeText("Network connection is not available.");
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		mAlertMessage = savedInstanceState.getString("alert_message");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("alert_message", mAlertMessage);
	}
	
	public void btn_nearby_stops_onClick(View view) {
		// Nearby and search require a network. Favorites and information open without this check.
		if( !mCodeLib.isOnline() ){
			mCodeLib.showWarning("DaBus",R.string.network_is_not_online,"OK");
		}else{
			Intent i = new Intent(this, NearbyStopsActivity.class);
			//Include the subtitle
			i.putExtras(mBundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	public void btn_search_stop_onClick(View view) {
		if( !mCodeLib.isOnline() ){
			mCodeLib.showWarning("DaBus",R.string.network_is_not_online,"OK");
		}else{
			Intent i = new Intent(this, SearchMenuActivity.class);
			//Include the subtitle
			i.putExtras(mBundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	public void btn_favorites_onClick(View view) {
		Intent i = new Intent(this, FavoritesActivity.class);
		//Include the subtitle
		i.putExtras(mBundle);
		startActivity(i);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void btn_information_onClick(View view) {
		Intent i = new Intent(this, InfoActivity.class);
		//Include the subtitle
		i.putExtras(mBundle);
		startActivity(i);
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	//Starts the blinking of the eyes
	private class BlinkStarter implements Runnable {
		public void run() {
			mBlinkAnimation.start();
		}
	}
	
	//AsyncTask: download the service alerts and show one of them
	private class ReadServiceAlertsTask extends AsyncTask<String, Void, DataServiceDAO>{
		
		//Download and parse the GTFS-realtime alerts feed from the server.
		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			String URL = urls[0];
	    	String errMessage="";
	    	Date alertTimestamp;
	    	String headerText_str;
	    	String descrText_str;
	    	String cause_str;
	    	String effect_str;
	    	String url_str;
	    	
	    	// Create an ArrayList of HashMap
	    	final ArrayList<HashMap<String,String>> alertsArrayList = new ArrayList<HashMap<String,String>>();
			
			//Fetch the data from the remote server...
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 6000;
			// The connection must be set up within 6 seconds. Each later read may wait up to 10
			// seconds for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds 
			// which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			HttpGet httpGet = new HttpGet(URL);

			HttpResponse response;
			
			try {
				//Execute the GET and Place into Response
				response = client.execute(httpGet);
				
				//Check for 200, only parse on good connection...
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 response is parsed. Any other status leaves the list empty and sets a
				// localized failure message.
				if (statusCode == 200) {
					
					//Parse the input stream retrieved from the server.
					GtfsRealtime.FeedMessage feed = GtfsRealtime.FeedMessage.parseFrom(response.getEntity().getContent());
					// Determine how current let's get a timestamp from the Feed Header
					long timestamp_long = feed.getHeader().getTimestamp();
					// Convert the LONG to a Date
					alertTimestamp = new Date(timestamp_long*1000);
					// The feed header timestamp is in seconds, which is why it was multiplied by
					// 1000 to build the Date.
					Log.d("alerts.timestamp =>", alertTimestamp.toString());
					Log.d("................................",".............................");

					// Output the list of Alerts from the feed
					for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) { 
						Log.d("alerts.entry => ", entity.getId());
						GtfsRealtime.Alert alert = entity.getAlert();
						
						// Cause
						cause_str = alert.getCause().name();
						Log.d("alerts.cause => ", cause_str);
						
						// Effect
						effect_str = alert.getEffect().name();
						Log.d("alerts.effect => ", effect_str);
						
						//URL
						GtfsRealtime.TranslatedString url;
						url = alert.getUrl();
						// An alert may have no URL translation; it then gets an empty link.
						url_str = url.getTranslationCount() > 0 ? url.getTranslation(0).getText() : "";
						Log.d("alerts.url(0) => ", url_str);
					
						//Headertext
						headerText_str = "";
						GtfsRealtime.TranslatedString headerText;
						headerText = alert.getHeaderText();
						// Translations are joined with no separator, so a header in two languages
						// reads as one run-on string.
						for (int j = 0, count = headerText.getTranslationCount(); j < count; j++) {
							GtfsRealtime.TranslatedString.Translation trans = headerText.getTranslation(j);
							headerText_str += trans.getText();
							Log.d("alert.headerText: ", headerText_str);
						}
						
						//DescrText
						descrText_str = "";
						GtfsRealtime.TranslatedString descrText;
						descrText = alert.getDescriptionText();
						for (int k = 0, count = descrText.getTranslationCount(); k < count; k++) {
							GtfsRealtime.TranslatedString.Translation trans =
							descrText.getTranslation(k);
							Log.d("alert.descrText: ", trans.getText());
							descrText_str += trans.getText();
						}
						
						// The link is appended to the description, so the text cropped for the
						// banner and stored under descrText ends with it.
						descrText_str += "\n\n" + url_str;

						// Create a HashMap to load this data for one entry
						final HashMap<String, String> alertHash  = new HashMap<String,String>();
						// Every entry carries the feed header's timestamp, not a time of its own.
						alertHash.put("timestamp", alertTimestamp.toString());
						alertHash.put("headerText", headerText_str);
						alertHash.put("descrText", descrText_str);
						alertHash.put("cause", cause_str);
						alertHash.put("effect", effect_str);
						alertHash.put("url", url_str);
							
						// Add the entries to the list
						alertsArrayList.add(alertHash);
						
						Log.d("-------------------------","-------------------------");
					}//...End of for (FeedEntity entity..
				}//...200
				else{
					//Server returned a none 200.
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
					errMessage = xml_failed_to_download;
				}//...!200
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
			} catch(SocketTimeoutException e){
				e.printStackTrace();
				errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			} catch (Exception e){
				e.printStackTrace();
				errMessage = "Exception: " + e.getLocalizedMessage();
			}
			client.getConnectionManager().shutdown();
			
			//Populate DataServiceDAO
			DataServiceDAO dsd = new DataServiceDAO();
			// A result is always returned, even on failure, so onPostExecute never receives null.
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(alertsArrayList);
			return (dsd);
		}//...doInBackground
    	
		@Override
        protected void onPostExecute(DataServiceDAO dsd) {
			// A result that arrives while the activity is paused waits for onResume.
			if(mIsActive){
				String errMessage = dsd.getErrMessage();
				// An empty errMessage means success, because it starts as "" and is only set on a
				// non-200 status or an exception.
				if(errMessage.length()>0){
					mCodeLib.toastMakeText(errMessage);
				}else{
					ArrayList<HashMap<String, String>> mMsgArrayList = dsd.getArrayList();
					// With no alerts the banner keeps whatever text it already had.
					if (mMsgArrayList.isEmpty()) {
						return;
					}
					
					//Get Random Msg
					int min = 0, max=mMsgArrayList.size()-1;
					Random r = new Random();
					// The index lies between 0 and size-1. For example, 3 alerts give max 2 and
					// nextInt(3), which yields 0, 1 or 2. The list cannot be empty here because of
					// the check above.
					int i1 = r.nextInt(max - min + 1) + min;
					
					//Crop Random Msg
					String alertString = mMsgArrayList.get(i1).get("descrText");
					String header_text = "";
					// The text is cut to at most 60 characters. The "..." suffix below is added
					// even when nothing was cut.
					if (alertString.length()>60){
						header_text = alertString.substring (0, 60);
					} else {
						header_text = alertString;
					}
					header_text = "         >>> " + header_text + "... *** Tap Here for More ***";
					
					//Update UI
					txt_alert.setText(header_text);
				}//...errMessage
			} else {
				mPausedResult = dsd;
			}//...mIsActive
        }//...onPostExecute
	}//...ReadServiceAlertsTask

}//...End of MainActivity
