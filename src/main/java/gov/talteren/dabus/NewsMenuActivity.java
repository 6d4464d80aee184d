/*
 * Shows a list of news sources fetched from the server and opens a tweets screen for the row that
 * is tapped. onCreate wires the ListView to an adapter over mMenuArrayList and starts
 * ReadNewsMenuTask. That task downloads and flattens the JSON menu on a worker thread and returns
 * a DataServiceDAO holding either rows or an error message. onPostExecute applies that result on
 * the UI thread, or parks it in mPausedResult while the activity is paused so that onResume can
 * apply it later. A tap passes that row's account and image URLs to TweetsActivity in a Bundle.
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
import java.util.Locale;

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

public class NewsMenuActivity extends SherlockActivity {
	private CodeLib mCodeLib = new CodeLib(this);
	
	private ListView mListView;
	private NewsMenuAdapter mAdapter;
	/**
	 * Rows shown in the list, one map per source with keys title, subtitle, account, imageUrl and
	 * image2xUrl. The adapter is built on this same list object, so updates must change it in
	 * place rather than replace it.
	 */
	private ArrayList<HashMap<String, String>> mMenuArrayList = new ArrayList<HashMap<String, String>>();
	/**
	 * Progress item from the options menu; it stays null until onCreateOptionsMenu runs, so users
	 * check it for null.
	 */
	private MenuItem mMenuProgress;
	/**
	 * True only between onResume and onPause. Results that arrive while paused wait for onResume.
	 */
	private boolean mIsActive = false;
	/**
	 * Result that arrived while paused; onResume applies it once and clears it. Only one is kept,
	 * so a later result replaces an earlier one.
	 */
	private DataServiceDAO mPausedResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the views are inflated
		// with it.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.lst_newsMenuList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickTask(position);
			}
		});
		mAdapter = new NewsMenuAdapter(this, mMenuArrayList);
		mListView.setAdapter(mAdapter);
		
		// Three-letter ISO country code of the current locale, for example USA for en_US, sent as
		// the locale query parameter.
		String country = getResources().getConfiguration().locale.getISO3Country();
		Log.d("Local1 -->", country);
		
		ReadNewsMenuTask readNewsMenuTask = new ReadNewsMenuTask();
		
		String defLang = Locale.getDefault().getLanguage();
		Log.d("default lang ===>", defLang.toString());
		readNewsMenuTask.execute("http://" + mCodeLib.getIp() + "/tb2s/query/gtmids2?locale=" + country);
	}

	public void onItemClickTask(int position) {
		// With no network the tap only shows a warning and nothing is launched.
		if (!mCodeLib.isOnline())	mCodeLib.showWarning("News and Information", R.string.network_is_not_online, "OK");
		else {
			// The position indexes mMenuArrayList directly, which the adapter displays in the same
			// order.
			HashMap<String, String> obj = mMenuArrayList.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("account", obj.get("account"));
			bundle.putString("imageUrl", obj.get("imageUrl"));
			bundle.putString("image2xUrl", obj.get("image2xUrl"));

			Intent i = new Intent(this, TweetsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			// The slide animation is set right after startActivity so that it applies to this
			// transition.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		// Replays a result parked by onPostExecute while paused; mIsActive is already true here,
		// so this time the result reaches the list.
		if (mPausedResult != null) {
			new ReadNewsMenuTask().onPostExecute(mPausedResult);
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
		// Reverse slide, so going back mirrors the forward transition.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_news_menu, menu);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity in the back stack and finishes the
			// activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	
	private class ReadNewsMenuTask extends AsyncTask<String, Void, DataServiceDAO> {
		/**
		 * Runs on a worker thread and always returns a DataServiceDAO. errMsg stays empty on
		 * success; on any failure it holds the message, and the list holds whatever rows were
		 * parsed before the failure.
		 */
		protected DataServiceDAO doInBackground(String... urls) {
			String errMsg = "";
			ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
			
			String URL = urls[0];
			StringBuilder stringBuilder = new StringBuilder();
			HttpParams httpParameters = new BasicHttpParams();
			// The connection attempt times out after 3000 ms and each read after 5000 ms without
			// data, so an unreachable server fails within seconds.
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
			    // Only HTTP 200 is parsed; any other status produces the download-failed message
			    // and an empty list.
			    if (statusCode == 200) {
			    	HttpEntity entity = response.getEntity();
			    	InputStream content = entity.getContent();
			    	BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			    	String line;
			    	while((line = reader.readLine()) != null)	stringBuilder.append(line);
			    	reader.close();

			    	// readLine strips line breaks, so the body is joined into one string; JSON
			    	// parsing does not need them.
			    	String newsString = stringBuilder.toString();
			    	
			    	JSONObject jsonRoot = new JSONObject(newsString);
			    	// mainList is an array of arrays. Both levels are walked in order and
			    	// flattened into one list, so [[a,b],[c]] yields rows a, b, c. A missing key
			    	// or a wrong type throws and lands in the generic Exception branch.
			    	JSONArray jsonMainArray = jsonRoot.getJSONArray("mainList");
			    	for (int n = 0; n < jsonMainArray.length(); n++) {
						JSONArray jsonChildArray = jsonMainArray.getJSONArray(n);
						for (int m = 0; m < jsonChildArray.length(); m++) {
							JSONObject object = jsonChildArray.getJSONObject(m);
							String title = object.getString("title");
							String subtitle = object.getString("subtitle");
							String account = object.getString("account");
							String imageUrl = "http://" + mCodeLib.getIp() + object.getString("imageUrl");
				    		String image2xUrl = "http://" + mCodeLib.getIp() + object.getString("image2xUrl");
				    			    		
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("title", title);
							hashMap.put("subtitle", subtitle);
							hashMap.put("account", account);
							hashMap.put("imageUrl", imageUrl);
							hashMap.put("image2xUrl", image2xUrl);
							
							tempArrayList.add(hashMap);
				    	}
			    	}
			    } else	errMsg = getString(R.string.failed_to_download_data);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMsg = "ClientProtocolException: " + e.getLocalizedMessage();
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is a subclass of IOException, so its catch has to come
				// before the IOException one to get its own label.
				e.printStackTrace();
				errMsg = "SocketTimeoutException: " + e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = "IOException: " + e.getLocalizedMessage();
			} catch(Exception e) {
				e.printStackTrace();
				errMsg = "Exception: " + e.getLocalizedMessage();
			}
			// Runs on every path, success or failure, because all exceptions are caught above;
			// this releases the client's connections.
			client.getConnectionManager().shutdown();

			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMsg);
			dsd.setArrayList(tempArrayList);
			return dsd;
		}
	
		/**
		 * Runs on the UI thread, or directly from onResume for a parked result. An error shows a
		 * warning and leaves the current rows; success replaces the rows and notifies the adapter.
		 */
		protected void onPostExecute(DataServiceDAO dsd) {
			if (mIsActive) {
				if (mMenuProgress != null)	mMenuProgress.setVisible(false);
				String errMsg = dsd.getErrMessage();
				if (errMsg.length() > 0)	mCodeLib.showWarning("News Menu", errMsg, "OK");
				else {
					// clear plus addAll keeps the list object the adapter holds; assigning a new
					// list would leave the adapter showing the old rows.
					mMenuArrayList.clear();
					mMenuArrayList.addAll(dsd.getArrayList());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				mPausedResult = dsd;
			}
		}
	}
}
