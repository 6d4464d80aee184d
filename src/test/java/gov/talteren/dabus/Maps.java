/*
 * Drives the map screens in tests. It feeds GPS fixes to the shadow LocationManager, sends built
 * touch sequences to a MapView, and reads back the pins of its TappingItemizedOverlay layers, the
 * open balloon and the action bar. Every action idles the main looper afterwards, so the handlers
 * it triggered have run before the test reads the map.
 */
package gov.talteren.dabus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Touches on the map screens and what their overlays show, for the map tests. */
final class Maps {
	private Maps() {
	}

	static MapView map(Activity activity) {
		return (MapView) activity.findViewById(R.id.map_mapView);
	}

	/** Gives the GPS provider a live fix. */
	static void fix(Activity activity, double lat, double lon) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The shadow hands the location to registered listeners; idling then runs whatever they
		// posted.
		shadowOf(lm).simulateLocation(location(lat, lon));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// An accuracy and the current time are set, so listeners that judge a fix by its age or
		// accuracy see it as recent and precise.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A finger down and up at a pixel of the map. */
	static void tap(MapView map, int x, int y) {
		// Down and up share one down time, which is how MotionEvent ties a gesture's events
		// together.
		long t = SystemClock.uptimeMillis();
		touch(map, t, MotionEvent.ACTION_DOWN, x, y);
		touch(map, t, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapAt(MapView map, GeoPoint point) {
		// Converts through the current projection, so the pixel depends on the map's present
		// centre and zoom.
		Point p = map.getProjection().toPixels(point, null);
		tap(map, p.x, p.y);
	}

	/** Drags the map by (dx, dy) pixels, starting at its centre. */
	static void drag(MapView map, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		touch(map, t, MotionEvent.ACTION_DOWN, x, y);
		// Ten moves of a tenth each; with dy=200 the y values go centre+20, +40, …, +200, using
		// integer division, and the up lands exactly at the full offset.
		for (int i = 1; i <= 10; i++) {
			touch(map, t, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(map, t, MotionEvent.ACTION_UP, x + dx, y + dy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(MapView map, long downTime, int action, int x, int y) {
		// The event time is taken now while downTime stays fixed; the event is recycled after
		// dispatch because obtain draws it from a pool.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The stop pins on the map, sorted by stop code. */
	static List<String> stopCodes(MapView map) {
		List<String> codes = new ArrayList<String>();
		for (OverlayItem item : items(map)) {
			// Only ArrivalOverlayItem pins count; sorting makes the result independent of overlay
			// order, so tests can compare it with a fixed list.
			if (item instanceof ArrivalOverlayItem) {
				codes.add(((ArrivalOverlayItem) item).getStop_code());
			}
		}
		Collections.sort(codes);
		return codes;
	}

	/** The pins that are not stops (the user's position). */
	static List<GeoPoint> otherPins(MapView map) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (OverlayItem item : items(map)) {
			if (!(item instanceof ArrivalOverlayItem)) {
				points.add(item.getPoint());
			}
		}
		return points;
	}

	static List<OverlayItem> items(MapView map) {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		// Items come from every TappingItemizedOverlay in overlay order; other overlays, such as a
		// route path, are skipped.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof TappingItemizedOverlay) {
				TappingItemizedOverlay pins = (TappingItemizedOverlay) overlay;
				for (int i = 0; i < pins.size(); i++) {
					items.add(pins.getItem(i));
				}
			}
		}
		return items;
	}

	/** The open balloon: the map's visible child view. */
	static View balloon(MapView map) {
		// Returns the first visible child, or null when no balloon is open.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).getVisibility() == View.VISIBLE) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	/** What the screen's action bar shows: the titles of its items, and "spinner" while it loads. */
	static List<String> actionBar(Activity activity) {
		// Idles first so any menu change that the activity posted has been applied.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		actionBar(activity.getWindow().getDecorView(), shown);
		return shown;
	}

	private static void actionBar(View view, List<String> shown) {
		// A hidden view and its whole subtree are skipped, so a hidden spinner is not reported.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ProgressBar) {
			shown.add("spinner");
		} else if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
			shown.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				actionBar(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
