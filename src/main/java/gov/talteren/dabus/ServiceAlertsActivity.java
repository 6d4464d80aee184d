package gov.talteren.dabus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.transit.realtime.GtfsRealtime;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Screen listing the GTFS-realtime service alerts, fetched once in onCreate. Rows live in
 * mAlertArrayList, which the adapter shares.
 */
public class ServiceAlertsActivity extends SherlockActivity {
	/**
	 * The adapter keeps this same list instance, so refreshes must clear and addAll into it rather
	 * than assign a new list.
	 */
	private ArrayList<HashMap<String,String>> mAlertArrayList = new ArrayList<HashMap<String,String>>();
	private ServiceAlertsAdapter mAdapter;
	private ListView mListView;
	private CodeLib mCodeLib = new CodeLib(this);
	private MenuItem mMenuProgress;
	/**
	 * True only between onResume and onPause. A fetch that finishes while paused is kept for
	 * onResume.
	 */
	private boolean mIsActive = false;
	private DataServiceDAO mPausedResult;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_alerts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = (ListView) this.findViewById(R.id.lst_List);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		mAdapter = new ServiceAlertsAdapter(this, mAlertArrayList);
		mListView.setAdapter(mAdapter);
		
		// One fetch per onCreate; nothing retries after an error.
		ReadServiceAlertsTask readServiceAlertsTask = new ReadServiceAlertsTask();
		readServiceAlertsTask.execute(new String[]{
			"http://webapps.thebus.org/transitdata/production/serviceAlerts/"
		});
		
	} // End of onCreate()


	// ============================================
	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			new ReadServiceAlertsTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
	}


	// ============================================
	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
	}

	
	/* ============================================
	 * Handles the hardware BACK-Button
	 * ============================================ */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}




//	===============================================
//	======== Action Bar Menu Related Stuf =========
//	===============================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_service_alerts, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}
	
	/* ============================================
	 * ============================================ */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			{
				//-----------------------------------------------------------
				// Return to the MainActivity, clearing the activities above it
				//-----------------------------------------------------------
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP finishes every activity above an existing MainActivity instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			return true; 

		default:
			return super.onOptionsItemSelected(item);
		} // End Switch
		
	} // End of onOptionsItemSelected()

	
	
	/* ==================================
	 * Background Thread
	 * ================================== */
	private class ReadServiceAlertsTask extends AsyncTask<String, Void, DataServiceDAO> {

		/* ============================================
		 * Background Thread
		 * ============================================ */
		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			String URL = urls[0];
			String errMessage = "";
			ArrayList<HashMap<String,String>> alertsArrayList = new ArrayList<HashMap<String,String>>();

			//----------------------------------
			// Set up HTTP Connection Timeouts
			// then Get the data
			//-------------------------------------
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 6000;  // 6 seconds
			// The connect limit is 6 s and the read limit is 10 s; the read limit applies to each
			// wait for data, not to the whole download.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;  // 10 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 is parsed. Any other status gives the failed_to_download message and
				// an empty list.
				if (statusCode == 200) {
					//----------------------------------------
					// Display the retrieve alerts
					//----------------------------------------
					GtfsRealtime.FeedMessage feed = GtfsRealtime.FeedMessage.parseFrom(response.getEntity().getContent());
					long timestamp_long = feed.getHeader().getTimestamp();
					// The feed header time is in seconds and Date takes milliseconds, e.g.
					// 1,400,000,000 s becomes 1,400,000,000,000 ms.
					Date timestamp = new Date(timestamp_long * 1000);
					Log.d("alerts.timestamp =>", timestamp.toString());
					Log.d("................................", ".............................");
					for(GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
						Log.d("alerts.entry => ", entity.getId());
						
						//---------------------------------------------------
						// Get the Alert Cause
						// Get the Alert Effect
						// Get the Alert URL
						// Get the Alert headerText
						// Get the Alert description
						//---------------------------------------------------
						GtfsRealtime.Alert alert = entity.getAlert();
						String cause_str = alert.getCause().name();
						Log.d("alerts.cause => ", cause_str);
						String effect_str = alert.getEffect().name();
						Log.d("alerts.effect => ", effect_str);
						GtfsRealtime.TranslatedString url = alert.getUrl();
						// An alert may have no url translation; it then gets an empty link.
						String url_str = url.getTranslationCount() > 0 ? url.getTranslation(0).getText() : "";
						Log.d("alerts.url(0) => ", url_str);
						
						//---------------------------------------------
						// Get the HeaderText
						//---------------------------------------------
						String headerText_str = "";
						GtfsRealtime.TranslatedString headerText = alert.getHeaderText();
						int count =  headerText.getTranslationCount();
						// Translations are joined with no separator, so "Detour" and "Desvío"
						// become "DetourDesvío".
						for (int i=0; i<count; i++) {
						    GtfsRealtime.TranslatedString.Translation trans = headerText.getTranslation(i);
						    headerText_str += trans.getText();
						    Log.d("alert.headerText: ", headerText_str);
						}

						//---------------------------------------------
						// Get the DescriptionText
						//---------------------------------------------
						String descrText_str = "";
						GtfsRealtime.TranslatedString descrText = alert.getDescriptionText();
						count =  descrText.getTranslationCount();
						for (int i=0; i<count; i++) {
						    GtfsRealtime.TranslatedString.Translation trans = descrText.getTranslation(i);
						    Log.d("alert.descrText: ", trans.getText());
						    descrText_str += trans.getText();
						}
						
						//---------------------------------------------
						// Combine the descrText + Url
						//---------------------------------------------
						descrText_str = descrText_str + "\n\n" + url_str;
						
						//---------------------------------------------
						// Create and Populate the Alert HashMap.
						// Populate the alertsArrayList
						//---------------------------------------------
						HashMap<String,String> alertHash = new HashMap<String,String>();
						// Every row carries the same feed-level timestamp, not a time for that
						// alert.
						alertHash.put("timestamp", timestamp.toString());
						alertHash.put("headerText", headerText_str);
						alertHash.put("descrText", descrText_str);
						alertHash.put("cause", cause_str);
						alertHash.put("effect", effect_str);
						alertHash.put("url", url_str);
						alertsArrayList.add(alertHash);
						Log.d("-------------------------", "-------------------------");
					} // End for
					
				} else {
					//------------------------------
					// Failed to Download the alerts feed
					//------------------------------
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
					errMessage = xml_failed_to_download;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			} catch (Exception e) {
				e.printStackTrace();
				errMessage = "Exception: " + e.getLocalizedMessage();
			}
			client.getConnectionManager().shutdown();

			// A DAO is always returned; an empty errMessage is the only sign of success.
			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(alertsArrayList);
			return dsd;
		} // End of doInBackgroud()
		

		/* ============================================
		 * Background Thread has now finished
		 * ============================================ */
		@Override
		protected void onPostExecute(DataServiceDAO dataServiceDAO) {
			// Runs on the UI thread; while paused the result is kept for onResume.
			if (mIsActive == true) {
				String errMessage = dataServiceDAO.getErrMessage();
				// The options menu may not exist yet when the task finishes.
				if (mMenuProgress != null) {
					mMenuProgress.setVisible(false);
				}
				// On error the earlier rows stay in place.
				if (errMessage.length() > 0) {
					//------------------------------
					// Failed to Download the alerts feed
					//------------------------------
					String xml_title = getString(R.string.title_activity_service_alerts);
					String xml_ok = getString(R.string.ok);
					mCodeLib.showWarning(xml_title, errMessage, xml_ok);
				} else {
				   	mAlertArrayList.clear();
					mAlertArrayList.addAll(dataServiceDAO.getArrayList());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				mPausedResult = dataServiceDAO;
			}
			return;
		} // End onPostExecute()
		
		
	} // End of ReadServiceAlertsTask()


}
