/*
 * Shows a service menu list whose first row opens the real-time alerts screen and whose other rows
 * open web pages. onCreate wires the list to ServiceMenuAdapter over mMenuArrayList and starts
 * ReadServiceMenuTask, which downloads JSON for the device's country on a background thread and
 * flattens it into row maps behind a fixed rider-alerts row. onPostExecute then refills the shared
 * list on the UI thread, or parks the result in mPausedResult while the activity is paused so
 * onResume can apply it. Taps go through onItemClickTask, which checks connectivity before
 * starting the next activity.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceMenuActivity extends SherlockActivity {
	/**
	 * Shared with the adapter as the same object; onPostExecute clears and refills it in place
	 * rather than replacing it, so the adapter keeps seeing the current rows.
	 */
	private ArrayList<HashMap<String,String>> mMenuArrayList = new ArrayList<HashMap<String,String>>();
	private ServiceMenuAdapter mAdapter;
	private ListView mListView;
	private CodeLib mCodeLib = new CodeLib(this);
	/**
	 * Set in onCreateOptionsMenu and null until the menu is built, which is why each use checks
	 * for null first.
	 */
	private MenuItem mMenuProgress;
	/**
	 * True only between onResume and onPause; a fetch finishing while paused waits for onResume.
	 */
	private boolean mIsActive = false;
	/**
	 * Result that arrived while paused; onResume applies it once and then clears it.
	 */
	private DataServiceDAO mPausedResult;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = (ListView) this.findViewById(R.id.lst_listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// ----------------------------------------
	  		// Something in the list is clicked
	  		// ----------------------------------------
			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1, int position, long arg3) {
				onItemClickTask(position);
			}
		});
		
		mAdapter = new ServiceMenuAdapter(this, mMenuArrayList);
		mListView.setAdapter(mAdapter);
		
		// ISO 3166 three-letter country code of the current locale, for example "USA", sent as the
		// locale query parameter.
		String country = getResources().getConfiguration().locale.getISO3Country();
		Log.d("Local1 -->", country);
		// The task runs off the UI thread; its result comes back through onPostExecute, possibly
		// only after a pause and resume.
		ReadServiceMenuTask readServiceMenuTask = new ReadServiceMenuTask();
		readServiceMenuTask.execute(new String[]{
			"http://" + mCodeLib.getIp() + "/tb2s/query/gsamids2?locale=" + country
		});
	} // End of onCreate()



	// --------------------------
	// ListView Cell is touched
	// ---------------------------
	public void onItemClickTask(int position) {
		// Offline taps only show a warning; this overload takes a string resource id, while
		// onPostExecute passes the message text.
		if (!mCodeLib.isOnline()) {
			String xml_title = getString(R.string.title_activity_service_menu);
			String xml_ok = getString(R.string.ok);
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			// Positions match mMenuArrayList indexes because the adapter renders that list
			// directly.
			HashMap<String,String> menuItem = mMenuArrayList.get(position);
			// Row 0 is the fixed rider-alerts row inserted by doInBackground; it has no htmlPage
			// key, so it opens the alerts activity instead of a web page, and every later row maps
			// to one JSON item.
			if (position == 0) {
			    //--------------------------------------------
			    // Invoke ServiceAlertsActivity
			    //--------------------------------------------
				Intent i = new Intent(this, ServiceAlertsActivity.class);
				startActivity(i);
		        // Slide-left entry animation, mirrored by the slide-right one in onBackPressed.
		        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			} else {
				//---------------------------------------------------------------
				// Invoke the WebBrowserActivity
				//---------------------------------------------------------------
				Bundle bundle = new Bundle();
				// The page URL is the host from mCodeLib.getIp() plus the item's htmlPage, so
				// htmlPage "a.html" gives the path /tbi/ServiceAlerts/a.html on that host.
				String url = "http://" + mCodeLib.getIp() + "/tbi/ServiceAlerts/" + menuItem.get("htmlPage");
				// The row title and the built URL travel as the "title" and "url" extras.
				bundle.putString("title", menuItem.get("title").toString());
				bundle.putString("url", url);
				Intent i = new Intent(this, WebBrowserActivity.class);
				i.putExtras(bundle);
				startActivity(i);
		        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			} 
		} // End of if

	} // End of onItemClickTask()



	// ============================================
	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			// Calls onPostExecute directly on a fresh task instance, on the UI thread, just to
			// reuse its display logic; mIsActive must be set first, or the call would only store
			// the result again.
			new ReadServiceMenuTask().onPostExecute(mPausedResult);
			// Cleared so a later resume does not apply the same result twice.
			mPausedResult = null;
		}
	}



	// ============================================
	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
		// The progress item is hidden on pause, so it stays hidden if the fetch result then
		// waits for onResume.
		if (mMenuProgress != null) {
			mMenuProgress.setVisible(false);
		}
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
	/* ============================================
	 * ============================================ */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_service_menu, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);

		return super.onCreateOptionsMenu(menu);
	}



	/* ============================================
	 * ============================================ */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow, enabled in onCreate by setDisplayHomeAsUpEnabled.
		case android.R.id.home:
			{
				//-----------------------------------------------------------
				// Return to the MainActivity, clearing the activities above it
				//-----------------------------------------------------------
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Returning true marks the event handled; other items fall through to super.
			return true; 

		default:
			return super.onOptionsItemSelected(item);
		} // End switch 

	} // End of onOptionsItemSelected()



	/* ==================================
	 * Background Thread
	 * ================================== */
	private class ReadServiceMenuTask extends AsyncTask<String, Void, DataServiceDAO> {

		/* ============================================
		 * Background Thread
		 * ============================================ */
		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			// Only the first URL is read; onCreate passes exactly one.
			String URL = urls[0];
			String errMessage = "";
			// Collects the body with line breaks dropped, since readLine strips them; JSON needs
			// no breaks between tokens.
			StringBuilder stringBuilder = new StringBuilder();
			ArrayList<HashMap<String,String>> tempArrayList = new ArrayList<HashMap<String,String>>();

			//----------------------------------
			// Set up HTTP Connection Timeouts
			// then Get the data
			//-------------------------------------
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 3000;  // 3 seconds
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;  // 5 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// A new client per run; its connection manager is shut down after the try block
			// whether the request succeeded or threw an Exception.
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 yields the generic download-failed message and no
				// rows.
				if (statusCode == 200) {
					//----------------------------------------
					// Convert json into a HashMap Array List
					//----------------------------------------
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					reader.close();
					String result = stringBuilder.toString();
					JSONObject jsonObject = new JSONObject(result);
					// Expected shape is {"mainList": [[item, ...], ...]}, an array of arrays of
					// item objects; a missing key makes getJSONArray or getString throw and ends
					// in the Menu Exception branch.
					JSONArray mainArray = jsonObject.getJSONArray("mainList");

					//------------------------------------------------
					// Insert the Rider Alerts first, then all the
					// menu items from the json
					//------------------------------------------------
					HashMap<String,String> hashMap = new HashMap<String,String>();
					String xml_rider_alert = getString(R.string.svcmenu_txt_rider_alerts);
					String xml_real_time_rider_alerts = getString(R.string.svcmenu_txt_real_time_rider_alerts);
					hashMap.put("title", xml_rider_alert);
					hashMap.put("subtitle", xml_real_time_rider_alerts);
					// The fixed row goes first so it lands at position 0, which onItemClickTask
					// treats specially.
					tempArrayList.add(hashMap);
					// Nested arrays are flattened in order: mainList [[a, b], [c]] yields rows
					// rider-alerts, a, b, c at positions 0 to 3.
					for (int  n=0; n < mainArray.length(); n++) {
						JSONArray nestedArray = mainArray.getJSONArray(n);
						for (int  m=0; m < nestedArray.length(); m++) {
							JSONObject obj = nestedArray.getJSONObject(m);
							String title = obj.getString("title");
							String subtitle = obj.getString("subtitle");
							String htmlPage = obj.getString("htmlPage");
							// getString throws if any of these six keys is missing, so one
							// incomplete item fails the whole menu.
							String account = obj.getString("account");
							String imageUrl = obj.getString("imageUrl");
							String image2xUrl = obj.getString("image2xUrl");
							// A new map per item; reusing one would make every row share the same
							// entries.
							hashMap = new HashMap<String,String>();
							hashMap.put("title", title);
							hashMap.put("subtitle", subtitle);
							hashMap.put("htmlPage", htmlPage);
							hashMap.put("account", account);
							hashMap.put("imageUrl", imageUrl);
							hashMap.put("image2xUrl", image2xUrl);
							tempArrayList.add(hashMap);
						} // End | M-Loop 
					} // End of for | N-Loop


				} else {
					//------------------------------
					// Failed to Download JSON string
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
				errMessage = "Menu Exception: " + e.getLocalizedMessage();
			}
			client.getConnectionManager().shutdown();


			//----------------------------------------------------------------
			// Populate the DataServiceDAO (Data Access Object)
			//----------------------------------------------------------------
			DataServiceDAO dsd = new DataServiceDAO();
			// An empty errMessage signals success to onPostExecute; any text means failure and the
			// rows are not shown.
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);
			return dsd;
		} // End of doInBackgroud()



		// --------------------------------------------
		// URL has been retrieved
		// --------------------------------------------
		@Override
		protected void onPostExecute(DataServiceDAO dsd) {
			// The progress item is hidden before the error check, so it goes away on failure too.
			if (mIsActive == true) {
				//----------------------------------------
				// Turn off the progress indicator
				//----------------------------------------
				if (mMenuProgress != null) {
					mMenuProgress.setVisible(false);
				}

				//------------------------------------------------
				// Did we get an error?  If yes, report it.
				//------------------------------------------------
				String errMsg = dsd.getErrMessage();
				// On failure the partial rows from doInBackground are ignored and the current list
				// is emptied before the warning.
				if (errMsg.length() > 0) {
					//------------------------------
					// Failed to Download the menu
					//------------------------------
					mMenuArrayList.clear();
					String xml_title = getString(R.string.title_activity_service_menu);
					String xml_ok = getString(R.string.ok);
					mCodeLib.showWarning(xml_title, errMsg, xml_ok);
				} else {
					//----------------------------------------
					// Populate Adapter
					//----------------------------------------
					mMenuArrayList.clear();
					mMenuArrayList.addAll(dsd.getArrayList());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Held for onResume, which applies it and then clears it.
				mPausedResult = dsd;
			}


			return;
		} // End onPostExecute()

	} // End of ReadServiceMenuTask()


}
