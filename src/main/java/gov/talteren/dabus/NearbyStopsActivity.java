/*
 * Shows a map with a pin for the device's location and pins for the transit stops a web service
 * returns around the map centre. A location fix, or a fixed point on an emulator, goes through
 * updateUserGeoPoint, which recentres the map, redraws the user pin and starts
 * ReadNearbyStopsTask. That task downloads JSON on a background thread, and its onPostExecute
 * rebuilds the stop overlay on the UI thread. A click on the map fetches stops again only once the
 * centre has moved more than PAN_DISTANCE from mLastGeoPoint. The two loading flags keep the
 * progress item visible while either load runs and stop a second stop query from starting. Tapping
 * a stop balloon saves the map centre and zoom for onResume, then opens ArrivalOptionActivity for
 * that stop.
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

public class NearbyStopsActivity extends SherlockMapActivity {

    private TapControlledMapView mMapView = null;
    private MapController mMapController = null;
    private List<Overlay> mMapOverlays = null;
    private Drawable mUserDrawable = null;
    private SimpleItemizedOverlay mUserItemizedOverlay = null;
    private Drawable mStopDrawable = null;
    private SimpleItemizedOverlay mStopItemizedOverlay = null;
    private MyLocation mMyLocation = null;
    /**
     * Centre of the last stop query, and also the map centre saved before opening a stop. While it
     * is null, computeDistance returns 0, so map clicks cannot start a query.
     */
    private GeoPoint mLastGeoPoint = null;
    /**
     * Applied on every onResume, including the first. It changes only when the user leaves to view
     * a stop.
     */
    private int mLastZoomLevel = 19;
    private CodeLib mCodeLib = new CodeLib(this);
    /**
     * Each flag is true while its load runs. The progress item is hidden only when both are false.
     */
    private boolean isLoadingUserPin = false;
    private boolean isLoadingStopPins = false;
    private MyLocation.LocationResult mLocationResult = null;

    // PAN_ZOOM is passed to the web service as the size of the area around the
    // map center that is queried for stops. PAN_DISTANCE is how far the map
    // center has to move before the stops are queried again.
    private final double PAN_ZOOM = 0.01;
    /**
     * With a 450 m threshold, a click after panning 300 m keeps the stops already drawn, while a
     * click after panning 500 m queries around the new centre.
     */
    private final double PAN_DISTANCE = 450.0; // Meters

    // True while the activity is in the foreground; stop results that arrive
    // after a pause are not drawn.
    private boolean mIsActive = false;

    /**
     * These stay null until onCreateOptionsMenu runs, which is why showProgressBar checks each one
     * before use.
     */
    private MenuItem mMenuRefresh = null;
    private MenuItem mMenuProgress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The theme is set before super.onCreate and setContentView so that the layout is inflated
	// with it.
	setTheme(MainActivity.THEME);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_nearby_stops);

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// Handle mapView
	mMapView = (TapControlledMapView) findViewById(R.id.map_mapView);
	mMapView.setBuiltInZoomControls(true);
	mMapController = mMapView.getController();
	// Only single taps and clicks act here; the empty onZoom and onPan mean a pan alone never
	// reloads stops.
	mMapView.setOnSingleTapListener(new OnSingleTapListener() {
	    @Override
	    public boolean onSingleTap(MotionEvent e) {
		Log.d("NearbyStopsActivity.onSingleTap", "start");
		if (mUserItemizedOverlay != null) {
		    mUserItemizedOverlay.hideAllBalloons();
		}
		// Returning true reports the tap as handled after closing the user pin's balloon.
		return true;
	    }

	    @Override
	    public void onClick(GeoPoint clickedPoint) {
		Log.d("NearbyStopsActivity.onClick", "start");
		// Reloading stops happens here rather than in onPan, so stops update on the first click
		// after a long enough pan.
		refreshStopPins();
	    }

	    @Override
	    public void onZoom(GeoPoint oldTopLeft, GeoPoint oldCenter,
		    GeoPoint oldBottomRight, GeoPoint newTopLeft,
		    GeoPoint newCenter, GeoPoint newBottomRight,
		    int oldZoomLevel, int newZoomLevel) {
	    }

	    @Override
	    public void onPan(GeoPoint oldTopLeft, GeoPoint oldCenter,
		    GeoPoint oldBottomRight, GeoPoint newTopLeft,
		    GeoPoint newCenter, GeoPoint newBottomRight) {
	    }
	});

	// Handle user pin
	mUserDrawable = this.getResources().getDrawable(R.drawable.ic_pin_ur_here);
	mUserItemizedOverlay = new SimpleItemizedOverlay(mUserDrawable, mMapView);
	// The balloon is lifted by the pin image's height so it appears above the pin instead of over
	// it.
	int bottom_offset = mUserDrawable.getIntrinsicHeight();
	mUserItemizedOverlay.setBalloonBottomOffset(bottom_offset);
	mUserItemizedOverlay.setShowClose(false);
	mUserItemizedOverlay.setShowDisclosure(false);
	mUserItemizedOverlay.setSnapToCenter(true);

	// Handle stop pin
	mStopDrawable = this.getResources().getDrawable(R.drawable.ic_pin_stop);
	mStopItemizedOverlay = new SimpleItemizedOverlay(mStopDrawable, mMapView);
	bottom_offset = mStopDrawable.getIntrinsicHeight();
	mStopItemizedOverlay.setBalloonBottomOffset(bottom_offset);
	mStopItemizedOverlay.setShowClose(false);
	// Only stop balloons show the disclosure mark, because only stop balloons lead to another
	// screen.
	mStopItemizedOverlay.setShowDisclosure(true);
	mStopItemizedOverlay.setSnapToCenter(true);
	mStopItemizedOverlay.setHandlerListener(new MyHandlerInterface() {
	    @Override
	    public void onHandle(Object obj) {
		Log.d("NearbyStopsActivity.onHandle", "start");
		// The handler passes the tapped item's position in mStopItemizedOverlay as an Integer.
		int index = (Integer) obj;
		stopPinBallonOnClick(index);
	    }
	});

	// This is the map's own overlay list: adding an overlay to it or removing one changes what the
	// map draws.
	mMapOverlays = mMapView.getOverlays();

	refreshMapView();
    }

    @Override
    protected void onResume() {
	super.onResume();
	mIsActive = true;
	// Before the first stop query there is no saved centre, so only the zoom is applied.
	if (mLastGeoPoint != null) {
	    mMapController.setCenter(mLastGeoPoint);
	}
	mMapController.setZoom(mLastZoomLevel);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Clearing the flag makes a stop query that finishes during the pause discard its results.
	// Removing updates stops further location callbacks.
	mIsActive = false;
	showProgressBar(false);
	if (mMyLocation != null) {
	    mMyLocation.removeUpdates();
	}
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    /**
     * Shows the progress item in place of the refresh item when show is true, and the reverse when
     * it is false.
     */
    public void showProgressBar(Boolean show) {
	if (mMenuRefresh != null) {
	    mMenuRefresh.setVisible(!show);
	}
	if (mMenuProgress != null) {
	    mMenuProgress.setVisible(show);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	this.getSupportMenuInflater().inflate(R.menu.activity_nearby_stops, menu);

	mMenuRefresh = menu.findItem(R.id.menu_refresh);
	mMenuProgress = menu.findItem(R.id.menu_progress);

	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean retValue = true;

	switch (item.getItemId()) {
	case android.R.id.home:
	    Intent intent = new Intent(this, MainActivity.class);
	    // With CLEAR_TOP, an existing MainActivity in the task is brought back and the activities
	    // above it are closed.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    break;
	case R.id.menu_refresh:
	    refreshMapView();
	    break;
	default:
	    retValue = super.onOptionsItemSelected(item);
	    break;
	}

	return retValue;
    }

    private void refreshMapView() {
	// On an emulator a fixed point in microdegrees is used. This path does not use location
	// services or the progress item.
	if (mCodeLib.isEmulator()) {
	    int lat = 21306714;
	    int lon = -157857586;
	    GeoPoint point = new GeoPoint(lat, lon);
	    updateUserGeoPoint(point);
	} else {
	    isLoadingUserPin = true;
	    showProgressBar(true);
	    mLocationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location, Boolean found) {
		    // Only the user flag is cleared here, so the progress item stays up while a stop query
		    // is still running.
		    isLoadingUserPin = false;
		    if (!isLoadingUserPin && !isLoadingStopPins) {
			showProgressBar(false);
		    }
		    gotLocationTask(location, found);
		}
	    };
	    mMyLocation = new MyLocation();
	    // getLocation reports whether a location provider is enabled. When none is, a warning is
	    // shown.
	    boolean providerEnabled = mMyLocation.getLocation(this, mLocationResult);
	    if (!providerEnabled) {
		mCodeLib.showWarning("Nearby Stops", "Please enable GPS and Network Location Services.", "OK", true);
	    }
	}
    }

    private void refreshStopPins() {
	GeoPoint newCenterPoint = mMapView.getMapCenter();
	// The result is 0 when mLastGeoPoint is null, so no query starts before the first fix.
	double distance = computeDistance(mLastGeoPoint, newCenterPoint);
	if (distance > PAN_DISTANCE) {
	    startDropStopPins(newCenterPoint);
	}
    }

    private double computeDistance(GeoPoint g1, GeoPoint g2) {
	Location l1 = null;
	if (g1 != null) {
	    l1 = new Location("point A");
	    // GeoPoint holds microdegrees, so they are divided back to degrees: 12345678 becomes
	    // 12.345678.
	    l1.setLatitude(g1.getLatitudeE6() / 1E6);
	    l1.setLongitude(g1.getLongitudeE6() / 1E6);
	}

	Location l2 = null;
	if (g2 != null) {
	    l2 = new Location("point B");
	    l2.setLatitude(g2.getLatitudeE6() / 1E6);
	    l2.setLongitude(g2.getLongitudeE6() / 1E6);
	}

	// If either point is null the distance stays 0, which is never above PAN_DISTANCE.
	double distance = 0.0;
	if (l1 != null && l2 != null) {
	    distance = l1.distanceTo(l2);
	}

	return distance;
    }

    private void gotLocationTask(Location location, Boolean found) {
	// There are three cases. A found fix is used. A location that was not found but is not null is
	// used as the last known location, after a warning. A null location shows only an error.
	if (found) {
	    Log.w("LocationAccuracy", Float.toString(location.getAccuracy()));
	    // Degrees are scaled to microdegrees and truncated toward zero by intValue: 12.3456789
	    // becomes 12345678.
	    Double geoLatitude = location.getLatitude() * 1E6;
	    Double geoLongitude = location.getLongitude() * 1E6;
	    GeoPoint point = new GeoPoint(geoLatitude.intValue(), geoLongitude.intValue());
	    updateUserGeoPoint(point);
	} else if (!found && location != null) {
	    mCodeLib.showWarning(
		    "Nearby Stops",
		    "The Location Services could not determin your current location. The last known location will be used",
		    "OK");
	    Double geoLatitude = location.getLatitude() * 1E6;
	    Double geoLongitude = location.getLongitude() * 1E6;
	    GeoPoint point = new GeoPoint(geoLatitude.intValue(), geoLongitude.intValue());
	    updateUserGeoPoint(point);
	} else {
	    mCodeLib.showWarning("Nearby Stops", "Error searching for your location", "OK");
	}
    }

    private void updateUserGeoPoint(GeoPoint p) {
	// The user pin is dropped before the stop query starts. This puts the user overlay in the list
	// before onPostExecute inserts the stop overlay at position 1.
	moveToGeoPoint(p);
	dropUserPin(p);
	startDropStopPins(p);
    }

    private void moveToGeoPoint(GeoPoint p) {
	if (mMapController != null) {
	    mMapController.animateTo(p);
	}
    }

    private void dropUserPin(GeoPoint point) {
	// Remove the previous user pin
	mUserItemizedOverlay.clear();
	mMapOverlays.remove(mUserItemizedOverlay);

	String string_you_are_here = this.getString(R.string.nearby_ballon_you_are_here);
	OverlayItem overlayItem = new OverlayItem(point, string_you_are_here, null);
	mUserItemizedOverlay.addOverlay(overlayItem);

	// Below is a SimpleItemizedOverlay, responsible for displaying the users
	// position.
	mMapOverlays.add(mUserItemizedOverlay);

	mMapView.invalidate();
    }

    private void startDropStopPins(GeoPoint p) {
	// While a query is in flight the new request is dropped, and mLastGeoPoint keeps the centre of
	// the running query.
	if (isLoadingStopPins) {
	    Log.d("NearbyStopActivity.startDropStopPins", "isLoadingStopPins=true");
	} else {
	    // The centre is recorded before the request completes, so later pan distances are measured
	    // from it even if the query fails.
	    mLastGeoPoint = p;
	    double lat = p.getLatitudeE6() / 1E6;
	    double lon = p.getLongitudeE6() / 1E6;
	    ReadNearbyStopsTask task = new ReadNearbyStopsTask();
	    // Latitude and longitude are sent in decimal degrees, with PAN_ZOOM as the size of the
	    // area to search.
	    task.execute(new String[] { "http://" + mCodeLib.getIp() + "/tb2s/query/gsdsbl?lat=" + lat + "&lon=" + lon
		    + "&zoom=" + PAN_ZOOM });
	}
    }

    private void stopPinBallonOnClick(int index) {
	// Taps are ignored while a reload is rebuilding the overlay, so an index cannot point into a
	// list that is being replaced.
	if (isLoadingStopPins) {
	    Log.d("NearbyStopsActivity.stopPinBallonOnClick", "isLoadingStopPins is true");
	} else if (mStopItemizedOverlay == null) {
	    mCodeLib.showWarning("Nearby Stops", "Error downloading data. Please try again.", "OK", true);
	} else if (mStopItemizedOverlay.size() == 0) {
	    mCodeLib.showWarning("Nearby stops", "Data is not available. Please try again.", "OK", true);
	} else {
	    // The cast holds because onPostExecute adds only ArrivalOverlayItem objects to this
	    // overlay.
	    ArrivalOverlayItem arrivalOverlayItem = (ArrivalOverlayItem) mStopItemizedOverlay.get(index);
	    Bundle bundle = new Bundle();
	    bundle.putString("stop_lat", arrivalOverlayItem.getStop_lat());
	    bundle.putString("stop_lon", arrivalOverlayItem.getStop_lon());
	    bundle.putString("stop_code", arrivalOverlayItem.getStop_code());
	    bundle.putString("stop_name", arrivalOverlayItem.getStop_name());
	    // The current view is saved so that onResume restores it when the user comes back from the
	    // arrivals screen.
	    mLastGeoPoint = mMapView.getMapCenter();
	    mLastZoomLevel = mMapView.getZoomLevel();
	    Intent i = new Intent(NearbyStopsActivity.this, ArrivalOptionActivity.class);
	    i.putExtras(bundle);
	    startActivity(i);
	    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
    }

    /**
     * Fetches stops for a single URL in doInBackground. The lifecycle methods update the shared
     * flags and the overlays on the UI thread.
     */
    private class ReadNearbyStopsTask extends AsyncTask<String, Void, DataServiceDAO> {
	@Override
	protected void onPreExecute() {
	    // The flag is set on the UI thread before the background work starts, so startDropStopPins
	    // sees it right away.
	    isLoadingStopPins = true;
	    showProgressBar(true);
	    super.onPreExecute();
	}

	@Override
	protected DataServiceDAO doInBackground(String... urls) {
	    // An empty message means success. Any failure sets a message, and onPostExecute then
	    // ignores the stop list.
	    String errMessage = "";
	    String URL = urls[0];
	    ArrayList<HashMap<String, String>> tempStopArrayList = new ArrayList<HashMap<String, String>>();

	    StringBuilder stringBuilder = new StringBuilder();

	    HttpParams httpParameters = new BasicHttpParams();

	    // Set the timeout in milliseconds until a connection is established.
	    // The default value is zero, that means the timeout is not used.
	    int timeoutConnection = 6000;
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
		// Any status other than 200 is treated as a failure and the stop list is left empty.
		if (statusCode == 200) {
		    HttpEntity entity = response.getEntity();
		    InputStream content = entity.getContent();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		    String line;
		    while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
		    }
		    reader.close();
		    String result = stringBuilder.toString();
		    JSONObject jsonObject = new JSONObject(result);
		    // The body must be an object with a "stops" array whose items each have four string
		    // fields. A missing field throws, and the generic catch turns that into a message.
		    JSONArray jsonArray = jsonObject.getJSONArray("stops");
		    for (int n = 0; n < jsonArray.length(); n++) {
			JSONObject stop = jsonArray.getJSONObject(n);
			// Read values
			String stop_lat = stop.getString("stop_lat");
			String stop_lon = stop.getString("stop_lon");
			String stop_code = stop.getString("stop_code");
			String stop_name = stop.getString("stop_name");

			HashMap<String, String> stopHashMap = new HashMap<String, String>();
			stopHashMap.put("stop_lat", stop_lat);
			stopHashMap.put("stop_lon", stop_lon);
			stopHashMap.put("stop_code", stop_code);
			stopHashMap.put("stop_name", stop_name);
			tempStopArrayList.add(stopHashMap);
		    }
		} else {
		    errMessage = "Failed to download data from TheBus.";
		}

	    } catch (ClientProtocolException ex) {
		ex.printStackTrace();
		errMessage = "ClientProtocolException: " + ex.getLocalizedMessage();
	    } catch (SocketTimeoutException ex) {
		ex.printStackTrace();
		errMessage = "SocketTimeoutException: " + ex.getLocalizedMessage();
	    } catch (IOException ex) {
		ex.printStackTrace();
		errMessage = "IOException: " + ex.getLocalizedMessage();
	    } catch (Exception ex) {
		ex.printStackTrace();
		errMessage = "Exception: " + ex.getLocalizedMessage();
	    }
	    // The connection manager is shut down after every outcome, because the catches do not
	    // rethrow.
	    client.getConnectionManager().shutdown();
	    DataServiceDAO dsd = new DataServiceDAO();
	    dsd.setErrMessage(errMessage);
	    dsd.setArrayList(tempStopArrayList);
	    return dsd;
	}

	@Override
	protected void onPostExecute(DataServiceDAO dsd) {
	    // The load is over even if the activity was paused meanwhile
	    isLoadingStopPins = false;
	    if (mIsActive) {
		Log.d("NearbyStopsActivity.onPostExecute", "start");
		String errMsg = dsd.getErrMessage();
		if (errMsg.length() <= 0) {
		    // Balloons are hidden before the items are cleared, so an open balloon does not remain
		    // for a stop that is no longer there.
		    mStopItemizedOverlay.hideAllBalloons();
		    mMapView.invalidate();
		    mStopItemizedOverlay.clear();
		    mMapOverlays.remove(mStopItemizedOverlay);
		    ArrivalOverlayItem arrivalOverlayItem = null;
		    ArrayList<HashMap<String, String>> tempStopArrayList = dsd.getArrayList();
		    for (HashMap<String, String> stopHashMap : tempStopArrayList) {
			double lat_d = Double.parseDouble(stopHashMap.get("stop_lat"));
			double lon_d = Double.parseDouble(stopHashMap.get("stop_lon"));
			// Coordinate strings are parsed and scaled to microdegrees: "12.5" becomes 12500000.
			int lat = (int) (lat_d * 1E6);
			int lon = (int) (lon_d * 1E6);
			GeoPoint point = new GeoPoint(lat, lon);
			// Each balloon's title is the localized word for stop followed by the stop code, and
			// its snippet is the stop name.
			String string_stop = NearbyStopsActivity.this.getString(R.string.stop) + " ";
			arrivalOverlayItem = new ArrivalOverlayItem(point, string_stop + stopHashMap.get("stop_code"),
				stopHashMap.get("stop_name"));
			arrivalOverlayItem.setStop_lat(stopHashMap.get("stop_lat"));
			arrivalOverlayItem.setStop_lon(stopHashMap.get("stop_lon"));
			arrivalOverlayItem.setStop_name(stopHashMap.get("stop_name"));
			arrivalOverlayItem.setStop_code(stopHashMap.get("stop_code"));
			mStopItemizedOverlay.addOverlay(arrivalOverlayItem);
		    }
		    // Below is a SimpleItemizedOverlay, responsible for
		    // displaying the stops.
		    mMapOverlays.add(1, mStopItemizedOverlay);
		    mMapView.invalidate();
		} else {
		    mCodeLib.showWarning("Nearby Stops", errMsg, "OK", true);
		}
		// The progress item is hidden only if the location lookup has also finished.
		if (!isLoadingUserPin && !isLoadingStopPins) {
		    showProgressBar(false);
		}
	    }
	}
    }

    @Override
    protected boolean isRouteDisplayed() {
	// The map shows no routes.
	return false;
    }
}
