/*
 * Shows the scheduled service dates for one bus stop and opens the bus schedule for the date the
 * user taps. onCreate reads the stop from the intent extras, fills a one-row header list, binds an
 * empty date list to its adapter and starts ReadDateTask against the host from CodeLib. The task
 * downloads and parses the dates off the main thread. Its onPostExecute either shows a warning
 * with the error text or refills mDateArrayList in place. mIsActive and mPausedResult, set by
 * onResume and onPause, hold a result that arrives while the screen is paused until the screen
 * resumes.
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

public class ArrivalDateScheduledActivity extends SherlockActivity {

	private ListView mListView;
	private ListView mHeaderListView;
	private ArrayList<HashMap<String, String>> mHeaderArrayList;
	/**
	 * Shared with mAdapter by reference, so it is filled in place and never reassigned; clicks
	 * index it directly with the ListView position.
	 */
	private ArrayList<HashMap<String, String>> mDateArrayList = new ArrayList<HashMap<String, String>>();
	private ArrivalDateScheduledAdapter mAdapter;
	private CodeLib mCodeLib = new CodeLib(this);
	/**
	 * Intent extras, expected to carry stop_code, stop_name, stop_lat and stop_lon; they are shown
	 * here and copied to the next screen.
	 */
	private Bundle mStopBundle;
	/**
	 * Null until onCreateOptionsMenu runs, which is why showProgressBar checks it before use.
	 */
	private MenuItem mMenuProgress;
	/**
	 * True only between onResume and onPause. A download result that arrives while this is false
	 * is kept in mPausedResult, and onResume shows it.
	 */
	private boolean mIsActive = false;
	/**
	 * Latest result that arrived while paused; a newer one overwrites it, and onResume clears it
	 * after showing it.
	 */
	private DataServiceDAO mPausedResult;
	private ArrivalHeaderAdapter mHeaderAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrival_date_scheduled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mStopBundle = this.getIntent().getExtras(); 

		//Header
		mHeaderListView = (ListView)findViewById(R.id.lst_header);
		mHeaderArrayList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> headerHashMap = new HashMap<String, String>();
		String stopLabel = getString(R.string.stop) + " ";
		// Header title is the stop label, a space and the stop code; the subtitle is the stop
		// name.
		headerHashMap.put("title", stopLabel + mStopBundle.getString("stop_code"));
		headerHashMap.put("subtitle", mStopBundle.getString("stop_name"));
		// ArrivalHeaderAdapter reads this back with Integer.parseInt, so the drawable id is stored
		// as its decimal string.
		headerHashMap.put("icon", "" + R.drawable.ic_icon_stop);
		// The exact value no makes the header adapter hide the arrow and make the row
		// non-clickable.
		headerHashMap.put("show_arrow", "no");
		mHeaderArrayList.add(headerHashMap);
		mHeaderAdapter = new ArrivalHeaderAdapter(this, mHeaderArrayList); 
		mHeaderListView.setAdapter(mHeaderAdapter);

		//Dates
		mListView = (ListView)findViewById(R.id.lst_listView);
		mListView.setFastScrollEnabled(true); 
		mListView.setScrollingCacheEnabled(false);
		mAdapter = new ArrivalDateScheduledAdapter(this, mDateArrayList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the row position, and it maps straight onto mDateArrayList because the
				// header sits in its own ListView.
				onItemClickTask(arg2);
			}
		});
		
		ReadDateTask readDateTask = new ReadDateTask();
		// The download starts on every onCreate, and its result reaches the list only through
		// onPostExecute.
		readDateTask.execute("http://" + mCodeLib.getIp() + "/tb2s/query/gsdids");

	}

	private void onItemClickTask(int position){
		// Without a connection only a warning is shown and no screen is opened.
		if(mCodeLib.isOnline() == false){
			String titleText = getString(R.string.title_activity_arrival_date_scheduled);
			String okText = getString(R.string.ok);
			mCodeLib.showWarning(titleText, R.string.network_is_not_online, okText);
		} else{

			HashMap<String, String> dateHashMap = mDateArrayList.get(position);
			String selected_date = dateHashMap.get("scheduled_date");
			String is_special = dateHashMap.get("is_special");
	
			//Create a bundle to pass in
			Bundle bundle = new Bundle();
			// The four stop fields are copied forward so the next screen has the same stop, plus
			// the chosen date and its is_special flag as the server sent them.
			bundle.putString("stop_lat", mStopBundle.getString("stop_lat"));
			bundle.putString("stop_lon", mStopBundle.getString("stop_lon"));
			bundle.putString("stop_code", mStopBundle.getString("stop_code"));
			bundle.putString("stop_name", mStopBundle.getString("stop_name"));
			bundle.putString("selected_date", selected_date);
			bundle.putString("is_special", is_special);
			
			//Log Message
			Log.d("ArrivalDateScheduled", "selected_date=>" + selected_date);
			Log.d("ArrivalDateScheduled", "is_special=>" + is_special);
			
			//Prepare the intent
			Intent i = new Intent(ArrivalDateScheduledActivity.this, ArrivalBusScheduledActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out ); //animation type
					
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			// Replays the held result on the main thread through the same display path; mIsActive
			// is already true here, so the result is shown rather than held again.
			new ReadDateTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The reverse of the slide_left pair used when onItemClickTask opens the next screen, so
		// leaving mirrors entering.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_arrival_date_scheduled, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP goes back to an existing MainActivity in the task and closes
			// the screens above it instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showProgressBar(Boolean show) {
		if (mMenuProgress != null) {
			mMenuProgress.setVisible(show);
		}
	}

	/**
	 * Takes one URL and returns a DataServiceDAO whose error text is empty on success and
	 * non-empty on any failure.
	 */
	private class ReadDateTask extends AsyncTask<String, Void, DataServiceDAO> {
		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			
			StringBuilder stringBuilder = new StringBuilder();	
			String errMessage = "";
			String url = urls[0];
			ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();

			
			// Setting the Http Parms
			 HttpParams httpParameters = new BasicHttpParams();

			 // Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 6 * 1000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			 // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10 * 1000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			// A new client is made for each download; its connection manager is shut down after
			// the try block on success and after every caught failure.
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			
			try{
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// Any status other than 200 skips parsing and yields the localized download error
				// with an empty list.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();	
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;

					// Lines are joined without separators, which does not change the JSON because
					// line breaks can only sit between tokens.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}

					reader.close();
					
					// Expected body: an object with mainList, an array of objects that each hold
					// scheduled_date and is_special; a missing key throws JSONException, which the
					// last catch reports with the Exception: prefix.
					String responseString = stringBuilder.toString();
					
					//Convert the response String to a JSONObject
					JSONObject jsonObject = new JSONObject(responseString);

					//Convert the JSONObject to a JSONArray
					JSONArray jsonArray = jsonObject.getJSONArray("mainList");	

					//Get all the dates in the JSONArray
					for(int n = 0; n < jsonArray.length() ; n++)
					{
						JSONObject listItem = jsonArray.getJSONObject(n);

						//Read all the values in the JSONObject
						String scheduled_date = listItem.getString("scheduled_date") + "";
						String is_special = listItem.getString("is_special") + "";

						//Put the result in the HashMap
						HashMap<String, String> tempHashMap = new HashMap<String, String>();
						tempHashMap.put("scheduled_date", scheduled_date);
						tempHashMap.put("is_special", is_special);
						// If a later item fails, the items already added stay in the list, but the
						// non-empty error text makes onPostExecute ignore them.
						mArrayList.add(tempHashMap);		
					}

				} else {
					errMessage = getString(R.string.failed_to_download_data);
				}

				
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
			} catch (SocketTimeoutException e){
				// SocketTimeoutException and ClientProtocolException both extend IOException.
				// Their catches must stay above the IOException catch or the code does not compile.
				e.printStackTrace();
				errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
			}catch (IOException e) {
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			}catch (Exception e) {
				e.printStackTrace();
				errMessage = "Exception: " + e.getLocalizedMessage();
			}
			client.getConnectionManager().shutdown();
			
			DataServiceDAO dsd = new DataServiceDAO();
			// An empty errMessage is the success signal that onPostExecute tests with length().
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(mArrayList);
			return dsd;
		} 

		@Override
		protected void onPostExecute(DataServiceDAO dataServiceDAO){
			
			// If the screen was paused when the download finished, the result waits for onResume.
			if(mIsActive){
				
				//Hide the progress bar
				showProgressBar(false);

				//Check for errors
				String errMessage = dataServiceDAO.getErrMessage();

				// On any failure the dates already on screen stay as they are and only the warning
				// is shown.
				if(errMessage.length() > 0){
					String titleText = getString(R.string.title_activity_arrival_date_scheduled); 
					String okText = getString(R.string.ok); 
					mCodeLib.showWarning(titleText, errMessage, okText);
				}else {			
					// Clearing and adding into the same list keeps the reference the adapter
					// holds; assigning a new list would leave the adapter showing the old rows.
					mDateArrayList.clear(); //need to clean out the old list first
					mDateArrayList.addAll(dataServiceDAO.getArrayList());
					//Refresh the ListView
					mAdapter.notifyDataSetChanged();	
				}
			} else {
				// Held for onResume; a result held earlier is overwritten.
				mPausedResult = dataServiceDAO;
			}
		}
	}
}
