/*
 * Lets the user type a headsign, looks up matching routes from a web service on a background task,
 * and lists them. Tapping a row opens a map activity for that route. A keyboard Search or Go
 * action calls onSearchClicked, which URL-encodes the text and runs ReadRouteTask. doInBackground
 * parses the XML reply into one map per route, keyed routeNum, shapeID, firstStop and headsign,
 * and wraps the rows and any error text in a DataServiceDAO. onPostExecute then shows a message or
 * refills the list that the adapter shares. A result that arrives while the activity is paused is
 * kept in mPausedResult and shown again from onResume.
 */
package gov.talteren.dabus;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchByRouteHeadsignActivity extends SherlockActivity {
	
	/**
	 * The same instance is handed to mAdapter, so it must be changed in place (clear, addAll) and
	 * never reassigned, or the list view would stop reflecting it.
	 */
	private ArrayList<HashMap<String, String>> mRouteArrayList = new ArrayList<HashMap<String, String>>();
	private ListView mListView;
	private SearchByRouteAdapter mAdapter;
	private CodeLib mCodeLib = new CodeLib(this);	
	private String xml_ok;
	private String xml_title;
	private EditText mEditText;
	/**
	 * Written by the background task with the first routeName and routeID in the reply; nothing in
	 * this class reads it.
	 */
	private HashMap<String, String> mRoutesXMLHeader;
	/**
	 * True between onResume and onPause; onPostExecute checks it to choose between updating the
	 * screen and parking the result.
	 */
	private boolean mIsActive = false;	
	/**
	 * Holds at most one parked result, so a second result arriving during the same pause
	 * overwrites the first.
	 */
	private DataServiceDAO mPausedResult;
    /**
     * Stays null until the options menu is created, which is why showProgressBar checks it first.
     */
    private MenuItem mMenuProgress; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	//
    	// Set up action bar.
    	//
    	setTheme(MainActivity.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_route_headsign);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
    	
        xml_title = getString(R.string.title_activity_search_by_route_headsign);
    	xml_ok = getString(R.string.ok); 
    	
    	mEditText = (EditText) findViewById(R.id.editText1);
    	mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				String value;				
				// Both the Search and Go keyboard actions start a search; any other action returns
				// false so the default handling still runs.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_GO)) {
					EditText et = (EditText)v;
					value = et.getText().toString();
	    			onSearchClicked(value);
					handled = true;					
				}
				
				return handled;
			}
    		
		});    	
    	
		mListView = (ListView)findViewById(R.id.lst_stopListView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		onItemClickTask(position);
        	}
        });		
		
		mAdapter = new SearchByRouteAdapter(this, mRouteArrayList);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 *  Inflate for ActionBarSherlock.
		 */
		getSupportMenuInflater().inflate(R.menu.activity_search_by_route_headsign, menu);
		// Kept so that the task's pre- and post-execute steps can show and hide the progress item.
		mMenuProgress = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
		        	Intent intent = new Intent(this, MainActivity.class);
		        	// CLEAR_TOP reuses an existing MainActivity in the back stack and finishes the
		        	// activities above it, instead of stacking a new copy.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(intent);
		        	result = true;					
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}	
	
    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        if (mPausedResult != null) {
            // Calling onPostExecute on a fresh task replays only the display logic on the UI
            // thread, with no new download; mIsActive is already true, so the result is not parked
            // again.
            new ReadRouteTask().onPostExecute(mPausedResult);
            // Cleared so the same result is not shown again on the next resume.
            mPausedResult = null;
        }
    }    
	
	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);		
	}		
	
	private void onSearchClicked(String value) {
		
		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			String encodedValue = null;
			try {
				// Escapes spaces and reserved characters for the query string, e.g. "King St"
				// becomes "King+St".
				encodedValue = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String route_headsign = encodedValue;
			ReadRouteTask readRouteTask = new ReadRouteTask();
			// Each search starts its own task, so several can be in flight, and whichever finishes
			// last sets the list.
			readRouteTask.execute(route_headsign);
		}
	}	
	
	private void onItemClickTask(int position) {
		
		if (!mCodeLib.isOnline()) {
			mCodeLib.showWarning(xml_title, R.string.network_is_not_online, xml_ok);
		} else {
			//
			// Hide the keyboard.
			//
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);			
			
			// The position indexes mRouteArrayList directly because the adapter is built on that
			// same list.
			HashMap<String, String> routeHashMap = mRouteArrayList.get(position);
			Bundle bundle = new Bundle();
			// These keys match the ones that doInBackground puts in each row map.
			bundle.putString("routeNum", routeHashMap.get("routeNum"));
			bundle.putString("shapeID",  routeHashMap.get("shapeID"));
			bundle.putString("firstStop",  routeHashMap.get("firstStop"));
			bundle.putString("headsign",  routeHashMap.get("headsign"));
			Intent i = new Intent(this, MapByRouteWithStopsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
	        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);			
		}
	}
	
    /*
     * Sets the progress bar visible or invisible.
     */
    public void showProgressBar(Boolean show) {
    	if (null != mMenuProgress) {
        	mMenuProgress.setVisible(show);
        } 
    }	
	
	private class ReadRouteTask extends AsyncTask<String, Void, DataServiceDAO> {
	    
		@Override	
	    protected void onPreExecute() {
    		showProgressBar(true);
        	super.onPreExecute();			
	    }
 	    
	    @Override
	    protected DataServiceDAO doInBackground(String... urls) {
	    	    	
	    	// Stays empty on success; onPostExecute treats any non-empty value as a failure to
	    	// report.
	    	String errMessage = "";
	    	String searchValue = urls[0];
	    	
	    	DataServiceDAO dsd = new DataServiceDAO();
	    	ArrayList<HashMap<String, String>> tempRoutesArrayList = new ArrayList<HashMap<String, String>>();	    	
	    	    		    	    	
			String URL = "http://api.thebus.org/route?key=YOUR_API_KEY&headsign=" + searchValue;
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 6 s and each read may wait up to 10 s; a read that runs
			// past its limit raises SocketTimeoutException, which is caught below.
			int timeoutConnection = 6000; 
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;   				
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			
			try {
				
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 skips parsing and yields the download-failed text with
				// an empty list.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					Document doc = null;
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();	
						doc = db.parse(in);  
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						// Rethrowing sends parser failures to the outer generic catch, which
						// reports them with the "Exception: " prefix.
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					
					doc.getDocumentElement().normalize();

					NodeList routesNodeList = doc.getElementsByTagName( "routes" );
					// Only the first routes element in the reply is used.
					Element routesElement = (Element) routesNodeList.item(0);

					// A routes element with a single child holds no route data.
					if (routesElement.getChildNodes().getLength() == 1) {
						// Marking the result as "info" makes onPostExecute show a plain message
						// rather than a warning; the thrown exception carries the localized text.
						dsd.setMessageType("info");
						String xml_data_not_available = getString(R.string.data_not_available);
						throw new Exception(xml_data_not_available);
					}					
					
					// routeName and routeID come from the first matching descendant of routes, and
					// each value is the text of that element's first child node.
					NodeList nodeList = routesElement.getElementsByTagName( "routeName" );	        
					Element element = (Element) nodeList.item(0);
					String routeName = element.getChildNodes().item(0).getNodeValue().toString();
					nodeList = routesElement.getElementsByTagName( "routeID" );	        
					element = (Element) nodeList.item(0);
					String routeID = element.getChildNodes().item(0).getNodeValue().toString();
					
					mRoutesXMLHeader = new HashMap<String, String>();				
					mRoutesXMLHeader.put("routeName", routeName);
					mRoutesXMLHeader.put("routeID",  routeID);

					// getElementsByTagName searches all descendants, so every route element
					// anywhere under routes becomes one row.
					nodeList = routesElement.getElementsByTagName( "route" );					
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element routeElement = (Element)nodeList.item(i);
						NodeList childNodeList = routeElement.getElementsByTagName("routeNum");				    
						Element lineElement = (Element) childNodeList.item(0);
						String routeNum = lineElement.getChildNodes().item(0).getNodeValue().toString();

						childNodeList = routeElement.getElementsByTagName("shapeID");				    
						lineElement = (Element) childNodeList.item(0);
						String shapeID = lineElement.getChildNodes().item(0).getNodeValue().toString();
						
						childNodeList = routeElement.getElementsByTagName("firstStop");				    
						lineElement = (Element) childNodeList.item(0);
						String firstStop = lineElement.getChildNodes().item(0).getNodeValue().toString();
						
						childNodeList = routeElement.getElementsByTagName("headsign");				    
						lineElement = (Element) childNodeList.item(0);
						String headsign = lineElement.getChildNodes().item(0).getNodeValue().toString();					
						
						HashMap<String, String> routesHashMap = new HashMap<String, String>();
						routesHashMap.put("routeNum", routeNum);
						routesHashMap.put("shapeID", shapeID);
						routesHashMap.put("firstStop", firstStop);
						routesHashMap.put("headsign", headsign);
						// Rows are gathered in a local list, so the shared list is only ever
						// changed on the UI thread.
						tempRoutesArrayList.add(routesHashMap);						
					}			
				} else {
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
					errMessage = xml_failed_to_download;
				}
				
			} catch (ClientProtocolException e) {
				// ClientProtocolException and SocketTimeoutException both extend IOException, so
				// their catches must come before the IOException catch to keep their own prefixes.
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
				// The no-match answer is shown as it is, without the prefix.
				errMessage = dsd.getMessageType().equals("info") ? e.getLocalizedMessage() : "Exception: " + e.getLocalizedMessage();
			}	   
			// Reached on every path that leaves the try, so the connection manager is always shut
			// down before returning.
			client.getConnectionManager().shutdown();
			
			// Both fields are set even on failure, so the list may be partial or empty whenever an
			// error is reported.
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempRoutesArrayList);				    
	    	return dsd;	    	
	    }  	    

	    @Override
	    protected void onPostExecute(DataServiceDAO dsd) {
	    	// While paused, the progress item stays visible and the result waits for onResume to
	    	// replay it.
	    	if (mIsActive) {
	    		showProgressBar(false);
	    		String errMsg = dsd.getErrMessage();
	    		if (errMsg.length() > 0) {
	    			// The message type alone picks the dialog, so an error carrying any other type
	    			// shows nothing.
	    			if (dsd.getMessageType().equals("warning")) {
	    				mCodeLib.showWarning(xml_title, errMsg, xml_ok);
	    			}
	    			if (dsd.getMessageType().equals("info")) {
	    				mCodeLib.showMessage(xml_title, errMsg, xml_ok);
	    			}	    			
	    		} else {
		    		ArrayList<HashMap<String, String>> tempRouteArrayList = dsd.getArrayList();
		    		// An empty list with no error, for example a routes element with several
		    		// children but no route elements, still gets the data-not-available message.
		    		if (tempRouteArrayList.size() == 0) {
		    			String xml_data_not_available = getString(R.string.data_not_available);
		    			mCodeLib.showMessage(xml_title, xml_data_not_available, xml_ok);
		    		} else {
					
						//
						// Hide the keyboard.
						//
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);					
						// Replaced in place and followed by notifyDataSetChanged, so the adapter
						// sees the new rows.
						mRouteArrayList.clear();
						mRouteArrayList.addAll(dsd.getArrayList());
						
						mAdapter.notifyDataSetChanged();		    		
		    		}
	    		}
	    	} else {
	    		// Kept for onResume; a later parked result replaces this one.
	    		mPausedResult = dsd;
	    	}
	    }
	}	
}
