/*
 * Shows a list of videos fetched as JSON from a server whose host comes from CodeLib, and opens a
 * detail screen for the tapped one. onCreate builds the list and starts ReadVideoItemTask. Its
 * doInBackground downloads the items and flattens them into a DataServiceDAO, and its
 * onPostExecute either shows the error text or refills mVideoItemArrayList and notifies the
 * adapter. The adapter holds that same list object, so the list is changed in place and never
 * reassigned. A result that arrives while the activity is paused is parked in mPausedResult and
 * delivered from onResume.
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

public class VideoMenuActivity extends SherlockActivity {

	private VideoMenuAdapter mAdapter;
	private ListView mListView;
	private MenuItem mMenuProgress;

	/**
	 * Each map is one video with the keys title, subtitle, videoDescr, videoUrl, videoId and
	 * imageId; the adapter reads this exact object, so it is only cleared and refilled.
	 */
	private ArrayList<HashMap<String, String>> mVideoItemArrayList = new ArrayList<HashMap<String, String>>();

	private CodeLib mCodeLib = new CodeLib(this);

	/**
	 * This is true only between onResume and onPause. onPostExecute uses it to keep results that
	 * arrive while the activity is not in the foreground for onResume.
	 */
	private boolean mIsActive = false;
	/**
	 * Result that onPostExecute held back while the activity was paused; onResume delivers it once
	 * and clears it, and a later paused result overwrites an earlier one.
	 */
	private DataServiceDAO mPausedResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_menu);

		// Enable Back button on the ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.lst_listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				onItemClickTask(position);
			}
		});
		mAdapter = new VideoMenuAdapter(this, mVideoItemArrayList);
		mListView.setAdapter(mAdapter);

		// Get device locale
		String country = getResources().getConfiguration().locale.getISO3Country();
		Log.d("Local1 -->", country);

		// Start download Video Items
		ReadVideoItemTask readVideoItemTask = new ReadVideoItemTask();
		readVideoItemTask.execute(new String[] { "http://" + mCodeLib.getIp() + "/tb2s/query/gvids2?locale=" + country });
		Log.d("url -->", "http://" + mCodeLib.getIp() + "/tb2s/query/gvids2?locale=" + country);
	}

	/**
	 * The index is used directly on mVideoItemArrayList, which matches the rows because the
	 * adapter wraps the same list. Without a connection only a warning is shown. The detail screen
	 * gets five of the six fields as extras; subtitle is not passed.
	 */
	public void onItemClickTask(int index) {
		if (!mCodeLib.isOnline()) {
			String xml_title = getString(R.string.title_activity_video_menu);
			String xml_ok = getString(R.string.ok);
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			HashMap<String, String> videoItem = mVideoItemArrayList.get(index);
			Bundle bundle = new Bundle();
			bundle.putString("title", videoItem.get("title"));
			bundle.putString("videoDescr", videoItem.get("videoDescr"));
			bundle.putString("videoUrl", videoItem.get("videoUrl"));
			bundle.putString("videoId", videoItem.get("videoId"));
			bundle.putString("imageId", videoItem.get("imageId"));

			// Open Video Detail activity
			Intent i = new Intent(this, VideoDetailActivity.class);
			i.putExtras(bundle);
			startActivity(i);

			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		// mIsActive is already true here, so the replayed onPostExecute applies the result instead
		// of parking it again.
		if (mPausedResult != null) {
			// A new task object is used only to run onPostExecute on the UI thread; it is never
			// executed, so no second download starts.
			new ReadVideoItemTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsActive = false;

		if (mMenuProgress != null) {
			mMenuProgress.setVisible(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_video_menu, menu);

		mMenuProgress = menu.findItem(R.id.menu_progress);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the back stack, the activities
				// above it, this one included, are finished rather than a new copy being stacked
				// on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes the URL as its only argument and returns a DataServiceDAO in every case; onPostExecute
	 * treats a non-empty error message as failure and ignores the list then.
	 */
	private class ReadVideoItemTask extends AsyncTask<String, Void, DataServiceDAO> {

		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			String errMessage = "";
			String URL = urls[0];
			StringBuilder stringBuilder = new StringBuilder();
			ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();

			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take at most 3000 ms, and each wait for data on the socket at most
			// 5000 ms; a timeout ends up in one of the catch blocks below.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					// readLine drops the line breaks, so the lines are joined without separators,
					// which the JSON parser does not need.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					reader.close();

					String result = stringBuilder.toString();

					JSONObject jsonObject = new JSONObject(result);
					// Expected shape is {"mainList": [[item, ...], [item, ...]]}; the groups are
					// flattened in order, so groups of 2 and 1 items give rows 0, 1 and 2. A
					// missing key in any item makes getString throw, and the generic catch then
					// fails the whole download.
					JSONArray mainArray = jsonObject.getJSONArray("mainList");

					for (int n = 0; n < mainArray.length(); n++) {
						JSONArray nestedArray = mainArray.getJSONArray(n);
						for (int m = 0; m < nestedArray.length(); m++) {
							JSONObject obj = nestedArray.getJSONObject(m);
							String title = obj.getString("title");
							String subtitle = obj.getString("subtitle");
							String videoDescr = obj.getString("videoDescr");
							String videoUrl = obj.getString("videoUrl");
							String videoId = obj.getString("videoId");
							String imageId = obj.getString("imageId");
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("title", title);
							hashMap.put("subtitle", subtitle);
							hashMap.put("videoDescr", videoDescr);
							hashMap.put("videoUrl", videoUrl);
							hashMap.put("videoId", videoId);
							hashMap.put("imageId", imageId);
							tempArrayList.add(hashMap);
						}
					}
				} else {
					// Any status other than 200, including other 2xx codes, is reported as a
					// failure.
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
			// Runs after success and after every caught failure, releasing the client's
			// connections.
			client.getConnectionManager().shutdown();

			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);

			return dsd;
		}

		@Override
		protected void onPostExecute(DataServiceDAO dsd) {
			// If Activity is not active then return
			if (!mIsActive) {
				// Parked until onResume replays it, so no dialog or list change happens while the
				// activity is in the background.
				mPausedResult = dsd;
				return;
			}
			if (mMenuProgress != null) {
				mMenuProgress.setVisible(false);
			}

			String errMsg = dsd.getErrMessage();
			// On error the current list stays as it was; any items parsed before the failure are
			// discarded.
			if (errMsg.length() > 0) {
				String xml_title = getString(R.string.title_activity_video_menu);
				String xml_ok = getString(R.string.ok);
				mCodeLib.showWarning(xml_title, errMsg, xml_ok);
			} else {
				// Clearing and refilling in place keeps the adapter's reference valid, and
				// notifyDataSetChanged redraws the rows.
				mVideoItemArrayList.clear();
				mVideoItemArrayList.addAll(dsd.getArrayList());

				mAdapter.notifyDataSetChanged();
			}
		}
	}

}
