/*
 * Shows a map where the user picks a point, by tapping or from the device location, and loads the
 * transit stops near that point from a server. Every chosen point goes through startReadStopsTask.
 * It records the point as the last center, redraws the circle around it, pans there and starts a
 * ReadStopsTask. That task downloads and parses stop JSON on a worker thread, then on the UI
 * thread replaces the pins in the single shared stop overlay. Tapping a pin's balloon opens
 * ArrivalOptionActivity with that stop's fields. mIsLoadingStops blocks tap searches during a
 * download, and mIsActive stops results being drawn after onPause.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class SearchByTappingActivity extends SherlockMapActivity
{
	private TapControlledMapView mMapView;
    private MapController mMapController;
    /**
     * One overlay instance serves every search: created in onCreate, then cleared and refilled in
     * onPostExecute.
     */
    private TappingItemizedOverlay mStopItemizedOverlay;
    private Drawable mStopDrawable;
    /**
     * Null until the first search or restore; onResume pans back to it, and opening a pin sets it
     * to the visible center.
     */
    private GeoPoint mLastCenterPoint = null;
    /**
     * Zero means unset; onResume then uses zoom 17.
     */
    private int mLastZoomLevel = 0;
    private CodeLib mCodeLib = new CodeLib(this);
    /**
     * True between onResume and onPause; onPostExecute discards results while it is false.
     */
    private boolean mIsActive = false;
    /**
     * True from onPreExecute to onPostExecute; single taps are ignored meanwhile, but location and
     * emulator searches do not check it.
     */
    private boolean mIsLoadingStops = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why showProgressBar checks it.
     */
    private MenuItem mMenuProgress;
    
    /**
     * Stays null on the emulator path; otherwise its updates are removed on tap, click and pause.
     */
    private MyLocation mMyLocation;
    private MyLocation.LocationResult mLocationResult;
    /**
     * Kept so the previous circle can be removed before the next is added, leaving one circle on
     * the map.
     */
    private Overlay mCircleOverlay;
    /**
     * The map view's live overlay list; adding or removing here changes what is drawn.
     */
    private List<Overlay> mMapOverlays;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The theme is set before super.onCreate and setContentView so the inflated views use it.
    	setTheme(MainActivity.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_tapping);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mMapView = (TapControlledMapView) findViewById(R.id.map_mapView);
        mMapView.setBuiltInZoomControls(true); 
        mMapView.setOnSingleTapListener(new OnSingleTapListener() 
        {
        	@Override
		    public boolean onSingleTap(MotionEvent e) 
	        {
        		Log.d("Search by Tapping ==>", "on Single Tap");
        		
        		// A tap during a download is consumed but starts nothing.
        		if (!mIsLoadingStops)
        		{
	        		if (mMyLocation != null)
	        		{
	        			// The tapped point replaces any pending location lookup, so the spinner is
	        			// hidden and location updates are removed first.
	        			showProgressBar(false);
	        			mMyLocation.removeUpdates();
	        		}
	        		
			        if (mStopItemizedOverlay != null)
			        {
			        	mStopItemizedOverlay.hideAllBalloons();
			        }
			        
			        // Converts the tap's screen pixels to a map point through the current
			        // projection.
			        GeoPoint point = mMapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
			        startReadStopsTask(point);
        		}

		        // True marks the tap as handled even when it was ignored.
		        return true;
		    }
        	
        	@Override
        	public void onPan(GeoPoint start, GeoPoint startCenter,
        		GeoPoint end, GeoPoint endCenter,
        		GeoPoint newStart, GeoPoint newEnd)
        	{
        		
        	}
        	
        	@Override
        	public void onZoom(GeoPoint oldStart, GeoPoint oldCenter,
        		GeoPoint oldEnd, GeoPoint newStart,
        		GeoPoint newCenter, GeoPoint newEnd,
        		int oldZoom, int newZoom)
        	{	
        	}
        	
        	@Override
        	public void onClick(GeoPoint point)
        	{
                // Unlike onSingleTap, a click only cancels the location lookup and redraws; it
                // starts no search.
                Log.d("Search by Tapping ==>", "on Click");
                
                if (mMyLocation != null)
        		{
        			showProgressBar(false);
        			mMyLocation.removeUpdates();
        		}
        		
        		mMapView.invalidate();
        	}
        });
        
        mMapController = mMapView.getController();
        mMapOverlays = mMapView.getOverlays();
        
        mStopDrawable = this.getResources().getDrawable(R.drawable.ic_pin_stop);
        mStopItemizedOverlay = new TappingItemizedOverlay(mStopDrawable, mMapView);
        
        // Balloons are offset by the pin image's height so they sit above the pin.
        int offset = mStopDrawable.getIntrinsicHeight();
        
        mStopItemizedOverlay.setBalloonBottomOffset(offset);
        mStopItemizedOverlay.setShowClose(false);
        mStopItemizedOverlay.setShowDisclosure(true);
        mStopItemizedOverlay.setSnapToCenter(true);
        // Balloon taps are routed to stopPinBallonOnClick.
        mStopItemizedOverlay.setHandlerListener(new TappingHandlerInterface()
        {
        	@Override
        	public void onBalloonTap(OverlayItem item)
        	{
                Log.d("Search by Tapping ==>", "on handler");
        		stopPinBallonOnClick(item);
        	}
        });
        
        // Get your location
        findCurrentLocation();
    }
    
    /**
     * On an emulator the fixed default point is searched at once. Otherwise MyLocation is asked
     * for a fix that arrives through gotLocation. When getLocation returns false, the user gets a
     * toast and the same default point is searched.
     */
    private void findCurrentLocation()
    {
    	if (mCodeLib.isEmulator())
    	{
    		// Default map center (microdegrees)
			int lat_e6 = 21306714;
			int lon_e6 = -157857586;

			GeoPoint point = new GeoPoint(lat_e6, lon_e6);
			
	        startReadStopsTask(point);
    	}
    	else
    	{
    		mLocationResult = new MyLocation.LocationResult()
			{
				@Override
			     public void gotLocation(Location location, Boolean isNetworkLocation)
			     {
					// With no fix at all there is nothing to search around; a tap still searches.
					if (location == null)
					{
						return;
					}
					// Degrees are scaled into the microdegree ints GeoPoint takes, and intValue
					// truncates, e.g. 45.1234567 gives 45123456.
					Double lat = location.getLatitude()*1E6;
			        Double lng = location.getLongitude()*1E6;
			        GeoPoint point = new GeoPoint(lat.intValue(), lng.intValue());
			         
			        startReadStopsTask(point);
			     }
			};
			 
			mMyLocation = new MyLocation();
			boolean providerEnabled = mMyLocation.getLocation(this, mLocationResult);
			
			if (!providerEnabled)
			{
				mCodeLib.toastMakeText("Enable GPS to determine your location");
				
    			// Default map center (microdegrees)
				int lat_e6 = 21306714;
				int lon_e6 = -157857586;
	
				GeoPoint point = new GeoPoint(lat_e6, lon_e6);
				
		        startReadStopsTask(point);
			}
    	}
    }
    
    /**
     * Dividing by 1E6 turns microdegrees back into decimal degrees for the circle and the query,
     * e.g. 45123456 gives 45.123456.
     */
    private void startReadStopsTask(GeoPoint point)
    {        
        mLastCenterPoint = point;
                
        double lat = point.getLatitudeE6() / 1E6;
    	double lon = point.getLongitudeE6() / 1E6;
    	
    	// The old circle is removed first so repeated searches don't stack circles.
    	if (mCircleOverlay != null)
    	{
    		mMapOverlays.remove(mCircleOverlay);
    	}
    	
    	// The circle is centered on the search point with a radius argument of 600.
    	mCircleOverlay = new CircleOverlay(this, lat, lon, 600f);
        
        mMapOverlays.add(mCircleOverlay);
        
        mMapController.animateTo(point);
        mMapView.invalidate();

        // A new task is created each time because an AsyncTask instance can execute only once; the
        // zoom parameter is always the fixed .004, not the map's zoom.
        ReadStopsTask readStopsTask = new ReadStopsTask();
        readStopsTask.execute("http://" + mCodeLib.getIp() + "/tb2s/query/gsdsbl?" + "lat=" + lat + "&lon=" + lon + "&zoom=.004");
    }
    
    /**
     * Runs before onResume, which then applies the restored center and zoom.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);

        int lat = savedInstanceState.getInt("center_point_lat");
        int lon = savedInstanceState.getInt("center_point_lon");
        mLastCenterPoint = new GeoPoint(lat, lon);
        
        mLastZoomLevel = savedInstanceState.getInt("zoom_level");
    }
	
	protected void onSaveInstanceState(Bundle map_instate) 
	{
		super.onSaveInstanceState(map_instate);
		
    	// The visible center is saved rather than mLastCenterPoint, so panning after a search
    	// survives recreation.
    	GeoPoint centerPoint = mMapView.getMapCenter();
    	
		map_instate.putInt("center_point_lat", centerPoint.getLatitudeE6());
		map_instate.putInt("center_point_lon", centerPoint.getLongitudeE6());
		map_instate.putInt("zoom_level", mMapView.getZoomLevel());
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();

	    mIsActive = true;
	    
	    // Zero means nothing was saved or restored yet; 17 is the starting zoom.
	    if (mLastZoomLevel == 0)
	    {
	    	mLastZoomLevel = 17;
	    }
	    
	    // Null only before any search or restore, in which case the map keeps its center.
	    if (mLastCenterPoint != null)
	    {
	    	mMapController.animateTo(mLastCenterPoint);
	    }
	    
	    mMapController.setZoom(mLastZoomLevel);
	    mMapView.invalidate();
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // From here on, finished downloads are dropped rather than drawn later.
	    mIsActive = false;
	    
    	showProgressBar(false);
	    
	    if (mMyLocation != null)
		{
			mMyLocation.removeUpdates();
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
		// Slide-right animation for going back, paired with the slide-left used when opening
		// screens.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	/**
	 * Does nothing until the menu has been created, so calls made before that have no visible
	 * effect.
	 */
	public void showProgressBar(Boolean show)
	{
		if (mMenuProgress != null)
		{
			mMenuProgress.setVisible(show);
		}
	}
	
	// ------------------- MENU -------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(
				R.menu.activity_search_by_tapping, menu);
		
    	// Kept so showProgressBar can toggle the item later.
    	mMenuProgress = menu.findItem(R.id.menu_progress);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		switch (item.getItemId())
		{
		case android.R.id.home:

			// This ID represents the Home or Up button.
			Intent goMain = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
			// a new one.
			goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goMain);
			
			ret = true;
			
			break;

		default:

			ret = super.onOptionsItemSelected(item);

			break;
		}

		return ret;
	}
	
	@Override
	protected boolean isRouteDisplayed()
	{
		// No route is drawn on this map, and MapActivity requires this to be reported.
		return false;
	}
	
	/**
	 * Warns when the overlay is missing or empty. Otherwise the item is cast to
	 * ArrivalOverlayItem, which holds because onPostExecute adds only that type, and its stop
	 * fields are passed to the arrival screen.
	 */
	private void stopPinBallonOnClick(OverlayItem item) 
	{	
		if (mStopItemizedOverlay == null)
		{
			mCodeLib.showWarning("Search by Tapping", "Error downloading Stop data. Please try again.", "OK", true);
		}
		else if (mStopItemizedOverlay.size() == 0)
		{
			mCodeLib.showWarning("Search by Tapping", "Stop data is not available. Please try again.", "OK", true);
		}
		else
		{
			// Get the Item
			ArrivalOverlayItem arrivalOverlayItem = (ArrivalOverlayItem) item;

			Bundle bundle = new Bundle();
			bundle.putString("stop_lat", arrivalOverlayItem.getStop_lat());
			bundle.putString("stop_lon", arrivalOverlayItem.getStop_lon());
			bundle.putString("stop_code", arrivalOverlayItem.getStop_code());
			bundle.putString("stop_name", arrivalOverlayItem.getStop_name());
			
			// Remembers the current view so onResume restores it when the user comes back.
			mLastCenterPoint = mMapView.getMapCenter();
			mLastZoomLevel = mMapView.getZoomLevel();
			
			Intent i = new Intent(this, ArrivalOptionActivity.class);
			i.putExtras(bundle);
			
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	/**
	 * Runs one stop download. onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground on a worker. The result is a DataServiceDAO whose empty error message means
	 * success.
	 */
	private class ReadStopsTask extends AsyncTask<String, Void, DataServiceDAO>
	{
		@Override
	    protected void onPreExecute()
	    {
			showProgressBar(true);
			// Set before the worker starts so taps arriving during the download are ignored.
			mIsLoadingStops = true;
	        super.onPreExecute();
	    }
		
		protected DataServiceDAO doInBackground(String...urls)
		{
			// Only the first URL is used.
			String URL = urls[0];
			String errMessage = "";
			ArrayList<HashMap<String, String>> tempStopArrayList = new ArrayList<HashMap<String, String>>();
			
			HttpClient httpclient;
			HttpGet httpget;
			HttpResponse response;
			HttpParams httpParameters;
			StringBuilder stringBuilder;
			
			stringBuilder = new StringBuilder ();
			
			//Setup HTTP parameters for timeout
			httpParameters = new BasicHttpParams ();
			
			//Establish a connection within milliseconds
			int timeoutConnection = 6000;
			// Allows 6 s to connect and then 10 s without data while reading; a timeout ends up as
			// an error message in the catch blocks.
			HttpConnectionParams.setConnectionTimeout (httpParameters, timeoutConnection);
			
			//Waiting for data for an additional number of milliseconds
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout (httpParameters, timeoutSocket);
			
			httpclient = new DefaultHttpClient (httpParameters);
			httpget = new HttpGet(URL);
			
			try 
			{
				// Execute the request
				response = httpclient.execute(httpget);
				
				// Parse response
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				
				// Any status other than 200 gives a generic error and no stops.
				if(statusCode == 200) 
				{
					// Receive
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					
					while((line = reader.readLine()) != null) 
					{
						// Lines are joined without separators; JSON parsing does not need the
						// newlines.
						stringBuilder.append(line);
					}
					
					reader.close();
					
				    // Store
				    String result_str = stringBuilder.toString();
				    JSONObject jsonObject = new JSONObject(result_str);
					// A missing stops array, or a stop lacking any of the five fields, throws
					// JSONException into the general handler. The whole result is then treated as
					// an error and any stops already collected are ignored.
					JSONArray jsonArray = jsonObject.getJSONArray("stops");
					
					// Extract
					for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject stop = jsonArray.getJSONObject(i);
						
						// Values stay strings here; lat and lon are parsed to numbers only in
						// onPostExecute.
						String stop_id = stop.getString("stop_id");
						String stop_lat = stop.getString("stop_lat");
						String stop_lon = stop.getString("stop_lon");
						String stop_code = stop.getString("stop_code");
						String stop_name = stop.getString("stop_name");
						
						HashMap<String, String> stopHashMap = new HashMap<String, String>();
						stopHashMap.put("stop_id", stop_id);
						stopHashMap.put("stop_lat", stop_lat);
						stopHashMap.put("stop_lon", stop_lon);
						stopHashMap.put("stop_code", stop_code);
						stopHashMap.put("stop_name", stop_name);
						
						tempStopArrayList.add(stopHashMap);
					}
				} 
				else 
				{
					errMessage = "Failed to download Stop data.";
				}
			} 
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				errMessage = "ClientProtocolException: " + e.getLocalizedMessage();
			} 
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				errMessage = "SocketTimeoutException: " + e.getLocalizedMessage();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errMessage = "Exception: " + e.getLocalizedMessage();
			}
			// Reached on success and after every caught error, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
			
			// An empty errMessage marks success; onPostExecute uses its length to choose between
			// drawing stops and showing a warning.
			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempStopArrayList);


			return dsd;
		}
		
		protected void onPostExecute(DataServiceDAO dsd) 
		{
			// Cleared before the mIsActive check so taps work again even when results are
			// discarded.
			mIsLoadingStops = false;
			showProgressBar(false);
			
			if (mIsActive)
			{
				String errMsg = dsd.getErrMessage();
				
				if (errMsg.length() <= 0)
				{
					// Removing the overlay and re-adding it after the loop keeps it listed once,
					// and it then holds only the new stops.
					mMapOverlays.remove(mStopItemizedOverlay);
					mStopItemizedOverlay.removeAllOverlays();
						
					ArrayList<HashMap<String, String>> tempStopArrayList = dsd.getArrayList();
						
					for (HashMap<String, String> stopHashMap : tempStopArrayList)
					{
						// Lat and Lng
						double lat_d = Double.parseDouble(stopHashMap.get("stop_lat"));
						double lon_d = Double.parseDouble(stopHashMap.get("stop_lon"));
						
						// The cast truncates toward zero, e.g. -45.1234567 gives -45123456.
						int lat = (int) (lat_d * 1E6);
				
						int lon = (int) (lon_d * 1E6);

						GeoPoint point = new GeoPoint(lat, lon);
						
						// The pin title is the localized stop word, a space, then the stop code.
						String xml_stop = getString(R.string.stop) + " ";
						ArrivalOverlayItem arrivalOverlayItem = new ArrivalOverlayItem(point, xml_stop + stopHashMap.get("stop_code"), stopHashMap.get("stop_name"));
						arrivalOverlayItem.setStop_lat(stopHashMap.get("stop_lat"));
						arrivalOverlayItem.setStop_lon(stopHashMap.get("stop_lon"));
						arrivalOverlayItem.setStop_name(stopHashMap.get("stop_name"));
						arrivalOverlayItem.setStop_code(stopHashMap.get("stop_code"));
						
						mStopItemizedOverlay.addOverlay_batch(arrivalOverlayItem);
					}
					
					mMapOverlays.add(mStopItemizedOverlay);		
					
					// Called once after every item has been added, not per item.
					mStopItemizedOverlay.populate_batch();	
					
					mMapView.invalidate();
				}
				else
				{
					// Download errors are shown only while the activity is active.
					mCodeLib.showWarning("Search by Tapping", errMsg, "OK");
				}
			}
		} 
	}
	
}
