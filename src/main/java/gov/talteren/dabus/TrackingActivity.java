/*
 * Shows one bus trip on a map: the chosen stop, the route's path and the bus's latest reported
 * position, refreshed while the screen is in front. onCreate reads the trip details from the
 * launching intent's extras, starts a background download of the route shape as JSON, and requests
 * the vehicle position. A Timer started in onResume repeats that request every 45 seconds until
 * onPause cancels it. Each vehicle report, parsed from XML, is stored in mVehicleHashMap; the
 * first is drawn directly, and later ones slide a bus image from the old to the new screen
 * position before the marker is redrawn. The flags mShapeIsLoading, mVehicleIsLoading and
 * mIsActive are shared by the tasks and lifecycle methods: they drive the progress item, block
 * overlapping vehicle requests, and hold or drop results that finish while the activity is paused.
 */
package gov.talteren.dabus;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.google.android.maps.Projection;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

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
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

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
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackingActivity extends SherlockMapActivity {

	/**
	 * Both stay null until onCreateOptionsMenu runs, which is why showProgressBar checks each
	 * before use.
	 */
	private MenuItem mMenuRefresh;
	private MenuItem mMenuProgress;

	private ReadShapeInfoTask mReadShapeInfoTask;
	private ReadVehicleInfoTask mReadVehicleInfoTask;

	/**
	 * mStopHashMap keeps the stop's coordinates as strings under stop_lat and stop_lon;
	 * mVehicleHashMap keeps the last parsed vehicle report, which showBusOnMap reads.
	 */
	private HashMap<String, String> mStopHashMap;
	private HashMap<String, String> mVehicleHashMap;

	private CodeLib mCodeLib = new CodeLib(this);

	/**
	 * Each is set in its task's onPreExecute and cleared in its onPostExecute; the progress item
	 * hides only when both are false.
	 */
	private Boolean mShapeIsLoading = false;
	private Boolean mVehicleIsLoading = false;

	private Bundle mBusBundle;

	/**
	 * Last non-empty shape point list that was received.
	 */
	private ArrayList<GeoPoint> mShapeArrayList;

	private TextView mHeader;
	/**
	 * Pixel height of the action bar, used as a vertical reference in pointFromGeoPoint; stays 0
	 * if neither theme attribute resolves.
	 */
	private int mActionBarHeight;

	private TapControlledMapView mMapView;
	private MapController mMapController;
	private List<Overlay> mMapOverlays;

	/**
	 * The RoutePathOverlay built in onCreate holds this same list instance, so plotBusRoute
	 * refills it in place; assigning a new list here would leave the overlay drawing the old one.
	 */
	private List<GeoPoint> mGeoPoints;

	private Drawable mStopDrawable;
	private SimpleItemizedOverlay mStopItemizedOverlay;

	private Drawable mVehicleDrawable;
	private SimpleItemizedOverlay mVehicleItemizedOverlay;

	/**
	 * mAnimStopView is created in addStopAnimationToMap; mAnimVehicleView comes from the layout
	 * and is visible only while a move animation runs.
	 */
	private ImageView mAnimStopView;
	private ImageView mAnimVehicleView;

	/**
	 * mIsActive is true only between onResume and onPause; mPausedShape keeps a shape result that
	 * finished while the activity was inactive.
	 */
	private boolean mIsActive = false;
	private GeoPointDAO mPausedShape;

	/**
	 * Null until showBusOnMap first runs, which makes startShowingVehicleOnMap place the first
	 * marker without animation.
	 */
	private GeoPoint mLastVehiclePoint = null;

	/**
	 * A new Timer is made in every onResume, because a Timer that has been cancelled cannot
	 * schedule tasks again.
	 */
	private Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to every view inflated afterwards.
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tracking);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TypedValue tv = new TypedValue();
		// Tries the platform attribute first and falls back to the app-level actionBarSize
		// attribute if the result is still 0.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}

		if (mActionBarHeight == 0) {
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}
		}

		Log.d("mActionBarHeight ===>", mActionBarHeight + "");

		Intent intent = getIntent();
		mBusBundle = intent.getExtras();

		// The extras must hold vehicle, route, headsign, stopTime, shape, stop_lat, stop_lon,
		// stop_code and stop_name; a missing vehicle or stop coordinate throws a
		// NullPointerException here or further down.
		String vehicle = mBusBundle.getString("vehicle");

		String route = mBusBundle.getString("route");
		String headsign = mBusBundle.getString("headsign");
		String stopTime = mBusBundle.getString("stopTime");
		String bus_and_route_title;

		// The literal three question marks mark a trip with no GPS vehicle; the same test picks
		// the stop icon, skips vehicle requests in refreshBusLoc and makes plotBusRoute frame the
		// map on the path.
		if (vehicle.equalsIgnoreCase("???")) {
			bus_and_route_title = route + " - " + headsign + "\n"
					+ "NO GPS" + " - " + stopTime;
		} else {
			String xml_bus = getString(R.string.bus);
			bus_and_route_title = route + " - " + headsign + "\n" + xml_bus
					+ " " + vehicle + " - " + stopTime;
		}

		mHeader = (TextView) findViewById(R.id.txt_header);
		mHeader.setText(bus_and_route_title);

		mMapView = (TapControlledMapView) findViewById(R.id.map_tracking_mapview);
		mMapView.setBuiltInZoomControls(true);

		mMapOverlays = mMapView.getOverlays();

		// A single tap anywhere closes open stop balloons; the pan, zoom and click callbacks do
		// nothing.
		OnSingleTapListener singleListener = new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				if (mStopItemizedOverlay != null) {
					mStopItemizedOverlay.hideAllBalloons();
				}
				return true;
			}

			@Override
			public void onPan(GeoPoint tleft, GeoPoint tcenter,
					GeoPoint bright, GeoPoint tnleft, GeoPoint tncenter,
					GeoPoint tnright) {
			}

			@Override
			public void onZoom(GeoPoint tleft, GeoPoint tcenter,
					GeoPoint bright, GeoPoint nleft, GeoPoint ncenter,
					GeoPoint nright, int zoomlevel, int nzoomlevel) {
			}

			@Override
			public void onClick(GeoPoint clickedPoint) {
			}
		};

		mMapView.setOnSingleTapListener(singleListener);

		// Disable hardware acceleration for overlays on Android 3 and above.
		int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT > 10) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mMapController = mMapView.getController();

		// define the shape ID
		String shape = mBusBundle.getString("shape");
		// onCreate runs before onResume, so if this download finishes first, its result is parked
		// in mPausedShape and replayed once onResume sets mIsActive.
		mReadShapeInfoTask = new ReadShapeInfoTask();
		mReadShapeInfoTask.execute(new String[] { "http://" + mCodeLib.getIp()
				+ "/tb2s/query/gshdsbshid?shid=" + shape });

		// declare bus animation image
		mAnimVehicleView = (ImageView) findViewById(R.id.img_bus);
		// Shown only by animateVehicleMoving for the length of a slide.
		mAnimVehicleView.setVisibility(View.INVISIBLE);

		// start loading the bus
		refreshBusLoc();

		// The stop coordinates are kept here so that showBusOnMap can frame the bus and the stop
		// together.
		mStopHashMap = new HashMap<String, String>();
		mStopHashMap.put("stop_lat", mBusBundle.getString("stop_lat"));
		mStopHashMap.put("stop_lon", mBusBundle.getString("stop_lon"));

		// show the bus stop.
		// Create marker for Stop
		int stopIcon;
		if (vehicle.equalsIgnoreCase("???")) {
			stopIcon = R.drawable.ic_pin_stop_nogps;
		} else {
			stopIcon = R.drawable.ic_pin_stop;
		}
		mStopDrawable = this.getResources().getDrawable(stopIcon);

		mStopItemizedOverlay = new SimpleItemizedOverlay(mStopDrawable, mMapView);
		int h = mStopDrawable.getIntrinsicHeight();
		// The balloon offset equals the pin's intrinsic height, so the balloon is lifted by the
		// marker's full height.
		mStopItemizedOverlay.setBalloonBottomOffset(h);
		mStopItemizedOverlay.setShowClose(false);
		mStopItemizedOverlay.setShowDisclosure(false);
		mStopItemizedOverlay.setSnapToCenter(true);

		// Degrees are scaled to microdegrees and truncated to int as GeoPoint expects; for example
		// 21.3069 becomes 21306900.
		int latitude = (int) (Double.parseDouble(mBusBundle
				.getString("stop_lat")) * 1E6);
		int longitude = (int) (Double.parseDouble(mBusBundle
				.getString("stop_lon")) * 1E6);
		GeoPoint point = new GeoPoint(latitude, longitude);

		String stop_code = mBusBundle.getString("stop_code");
		String stop_name = mBusBundle.getString("stop_name");

		String xml_stop = getString(R.string.stop) + " ";

		OverlayItem overlayItem = new OverlayItem(point, xml_stop + stop_code,
				stop_name + "  ");

		mStopItemizedOverlay.addOverlay(overlayItem);

		// create a RoutePathOverlay for the route
		mGeoPoints = new ArrayList<GeoPoint>();
		RoutePathOverlay routeOverlayPath;
		routeOverlayPath = new RoutePathOverlay(mGeoPoints);
		mMapOverlays.add(routeOverlayPath);

		// center on the stop and add the stop animation view
		mMapController.setCenter(point);
		mMapController.setZoom(19);
		AnimationDrawable ad = addStopAnimationToMap(mMapView,
				R.drawable.ani_bus_stop_jump, point);
		checkIfStopAnimationDone(ad);
	}

	/**
	 * Adds an ImageView anchored bottom-centre at geoPoint through MapView.LayoutParams, so it
	 * moves with the map, and returns its AnimationDrawable for polling. The resource must be an
	 * animation-list drawable, or the cast throws ClassCastException. start is posted to the
	 * view's queue instead of being called directly, so it runs after the current onCreate work is
	 * finished.
	 */
	public AnimationDrawable addStopAnimationToMap(
			TapControlledMapView map, int animationResourceId,
			GeoPoint geoPoint) {
		// prep the imageviews
		mAnimStopView = new ImageView(map.getContext());
		mAnimStopView.setImageResource(animationResourceId);

		// get the animationdrawable from the imageview
		final AnimationDrawable animationDrawable = (AnimationDrawable) mAnimStopView
				.getDrawable();
		// start the animation
		mAnimStopView.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});
		map.addView(mAnimStopView);

		// create the layoutparams for the imageviews
		MapView.LayoutParams layoutParams = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER);
		// apply the layoutparams to the imageviews
		mAnimStopView.setLayoutParams(layoutParams);

		return animationDrawable;
	}

	/**
	 * Polls every 300 ms through a Handler on the UI thread's looper, re-posting itself until the
	 * current frame is the final one. Then it swaps the animated view for the static stop overlay,
	 * so the pin stays where the jump ended.
	 */
	private void checkIfStopAnimationDone(final AnimationDrawable anim) {
		final AnimationDrawable animation = anim;
		final int timeBetweenChecks = 300;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				if (animation.getCurrent() != animation.getFrame(animation
						.getNumberOfFrames() - 1)) {
					checkIfStopAnimationDone(animation);
				} else {
					// Added after the route overlay, so the stop marker draws above the path.
					mMapOverlays.add(mStopItemizedOverlay);
					mMapView.invalidate();
					mAnimStopView.setVisibility(View.GONE);
				}
			}
		}, timeBetweenChecks);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsActive = true;
		if (mPausedShape != null) {
			// Calls onPostExecute directly on the UI thread so the stored result goes through the
			// same handling. mIsActive is set first, otherwise the replay would park the result
			// again; clearing mPausedShape makes sure it is replayed only once.
			new ReadShapeInfoTask().onPostExecute(mPausedShape);
			mPausedShape = null;
		}

		mTimer = new Timer();
		TimerTask timerTask = new BusLocTimerTask();
		// repeat the task every 45 seconds
		int seconds = 45;
		// A delay of 0 fires at once, then every 45000 ms while the activity is resumed.
		mTimer.scheduleAtFixedRate(timerTask, 0, 1000 * seconds);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsActive = false;

		// cancel stops future runs; purge drops the cancelled task from the timer's queue.
		mTimer.cancel();
		mTimer.purge();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Shows either the refresh item or the progress item, never both; before the menu exists this
	 * does nothing.
	 */
	public void showProgressBar(Boolean showProgress) {
		if (mMenuRefresh != null) {
			mMenuRefresh.setVisible(!showProgress);
		}
		if (mMenuProgress != null) {
			mMenuProgress.setVisible(showProgress);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		getSupportMenuInflater().inflate(R.menu.activity_tracking, menu);

		// get MenuItems
		mMenuRefresh = menu.findItem(R.id.menu_refresh);
		mMenuProgress = menu.findItem(R.id.menu_progress);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A manual refresh passes through the same in-flight guard as the timer, so it is
			// ignored while a request is running.
			refreshBusLoc();
			ret = super.onOptionsItemSelected(item);
			break;
		case android.R.id.home:
			Intent goHome = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity instance and finishes the activities
			// above it.
			goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goHome);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * TimerTask.run executes on the Timer's own thread, so the refresh is posted to the UI thread,
	 * where the AsyncTask is started and the loading flags are read.
	 */
	public class BusLocTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshBusLoc();
				}
			});
		}
	}

	/**
	 * Starts at most one vehicle request at a time. When offline it shows a warning and returns;
	 * for a no-GPS trip it starts nothing.
	 */
	private void refreshBusLoc() {

		if (mVehicleIsLoading) {
			return;
		}

		// check network
		if (!mCodeLib.isOnline()) {
			String xml_tracking = getString(R.string.tracking);
			String xml_ok = getString(R.string.ok);

			mCodeLib.showWarning(xml_tracking, R.string.network_is_not_online,
					xml_ok);
			return;

		}

		// get followed by toString throws a NullPointerException if the vehicle extra is absent.
		String vehicle = mBusBundle.get("vehicle").toString();
		if (vehicle.equalsIgnoreCase("???")) {
			// no GPS for this vehicle, nothing to load
		} else {
			mReadVehicleInfoTask = new ReadVehicleInfoTask();
			mReadVehicleInfoTask.execute(new String[] { vehicle });
		}
	}

	/**
	 * Chooses between placing the marker and sliding it. The new point is built from the argument,
	 * while showBusOnMap reads mVehicleHashMap; onPostExecute sets that field to the same map
	 * before calling here.
	 */
	private void startShowingVehicleOnMap(HashMap<String, String> vehicleHashMap) {
		
		if (mLastVehiclePoint == null) {
			Log.d("TrackingActivity ==>", "first time showing bus");
			// first time, just show bus with out animation logic
			showBusOnMap();
		} else {
			// create GeoPoint for vehicleHashMap
			int latitude = (int) (Double.parseDouble(vehicleHashMap
					.get("latitude")) * 1E6);
			int longitude = (int) (Double.parseDouble(vehicleHashMap
					.get("longitude")) * 1E6);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);

			// Microdegree ints are compared exactly, so a change of even one microdegree starts an
			// animation.
			if (currentPoint.getLatitudeE6() == mLastVehiclePoint
					.getLatitudeE6()
					&& currentPoint.getLongitudeE6() == mLastVehiclePoint
							.getLongitudeE6()) {
				// don't do anything
				Log.d("TrackingActivity ==>", "no change in bus location");
			} else {
				// animate the bus to new location
				Log.d("TrackingActivity ==>", "do animation");
				animateVehicleMoving(mMapView, mLastVehiclePoint, currentPoint);
			}
		}
		
	}

	/**
	 * Converts both points to view pixels; if either falls outside the view, it just redraws the
	 * marker. Otherwise it removes the vehicle overlay, shows the bus image and slides it for 3 s.
	 * onAnimationEnd hides the image and calls showBusOnMap, which adds the overlay back at the
	 * new point and updates mLastVehiclePoint.
	 */
	public void animateVehicleMoving(TapControlledMapView map,
			GeoPoint fromGeoPoint, GeoPoint toGeoPoint) {

		Point from = pointFromGeoPoint(fromGeoPoint, mMapView);
		if (from == null) {
			showBusOnMap();
			return;
		}
		int xFrom = from.x;
		int yFrom = from.y;
		Log.d("from x/y ==>", xFrom + ", " + yFrom);

		Point to = pointFromGeoPoint(toGeoPoint, mMapView);
		if (to == null) {
			showBusOnMap();
			return;
		}
		int xTo = to.x;
		int yTo = to.y;
		Log.d("to x/y ==>", xTo + ", " + yTo);

		mAnimVehicleView.setVisibility(View.VISIBLE);
		mMapOverlays.remove(mVehicleItemizedOverlay);
		mMapView.invalidate();

		// The four values are absolute pixel offsets from the image's layout position; for example
		// a slide from (100, 200) to (160, 140) moves it 60 px right and 60 px up.
		TranslateAnimation anim = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
		anim.setDuration(3000);
		anim.setRepeatCount(0);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mAnimVehicleView.setVisibility(View.INVISIBLE);
				showBusOnMap();
			}

		});

		mAnimVehicleView.startAnimation(anim);
	}

	/**
	 * Projects gp with the map's current projection, then subtracts the pixel position of the
	 * fixed point (30, mActionBarHeight - 32), taken through fromPixels and toPixels. Results are
	 * therefore measured from that point. Example: with mActionBarHeight 48 the reference is (30,
	 * 16), and a point projected at (130, 216) becomes (100, 200). Any result outside 0..width by
	 * 0..height returns null.
	 */
	private Point pointFromGeoPoint(GeoPoint gp, TapControlledMapView vw) {
		Point rtnPoint = new Point();
		Projection projection = vw.getProjection();
		
		projection.toPixels(gp, rtnPoint);

		GeoPoint geoPointTopLeft = projection.fromPixels(30, mActionBarHeight - 32);
		Point topLeftPoint = new Point();
		projection.toPixels(geoPointTopLeft, topLeftPoint);

		rtnPoint.x = rtnPoint.x - topLeftPoint.x;
		rtnPoint.y = rtnPoint.y - topLeftPoint.y;
		
		// points outside the map view cannot be animated
		if (rtnPoint.x > vw.getWidth()
				|| rtnPoint.y > vw.getHeight()
				|| rtnPoint.x < 0 
				|| rtnPoint.y < 0
				 ) {
			rtnPoint = null;
		}
		
		return rtnPoint;

	}

	/**
	 * Needs mVehicleHashMap to be set, with latitude, longitude and last_message present. The age
	 * of the report picks the icon and the balloon text. The overlay is then rebuilt with a single
	 * item and added back, mLastVehiclePoint is updated, and the map is framed on the bus and the
	 * stop.
	 */
	private void showBusOnMap() {

		// create marker for bus
		// create GeoPoint for vehicleHashMap
		int latitude = (int) (Double.parseDouble(mVehicleHashMap
				.get("latitude")) * 1E6);
		int longitude = (int) (Double.parseDouble(mVehicleHashMap
				.get("longitude")) * 1E6);
		GeoPoint currentPoint = new GeoPoint(latitude, longitude);

		Date us_busLocDateTime = new Date();
		try {

			// Read the time format returned by the server - via API, with the US locale
			SimpleDateFormat us_dateFormat = new SimpleDateFormat(
					"M/d/yyyy hh:mm:ss aa", Locale.US);
			String timestamp = mVehicleHashMap.get("last_message");

			// The result is used for the age and the displayed time. If parsing fails, this Date
			// keeps its creation time, so the age is about 0 and the green icon is chosen.
			us_busLocDateTime = us_dateFormat.parse(timestamp);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date currentHawnDate = new Date();
		// A report time in the future gives a negative diff; Java's % keeps the sign, so every
		// part comes out zero or negative, the green icon is chosen and no minutes suffix is
		// shown.
		long diff = currentHawnDate.getTime() - us_busLocDateTime.getTime();

		// Splits the age into parts, e.g. 3725 s gives sec 5, min 2, hrs 1. Hours are taken modulo
		// 24, so the days are checked on their own.
		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
		long sec = diffInSec % 60;
		diffInSec /= 60;
		long min = diffInSec % 60;
		diffInSec /= 60;
		long hrs = diffInSec % 24;
		diffInSec /= 24;
		long days = diffInSec;

		int busIcon;
		// The question icon is used for a day or more, an hour or more within the day, or over 3
		// minutes. So 3 min 59 s is green and 4 min is not.
		if (days > 0 || hrs > 0) {
			Log.d("===>", "hours > 0");
			busIcon = R.drawable.ic_pin_question_bus;
		} else {
			// within 1 hr
			if ((hrs == 0) && (min > 3)) {
				Log.d("===>", "mins > 30");
				busIcon = R.drawable.ic_pin_question_bus;
			} else {
				Log.d("===>", " ontime ----");
				busIcon = R.drawable.ic_pin_green_bus;
			}
		}

		mVehicleDrawable = this.getResources().getDrawable(busIcon);

		// Created on the first call and reused by every later refresh.
		if (mVehicleItemizedOverlay == null) {
			mVehicleItemizedOverlay = new SimpleItemizedOverlay(
					mVehicleDrawable, mMapView);
		}
		int h = mVehicleDrawable.getIntrinsicHeight();
		mVehicleItemizedOverlay.setBalloonBottomOffset(h);
		mVehicleItemizedOverlay.setShowClose(false);
		mVehicleItemizedOverlay.setShowDisclosure(false);
		mVehicleItemizedOverlay.setSnapToCenter(true);

		// Removed before being added again further down, so the overlay list never holds it twice;
		// the item list is then cleared so only the newest position is shown.
		mMapOverlays.remove(mVehicleItemizedOverlay);
		mVehicleItemizedOverlay.removeAllOverlays();

		// create bubble info
		String route = mBusBundle.getString("route");
		String headsign = mBusBundle.getString("headsign");

		// just display hrs and mins
		String minAgoStr = "";
		// totalMins counts the hours and minutes within one day; for example 1 h 7 min gives " -
		// 67 mins ago". The suffix appears only when min is above 1, so 0 h 1 min shows none.
		long totalMins = (60 * hrs) + min;
		Log.d("TrackingActivity.ShowBus", "total mins: " + totalMins);

		if ((hrs >= 0) && (min > 1)) {
			minAgoStr = " - " + totalMins + " mins ago";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
		// Formats the parsed report time, or the current time if parsing failed.
		String timeStr = sdf.format(us_busLocDateTime);
		String xml_the_bus_was_here = getString(R.string.tracking_ballon_the_bus_was_here_at);
		String busBallonInfo = xml_the_bus_was_here + " " + timeStr
				+ minAgoStr;

		// show bus on map
		OverlayItem overlayItem = new OverlayItem(currentPoint, route + " - "
				+ headsign + "  ", busBallonInfo + "  ");
		mVehicleItemizedOverlay.addOverlay(overlayItem);

		mMapOverlays = mMapView.getOverlays();

		mMapOverlays.add(mVehicleItemizedOverlay);

		// Only the bus and the stop are used for framing, not the route shape.
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

		// create GeoPoint for stop
		int latitude2 = (int) (Double.parseDouble(mStopHashMap.get("stop_lat")) * 1E6);
		int longitude2 = (int) (Double.parseDouble(mStopHashMap.get("stop_lon")) * 1E6);
		GeoPoint point2 = new GeoPoint(latitude2, longitude2);

		points.add(currentPoint);
		points.add(point2);

		// Set only after the marker is placed, so the next report animates from the position that
		// is shown.
		mLastVehiclePoint = currentPoint;
		
		mMapView.invalidate();
		centerOverlays(points);
	}

	private void plotBusRoute(ArrayList<GeoPoint> points) {
		// Feeding points to the RoutePathOverlay screen
		mGeoPoints.clear();
		mGeoPoints.addAll(points);

		// show just bus and stop if NO GPS - no bus route
		if (mBusBundle.getString("vehicle").equalsIgnoreCase("???")) {
			centerOverlays(points);
		}

		mMapView.invalidate();
	}

	/*
	 * Zoom and center the map so that all given points are visible.
	 */
	public void centerOverlays(ArrayList<GeoPoint> points) {

		// Takes the bounding box in microdegrees, zooms to 1.2 times its span and animates to its
		// centre. Example: latitudes 21300000 and 21310000 give a span of 10000, requested as
		// 12000, and a centre of 21305000. The callers always pass at least one point:
		// plotBusRoute is reached only with a non-empty shape, and showBusOnMap passes two.
		int latitudeMax = Integer.MIN_VALUE;
		int latitudeMin = Integer.MAX_VALUE;
		int longitudeMax = Integer.MIN_VALUE;
		int longitudeMin = Integer.MAX_VALUE;
		for (GeoPoint item : points) {
			int lat = item.getLatitudeE6();
			int lon = item.getLongitudeE6();

			latitudeMax = Math.max(lat, latitudeMax);
			latitudeMin = Math.min(lat, latitudeMin);
			longitudeMax = Math.max(lon, longitudeMax);
			longitudeMin = Math.min(lon, longitudeMin);
		}
		// place map view
		double fitFactor = 1.2;
		mMapController.zoomToSpan((int) (Math.abs(latitudeMax - latitudeMin)
				* fitFactor),
				(int) (Math.abs(longitudeMax - longitudeMin) * fitFactor));
		mMapController.animateTo(new GeoPoint((latitudeMax + latitudeMin) / 2,
				(longitudeMax + longitudeMin) / 2));

		mMapView.invalidate();

	}

	// ===========================================================
	// ReadShapeInfoTask
	// ===========================================================
	private class ReadShapeInfoTask extends
			AsyncTask<String, Void, GeoPointDAO> {

		@Override
		protected void onPreExecute() {
			mShapeIsLoading = true;
			showProgressBar(true);

			super.onPreExecute();
		}

		@Override
		protected GeoPointDAO doInBackground(String... urls) {
			String errMessage = "";

			String URL = urls[0];

			StringBuilder stringBuilder = new StringBuilder();
			ArrayList<GeoPoint> tempArrayList = new ArrayList<GeoPoint>();

			HttpParams httpParameters = new BasicHttpParams();
			// 6 s to connect and 10 s of socket inactivity per read; a timeout ends up in one of
			// the catch blocks below.
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			HttpResponse response;
			try {
				response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					reader.close();

					JSONObject jObj = new JSONObject(stringBuilder
							.toString());

					JSONArray jsonArray = jObj.getJSONArray("shapes");
					// Points are appended in array order. Each field is parsed, so one non-numeric
					// value fails the whole download through the generic catch.
					for (int n = 0; n < jsonArray.length(); n++) {
						JSONObject shapeObj = jsonArray.getJSONObject(n);

						String shape_pt_lat = shapeObj
								.getString("shape_pt_lat");
						String shape_pt_lon = shapeObj
								.getString("shape_pt_lon");
						String shape_pt_sequence = shapeObj
								.getString("shape_pt_sequence");

						ShapeLocation shapeLoc = new ShapeLocation();
						shapeLoc.setShape_pt_lat(Double
								.parseDouble(shape_pt_lat));
						shapeLoc.setShape_pt_lon(Double
								.parseDouble(shape_pt_lon));
						shapeLoc.setShape_pt_sequence(Integer
								.parseInt(shape_pt_sequence));

						tempArrayList.add(shapeLoc.asGeoPoint());

					}

				} else {
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
					errMessage = xml_failed_to_download;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: "
						+ e.getLocalizedMessage();

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errMessage = "SocketTimeoutException: "
						+ e.getLocalizedMessage();

			} catch (IOException e) {
				e.printStackTrace();
				errMessage = "IOException: " + e.getLocalizedMessage();
			} catch (Exception e) {
				e.printStackTrace();
				errMessage = "Exception: " + e.getLocalizedMessage();
			}
			// Every catch falls through to here, so the connection manager is shut down on both
			// success and failure.
			client.getConnectionManager().shutdown();

			// After a failure the list may still hold points parsed before the error, but
			// onPostExecute ignores the list when errMessage is non-empty.
			GeoPointDAO dsd = new GeoPointDAO();
			dsd.setErrMessage(errMessage);
			dsd.setArrayList(tempArrayList);

			return dsd;
		}

		@Override
		protected void onPostExecute(GeoPointDAO dsd) {
			// Results that arrive while paused wait for onResume.
			if (mIsActive == false) {
				mPausedShape = dsd;
				return;
			}

			mShapeIsLoading = false;

			// no more progress bar
			if (mShapeIsLoading == false && mVehicleIsLoading == false) {
				showProgressBar(false);
			}

			// Do something about the response
			String errMsg = dsd.getErrMessage();

			// Errors show a warning with an OK button; an empty list shows a toast; only a
			// non-empty list is plotted.
			if (errMsg.length() > 0) {
				String xml_title = getString(R.string.title_activity_tracking);
				String xml_ok = getString(R.string.ok);
				mCodeLib.showWarning(xml_title, errMsg, xml_ok);
			} else {

				mShapeArrayList = dsd.getArrayList();
				if (mShapeArrayList.size() == 0) {
					String xml_data_not_available = getString(R.string.data_not_available);
					mCodeLib.toastMakeText(xml_data_not_available);
				} else {
					plotBusRoute(mShapeArrayList);
				}
			}

		}

	}

	// ===========================================================
	// ReadVehicleInfoTask
	// ===========================================================
	private class ReadVehicleInfoTask extends
			AsyncTask<String, Void, DataServiceDAO> {

		@Override
		protected void onPreExecute() {
			mVehicleIsLoading = true;
			showProgressBar(true);
			super.onPreExecute();
		}

		@Override
		protected DataServiceDAO doInBackground(String... urls) {
			String errMessage = "";

			String vehicle = urls[0];

			ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();

			String URL = "http://api.thebus.org/vehicle?key=YOUR_API_KEY&num="
					+ vehicle;

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(URL);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();

					Document doc = null;
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// refuse DOCTYPE declarations where the parser supports it
					try {
						// With this feature set, a response that carries a DOCTYPE fails to parse
						// and comes back as an error message; a parser without the feature throws,
						// the exception is ignored, and parsing goes on without it.
						dbf.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// feature not supported by this parser
					}
					DocumentBuilder db;

					// Both handlers rethrow, so the outer catch turns a parse failure into the
					// errMessage.
					try {
						db = dbf.newDocumentBuilder();
						doc = db.parse(in);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						throw e;

					} catch (Exception e) {
						e.printStackTrace();
						throw e;

					}
					// normalize merges adjacent text nodes, so each element's first child holds
					// its full text.
					doc.getDocumentElement().normalize();

					NodeList vehiclesElements = doc
							.getElementsByTagName("vehicles");
					// A missing element gives null here and a NullPointerException further on,
					// which the outer catch reports as "Exception: ...".
					Element vehiclesElement = (Element) vehiclesElements
							.item(0);

					NodeList elements = vehiclesElement
							.getElementsByTagName("vehicle");
					Element vehicleElement = (Element) elements.item(0);

					// get parameter
					NodeList nodeList = vehicleElement
							.getElementsByTagName("number");
					Node element = nodeList.item(0);
					// Reads the element's first child as its text; an empty element has no child
					// and fails in the same way.
					String number = element.getChildNodes().item(0)
							.getNodeValue().toString();

					nodeList = vehicleElement.getElementsByTagName("driver");
					String driver = nodeList.item(0).getChildNodes().item(0)
							.getNodeValue().toString();

					nodeList = vehicleElement.getElementsByTagName("latitude");
					String latitude = nodeList.item(0).getChildNodes().item(0)
							.getNodeValue().toString();

					nodeList = vehicleElement.getElementsByTagName("longitude");
					String longitude = nodeList.item(0).getChildNodes().item(0)
							.getNodeValue().toString();

					nodeList = vehicleElement.getElementsByTagName("adherence");
					String adherence = nodeList.item(0).getChildNodes().item(0)
							.getNodeValue().toString();

					nodeList = vehicleElement
							.getElementsByTagName("last_message");
					String last_message = nodeList.item(0).getChildNodes()
							.item(0).getNodeValue().toString();

					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("number", number);
					hashMap.put("driver", driver);
					hashMap.put("latitude", latitude);
					hashMap.put("longitude", longitude);
					hashMap.put("adherence", adherence);
					hashMap.put("last_message", last_message);
					tempArrayList.add(hashMap);

				} else {
					String xml_failed_to_download = getString(R.string.failed_to_download_data);
					errMessage = xml_failed_to_download;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errMessage = "ClientProtocolException: "
						+ e.getLocalizedMessage();

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errMessage = "SocketTimeoutException: "
						+ e.getLocalizedMessage();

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
			dsd.setArrayList(tempArrayList);

			return dsd;
		}

		@Override
		protected void onPostExecute(DataServiceDAO dsd) {

			// Cleared even while paused, so the refresh from onResume's timer is not blocked.
			mVehicleIsLoading = false;

			if (mIsActive == false) {
				return;
			}

			// no more progress bar
			if (mShapeIsLoading == false && mVehicleIsLoading == false) {
				showProgressBar(false);
			}

			// Vehicle errors are shown as a toast, and the marker from the previous report stays
			// on the map.
			String errMsg = dsd.getErrMessage();

			if (errMsg.length() > 0) {
				mCodeLib.toastMakeText(errMsg);
			} else {

				ArrayList<HashMap<String, String>> tempArrayList = dsd
						.getArrayList();
				// When no error was recorded, the list holds the single parsed map. It is stored
				// in the field before the call because showBusOnMap reads mVehicleHashMap, not the
				// argument.
				mVehicleHashMap = tempArrayList.get(0);

				startShowingVehicleOnMap(mVehicleHashMap);
			}

		}

	}

}
