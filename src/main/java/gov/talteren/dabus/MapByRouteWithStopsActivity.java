package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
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

/*
 * This activity, along with its subroutines, displays the route shape and the stop locations as mapPins on the map.
 * The caller passes its arguments as strings in the intent extras:
 * 	1. shapeID
 * 	2. routeNum (for display purposes only)
 * 	3. headsign (for display purposes only)
 */

public class MapByRouteWithStopsActivity extends SherlockMapActivity {
	
	// Views and resources
	private TextView mHeader;
	private MenuItem mMenuRefresh;
	private MenuItem mMenuProgress;
	private MapController mMapController;
	private TapControlledMapView mMapView;
	private List<Overlay> mMapOverlays;
	
	// Parent activity passes arguments in this bundle
	private Bundle mBundle;
	
	// ItemizedOverlay globals
	private Drawable mStopDrawable;
	private SimpleItemizedOverlay mStopItemizedOverlay;
	private int mLastZoomLevel = 19;
	private GeoPoint mLastGeoPoint;
	
	// Other private variables
	private CodeLib mCodeLib = new CodeLib(this);
	private boolean mIsActive = false;
	private GeoPointDAO mPausedShape;
	private DataServiceDAO mPausedStops;
	// Whether a load is running, kept for a menu that is created after the tasks report.
	private boolean mShowProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are built
		// with the default theme.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_by_route_with_stops);

		// Set up the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get navigation arguments
		mBundle = this.getIntent().getExtras();
		// Extras must be present: getExtras() returns null otherwise and these calls throw.
		// shapeID is appended as-is to both query URLs.
		String shape_id = mBundle.getString("shapeID");
		String route = mBundle.getString("routeNum");
		String headsign = mBundle.getString("headsign");
		String composedTitle = "Route " + route + "\n" + headsign;
		
		// Display header
		mHeader = (TextView)findViewById(R.id.txt_header);
		mHeader.setText(composedTitle);
		
		// Initialize the map		
		mMapView = (TapControlledMapView)findViewById(R.id.map_mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		
		// Set up the mStopItemizedOverlay
		mStopDrawable = this.getResources().getDrawable(R.drawable.ic_pin_stop);
		mStopItemizedOverlay = new SimpleItemizedOverlay(mStopDrawable, mMapView);
		// Lifting the balloon by the pin's own height makes it open above the pin rather than over
		// it.
		int bottomOffset = mStopDrawable.getIntrinsicHeight();
		mStopItemizedOverlay.setBalloonBottomOffset(bottomOffset);		
		mStopItemizedOverlay.setShowClose(false);
		mStopItemizedOverlay.setShowDisclosure(true);
		mStopItemizedOverlay.setSnapToCenter(true);
		// The overlay passes the tapped item's position as an Integer. Any other payload type
		// throws ClassCastException here.
		mStopItemizedOverlay.setHandlerListener(new MyHandlerInterface(){
			@Override
			public void onHandle(Object obj) {
				int index = (Integer) obj;
				stopPinBallonOnClick(index);
			}

			
		});
		
		// Get the map overlay
		mMapOverlays = mMapView.getOverlays();	
		
		// Read the route shape and the stops using AsyncTasks.
		ReadShapeInfoTask readShapeInfoTask = new ReadShapeInfoTask();
		// The two downloads run independently and may finish in either order. The route recenters
		// the map whenever it arrives, whether or not the stops are shown yet.
		readShapeInfoTask.execute(new String[] {"http://" + mCodeLib.getIp() + "/tb2s/query/gshdsbshid?shid="+shape_id});
		
		ReadStopsTask readStopsTask = new ReadStopsTask();
		readStopsTask.execute(new String[] {"http://" + mCodeLib.getIp() + "/tb2s/query/gsdsbshid?shid="+shape_id});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Task results are applied only while this flag is true. Results that arrive while paused
		// are kept and shown at the end of this method.
		mIsActive = true;		
		
		// If returned from ArrivalOption activity, mLastZoomLevel and mLastGeoPoint will be
		// set.  If these values were initialized, set the new GeoPoint and zoom level.
		if (mLastGeoPoint != null) mMapController.setCenter(mLastGeoPoint);
		// On the first resume there is no saved center, so only the default zoom of 19 applies
		// until the route shape is plotted.
		mMapController.setZoom(mLastZoomLevel);
		// Answers that came while paused are shown now, after the saved view, so the route's
		// zoom and center win.
		if (mPausedShape != null) {
			new ReadShapeInfoTask().onPostExecute(mPausedShape);
			mPausedShape = null;
		}
		if (mPausedStops != null) {
			new ReadStopsTask().onPostExecute(mPausedStops);
			mPausedStops = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
		// Menu state is reset so a paused download does not leave the spinner showing.
		showProgressBar(false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition override has to follow the finish triggered by super, or the default
		// animation plays.
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	public void showProgressBar (Boolean show) {
		// Both items stay null until onCreateOptionsMenu runs, which can come after the tasks'
		// onPreExecute and onPostExecute; it then shows the state kept here.
		mShowProgress = show;
		if (mMenuRefresh != null) mMenuRefresh.setVisible(!show);
		if (mMenuProgress != null) mMenuProgress.setVisible(show);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getSupportMenuInflater().inflate(R.menu.activity_map_by_route_with_stops, menu);		
		mMenuRefresh = menu.findItem(R.id.menu_refresh);
		mMenuProgress = menu.findItem(R.id.menu_progress);
		showProgressBar(mShowProgress);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stat;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. 
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP finishes every activity above an existing MainActivity instead of
				// stacking a new one on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				stat = true;
				break;
			default:
				stat = super.onOptionsItemSelected(item);
				break;
		}
		return stat;
	}

	/**
	 * @param index is the position of the stop pin on mStopItemizedOverlay
	 */
	private void stopPinBallonOnClick(int index) 
	{
		
		String xml_nearby_stops = this.getString(R.string.title_activity_nearby_stops);
		String xml_failed_to_download_data = this.getString(R.string.failed_to_download_data);
		String xml_data_not_available = this.getString(R.string.data_not_available);
		String xml_ok = this.getString(R.string.ok);
		
		// Warnings are shown only when no stop data exists, which covers a tap before the stops
		// have loaded.
		if (mStopItemizedOverlay == null)
			mCodeLib.showWarning(xml_nearby_stops, xml_failed_to_download_data, xml_ok, true);
		else
		{
			if (mStopItemizedOverlay.size() == 0) 
				mCodeLib.showWarning(xml_nearby_stops, xml_data_not_available, xml_ok, true);
			else
			{
				// The cast holds because ReadStopsTask adds only ArrivalOverlayItem instances to
				// this overlay.
				ArrivalOverlayItem arrivalOverlayItem = (ArrivalOverlayItem) mStopItemizedOverlay.get(index);
				
				/*
				 *  Make bundle only if the balloon is clicked.
				 *  Values from arrivalOverlayItem are set during the data load phase.  See below.
				 */
				
				Bundle bundle = new Bundle();
				bundle.putString("stop_lat", arrivalOverlayItem.getStop_lat());
				bundle.putString("stop_lon", arrivalOverlayItem.getStop_lon());
				bundle.putString("stop_code", arrivalOverlayItem.getStop_code());
				bundle.putString("stop_name", arrivalOverlayItem.getStop_name());
				
				// Save last active map parameters.  Restore in onResume
				mLastGeoPoint = mMapView.getMapCenter();
				mLastZoomLevel = mMapView.getZoomLevel();
						
				// Fire intent to start ArrivalOptionActivity
    			Intent i = new Intent(this, ArrivalOptionActivity.class);
    			i.putExtras(bundle);
    			startActivity(i);
       	        
    			// Animate transition to the next view
    			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);					

				
			}
		}
	}
	
	/**
	 * @param shapeArrayList
	 * 
	 * To plot the route, all you need is a list of coordinates.
	 */
	private void plotBusRoute(ArrayList<GeoPoint> shapeArrayList) {

		// Initialize the RoutePathOverlay with the coordinates to be plotted.  
		RoutePathOverlay routeOverlayPath = new RoutePathOverlay(shapeArrayList);
		
	    // Add the route path to the overlay
	    mMapOverlays.add(routeOverlayPath);
	    
	    // Position the route on the center of the screen.
	    centerOverlays(shapeArrayList);
	    
		// Re-draw the map
	    mMapView.invalidate();	
	    
	}	

	/**
	 * @param geoPointArrayList
	 * 
	 * Zooms the map to the bounding box of the given points, enlarged by a fit factor,
	 * and animates to its center.
     */
	public void centerOverlays(ArrayList<GeoPoint> geoPointArrayList) {
		
		int upperLeftLatitude = Integer.MIN_VALUE;
		int lowerRightLatitude = Integer.MAX_VALUE;
		int upperLeftLongitude = Integer.MIN_VALUE; 
		int lowerRightLongitude = Integer.MAX_VALUE;

		// Find the boundaries of the item(s)
		for (GeoPoint item : geoPointArrayList) {
			int lat = item.getLatitudeE6();
			int lon = item.getLongitudeE6();

            upperLeftLatitude = Math.max(lat, upperLeftLatitude);
            lowerRightLatitude = Math.min(lat, lowerRightLatitude);
            upperLeftLongitude = Math.max(lon, upperLeftLongitude);
            lowerRightLongitude = Math.min(lon, lowerRightLongitude); 
        }

		double fitFactor = 1.2;
		mMapController.zoomToSpan(
        		(int)(Math.abs(upperLeftLatitude - lowerRightLatitude) * fitFactor), 
        		(int)(Math.abs(upperLeftLongitude - lowerRightLongitude) * fitFactor)
        		);		
        mMapController.animateTo(new GeoPoint( 
        		(upperLeftLatitude + lowerRightLatitude) / 2, 
        		(upperLeftLongitude + lowerRightLongitude) / 2)
        		);	
        mMapView.invalidate();
	}
	
	private class ReadShapeInfoTask extends AsyncTask <String, Void, GeoPointDAO> {
		
		@Override
		protected void onPreExecute()
		{
			showProgressBar(true);	
			
			super.onPreExecute();
		}
		
		@Override
		protected GeoPointDAO doInBackground(String... urls) {
			String errMessage = "";
			String URL = urls[0];
			StringBuilder stringBuilder = new StringBuilder();
	        final ArrayList<GeoPoint> tempArrayList = new ArrayList <GeoPoint> ();
	        
	        // Set timeout parameters.
	        HttpParams httpParameters = new BasicHttpParams();
	        // Timeouts are in milliseconds: 6 s to connect and 10 s of silence while reading.
	        int timeoutConnection = 6000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 10000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
	        HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			// SocketTimeoutException and ClientProtocolException are IOException subtypes, so they
			// must be caught before IOException. The final catch also takes JSON and number-format
			// errors.
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) 
				{
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					// Lines are joined without separators. That is harmless for JSON, where line
					// breaks are only whitespace.
					while ((line = reader.readLine()) != null) 
					{
						stringBuilder.append(line);
					}
					reader.close();
					String result = stringBuilder.toString();
										
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("shapes");					
					// Points are kept in the order the server sends them. One unparsable field
					// aborts the whole loop through the catch blocks below.
					for (int n=0; n<jsonArray.length(); n++) 
					{
						JSONObject shape = jsonArray.getJSONObject(n);
						String shape_pt_lat = shape.getString("shape_pt_lat");
						String shape_pt_lon = shape.getString("shape_pt_lon");
						String shape_pt_sequence = shape.getString("shape_pt_sequence");

						ShapeLocation shapeLoc = new ShapeLocation();
						shapeLoc.setShape_pt_lat(Double.parseDouble(shape_pt_lat));
						shapeLoc.setShape_pt_lon(Double.parseDouble(shape_pt_lon));
						shapeLoc.setShape_pt_sequence(Integer.parseInt(shape_pt_sequence));
						tempArrayList.add(shapeLoc.asGeoPoint());					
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
			client.getConnectionManager().shutdown();
			
			// An empty errMessage is the success signal. After a failure the list may hold some
			// points, but onPostExecute ignores it then.
			GeoPointDAO dsd = new GeoPointDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);
			
			return dsd;
		}
		
		@Override
		protected void onPostExecute(GeoPointDAO dsd) {
			// A result that arrives while the activity is paused waits for onResume.
			if (mIsActive)
			{			
				showProgressBar(false);
				String errMsg = dsd.getErrMessage();
				if (errMsg.length() > 0) {
					mCodeLib.showWarning("Route and Stops", errMsg, "OK");
				} else {
					ArrayList<GeoPoint> shapeArrayList = dsd.getArrayList();
					// A successful response with no points is reported rather than plotted, since
					// an empty list gives no bounds to zoom to.
					if (shapeArrayList.size() == 0) {
						mCodeLib.showWarning(
								"Route and Stops", 
								"Shape data are not available.  No route will be displayed.",  
								"OK");					
					} else {
						plotBusRoute(shapeArrayList);
					}
				}		
			} else {
				mPausedShape = dsd;
			}
		}
					


	}
	
	private class ReadStopsTask extends AsyncTask <String, Void, DataServiceDAO> {
		
		@Override
		protected void onPreExecute()
		{
			showProgressBar(true);
			super.onPreExecute();
		}

		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			String errMessage = "";
			String URL = urls[0];
	        ArrayList <HashMap<String, String>> tempStopArrayList = new ArrayList <HashMap<String, String>> ();
	        
			// Read JSON string and convert them into an array list of objects 
			StringBuilder stringBuilder = new StringBuilder();
			// Set timeout parameters.
	        HttpParams httpParameters = new BasicHttpParams();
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
				// Any status other than 200 is reported with the generic message. The body is not
				// read.
				if (statusCode == 200)
				{
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) 
					{
						stringBuilder.append(line);
					}
					reader.close();
					String result = stringBuilder.toString();							
					
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("stops");					
					for (int n=0; n<jsonArray.length(); n++) 
					{
						JSONObject stop = jsonArray.getJSONObject(n);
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
			client.getConnectionManager().shutdown();
			
			DataServiceDAO dsd = new DataServiceDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempStopArrayList);
			
			return dsd;			
		}
		
		@Override
		protected	void onPostExecute(DataServiceDAO dsd) 
		{
			if (mIsActive) {
				showProgressBar(false);
				String errMsg = dsd.getErrMessage();	
				if (errMsg.length() > 0) {
					mCodeLib.showWarning("Route With Stops", errMsg, "OK", true);
				} else {
					// The overlay is cleared first so a repeated load does not stack duplicate
					// pins.
					mStopItemizedOverlay.clear();
					ArrayList<HashMap<String, String>> tempStopArrayList = dsd.getArrayList();
					for (HashMap<String, String> stopHashMap : tempStopArrayList) 
					{
						double lat_d = Double.parseDouble(stopHashMap.get("stop_lat"));
						double lon_d = Double.parseDouble(stopHashMap.get("stop_lon"));
						// This converts to integer microdegrees, truncating toward zero. For
						// example, 21.3069 becomes 21306900.
						int lat = (int)(lat_d * 1E6);
						int lon = (int)(lon_d * 1E6);
						GeoPoint point = new GeoPoint(lat, lon);
												
						ArrivalOverlayItem arrivalOverlayItem = new ArrivalOverlayItem(point, 
								"Stop " + stopHashMap.get("stop_code"), 
								stopHashMap.get("stop_name"));
						
						// The arrival activity needs stop data that is not kept elsewhere,
						// so it is stored on the ArrivalOverlayItem.
						arrivalOverlayItem.setStop_lat(stopHashMap.get("stop_lat"));
						arrivalOverlayItem.setStop_lon(stopHashMap.get("stop_lon"));
						arrivalOverlayItem.setStop_name(stopHashMap.get("stop_name"));
						arrivalOverlayItem.setStop_code(stopHashMap.get("stop_code"));
				
						mStopItemizedOverlay.addOverlay(arrivalOverlayItem);						
					}

					// The overlay is attached only after it is filled, so the map never draws a
					// half-built stop list.
					mMapOverlays.add(mStopItemizedOverlay); 
					mMapView.invalidate();	
				}
			} else {
				mPausedStops = dsd;
			}

		}

	}

}
