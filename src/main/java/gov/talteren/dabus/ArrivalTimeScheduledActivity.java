/*
 * Shows the scheduled arrival times of one route at one stop on a chosen date. onCreate reads the
 * stop, route and date from the launching intent's extras and builds up to three header rows
 * (stop, date, route). It then starts a ReadTimeTask, which fetches the trips as JSON from a URL
 * built from those values. The task turns each trip into a string map and returns it on the UI
 * thread, where it replaces the contents of the list shared with the time adapter. mIsActive is
 * set in onResume and cleared in onPause; it decides whether a result is shown at once or kept in
 * mPausedResult until the next onResume. Tapping the stop or route header opens
 * TrackingWithRouteOnlyActivity with the shape_id of the first loaded trip.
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
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class ArrivalTimeScheduledActivity extends SherlockActivity {
	/**
	 * Built with this activity; it supplies the server address, the date subtitle and icon, and
	 * the warning dialogs.
	 */
	private CodeLib					mCodeLib							= new CodeLib(this);
	
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	private MenuItem				mMenuProgress;
	/**
	 * True only between onResume and onPause; onPostExecute reads it to decide whether to show a
	 * result or store it.
	 */
	private boolean					mIsActive							= false;
	/**
	 * Holds a result that arrived while the activity was not active. Only the latest one is kept,
	 * and onResume replays and clears it.
	 */
	private DataServiceDAO			mPausedResult;

	private Bundle					mBundle;

	private ListView				mHeaderListView;
	private ArrayList<HashMap<String, String>>	mHeaderArrayList;
	private ArrivalHeaderAdapter	mHeaderAdapter;

	private ListView 				mListView;
	private ArrivalTimeScheduledAdapter	mAdapter;
	/**
	 * The adapter is given this same list instance, so it is refilled in place and never
	 * reassigned; reassigning it would leave the adapter showing the old list.
	 */
	private ArrayList<HashMap<String, String>>	mTimeArrayList						= new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, so that the inflated
		// views use it.
		setTheme(MainActivity.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrival_time_scheduled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get bundle.
		Intent i = getIntent();
		// The activity must be started with extras; every later getString call reads from this
		// bundle.
		mBundle = i.getExtras();

		mHeaderListView = (ListView) findViewById(R.id.lst_header);
		mHeaderArrayList = new ArrayList<HashMap<String, String>>();
		
		// Stop
		String stop_code = mBundle.getString("stop_code");
		String stop_name = mBundle.getString("stop_name");
		String is_special = mBundle.getString("is_special");
		
		HashMap <String, String> headerHashMap = new HashMap<String, String>();
		String xml_stop = getString(R.string.stop);
		headerHashMap.put("title", xml_stop + " " + stop_code);
		headerHashMap.put("subtitle", stop_name);
		// The drawable id is stored as a decimal string because every value in the row maps is a
		// String.
		headerHashMap.put("icon", "" + R.drawable.ic_icon_stop);
		headerHashMap.put("show_arrow", "yes");
		mHeaderArrayList.add(headerHashMap);
		
		// df1 reads the incoming month/day/year value without leading zeros; df2 writes it with
		// the full month name and a two-digit day for the date row.
		DateFormat df1 = new SimpleDateFormat("M/d/yyyy");
		DateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy");

		String selected_date_str = mBundle.getString("selected_date");		
		Date selected_date;
		// If parsing fails, the date row is skipped and the header has only the stop and route
		// rows. The raw selected_date_str is still sent to the server unchanged.
		try {
			selected_date = df1.parse(selected_date_str);
			String formated_date = df2.format(selected_date);
			
			headerHashMap = new HashMap<String, String>();
			headerHashMap.put("title", formated_date);
			// The subtitle depends on both the parsed date and the is_special flag passed by the
			// caller.
			String subtitle = mCodeLib.getArrivalDateSubtitle(selected_date, is_special, this);
			headerHashMap.put("subtitle", subtitle);
			
			int icon = mCodeLib.getArrivalDateIcon(selected_date);
			headerHashMap.put("icon", "" + icon);
			headerHashMap.put("show_arrow", "no");
			mHeaderArrayList.add(headerHashMap);
			
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		// Route
		String route_short_name = mBundle.getString("route_short_name");
		String trip_headsign = mBundle.getString("trip_headsign");
		
		headerHashMap = new HashMap<String, String>();
		String xml_route = getString(R.string.route);
		headerHashMap.put("title", xml_route + " " + route_short_name);
		headerHashMap.put("subtitle", trip_headsign);
		headerHashMap.put("icon", "" + R.drawable.ic_icon_route);
		headerHashMap.put("show_arrow", "yes");
		mHeaderArrayList.add(headerHashMap);
		
		mHeaderAdapter = new ArrivalHeaderAdapter(this, mHeaderArrayList);
		mHeaderListView.setAdapter(mHeaderAdapter);
		// Position 0 is the stop row and the last row is the route row. The date row has
		// show_arrow "no" and does not navigate. Both branches take shape_id from the first loaded
		// trip, so a tap before any trip has loaded does nothing.
		mHeaderListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						if (mTimeArrayList.isEmpty()) {
							return;
						}
						if (position == 0) {
							String shape_id = mTimeArrayList.get(0).get("shape_id");
							Bundle b = new Bundle();
							b.putString("route_short_name", mBundle.getString("route_short_name"));
							b.putString("trip_headsign", mBundle.getString("trip_headsign"));
							b.putString("shape_id", shape_id);
							b.putString("stop_lat", mBundle.getString("stop_lat"));
							b.putString("stop_lon", mBundle.getString("stop_lon"));
							b.putString("stop_code", mBundle.getString("stop_code"));
							b.putString("stop_name", mBundle.getString("stop_name"));
							b.putString("on_click", "stop");

							Intent i = new Intent(arg1.getContext(), TrackingWithRouteOnlyActivity.class);
							i.putExtras(b);
							startActivity(i);
							overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
						
						if (position == mHeaderArrayList.size() - 1) {
							String shape_id = mTimeArrayList.get(0).get("shape_id");
							
							Bundle b = new Bundle();
							b.putString("route_short_name", mBundle.getString("route_short_name"));
							b.putString("trip_headsign", mBundle.getString("trip_headsign"));
							b.putString("shape_id", shape_id);
							b.putString("stop_lat", mBundle.getString("stop_lat"));
							b.putString("stop_lon", mBundle.getString("stop_lon"));
							b.putString("stop_code", mBundle.getString("stop_code"));
							b.putString("stop_name", mBundle.getString("stop_name"));
							b.putString("on_click", "route");
							
							Intent i = new Intent(arg1.getContext(), TrackingWithRouteOnlyActivity.class);
							i.putExtras(b);
							startActivity(i);
							overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
					} 
				}
			);
		
		mListView = (ListView) findViewById(R.id.lst_listView);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		
		mAdapter = new ArrivalTimeScheduledAdapter(this, mTimeArrayList);
		mListView.setAdapter(mAdapter);
		
		String route_id = mBundle.getString("route_id");
		String url = "";
		try {
			Log.d("ArrivalTimeScheduledActivity.onCreate==>", url);
			// trip_headsign is URL-encoded as UTF-8 because it can hold spaces and reserved
			// characters; stop_code, route_id and the date are appended as they arrive.
			url = "http://" + mCodeLib.getIp() + "/tb2s/query/gsatds?stop_id=" + stop_code + "&route_id=" + route_id + "&trip_headsign=" + URLEncoder.encode(trip_headsign, "UTF-8") + "&selected_date=" + selected_date_str;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.d("ArrivalTimeScheduled", "url => " + url);

		// The download runs off the UI thread, and its result comes back through onPostExecute.
		ReadTimeTask readTimeTask = new ReadTimeTask();
		readTimeTask.execute(new String[] { url });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_arrival_time_scheduled, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		// The menu may be created after the task has finished, which is why showProgressBar
		// tolerates a null item.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret;

        switch (item.getItemId()) {
        case android.R.id.home:
            // CLEAR_TOP makes Up return to an existing MainActivity and finish the activities
            // above it, instead of stacking a new instance.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            ret = true;
            break;
        default:
        	ret = super.onOptionsItemSelected(item);
            break;
        }
		
        return ret;
	}

	public void showProgressBar(Boolean show) {
		if (mMenuProgress != null) {
			mMenuProgress.setVisible(show);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Gates onPostExecute. A result that arrived while paused is shown now.
		mIsActive = true;
		if (mPausedResult != null) {
			// A fresh task object is used only to reach onPostExecute directly on the UI thread;
			// no download runs. mIsActive is set first, so the result is displayed rather than
			// stored again.
			new ReadTimeTask().onPostExecute(mPausedResult);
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
		// The reversed slide animation mirrors the transition used when the tracking screen is
		// opened.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
  	/**
  	 * Failures are not thrown to the caller; they are reported through the DataServiceDAO's
  	 * errMessage, and an empty message means success.
  	 */
  	private class ReadTimeTask extends AsyncTask<String, Void, DataServiceDAO > {
  		protected DataServiceDAO doInBackground(String... urls) {
  			StringBuilder stringBuilder = new StringBuilder();
  			String errMessage = "";
  			// Only the first URL is used; onCreate always passes exactly one.
  			String URL = urls[0];
  			ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
			HttpParams httpParameters = new BasicHttpParams();
	
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			        
			try {
				HttpResponse response = client.execute(httpGet);
				
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				
				// Any status other than 200 returns the localized failure message with an empty
				// list.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					
					BufferedReader reader = new BufferedReader( new InputStreamReader(content));
					String line;
					// readLine drops line breaks and the lines are joined with nothing between
					// them. This does not harm JSON, because JSON strings cannot contain raw
					// newlines.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					
					reader.close();
					
					String result = stringBuilder.toString();
					JSONObject jsonObject;
					JSONArray jsonArray;
	
					jsonObject = new JSONObject(result);
					// The body must be an object with a "trips" array, and each element needs all
					// eight keys. A missing key throws a JSONException, which the generic catch
					// turns into an error message, so the partly filled list is then ignored.
					jsonArray = jsonObject.getJSONArray("trips");

					for (int n = 0; n < jsonArray.length(); n++) {
						JSONObject stop = jsonArray.getJSONObject(n);
						
						String service_id = stop.getString("service_id");
						String route_id = stop.getString("route_id");
						String trip_headsign = stop.getString("trip_headsign");
						String arrival_time = stop.getString("arrival_time");
						String arrival_time_12 = stop.getString("arrival_time_12");
						String arrival_time_bar = stop.getString("arrival_time_bar");
						String stop_id = stop.getString("stop_id");
						String shape_id = stop.getString("shape_id");
						
						HashMap<String, String> tempHashMap = new HashMap<String, String>();
						tempHashMap.put("service_id", service_id);
						tempHashMap.put("route_id", route_id);
						tempHashMap.put("trip_headsign", trip_headsign);
						tempHashMap.put("arrival_time", arrival_time);
						tempHashMap.put("arrival_time_12", arrival_time_12);
						tempHashMap.put("arrival_time_bar", arrival_time_bar);
						tempHashMap.put("stop_id", stop_id);
						tempHashMap.put("shape_id", shape_id);
						tempArrayList.add(tempHashMap);
						
						Log.d("ReadTimeTask", "arrival shape ID =>" + shape_id);
					}
				} else {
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
			// The client is shut down on every path, success or failure, releasing its
			// connections.
			client.getConnectionManager().shutdown();

  			DataServiceDAO dsd = new DataServiceDAO();
  			dsd.setErrMessage(errMessage);
  			dsd.setArrayList(tempArrayList);

  			return dsd;
	    }

  		protected void onPostExecute(DataServiceDAO dataServiceDAO) {
  			if (mIsActive) {
	  			showProgressBar(false);
	  			String errMessage = dataServiceDAO.getErrMessage();
	  			
				// On error the previously shown times stay as they are and only a warning dialog
				// appears.
				if (errMessage.length() > 0) {
					String xml_title = getString(R.string.title_activity_arrival_time_scheduled);
					String xml_ok = getString(R.string.ok);
					mCodeLib.showWarning(xml_title, errMessage, xml_ok);
				} else {
		  			// Clearing and refilling the shared list keeps the adapter's reference valid;
		  			// notifyDataSetChanged then redraws the rows.
		  			mTimeArrayList.clear();
		  			mTimeArrayList.addAll(dataServiceDAO.getArrayList());
		  			mAdapter.notifyDataSetChanged();
		  			if (mMenuProgress != null) {
		  				mMenuProgress.setVisible(false);
		  			}
				}
  			} else {
	  			// While paused, only the result is kept; onResume passes it back through this
	  			// method.
	  			mPausedResult = dataServiceDAO;
  			}
	    }
  	}
}
