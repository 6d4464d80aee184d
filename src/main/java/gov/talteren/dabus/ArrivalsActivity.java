/*
 * Shows, for one bus stop passed in the launching intent's extras, an expandable list whose first
 * group holds the stop's routes and whose second holds its upcoming arrivals. onCreate starts a
 * one-time route download (a JSON array) and a first arrival download (XML). onResume then starts
 * a Timer that re-requests arrivals on the UI thread every 45 seconds until onPause cancels it.
 * Each download runs in an AsyncTask: the background step fetches over HTTP and packs rows or an
 * error message into a DAO, and onPostExecute updates the list on the UI thread. The loading flags
 * keep the refresh and progress menu items in step and block overlapping arrival downloads, while
 * mIsActive decides whether a finished result is shown, kept for onResume, or dropped.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArrivalsActivity extends SherlockActivity {
	//PROGRAM CONTROL BEGIN/////////////////////////////////////////////
	
	private boolean mRouteIsLoading = false;
	/**
	 * Set in onPreExecute and cleared in onPostExecute of the arrival task; while it is true,
	 * refreshListView starts nothing, so timer ticks and refresh taps during a download are
	 * ignored.
	 */
	private boolean mArrivalIsLoading = false;
	
	/**
	 * Created in onResume and cancelled in onPause, so arrivals refresh only while the activity is
	 * in front.
	 */
	private Timer timer;
	
	/**
	 * This is true only between onResume and onPause. Arrivals that arrive outside that window are
	 * dropped (onResume loads them again); the routes are kept for onResume.
	 */
	private boolean mIsActive = false;
	/**
	 * A route result that finished while paused; onResume replays it through onPostExecute and
	 * then clears it, and a later paused result replaces an earlier one.
	 */
	private DataServiceSimpleDAO mPausedResult;
	
	///PROGRAM CONTROL END/////////////////////////////////////////////
	
	
	
	//UI/XML/MENUS START//////////////////////////////////////////////
	private TextView mHeader;
	
	/**
	 * Adapter over mExpandGroupArrayList; its group positions 0 and 1 are the route group and the
	 * arrival group, which expandListOnChildClick relies on.
	 */
	private ExpandListAdapter mExpAdapter;
	private ExpandableListView mExpandListView;
   
	private ArrayList<ExpandListGroup> mExpandGroupArrayList;
	   
	private ArrayList<String> mRouteArrayList;
	/**
	 * Its name starts as a loading label, becomes the bus-routes title in fillRouteView, and is
	 * then overwritten by each arrival load with the travel direction.
	 */
	private ExpandListGroup mExpandRouteGroup0 = new ExpandListGroup();
	/**
	 * Child rows of the route group; fillRouteView adds one row per successful route load, holding
	 * the whole route list as text.
	 */
	private ArrayList<ExpandListArrival> mRouteList0 = new ArrayList<ExpandListArrival>();
	
	private ExpandListGroup mExpandArrivalGroup1 = new ExpandListGroup();
	/**
	 * Child rows of the arrival group; cleared and refilled on each successful arrival load, so a
	 * failed load leaves the previous rows in place.
	 */
	private ArrayList<ExpandListArrival> mArrivalList1 = new ArrayList<ExpandListArrival>();
		
	//UI/XML/MENUS END//////////////////////////////////////////////
	
	
	//GLOBAL VARIABLE/////////////////////////////////////////////
	private Bundle mStopBundle;
	private MenuItem mMenuRefresh;
	private MenuItem mMenuProgress;

	/**
	 * Written by the arrival task's background thread with the response's stop and timestamp, and
	 * read in onPostExecute to build the last-refresh label.
	 */
	private HashMap<String,String> mArrivalsDatasetInfo;
	///GLOBAL VARIABLE/////////////////////////////////////////////
	
	
	//CODE LIB/////////////////////////////////////////////
	private CodeLib mCodeLib;
	///CODE LIB/////////////////////////////////////////////
	
	
	//ACTIVITY ENTRY POINTS/////////////////////////////////////////////
	public ArrivalsActivity(){
		super();
		
		// Created here so the route task's clear and addAll always have a list to work on.
		mRouteArrayList = new ArrayList<String>();
		
		mCodeLib = new CodeLib(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(MainActivity.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrivals);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The extras are expected to hold stop_code, stop_name, stop_lat and stop_lon; they are
		// read here and again when an arrival is tapped.
		mStopBundle = this.getIntent().getExtras();
		
		mHeader = (TextView)findViewById(R.id.txt_header);
		mHeader.setTextColor(Color.BLACK);
		
		String stopLabel = getString(R.string.stop) + " ";
		mHeader.setText(stopLabel + mStopBundle.getString("stop_code")+"\n"+mStopBundle.getString("stop_name"));
		
		//EXPANDABLE LIST START//////////////////////////////////////////////
		mExpandGroupArrayList = new ArrayList<ExpandListGroup>();
				
		mExpandRouteGroup0.setName("");//name will get changed when Async Task completes
		mExpandRouteGroup0.setItems(mRouteList0);
		
		// Adding the route group first and the arrival group second fixes their positions at 0 and
		// 1.
		mExpandGroupArrayList.add(mExpandRouteGroup0);
		
		mExpandArrivalGroup1.setName("");
		mExpandArrivalGroup1.setItems(mArrivalList1);		
		
		mExpandGroupArrayList.add(mExpandArrivalGroup1);
		        
		mExpandListView = (ExpandableListView) findViewById(R.id.lst_arrivals);
		mExpAdapter = new ExpandListAdapter(ArrivalsActivity.this, mExpandGroupArrayList, mExpandListView);		 
		
		mExpandListView.setAdapter(mExpAdapter);
		
		//expand all options
		expandAllGroups(mExpAdapter); 
		
		mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {				
				//for route view do nothing
				expandListOnChildClick(groupPosition, childPosition);
		        
		        // Returning false reports the click as not handled.
		        return false;
		    }
		});  
		//EXPANDABLE LIST END//////////////////////////////////////////////
		
				
		//COMPLETE DATA AFTER LOADING
		String loadingRouteData = getString(R.string.real_loading_route_data);
		mExpandRouteGroup0.setName(loadingRouteData + "...");
		
		String stop_code = mStopBundle.getString("stop_code");
        
        ReadRoutesInfoTask readRoutesInfoTask = new ReadRoutesInfoTask();
        // The route task receives the complete URL, built from mCodeLib.getIp() and the stop code,
        // while the arrival task receives only the stop code and builds its own URL.
        readRoutesInfoTask.execute("http://" + mCodeLib.getIp() + "/tb2s/query/grabsid?sid="+stop_code);
        
        
        // First arrival load. onResume's timer also fires at once, but execute() has already set
        // mArrivalIsLoading, so that first tick is skipped while this download runs.
        refreshListView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	    // Plays the slide-right transition when leaving this screen.
	    overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mIsActive = true;
		if (mPausedResult != null) {
			// Replays a stored route result on the UI thread without downloading anything.
			// mIsActive is set first, so onPostExecute shows the result instead of storing it
			// again.
			new ReadRoutesInfoTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
		
		// A java.util.Timer can't take new tasks after cancel(), so each onResume needs a fresh
		// Timer.
		timer = new Timer();
		TimerTask refreshArrivalTask = new RefreshArrivalTask();
		// A delay of 0 means the first tick comes immediately, and a period of 45000 ms means
		// later ticks come every 45 seconds.
		timer.scheduleAtFixedRate(refreshArrivalTask, 0, 45000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mIsActive = false;
		
		// onPostExecute only touches the menu while the activity is active, so the spinner is
		// hidden here in case a download is still running.
		showProgressBar(false);
		
		// cancel stops further ticks and purge drops the cancelled task from the timer's queue.
		timer.cancel();
		timer.purge();
	}
	
	
	/**
	 * Swaps the refresh item and the progress item. Both are null until onCreateOptionsMenu runs,
	 * so earlier calls change nothing.
	 */
	public void showProgressBar(Boolean show)
	{
		if(mMenuRefresh!=null)
			mMenuRefresh.setVisible(!show);
		
		if(mMenuProgress!=null)
			mMenuProgress.setVisible(show);
	}
	///ACTIVITY ENTRY POINTS/////////////////////////////////////////////
	
	
	
	//ACTIVITY CONTROLS/////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_arrivals, menu);
		
		// Kept so that showProgressBar can toggle these items later.
		mMenuRefresh = menu.findItem(R.id.menu_refresh);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	            Intent intent = new Intent(this, MainActivity.class);
	            // With CLEAR_TOP, a MainActivity already in the back stack is brought forward and
	            // the activities above it are finished.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        case R.id.menu_refresh:
	        	refreshListView();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Starts an arrival download only when none is running. When offline it shows a warning and
	 * leaves the list as it is; otherwise it sets the arrival group label to the loading text
	 * before the task starts.
	 */
	private void refreshListView()
	{
		if(!mArrivalIsLoading) {

			if(!mCodeLib.isOnline()) {
				String title = getString(R.string.title_activity_arrivals);
				String okLabel = getString(R.string.ok);
				mCodeLib.showWarning(title, R.string.network_is_not_online, okLabel);
			}
			else
			{
				String stop_code = mStopBundle.getString("stop_code");
				
				String loadingArrivalData = getString(R.string.real_loading_arrival_data);
				mExpandArrivalGroup1.setName(loadingArrivalData + "...");
				
				ReadArrivalsInfoTask readArrivalsInfoTask = new ReadArrivalsInfoTask();
		        readArrivalsInfoTask.execute(stop_code);
			}
		} 
	}
	
	/**
	 * Taps in group 0 (routes) do nothing. For group 1, childPosition indexes mArrivalList1
	 * directly, which holds because that list is the arrival group's item list.
	 */
	private void expandListOnChildClick(int groupPosition, int childPosition)
	{
		if(groupPosition==0){
			return;
		}
		
		if(!mCodeLib.isOnline()) {
			String title = getString(R.string.title_activity_arrivals);
			String okLabel = getString(R.string.ok);
			mCodeLib.showWarning(title, R.string.network_is_not_online, okLabel);
		}
		else
		{
			ExpandListArrival arrival = mArrivalList1.get(childPosition);
			Bundle bundle = new Bundle();
		
			bundle.putString("id", arrival.getId());
			bundle.putString("route", arrival.getRoute());
			bundle.putString("headsign", arrival.getHeadsign());
			bundle.putString("stopTime", arrival.getStopTime());
			bundle.putString("date", arrival.getDate());
			bundle.putString("vehicle", arrival.getVehicle());
			bundle.putString("shape", arrival.getShape());
			
			// Each stop value is copied as a string with toString(), whatever type it has in the
			// extras.
			bundle.putString("stop_lat", mStopBundle.get("stop_lat").toString());
			bundle.putString("stop_lon", mStopBundle.get("stop_lon").toString());
			bundle.putString("stop_code", mStopBundle.get("stop_code").toString());
			bundle.putString("stop_name", mStopBundle.get("stop_name").toString());
		
			Intent i = new Intent(ArrivalsActivity.this, TrackingActivity.class);
			i.putExtras(bundle);
			
			startActivity(i);	
			 
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	///ACTIVITY CONTROLS/////////////////////////////////////////////
	
	
	
	//USER CONTROLS/////////////////////////////////////////////
	public void expandAllGroups(ExpandListAdapter expAdapter){
		// Expands each group the adapter reports, which here means the route group and the arrival
		// group.
		for(int i = 0; i < expAdapter.getGroupCount(); i++)
			mExpandListView.expandGroup(i);
	}
	
	/**
	 * Shows the whole route list as a single child row titled with ArrayList.toString(); for
	 * example, routes "1" and "2" give the title "[1, 2]". It then notifies the adapter so the row
	 * appears.
	 */
	private void fillRouteView(ArrayList<String> routeArrayList)
	{
		String busRoutes = getString(R.string.bus_routes);
		mExpandRouteGroup0.setName(busRoutes);
		
		String strList = routeArrayList.toString();
		
		ExpandListArrival child = new ExpandListArrival();
		child.setRouteTitle(strList);
		child.setTag(null);
		mRouteList0.add(child);
		
		mExpAdapter.notifyDataSetChanged();
	}
	
	//ASYNC TASKS CONTROLS/////////////////////////////////////////////
	private class ReadArrivalsInfoTask extends AsyncTask<String, Void, DataServiceDAO> 
	{

	    @Override
	    protected void onPreExecute() {
	    	
	    	mArrivalIsLoading = true;
	    	
	    	showProgressBar(true);
	        
	        super.onPreExecute();
	    }

	    //The code to be executed in a background thread.
	    @Override
	    protected DataServiceDAO doInBackground(String... urls) {
	    	// An empty message means success, because onPostExecute checks its length to decide
	    	// whether the load failed.
	    	String errMessage = "";
	    	
	    	String stop_code = urls[0];
	    	ArrayList<HashMap<String, String>> tempBusArrayList = new ArrayList<HashMap<String, String>>();
	    	
	    	String URL = "http://api.thebus.org/arrivals?key=YOUR_API_KEY&stop=" + stop_code;
	    	
	    	HttpParams httpParameters = new BasicHttpParams();
	    	// Connecting may take up to 6 seconds, and each read may then wait up to 10 seconds
	    	// for data.
	    	int timeoutConnection = 6000;
	    	//Set the timeout in milliseconds until a connection is established.
	    	//The default value is zero, that means the timeout is not used.  
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	// Set the default socket timeout (SO_TIMEOUT)  
	    	// in milliseconds which is the timeout for waiting for data.      
	    	int timeoutSocket = 10000;
	    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    	HttpClient client = new DefaultHttpClient(httpParameters);
	    	
		    HttpGet httpGet = new HttpGet(URL);        
		    try {
		    	HttpResponse response = client.execute(httpGet);
		    	StatusLine statusLine = response.getStatusLine();
		    	int statusCode = statusLine.getStatusCode();
		    	if (statusCode == HttpStatus.SC_OK) {
			    	HttpEntity entity = response.getEntity();
		            
	            	InputStream in = entity.getContent();
	
		            Document doc = null;
		            //Get the DOM Builder Factory
		            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		            //Do not resolve external entities from the downloaded document
		            try{
		                // External general and parameter entities are turned off; a parser without
		                // these features throws, the empty catch ignores that, and parsing goes on
		                // with its defaults.
		                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		            }
		            catch (ParserConfigurationException pce){
		                //parser does not support these features
		            }
		            // If parsing fails, the error goes on to the outer catches, and the result has
		            // their message and no arrivals.
		            try{
		                //Get the DOM Builder
		                DocumentBuilder db = factory.newDocumentBuilder();
		                //Load and Parse the XML document
		                //document contains the complete XML as a Tree.
		                doc = db.parse(in);
		            }
		            catch (ParserConfigurationException pce){
		                pce.printStackTrace();
		                throw pce;
		            }
		            catch(Exception ee){
		                ee.printStackTrace();
		                throw ee;
		            }
		            
		            //normalize text representation
		            doc.getDocumentElement().normalize();
		            
		            // Only the first stopTimes element is used. The stop and timestamp values are
		            // the text of the first child node of the first matching element.
		            NodeList stopTimesElements = doc.getElementsByTagName("stopTimes"); 
				    
		        	Element stopTimesElement = (Element) stopTimesElements.item(0);
		        	
		        	NodeList nodeList = stopTimesElement.getElementsByTagName("stop");
		        	String stop = nodeList.item(0).getChildNodes().item(0).getNodeValue().toString();   
		        	
		        	nodeList = stopTimesElement.getElementsByTagName("timestamp");
		        	String timestamp = nodeList.item(0).getChildNodes().item(0).getNodeValue().toString();   
		        	
		        	// A new map is created for each successful parse; onPostExecute reads it only
		        	// after this background step has returned.
		        	mArrivalsDatasetInfo = new HashMap<String, String>();
					mArrivalsDatasetInfo.put("stop", stop);
					mArrivalsDatasetInfo.put("timestamp", timestamp);
		        	
		            
		            // Each arrival element becomes one map with nine keys, each value taken from
		            // the text of the first matching child element.
		            nodeList = stopTimesElement.getElementsByTagName("arrival"); 
				    
				    for(int i = 0; i < nodeList.getLength(); i++){
				        //Read the details of one arrival.
				    	Element arrivalElement = (Element) nodeList.item(i);
				    	
				    	NodeList nodeList2 = arrivalElement.getElementsByTagName("id");
			        	String id = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
				    	
				    	nodeList2 = arrivalElement.getElementsByTagName("route");
			        	String route = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
				    	
			        	nodeList2 = arrivalElement.getElementsByTagName("headsign");
			        	String headsign = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("stopTime");
			        	String stopTime = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("date");
			        	String date = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("vehicle");
			        	String vehicle = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();  
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("direction");
			        	Node node = nodeList2.item(0);
			        	// An empty direction element leaves the literal string "null", which
			        	// onPostExecute turns into the R.string.null_value text.
			        	String direction = "null";
			        	if(node.hasChildNodes())
			        		direction = node.getChildNodes().item(0).getNodeValue().toString();
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("shape");
			        	String shape = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();
			        	
			        	nodeList2 = arrivalElement.getElementsByTagName("canceled");
			        	String canceled = nodeList2.item(0).getChildNodes().item(0).getNodeValue().toString();   	
				    	
			        	//make a Map
				        HashMap<String, String> busHashMap = new HashMap<String, String>();
				        busHashMap.put("id", id);
				        busHashMap.put("route", route);
				        busHashMap.put("headsign", headsign);
				        busHashMap.put("stopTime", stopTime);
				        busHashMap.put("date", date);
				        busHashMap.put("vehicle", vehicle);
				        busHashMap.put("direction", direction);
				        busHashMap.put("shape", shape);
				        busHashMap.put("canceled", canceled);
				        
				        tempBusArrayList.add(busHashMap);
				    }
		    	}
		    	else
		    	{
		    		// A status other than 200 gives this message and an empty arrival list.
		    		errMessage = getString(R.string.failed_to_download_data);
		    	}
		    }
		    catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    	errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
		    }
		    catch (SocketTimeoutException e) {
		    	e.printStackTrace();
		    	errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	errMessage = "IOException: " + e.getLocalizedMessage();
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    	errMessage = "Exception: " + e.getLocalizedMessage();
		    }
		    // Runs after success and after any caught exception, because none of the catches
		    // returns.
		    client.getConnectionManager().shutdown();
		    
		    DataServiceDAO dsd = new DataServiceDAO();
		    dsd.setErrMessage(errMessage);
		    dsd.setArrayList(tempBusArrayList);
		    
	        return dsd;
	    }

	    //The code to be executed in a ui thread.
	    @Override
	    protected void onPostExecute(DataServiceDAO dsd) {
	    	// Cleared even while inactive so that the next refresh after onResume can start.
	    	mArrivalIsLoading = false;
	    	// While inactive, the arrival result is dropped, since onResume's timer loads it again
	    	// at once.
	    	if(mIsActive){
		    	// Hides the spinner only when the route task has also finished.
		    	if(!mArrivalIsLoading&&!mRouteIsLoading)
		    		showProgressBar(false);
		    	
	    		String title = getString(R.string.title_activity_arrivals);
				String okLabel = getString(R.string.ok);
				
				String failedToDownload = getString(R.string.failed_to_download_data);
				String dataNotAvailable = getString(R.string.data_not_available);
				
				String errMsg = dsd.getErrMessage();
	    		// The checks run in a fixed order: error message, then null list, then empty list.
	    		// Each one warns and returns, leaving the old rows and labels unchanged.
	    		if(errMsg.length()>0){
	    			mCodeLib.showWarning(title, errMsg, okLabel, true);
	    			return;
	    		}
	    		
		    	ArrayList<HashMap<String, String>> tempBusArrayList = dsd.getArrayList();
		    	if(tempBusArrayList==null){
					mCodeLib.showWarning(title, failedToDownload, okLabel, true);
					return;
				}
		    	
		    	if(tempBusArrayList.size()==0){
					mCodeLib.showWarning(title, dataNotAvailable, okLabel, true);
					return;
				}
		    	
		    	// Replaces the arrival rows instead of appending to them.
		    	mArrivalList1.clear();
		        for (HashMap<String, String> busHashMap : tempBusArrayList) {
		        	ExpandListArrival arrival = new ExpandListArrival();
		        	
		        	arrival.setId(busHashMap.get("id"));
		        	arrival.setRoute(busHashMap.get("route"));
		        	arrival.setHeadsign(busHashMap.get("headsign"));
		        	arrival.setStopTime(busHashMap.get("stopTime"));
		        	arrival.setDate(busHashMap.get("date"));
		        	arrival.setVehicle(busHashMap.get("vehicle"));
		        	arrival.setShape(busHashMap.get("shape"));
		        	arrival.setCanceled(busHashMap.get("canceled"));
		        	
		        	mArrivalList1.add(arrival);
		        }
		        
		        // The direction of the first arrival is used as the heading of the route group.
		        // westbound and eastbound (in any letter case) and "null" are mapped to string
		        // resources, and any other value is shown as it is.
		        HashMap<String, String> firstBusHashMap = tempBusArrayList.get(0);
		        String direction = firstBusHashMap.get("direction");//direction is related to the first bus
		        String directionText = direction;
	        	if(direction.equalsIgnoreCase("westbound"))
	        		directionText = getString(R.string.real_westbound);
	        	if(direction.equalsIgnoreCase("eastbound"))
	        		directionText = getString(R.string.real_eastbound);
	        	if(direction.equalsIgnoreCase("null"))
	        		directionText = getString(R.string.null_value);
		        
	        	
		        String busTraveling = getString(R.string.real_bus_traveling);
		        mExpandRouteGroup0.setName(busTraveling + " " + directionText);
				
				try {
					// Locale.US lets the AM/PM marker parse on any device locale. A timestamp
					// whose time is 1:07:09 PM is shown as 01:07:09 PM. If parsing fails, the
					// arrival group keeps its loading label.
					SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy h:mm:ss aa", Locale.US);
					
					String timestamp = mArrivalsDatasetInfo.get("timestamp"); 
					Date convertedDate = dateFormat.parse(timestamp);
					
					SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
					String timeStr = sdf.format(convertedDate);
					
					String lastRefresh = getString(R.string.real_last_refresh); 
					mExpandArrivalGroup1.setName(lastRefresh + ": " + timeStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
		        
		        // Redraws both groups, since this method renamed the route group and refilled the
		        // arrival group.
		        mExpAdapter.notifyDataSetChanged();
	    	}
	    }    
	}
	
	
	private class ReadRoutesInfoTask extends AsyncTask<String, Void, DataServiceSimpleDAO> 
	{
		
	    @Override
	    protected void onPreExecute() {
	    	
	    	mRouteIsLoading = true;
	    	
	    	showProgressBar(true);
	        
	        super.onPreExecute();
	    }

	    //The code to be executed in a background thread.
	    @Override
	    protected DataServiceSimpleDAO doInBackground(String... urls) {
	    	String errMessage = "";
	    	
	    	// The task is given the complete URL rather than a stop code.
	    	String URL = urls[0];
	        StringBuilder stringBuilder = new StringBuilder();
	        ArrayList<String> tempArrayList = new ArrayList<String>();
	        
	    	HttpParams httpParameters = new BasicHttpParams();
	    	int timeoutConnection = 6000;
	    	//Set the timeout in milliseconds until a connection is established.
	    	//The default value is zero, that means the timeout is not used.  
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	// Set the default socket timeout (SO_TIMEOUT)  
	    	// in milliseconds which is the timeout for waiting for data.      
	    	int timeoutSocket = 10000;
	    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    	HttpClient client = new DefaultHttpClient(httpParameters);
	    	
		    HttpGet httpGet = new HttpGet(URL);        
		    try {
		    	HttpResponse response = client.execute(httpGet);
		    	StatusLine statusLine = response.getStatusLine();
		    	int statusCode = statusLine.getStatusCode();
		    	if (statusCode == HttpStatus.SC_OK) {
			    	HttpEntity entity = response.getEntity();

	            	InputStream content = entity.getContent();
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            	String line;
	            	while ((line = reader.readLine()) != null) {
	                    // Lines are joined without separators, which makes no difference to the
	                    // JSON parse that follows.
	                    stringBuilder.append(line);
	                }
	            	reader.close();
	            	
		            String result = stringBuilder.toString();

		        	// The body must be a JSON array, and each element is read with getString. A
		        	// JSONException is caught by the general Exception catch and becomes the error
		        	// message.
		        	JSONArray jsonArray = new JSONArray(result);
		        	for (int i = 0; i < jsonArray.length(); i++) {
		        		String route = jsonArray.getString(i);
		        		
		        		tempArrayList.add(route);
		        	}
		    	}
		    	else
		    	{
		    		errMessage = getString(R.string.failed_to_download_data);
		    	}
		    }
		    catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    	errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
		    }
		    catch (SocketTimeoutException e) {
		    	e.printStackTrace();
		    	errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	errMessage = "IOException: " + e.getLocalizedMessage();
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    	errMessage = "Exception: " + e.getLocalizedMessage();
		    }
		    client.getConnectionManager().shutdown();
		    
		    DataServiceSimpleDAO dsd = new DataServiceSimpleDAO();
		    dsd.setErrMessage(errMessage);
		    dsd.setArrayList(tempArrayList);
		    
	        return dsd;
	    }

	    //The code to be executed in a ui thread.
	    @Override
	    protected void onPostExecute(DataServiceSimpleDAO dsd) {
	    	// Cleared before the mIsActive check so that the spinner state stays right when the
	    	// result is replayed from onResume.
	    	mRouteIsLoading = false;
	    	if(mIsActive){
		    	if(!mArrivalIsLoading&&!mRouteIsLoading)
		    		showProgressBar(false);
		    	
		    	String errMessage = dsd.getErrMessage();
		    	if(errMessage.length()>0){
		    		String title = getString(R.string.title_activity_arrivals);
					String okLabel = getString(R.string.ok);
					
					// Unlike the arrival warnings, this one uses the three-argument showWarning.
					mCodeLib.showWarning(title, errMessage, okLabel);
		    	}
		    	else
		    	{
			    	// The shared route list is replaced instead of extended before being shown.
			    	mRouteArrayList.clear();
			    	mRouteArrayList.addAll(dsd.getArrayList());
			        
					fillRouteView(mRouteArrayList);
		    	}
	    	} else {
		    	// Kept for onResume to replay, so a route load that finishes while paused is not
		    	// lost.
		    	mPausedResult = dsd;
	    	}
	    }
	}
	
	/**
	 * Runs on the Timer's thread and posts to the UI thread, because refreshListView touches views
	 * and starts an AsyncTask.
	 */
	public class RefreshArrivalTask extends TimerTask
	{
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 // Skips the tick without showing anything when mCodeLib.isConnected() is
			    	 // false, so ticks never raise the offline warning that refreshListView shows.
			    	 if(mCodeLib.isConnected())
			    		 refreshListView();
			     }
			});
		}
	}
	///ASYNC TASKS CONTROLS/////////////////////////////////////////////////

}
