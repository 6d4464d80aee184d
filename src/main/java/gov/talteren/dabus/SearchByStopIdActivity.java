/*
 * Searches bus stops by a numeric stop code and opens an arrival screen for the stop the user
 * taps. The keyboard's search or go action hands the typed text to onSearchClicked, which checks
 * connectivity and that the text parses as an int. It then starts a ReadSearchStopsTask, whose
 * worker thread downloads and parses the stop list into a DataServiceDAO. On the UI thread the
 * task either shows a dialog or refills mStopArrayList, the same list object the adapter displays,
 * so that list is changed in place and never reassigned. Results that arrive while the screen is
 * paused are parked in mPausedResult and replayed by onResume.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

public class SearchByStopIdActivity extends SherlockActivity {
    
    /**
     * Built over mStopArrayList in onCreate, so it reads that list directly and only needs
     * notifyDataSetChanged after the list is edited.
     */
    private SearchByStopAdapter mAdapter;
    /**
     * One map per stop with the string keys stop_lat, stop_lon, stop_code and stop_name; a list
     * row's position is its index here, which onItemClickTask relies on.
     */
    private ArrayList<HashMap<String, String>> mStopArrayList = new ArrayList<HashMap<String, String>> ();
    /**
     * Created during field initialisation with this activity; used for the connectivity check, the
     * warning and message dialogs, and the host part of the query URL.
     */
    private CodeLib mCodeLib = new CodeLib(this);
    private EditText mEditText;
    /**
     * True only between onResume and onPause. onPostExecute keeps results that arrive while the
     * screen is not in the foreground, and onResume shows them.
     */
    private boolean mIsActive = false;
    /**
     * Holds at most one result: a second task finishing while paused overwrites the first, and
     * onResume clears it after showing it.
     */
    private DataServiceDAO mPausedResult;

    private ListView mListView;
    /**
     * Assigned in onCreateOptionsMenu; the task shows it when a search starts and hides it only
     * when a result is actually displayed, so it stays visible while a result is parked.
     */
    private MenuItem mMenuProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(MainActivity.THEME); // have to be placed above super.onCreate
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_stop_id);
        
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEditText = (EditText) this.findViewById(R.id.editText1);
        mEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the search and go actions start a search and return true to consume the
                // event; any other action returns false so the default handling still runs.
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    EditText et = (EditText) v;
                    String value = et.getText().toString();
                    // The raw text is passed on unchecked; onSearchClicked decides whether it is a
                    // usable code.
                    onSearchClicked(value);
                    flag = true;
                }
                return flag;
            }
        });
        
        mListView = (ListView) this.findViewById(R.id.lst_stopListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position indexes mStopArrayList because the adapter shows that list in
                // order.
                onItemClickTask(position);
            }
        });
        mAdapter = new SearchByStopAdapter(this, mStopArrayList);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_search_by_stop_id, menu);
        mMenuProgress = menu.findItem(R.id.menu_progress);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home or Up button.
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
            // finished and it comes to the front instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            flag = true;
            break;
        default:
        	// Items this screen does not handle go to the superclass, and its answer is returned.
        	flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsActive must be true before the replay below, since onPostExecute checks it and would
        // otherwise park the result again.
        mIsActive = true;
        if (mPausedResult != null) {
            // Calling onPostExecute directly on a fresh task only reuses its display logic on the
            // UI thread; no download runs and this instance is never executed.
            new ReadSearchStopsTask().onPostExecute(mPausedResult);
            mPausedResult = null;
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // From here on, a task that finishes stores its result in mPausedResult instead of
        // touching the screen.
        mIsActive = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide animation applies to the transition the
        // back press just started.
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    /**
     * Offline input only gets a warning. Text that is not an int is silently ignored, so "", "12a"
     * or "9999999999" (past the int range) do nothing. Valid text goes into the URL exactly as
     * typed, so "1234" queries ...gsdsbsc?c=1234 and "-7" queries c=-7.
     */
    private void onSearchClicked(String value) {
        if (!mCodeLib.isOnline()) {
            String xml_title = getString(R.string.title_activity_search_by_stop_id);
            String xml_ok = getString(R.string.ok);
            mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
        } else if (isInteger(value)) {        
            ReadSearchStopsTask readSearchStopsTask = new ReadSearchStopsTask();
            readSearchStopsTask.execute(new String[] {"http://"+mCodeLib.getIp()+"/tb2s/query/gsdsbsc?c="+value});
        }
    }

    /**
     * True only when Integer.parseInt accepts the whole string; empty text, surrounding spaces,
     * decimals and values beyond the int range all give false.
     */
    public boolean isInteger(String num) {
        boolean flag = false;
        try {
            Integer.parseInt(num);
            flag = true;
        } catch(NumberFormatException e) {
            flag = false;
        }
        return flag;
    }
    
    /**
     * Offline taps only get a warning. Otherwise the keyboard is hidden, and the four fields of
     * the tapped stop are copied under the same keys into the extras of an ArrivalOptionActivity
     * intent, which starts with a slide-left animation.
     */
    private void onItemClickTask(int position) {
        if (!mCodeLib.isOnline()) {
            String xml_title = getString(R.string.title_activity_search_by_stop_id);
            String xml_ok = getString(R.string.ok);
            mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
        } else {        
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            HashMap<String, String> stopHashMap = mStopArrayList.get(position);        
            Bundle bundle = new Bundle();
            bundle.putString("stop_lat", stopHashMap.get("stop_lat"));
            bundle.putString("stop_lon", stopHashMap.get("stop_lon"));
            bundle.putString("stop_code", stopHashMap.get("stop_code"));
            bundle.putString("stop_name", stopHashMap.get("stop_name"));         
    
            Intent i = new Intent(this, ArrivalOptionActivity.class);        
            i.putExtras(bundle);
            startActivity(i);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);	
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * as an inner class it reads and writes the activity's fields directly. An AsyncTask instance
     * can be executed only once, so every search creates a new one.
     */
    private class ReadSearchStopsTask extends AsyncTask<String, Void, DataServiceDAO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mMenuProgress is set in onCreateOptionsMenu, so the menu must exist before a search
            // starts.
            mMenuProgress.setVisible(true);
        }
        
        @Override
        protected DataServiceDAO doInBackground(String... urls) {
            // Stays empty on success; any non-empty value makes onPostExecute show it and ignore
            // the list.
            String errMessage = "";
            String URL = urls[0];
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>> ();

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 3000;   // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;   // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // A new client per request, configured with both timeouts; a timeout surfaces as an
            // exception caught in one of the branches below.
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(URL);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Only status 200 is parsed; any other status leaves the list empty and reports
                // the failed-download string.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line endings, so the body is joined into one string
                        // without newlines before JSON parsing.
                        stringBuilder.append(line);
                    }
                    reader.close();
                    String result = stringBuilder.toString();                
                    JSONObject jsonObject = new JSONObject(result);
                    // The body must be an object with a "stops" array; a missing key or malformed
                    // JSON throws and ends in the generic Exception branch as "Exception: ...".
                    JSONArray jsonArray = jsonObject.getJSONArray("stops");
                    
                    // Every stop must have all four keys. If stop 3 lacks stop_name, getString
                    // throws and the two stops already collected stay in tempArrayList, but the
                    // error message makes onPostExecute discard them.
                    for (int n = 0; n < jsonArray.length(); n++) {
                      JSONObject stop = jsonArray.getJSONObject(n);
                      String stop_lat = stop.getString("stop_lat");
                      String stop_lon = stop.getString("stop_lon");
                      String stop_code = stop.getString("stop_code");
                      String stop_name = stop.getString("stop_name");
                     
                      HashMap<String, String> stopHashMap = new HashMap<String, String>();
                      stopHashMap.put("stop_lat", stop_lat);
                      stopHashMap.put("stop_lon", stop_lon);
                      stopHashMap.put("stop_code", stop_code);
                      stopHashMap.put("stop_name", stop_name);
                      tempArrayList.add(stopHashMap); 
                    }                
                } else {
                    String xml_failed_to_download_data = getString(R.string.failed_to_download_data);
                    errMessage = xml_failed_to_download_data;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                errMessage = "ClientProtocolException: "+e.getLocalizedMessage();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                errMessage = "SocketTimeoutException: "+e.getLocalizedMessage();
            } catch (IOException e) {
                e.printStackTrace();
                errMessage = "IOException: "+e.getLocalizedMessage();
            } catch (Exception e) {
                e.printStackTrace();
                errMessage = "Exception: "+e.getLocalizedMessage();
            }     
            // Reached after success and after every caught exception, since the last branch
            // catches all Exceptions, so the client's connections are released either way.
            client.getConnectionManager().shutdown();
            
            DataServiceDAO dsd = new DataServiceDAO();
            dsd.setErrMessage(errMessage);      
            dsd.setArrayList(tempArrayList);
            return dsd;
        }
  
        @Override
        protected void onPostExecute(DataServiceDAO dsd) {
            if (mIsActive ) {
                mMenuProgress.setVisible(false);
                String xml_title = getString(R.string.title_activity_search_by_stop_id);
                String xml_ok = getString(R.string.ok);                
                String errMsg = dsd.getErrMessage();

                // An error always wins over the list, even a partly filled one.
                if (errMsg.length() > 0) {
                    mCodeLib.showWarning(xml_title, errMsg, xml_ok);                
                } else {
                    ArrayList<HashMap<String, String>> tempArrayList = dsd.getArrayList();
                    String xml_data_not_available = getString(R.string.data_not_available);
                    // An empty result shows a notice and leaves the previous stops on screen.
                    if (tempArrayList.size() == 0) {
                        mCodeLib.showMessage(xml_title, xml_data_not_available, xml_ok);
                    } else {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                        // The list is emptied and refilled in place because the adapter holds this
                        // exact object; notifyDataSetChanged then redraws the rows.
                        mStopArrayList.clear();
                        mStopArrayList.addAll(tempArrayList);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                mPausedResult = dsd;
            }
        }           
    }
}
