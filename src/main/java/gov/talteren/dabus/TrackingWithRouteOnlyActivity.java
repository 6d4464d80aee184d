/*
 * Shows one bus route on a map: a header built from the intent extras, a stop pin with a jump
 * animation, and the route shape downloaded in the background. onCreate starts ReadShapeInfoTask
 * and adds a RoutePathOverlay backed by the empty mGeoPoints list. When the download finishes,
 * plotBusRoute fills that same list and redraws. The stop pin overlay joins the map only once the
 * animation reaches its last frame, which is checked every 300 ms. A result that arrives while the
 * screen is paused waits in mPausedResult until onResume.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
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

public class TrackingWithRouteOnlyActivity extends SherlockMapActivity {

	/**
	 * Supplies the server address, the warning dialog and the toast used below.
	 */
	private CodeLib mCodeLib = new CodeLib(this);
	private TapControlledMapView mMapView;
	/**
	 * Static, so each addAnimationToMap call replaces it, and checkIfAnimationDone hides whichever
	 * view it holds at that moment.
	 */
	private static ImageView mAnimView;
	private MapController mMapController;
	private List<Overlay> mMapOverlays;
	
	private Bundle mBusBundle;	
	private TextView mHeader;
	private HashMap<String, String> mStopHashMap;

    private Drawable mStopDrawable;    
    private SimpleItemizedOverlay mStopItemizedOverlay;
    
	private ArrayList<GeoPoint> mShapeArrayList;	
	
	/**
	 * The route overlay keeps this list object, so it must be refilled in place and never
	 * reassigned.
	 */
	private List<GeoPoint> mGeoPoints;
    private MenuItem mMenuProgress;
    private boolean mIsActive = false;
    private GeoPointDAO mPausedResult;
    // The shape loads from onCreate on; kept for a menu that is created after it has arrived.
    private boolean mShowProgress = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before any view is inflated so the layout picks up the theme.
		setTheme(MainActivity.THEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_with_route_only);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		
		// The extras must carry on_click, stop_lat and stop_lon. A missing one throws further
		// down; shape_id goes into the shape query as it is.
		mBusBundle = getIntent().getExtras();
		
		// Get the bundle data
		String route_short_name = mBusBundle.getString("route_short_name");		
		String trip_headsign = mBusBundle.getString("trip_headsign");				

		// Set the header of the map
		mHeader = (TextView) findViewById(R.id.txt_header);
		String route = getString(R.string.route);
		mHeader.setText(route + " " + route_short_name + "\n" + trip_headsign);		
		
		// Set up the map view
		mMapView = (TapControlledMapView) findViewById(R.id.map_tracking_mapview);
		mMapView.setBuiltInZoomControls(true);			
		mMapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				if (mStopItemizedOverlay != null) {
					mStopItemizedOverlay.hideAllBalloons();					
				}
				return true;
			}
			@Override
			public void onPan(GeoPoint oldTopLeft, GeoPoint oldCenter,
					GeoPoint oldBottomRight, GeoPoint newTopLeft,
					GeoPoint newCenter, GeoPoint newBottomRight) {					
			}
			@Override
			public void onZoom(GeoPoint oldTopLeft, GeoPoint oldCenter,
					GeoPoint oldBottomRight, GeoPoint newTopLeft,
					GeoPoint newCenter, GeoPoint newBottomRight, int oldZoomLevel,
					int newZoomLevel) {
			}
			@Override
			public void onClick(GeoPoint clickedPoint) {
			}
		});
		
		// setLayerType exists only from API 11 on, so the check stops older devices from calling
		// it.
		int SDK_INT = Build.VERSION.SDK_INT; 
		if (SDK_INT>10) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		mMapController = mMapView.getController();		

		String shape = mBusBundle.getString("shape_id");
		ReadShapeInfoTask readShapeInfoTask = new ReadShapeInfoTask(); 
		// onPostExecute runs on the UI thread, so it cannot run until onCreate returns; by then
		// mGeoPoints and the overlays exist.
		readShapeInfoTask.execute(new String[] {"http://" + mCodeLib.getIp() + "/tb2s/query/gshdsbshid?shid=" + shape});	
		
		// Keep the coordinates of the stop
		mStopHashMap = new HashMap<String, String>();
		mStopHashMap.put("stop_lat", mBusBundle.getString("stop_lat"));
		mStopHashMap.put("stop_lon", mBusBundle.getString("stop_lon"));		

		// Setup the current stop drawable
		int stop_resource = R.drawable.ic_pin_stop;
		mStopDrawable = getResources().getDrawable(stop_resource);			
		mStopItemizedOverlay = new SimpleItemizedOverlay(mStopDrawable, mMapView);
		int offsetY = mStopDrawable.getIntrinsicHeight();
		// Raises the balloon by the pin's height in pixels.
		mStopItemizedOverlay.setBalloonBottomOffset(offsetY);	
		mStopItemizedOverlay.setShowClose(false);
		mStopItemizedOverlay.setShowDisclosure(false);					
		mStopItemizedOverlay.setSnapToCenter(true);
		
	    // Put overlay items on the map
		int iLatitude = (int) (Double.parseDouble(mBusBundle.getString("stop_lat")) * 1E6);
		int iLongitude = (int) (Double.parseDouble(mBusBundle.getString("stop_lon")) * 1E6);

		GeoPoint point = new GeoPoint(iLatitude, iLongitude);

		String stop_code = mBusBundle.getString("stop_code");
		String stop_name = mBusBundle.getString("stop_name");
		
		String fmt_stop = getString(R.string.stop);
		OverlayItem overlayItem = new OverlayItem(point, 
				fmt_stop + " " + stop_code, stop_name + "  ");
		mStopItemizedOverlay.addOverlay(overlayItem);		
        
		mMapOverlays = mMapView.getOverlays();	
		mGeoPoints = new ArrayList<GeoPoint>();

		RoutePathOverlay busRoutePathOverlay = new RoutePathOverlay(mGeoPoints);		
		
		// Starts empty; the path appears once plotBusRoute fills mGeoPoints.
		mMapOverlays.add(busRoutePathOverlay);
		
		int zoomLevel = 19;
		String on_click = mBusBundle.getString("on_click");
		// The match ignores case; "route" shows the wider view, and any other value stays close on
		// the stop.
		if (on_click.equalsIgnoreCase("route")) {
			zoomLevel = 16;
		}	
		
		mMapController.setCenter(point);
		mMapController.setZoom(zoomLevel);
		
		AnimationDrawable animDrawable = addAnimationToMap(mMapView, R.drawable.ani_bus_stop_jump, point);
		// The pin overlay is not in mMapOverlays yet; this check adds it when the jump ends.
		checkIfAnimationDone(animDrawable);
		
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPostExecute checks this flag and keeps its result for here while the screen is paused.
		mIsActive = true;
		if (mPausedResult != null) {
			// mIsActive is already true here, so the replayed call draws the result directly and
			// does not store it again.
			new ReadShapeInfoTask().onPostExecute(mPausedResult);
			mPausedResult = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;		
	}	
	
	/**
	 * Kept in mShowProgress so a menu created later can apply it; the call is harmless before the
	 * menu exists.
	 */
	public void showProgressBar(Boolean f) {
		mShowProgress = f;
		if (mMenuProgress != null) {
			mMenuProgress.setVisible( f );
		}
	}	
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_tracking_with_route_only, menu);
        mMenuProgress = menu.findItem(R.id.menu_progress);		
		showProgressBar(mShowProgress);
		return super.onCreateOptionsMenu(menu);  
	}  

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  

		switch (item.getItemId()) {
		
		case android.R.id.home: {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP goes back to a MainActivity already in the task and finishes the
			// activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}  	
	
	/**
	 * The drawable resource must be an AnimationDrawable, or the cast below throws
	 * ClassCastException.
	 */
	public static AnimationDrawable addAnimationToMap(final TapControlledMapView map, int drawable, GeoPoint geoPoint) {
		// Get an animation ready
		mAnimView = new ImageView(map.getContext());
		mAnimView.setImageResource(drawable);
		// We need this to start the animation later on
		final AnimationDrawable animationDrawable =
				(AnimationDrawable) mAnimView.getDrawable();
		mAnimView.post(new Runnable() {
			public void run() {
				// Here we trigger the animation, we also need to run this after the
				// view was added.
				animationDrawable.start();
			}
		});
		map.addView(mAnimView);
				
		/* Params */
		// w [ = MapView.LayoutParams.WRAP_CONTENT | MapView.LayoutParams.FILL_PARENT | >= 0px ]
		// h [ = MapView.LayoutParams.WRAP_CONTENT | MapView.LayoutParams.FILL_PARENT | >= 0px ]
		MapView.LayoutParams mapAnimLayout = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER);
		mAnimView.setLayoutParams(mapAnimLayout);
		/* End Params */
		
		return animationDrawable;
	}
	
	/**
	 * Posts a check every 300 ms on a new Handler and reschedules itself until the check finds the
	 * last frame current. It stops only when a check lands while that frame is showing.
	 */
	private void checkIfAnimationDone(AnimationDrawable anim){
		final AnimationDrawable a = anim;
		int timeBetweenChecks = 300;
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			@Override
			public void run(){
				// Frames are compared by reference, so this matches only the exact last Drawable
				// object.
				if (a.getCurrent() != a.getFrame(a.getNumberOfFrames() - 1)){
					checkIfAnimationDone(a);
				} else{
					//then kill the animation layer
					mMapOverlays.add(mStopItemizedOverlay);
					mMapView.invalidate();					
					mAnimView.setVisibility(View.GONE);
				}
			}
		}, timeBetweenChecks);
	}		
	
	@Override  
	protected boolean isRouteDisplayed() {  
		// No driving directions are shown; the Maps API requires this answer.
		return false;  
	}
	
	private class ReadShapeInfoTask extends AsyncTask<String, Void, GeoPointDAO> {
		
		@Override  
		protected void onPreExecute() {  
			super.onPreExecute();  
		}  
		
		/**
		 * Turns every failure into errMessage instead of throwing. The list may be partly filled
		 * when parsing fails midway, but a non-empty message makes onPostExecute ignore the list.
		 */
		@Override  
		protected GeoPointDAO doInBackground(String... urls) {  
			
        	String errMessage = "";			
			
			String URL = urls[0];

			StringBuilder stringBuilder = new StringBuilder();

			ArrayList<GeoPoint> tempArrayList = new ArrayList<GeoPoint>();

			HttpParams httpParameters = new BasicHttpParams();
			// Six seconds to connect and ten seconds of waiting per socket read.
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
				// Any other status leaves the list empty and sets a fixed error string.
				if (statusCode == 200) {  
					HttpEntity entity = response.getEntity();  
					InputStream content = entity.getContent();  
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));  
					String line;  
					// readLine drops line breaks, and the lines are joined with nothing between
					// them before parsing.
					while ((line = reader.readLine()) != null) {  
						stringBuilder.append(line);  
					}  

					reader.close();
					String result = stringBuilder.toString();

					// Expects an object with a "shapes" array whose rows hold shape_pt_lat,
					// shape_pt_lon and shape_pt_sequence. Points keep the array order; the
					// sequence is parsed but nothing here sorts by it.
					JSONObject obj = new JSONObject(result);  
					JSONArray array = obj.getJSONArray("shapes");  
					for (int i = 0; i < array.length(); i++) {  
						JSONObject row = array.getJSONObject(i);  

						String shape_pt_lat = row.getString("shape_pt_lat");
						String shape_pt_lon = row.getString("shape_pt_lon");
						String shape_pt_sequence = row.getString("shape_pt_sequence");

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
			// No catch rethrows, so this runs on every path, including failures.
			client.getConnectionManager().shutdown();
			
			GeoPointDAO dsd = new GeoPointDAO();
			
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);
			
			return dsd;
		}  

		@Override  
		protected void onPostExecute(GeoPointDAO dsd) {
			
			// While paused, the result is stored for onResume and the progress indicator stays on.
			if (!mIsActive) {
				mPausedResult = dsd;
				return;
			}
			
			showProgressBar(false);			
			String errMsg = dsd.getErrMessage();
			// An empty message means success; a failed download shows the warning and draws
			// nothing.
			if (errMsg.length() > 0) {
				
				String ttitle = getString(R.string.title_activity_map_by_route_with_stops);
				String okBtn = getString(R.string.ok);
				mCodeLib.showWarning(ttitle, errMsg, okBtn);	
				return;
			}
			
			mShapeArrayList = dsd.getArrayList();	
			
			// A shape with no points gets a toast instead of a line.
			if (mShapeArrayList.size() == 0) {
				
				String xml_data_not_available = getString(R.string.data_not_available);
				mCodeLib.toastMakeText(xml_data_not_available);			
				return;
			}
			
			plotBusRoute(mShapeArrayList);
		}
		
	}
	
	/**
	 * Refills the overlay's list in place, then invalidates so RoutePathOverlay draws the new
	 * points.
	 */
	private void plotBusRoute(ArrayList<GeoPoint> shapeArrayList) {
		mGeoPoints.clear();
		mGeoPoints.addAll(shapeArrayList);

		String on_click = mBusBundle.getString("on_click");
		if (on_click.equalsIgnoreCase("route")) {
			centerOverlays(shapeArrayList);
		}
		
		mMapView.invalidate();
	}	
	
	/**
	 * Fits the bounding box of the points. Latitudes 32000000 and 32010000 give a span of 10000
	 * microdegrees, which grows to 12000 after the 1.2 margin, with the centre at 32005000. It is
	 * called only with a non-empty list, so the MIN and MAX starting values are always replaced.
	 */
	public void centerOverlays(ArrayList<GeoPoint> items) {
		int minLatitude = Integer.MAX_VALUE;
		int maxLatitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;


		// Find the boundaries of the item set
		for (GeoPoint item : items) {
			int lat = item.getLatitudeE6();
			int lon = item.getLongitudeE6();

			maxLatitude = Math.max(lat, maxLatitude);
			minLatitude = Math.min(lat, minLatitude);
			maxLongitude = Math.max(lon, maxLongitude);
			minLongitude = Math.min(lon, minLongitude);
		}

		// Adjust zoom to fit all POIs
		double fit = 1.2;

		// The 1.2 factor adds 20% so the points at the edges stay inside the view.
		int span_lat = (int) (Math.abs(maxLatitude - minLatitude) * fit);
		int span_lon = (int) (Math.abs(maxLongitude - minLongitude) * fit);
		mMapController.zoomToSpan(span_lat, span_lon);

		// Sets the center of the map
		mMapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
		
		mMapView.invalidate();
	}	
}
