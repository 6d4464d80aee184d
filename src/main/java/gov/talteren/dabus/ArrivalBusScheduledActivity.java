/*
 * Shows the routes scheduled at one stop on a chosen date, and lets the user pick one to see its
 * times. onCreate reads the stop and date from the intent extras and builds a two-row header: the
 * stop, then the formatted date with a subtitle and icon from CodeLib. It then starts ReadBusTask,
 * which fetches JSON from the server, turns the "trips" array into maps, and returns them with an
 * error message in a DataServiceDAO. onPostExecute either shows the error or refreshes the list.
 * When the activity is paused, it stores the result in mPausedResult so that onResume can apply
 * it. Tapping a row forwards the route and stop extras to ArrivalTimeScheduledActivity.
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

public class ArrivalBusScheduledActivity extends SherlockActivity {

	private ListView								mListView;
	private ListView								mHeaderListView;
	private ArrivalBusScheduledAdapter				mAdapter;
	private ArrivalHeaderAdapter					mHeaderAdapter;
	private MenuItem								mMenuProgress;
	private CodeLib									mCodeLib			= new CodeLib(this);
	private ArrayList<HashMap<String, String>>		mBusArrayList		= new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>>		mHeaderArrayList;
	private Bundle									mDateBundle;
	/**
	 * True only between onResume and onPause; onPostExecute uses it to choose between showing a
	 * result and keeping it.
	 */
	private boolean									mIsActive			= false;
	/**
	 * Holds at most one undelivered result; onResume applies it and then clears it.
	 */
	private DataServiceDAO							mPausedResult;
	private String									warningTitle;
	private String									okButtonText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrival_bus_scheduled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		warningTitle = getString(R.string.title_activity_arrival_bus_scheduled);
		okButtonText = getString(R.string.ok);
		// onCreate assumes the extras exist and hold stop_code, stop_name, is_special and
		// selected_date; stop_lat and stop_lon are read later when a row is tapped.
		mDateBundle = getIntent().getExtras();
		mHeaderListView = (ListView) findViewById(R.id.lst_header);
		mHeaderArrayList = new ArrayList<HashMap<String, String>>();

		// Fill the first row in the table header.
		String stop_code = mDateBundle.getString("stop_code");
		String stop_name = mDateBundle.getString("stop_name");
		String is_special = mDateBundle.getString("is_special");

		HashMap<String, String> headerHashMap = new HashMap<String, String>();
		String stopLabel = getString(R.string.stop);
		headerHashMap.put("title", stopLabel + " " + stop_code);
		headerHashMap.put("subtitle", stop_name);
		// The maps hold only strings, so the drawable id is stored as its decimal text.
		headerHashMap.put("icon", "" + R.drawable.ic_icon_stop);
		headerHashMap.put("show_arrow", "no");
		mHeaderArrayList.add(headerHashMap);

		// Fill the second row in the table header.
		Date selected_date = new Date();
		// df1 accepts one- or two-digit month and day numbers from the extras; df2 writes the full
		// month name with a two-digit day.
		DateFormat df1 = new SimpleDateFormat("M/d/yyyy");
		DateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy");
		String selected_date_str = mDateBundle.getString("selected_date");
		// If parsing fails, the date row is skipped and the header shows only the stop row, but
		// the raw string is still used in the query below.
		try {
			selected_date = df1.parse(selected_date_str);
			String formated_date = df2.format(selected_date);
			headerHashMap = new HashMap<String, String>();
			headerHashMap.put("title", formated_date);

			// The subtitle depends on both the parsed date and the is_special flag passed in the
			// extras.
			String subtitle = mCodeLib.getArrivalDateSubtitle(selected_date, is_special, this);
			headerHashMap.put("subtitle", subtitle);

			int icon = mCodeLib.getArrivalDateIcon(selected_date);
			headerHashMap.put("icon", icon + "");
			headerHashMap.put("show_arrow", "no");
			mHeaderArrayList.add(headerHashMap);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		mHeaderAdapter = new ArrivalHeaderAdapter(this, mHeaderArrayList);
		mHeaderListView.setAdapter(mHeaderAdapter);

		mListView = (ListView) findViewById(R.id.lst_listView);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		// The adapter wraps mBusArrayList itself, so the list starts empty and later fills in
		// place.
		mAdapter = new ArrivalBusScheduledAdapter(this, mBusArrayList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				onItemClickTask(position);
			}
		});
		// stop_id takes the stop code and selected_date takes the date string exactly as it
		// arrived in the extras.
		String url = "http://" + mCodeLib.getIp() + "/tb2s/query/gsabdsb" + "?stop_id=" + stop_code + "&selected_date=" + selected_date_str;
		Log.d("ArrivalBusScheduledActivity.onCreate ==>", url);
		ReadBusTask readBusTask = new ReadBusTask();
		// The request runs off the UI thread, and the list stays empty until onPostExecute
		// delivers the trips.
		readBusTask.execute(url);
	}

	private class ReadBusTask extends AsyncTask<String, Void, DataServiceDAO> {

		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			StringBuilder stringBuilder = new StringBuilder();
			HttpClient client = null;
			HttpGet httpGet = null;
			String errMessage = "";
			// Only the first URL passed to execute is used.
			String URL = urls[0];
			ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();

			HttpParams httpParameters = new BasicHttpParams();
			// The connection may take up to 6 seconds and each read up to 10 seconds; a read
			// timeout ends in the SocketTimeoutException branch.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			client = new DefaultHttpClient(httpParameters);
			httpGet = new HttpGet(URL);

			// The catch order matters: ClientProtocolException and SocketTimeoutException are
			// subclasses of IOException and must come before it. JSON errors, such as a missing
			// "trips" key, fall through to the general Exception branch.
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 produces the generic download-failed message and an
				// empty list.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));

					String line;
					// Lines are joined without separators, which is harmless for JSON because line
					// breaks there are only whitespace.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					reader.close();
					String result = stringBuilder.toString();
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("trips");

					for (int n = 0; n < jsonArray.length(); n++) {
						JSONObject stop = jsonArray.getJSONObject(n);
						// getString throws if a key is absent, which stops the loop. The rows
						// parsed so far remain, but the error message is set, so onPostExecute
						// shows only the warning.
						String route_short_name = stop.getString("route_short_name") + "";
						String route_id = stop.getString("route_id") + "";
						String trip_headsign = stop.getString("trip_headsign") + "";
						HashMap<String, String> tempHashMap = new HashMap<String, String>();
						tempHashMap.put("route_short_name", route_short_name);
						tempHashMap.put("route_id", route_id);
						tempHashMap.put("trip_headsign", trip_headsign);
						mArrayList.add(tempHashMap);
					}
				} else {
					errMessage = getString(R.string.failed_to_download_data);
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
			// The catches do not return, so the connection manager is shut down on every path.
			client.getConnectionManager().shutdown();

			// A DAO is always returned: an empty error message means success, even when the list
			// has no trips.
			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(mArrayList);

			return dsd;
		}

		@Override
		protected void onPostExecute(DataServiceDAO dataServiceDAO) {
			// Results that arrive after onPause are kept, and onResume shows them.
			if (mIsActive) {
				// Hides the progress item; this is a no-op if the options menu has not been
				// created yet.
				showProgressBar(false);
				String errMessage = dataServiceDAO.getErrMessage();
				// On error the warning is shown and the current list is left untouched.
				if (errMessage.length() > 0) {
					mCodeLib.showWarning(warningTitle, errMessage, okButtonText);
				} else {
					// The list the adapter holds is refilled in place and then notified; assigning
					// a new list object would leave the adapter showing the old one.
					mBusArrayList.clear();
					mBusArrayList.addAll(dataServiceDAO.getArrayList());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				mPausedResult = dataServiceDAO;
			}
			return;
		}
	}

	/**
	 * The position indexes mBusArrayList, the same list the adapter displays.
	 */
	private void onItemClickTask(int position) {
		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning(warningTitle, R.string.network_is_not_online, okButtonText);
		} else {
			HashMap<String, String> busHashMap = mBusArrayList.get(position);
			Bundle bundle = new Bundle();
			// The three keys are put into every row by doInBackground, so these lookups find
			// values.
			bundle.putString("route_short_name", busHashMap.get("route_short_name").toString());
			bundle.putString("trip_headsign", busHashMap.get("trip_headsign").toString());
			bundle.putString("route_id", busHashMap.get("route_id").toString());

			// The stop and date extras are forwarded unchanged from the incoming bundle.
			bundle.putString("stop_lat", mDateBundle.getString("stop_lat"));
			bundle.putString("stop_lon", mDateBundle.getString("stop_lon"));
			bundle.putString("stop_code", mDateBundle.getString("stop_code"));
			bundle.putString("stop_name", mDateBundle.getString("stop_name"));
			bundle.putString("selected_date", mDateBundle.getString("selected_date"));
			bundle.putString("is_special", mDateBundle.getString("is_special"));

			Intent i = new Intent(this, ArrivalTimeScheduledActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		if (mPausedResult != null) {
			// onPostExecute is called directly on the UI thread to reuse its display logic.
			// mIsActive must already be true at this point, or the result would just be stored
			// again.
			new ReadBusTask().onPostExecute(mPausedResult);
			// Cleared so that a later resume does not show the same result again.
			mPausedResult = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here on, finished downloads are kept in mPausedResult instead of being shown.
		mIsActive = false;
	}

	/**
	 * Override the back button to slide out the animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_arrival_bus_scheduled, menu);
		// This stays null until the menu exists, which is why showProgressBar checks for null.
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity by finishing the activities above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				r = true;
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}
		return r;
	}

	/**
	 * Hide/Show the progress bar from action bar.
	 */
	public void showProgressBar(Boolean show) {
		if (mMenuProgress != null) {
			mMenuProgress.setVisible(show);
		}
	}
}
