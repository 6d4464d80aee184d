/*
 * Shows the recent timeline of one Twitter account, named by the "account" extra of the starting
 * intent, as a list. onCreate builds the timeline URL and starts ReadTweetsTask. On a background
 * thread the task first gets an application-only bearer token from getTokenString, then downloads
 * the JSON timeline and flattens each status into a string map. onPostExecute copies those maps
 * into mTweetsArrayList, which TweetsAdapter shares by reference, or shows a warning dialog if the
 * task reported an error. mIsActive and mPausedResult hold a finished result back while the
 * activity is paused, and onResume applies it.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetsActivity extends SherlockActivity {
	
	/**
	 * Extras of the launching intent, read once in onCreate; they must contain "account" or
	 * building the URL fails.
	 */
	private Bundle mMenuItemBundle;
	/**
	 * Backing list handed to TweetsAdapter in onCreate. The adapter keeps this same object, so new
	 * results are copied into it with clear and addAll; assigning a new list here would leave the
	 * adapter showing the old one.
	 */
	private ArrayList<HashMap<String, String>> mTweetsArrayList = new ArrayList<HashMap<String, String>>();
	private TweetsAdapter mAdapter;
	/**
	 * Progress item in the action bar, hidden when a result is applied; null until
	 * onCreateOptionsMenu has run.
	 */
	private MenuItem mMenuProgress;
	private ListView mListView;
	private CodeLib mCodeLib = new CodeLib(this);
	/**
	 * True only between onResume and onPause, so results that arrive while paused wait for
	 * onResume instead of being applied to a hidden screen.
	 */
	private boolean mIsActive = false;
	/**
	 * Result stored by onPostExecute while paused. onResume applies it once and clears it; a newer
	 * result arriving before then overwrites it.
	 */
	private DataServiceDAO mPausedResult;

	// ---------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweets);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mMenuItemBundle = getIntent().getExtras();
		
		mListView = (ListView) findViewById(R.id.lst_tweetsList);
		mListView.setFastScrollEnabled(true);		
		mListView.setScrollingCacheEnabled(false);
		mAdapter = new TweetsAdapter(this, mTweetsArrayList);
	     mListView.setAdapter(mAdapter);
	     
	     // The screen name goes into the query as given. count=20 asks for at most twenty
	     // statuses, and include_rts keeps retweets, which doInBackground unwraps.
	     String screenName = mMenuItemBundle.getString("account");
	     String tweetUrl = "https://api.twitter.com/1.1/statuses/user_timeline.json?include_entities=true&include_rts=true&screen_name="+screenName+"&count=20";
		 ReadTweetsTask readTweetsTask = new ReadTweetsTask();
		 // execute runs doInBackground off the UI thread, so both network calls, including
		 // getTokenString, stay off the screen's thread.
		 readTweetsTask.execute(tweetUrl);
		
	}
	//-----------------------------------------------
	@Override
    protected void onResume() {      
        super.onResume();     
        mIsActive = true;
        if (mPausedResult != null) {
            // Runs onPostExecute directly on the UI thread through a fresh task instance, so no
            // background work is repeated; it only uses the activity's fields. mIsActive is
            // already true here, so the result is applied rather than stored again.
            new ReadTweetsTask().onPostExecute(mPausedResult);
            // Cleared so a later resume does not apply the same result twice.
            mPausedResult = null;
        }
    }
	//-----------------------------------------------
	@Override
    protected void onPause() {      
        super.onPause();      
        mIsActive = false; 
    }
	// ---------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called right after the finish done by super.onBackPressed so the slide-right pair
		// replaces the default exit animation.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	// ---------------------------------------------------------
	// Requests an application-only bearer token; returns "<token_type> <access_token>" or null.
	public String getTokenString() {
		HttpClient httpclient = new DefaultHttpClient();
	    String uriString = "https://api.twitter.com/oauth2/token";
	    HttpPost httppost = new HttpPost(uriString);

	    //Add timeout settings
	    HttpParams httpParams = httppost.getParams();
	    // Timeouts of 10 s to connect and 15 s per read, longer than the timeline request's 3 s
	    // and 5 s.
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
	    int timeoutSocket = 15000;
	    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
	    
	    String urlEncodedConsumerKey = "";
	    String urlEncodedConsumerSecret = "";
	    String base64EncodedString = null;
	    try {
	    	// Key and secret are URL-encoded, joined with a colon, and the UTF-8 bytes are
	    	// Base64-encoded to form the Basic credentials sent to the token endpoint.
	    	urlEncodedConsumerKey = URLEncoder.encode("YOUR_CONSUMER_KEY", "UTF-8");
	    	urlEncodedConsumerSecret = URLEncoder.encode("YOUR_CONSUMER_SECRET", "UTF-8");
	    	String authString = urlEncodedConsumerKey + ":" + urlEncodedConsumerSecret;
	    	base64EncodedString = Base64.encodeBytes(authString.getBytes("UTF-8"));
		} catch (Exception e) {
		}
	    
	    httppost.setHeader("Authorization", "Basic "+base64EncodedString);
	    httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	    
	    HttpResponse response = null;
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // A grant_type=client_credentials form body asks for an application-only token.
        nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
	    try {
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	         response = httpclient.execute(httppost);
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	// On a failed request, null is returned before any response is read.
	    	return null;
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	return null;
	    }
	    
	    // The status code is only logged. A body of any status is parsed below, and if it lacks
	    // token_type or access_token, getString throws and null is returned.
	    Log.d("---- status Code", Integer.toString(response.getStatusLine().getStatusCode()));
		
		Log.d("====>starting", "entity.getContent");
		HttpEntity entity = response.getEntity();
	    StringBuilder sb = new StringBuilder();
		try {
			InputStream content = entity.getContent();
		    BufferedReader reader = new BufferedReader (new InputStreamReader(content,"UTF-8"),8);
		    String line;
		    while ((line = reader.readLine()) != null) {
		    	sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the client's connections after the body has been read in full; it runs whether
		// or not reading succeeded.
		httpclient.getConnectionManager().shutdown();
		
		String token_key = null;
		String result = sb.toString();
		try {
			JSONObject resp = new JSONObject(result);
			String token_type = resp.getString("token_type");
			Log.d("=======> token_type", token_type);
			String access_token = resp.getString("access_token");
			// Joins type and token with one space, e.g. type "bearer" and token "abc" give "bearer
			// abc", which doInBackground uses as the Authorization header as is.
			token_key = new StringBuilder(token_type)
													.append(" ")
													.append(access_token).toString();				
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		
		return token_key;
		
	}
	// --------------------------------------------------------
	private class ReadTweetsTask extends AsyncTask<String, Void, DataServiceDAO> {
		//---------------------------
		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			// Stays empty on success; onPostExecute treats any non-empty value as an error and
			// shows it instead of the list.
			String errMessage = "";
			String URL = urls[0];
			StringBuilder stringBuilder = new StringBuilder();
			ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
			
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			// A new token is requested on every run, synchronously on this background thread,
			// before the timeline request.
			String token_key = getTokenString();
			httpGet.setHeader("Authorization", token_key);
			httpGet.setHeader("Content-type", "application/json");
			
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only status 200 is parsed. Any other code sets the failed-to-download text and
				// leaves the list empty.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					reader.close();
					Log.d("------->json", stringBuilder.toString());
					
					String result = stringBuilder.toString();
					// The body is a JSON array of status objects. A missing field throws
					// JSONException, which the generic handler below turns into an error message,
					// so onPostExecute shows the error and drops any maps already built.
					JSONArray mainArray  = new JSONArray(result);
					for (int n = 0; n < mainArray.length(); n++) {
						JSONObject obj = mainArray.getJSONObject(n);
						// For "retweets", we pick up the "retweeted_status"
						JSONObject source;
						// isNull is true both when the key is absent and when it holds JSON null,
						// so a plain tweet uses obj itself and a retweet uses the original status
						// with its author.
						if (obj.isNull("retweeted_status")) {
							source = obj;
						} else {
							source = obj.getJSONObject("retweeted_status");
						}
						String created_at = source.getString("created_at");
						String message = source.getString("text");
						JSONObject user = source.getJSONObject("user");
						String user_name = user.get("name").toString();
						String user_screen_name = user.get("screen_name").toString();
						String user_profile_image_url = user.get("profile_image_url").toString();
						
						HashMap<String, String> tweet = new HashMap<String, String>();
						tweet.put("created_at", created_at);
						tweet.put("message", message);
						tweet.put("user_name", user_name);
						tweet.put("user_screen_name", user_screen_name);
						tweet.put("user_profile_image_url", user_profile_image_url);
						String xxx_profile_image_url = new StringBuilder("https://api.twitter.com/1/users/profile_image?screen_name=")
																						.append(user_screen_name)
																						.append("&size=bigger")
																						.toString();
						tweet.put("xxx_profile_image_url", xxx_profile_image_url);
						
						tempArrayList.add(tweet);
					}
					
				} else {
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
			        errMessage = xml_failed_to_download;	
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "News ClientProtocolException: " + e.getLocalizedMessage();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errMessage = "News SocketTimeoutException: " + e.getLocalizedMessage();
			}  catch (IOException e) {
				e.printStackTrace();
				errMessage = "News IOException: " + e.getLocalizedMessage();
			}  catch(Exception e) {
				e.printStackTrace();
				errMessage = "News Exception: " + e.getLocalizedMessage();
			}		
			// Reached on every path, since every exception is caught above.
			client.getConnectionManager().shutdown();
			
			// A result object is always returned; the error text and the list travel together to
			// onPostExecute.
			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);
			
			return dsd;
		}
		
		/**
		 * Runs on the UI thread. A non-empty error shows a warning and leaves the current list
		 * unchanged; otherwise the list contents are replaced.
		 */
		@Override
		protected void onPostExecute(DataServiceDAO dsd) {
			// Results that arrive while paused wait for onResume.
			if (mIsActive) {
				// Relies on onCreateOptionsMenu having run, since mMenuProgress is set only
				// there.
				mMenuProgress.setVisible(false);
				String errMsg = dsd.getErrMessage();
				if (errMsg.length() > 0) {
					String xml_title = getString(R.string.title_activity_tweets);
					String xml_ok = getString(R.string.ok);
					mCodeLib.showWarning(xml_title, errMsg, xml_ok);
				} else {
					// Clear and addAll keep the list object the adapter holds, then
					// notifyDataSetChanged redraws the rows.
					mTweetsArrayList.clear();
				    mTweetsArrayList.addAll(dsd.getArrayList());
				    mAdapter.notifyDataSetChanged();
				}			
			} else {
				// Held for onResume, which applies it once the activity is visible again.
				mPausedResult = dsd;
			}
		}
		
	}
	// ---- Menu --------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_news_menu, menu);
		// Stored for onPostExecute, which hides it once data or an error arrives.
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}
	// --------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// App icon in action bar clicked; go home
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to a MainActivity already in the task and finishes the activities
			// above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
