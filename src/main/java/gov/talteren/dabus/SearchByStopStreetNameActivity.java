/*
 * Searches bus stops by street name and opens an arrival screen for the stop the user taps. The
 * keyboard's search or go action passes the typed text to onSearchClicked, which, when online,
 * URL-encodes it and starts a ReadSearchStopsTask. That task downloads and parses the stop list on
 * a worker thread and returns it, together with an error message, in a DataServiceDAO. Back on the
 * UI thread the result becomes a dialog or replaces the contents of mStopArrayList, which is the
 * list the adapter draws. While the screen is paused, a finished result waits in mPausedResult
 * until onResume shows it.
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
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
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

public class SearchByStopStreetNameActivity extends SherlockActivity {
    
    /**
     * Reads mStopArrayList directly, so changes to that list appear after notifyDataSetChanged.
     */
    private SearchByStopAdapter mAdapter;
    /**
     * Each map holds stop_lat, stop_lon, stop_code and stop_name as strings; row positions in the
     * list view equal indexes here.
     */
    private ArrayList<HashMap<String, String>> mStopArrayList = new ArrayList<HashMap<String, String>> ();
    /**
     * Built at field initialisation with this activity; supplies the online check, the dialogs and
     * the host used in the query URL.
     */
    private CodeLib mCodeLib = new CodeLib(this);
    private EditText mEditText;
    /**
     * True only between onResume and onPause. Results that finish while the screen is paused wait
     * for onResume.
     */
    private boolean mIsActive = false;
    /**
     * Only the latest result is kept; onResume shows it once and sets this back to null.
     */
    private DataServiceDAO mPausedResult;

    private ListView mListView;
    /**
     * Found in onCreateOptionsMenu; visible from the start of a search until its result is
     * displayed, including while that result is parked.
     */
    private MenuItem mMenuProgress;
    
    /**
     * Loaded once in onCreate and reused by the warnings and by onPostExecute, so every dialog on
     * this screen shares the same title and button text.
     */
    private String xml_title, xml_ok;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(MainActivity.THEME); // have to be placed above super.onCreate
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_stop_street_name);
        
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read after setContentView but before any listener is attached, so the fields are ready
        // before any search or tap can run.
        xml_title = getString(R.string.title_activity_search_by_stop_street_name);
        xml_ok = getString(R.string.ok);   

        mEditText = (EditText) this.findViewById(R.id.editText1);
        mEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only search and go start a search and consume the event; other editor actions
                // return false and keep their default behaviour.
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    EditText et = (EditText) v;
                    String value = et.getText().toString();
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
                // The position maps straight to an index in mStopArrayList.
                onItemClickTask(position);
            }
        });
        mAdapter = new SearchByStopAdapter(this, mStopArrayList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_search_by_stop_street_name, menu);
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
            // If MainActivity is already in the task, CLEAR_TOP finishes what lies above it and
            // brings it forward rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            flag = true;
            break;
        default:
        	flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay, since onPostExecute would otherwise store the result again.
        mIsActive = true;
        if (mPausedResult != null) {
            // Only the display step of a new task instance runs here, on the UI thread; nothing is
            // downloaded.
            new ReadSearchStopsTask().onPostExecute(mPausedResult);
            mPausedResult = null;
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Results finishing after this are parked until the next onResume.
        mIsActive = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override follows super.onBackPressed so it affects the transition just started.
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    /**
     * Unlike the stop-code search, any text is accepted, including an empty string, which queries
     * ...gsdsbsn?sn= with no value.
     */
    private void onSearchClicked(String value) {
        if (!mCodeLib.isOnline()) {
            mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
        } else { 
            String encodedValue = null;
            try {
                // Encodes for a URL query in UTF-8: "Main St" becomes "Main+St" and "&" becomes
                // "%26", so the name cannot split the query. UTF-8 is a charset every Java
                // platform must support, so the catch below is not expected to run.
                encodedValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ReadSearchStopsTask readSearchStopsTask = new ReadSearchStopsTask();
            readSearchStopsTask.execute(new String[] {"http://"+mCodeLib.getIp()+"/tb2s/query/gsdsbsn?sn="+encodedValue});
        }
    }

    /**
     * True only if Integer.parseInt accepts the whole string, e.g. "42" or "-3"; "", " 42" and
     * "4.2" give false.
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
     * Offline taps show a warning; otherwise the keyboard is hidden and the tapped stop's four
     * fields are passed under their own keys to ArrivalOptionActivity.
     */
    private void onItemClickTask(int position) {
        if (!mCodeLib.isOnline()) {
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
     * Pre- and post-execute run on the UI thread and doInBackground on a worker; an AsyncTask
     * instance runs only once, so each search makes a new one.
     */
    private class ReadSearchStopsTask extends AsyncTask<String, Void, DataServiceDAO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Depends on mMenuProgress having been set when the options menu was created.
            mMenuProgress.setVisible(true);
        }
        
        @Override
        protected DataServiceDAO doInBackground(String... urls) {
            // An empty string means success; onPostExecute treats any other value as an error to
            // display.
            String errMessage = "";
            String URL = urls[0];
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>> ();

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 3000;   // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;   // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // A fresh client for each request; a connect or read timeout is turned into an error
            // message by the catch branches below.
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(URL);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Anything but status 200 yields the failed-download message and an empty list.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are appended without their line endings before the whole body is
                        // parsed as JSON.
                        stringBuilder.append(line);
                    }
                    reader.close();
                    String result = stringBuilder.toString();                
                    JSONObject jsonObject = new JSONObject(result);
                    // A body without a "stops" array, or one that is not valid JSON, throws and is
                    // reported through the generic Exception branch.
                    JSONArray jsonArray = jsonObject.getJSONArray("stops");
                    
                    // One stop missing any of the four keys makes getString throw, so the whole
                    // request is reported as failed even if earlier stops were read.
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
            // Runs after success or any caught exception, so connections are released in both
            // cases.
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
                String errMsg = dsd.getErrMessage();

                // The error message takes priority over any stops collected before the failure.
                if (errMsg.length() > 0) {
                    mCodeLib.showWarning(xml_title, errMsg, xml_ok);
                } else {
                    ArrayList<HashMap<String, String>> tempArrayList = dsd.getArrayList();
                    // With no matches, a notice is shown and the stops from the previous search
                    // stay listed.
                    if (tempArrayList.size() == 0) {
                        String xml_data_not_available = getString(R.string.data_not_available);                    
                        mCodeLib.showMessage(xml_title, xml_data_not_available, xml_ok);
                    } else {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                        // Cleared and refilled in place, not reassigned, because the adapter holds
                        // this list; the notify call redraws the view.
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
