/*
 * Tests TrackingActivity on route 13, with the stop, the route path and a live bus. With frames
 * paused, the test runs the main looper clock through run while polling. It checks the stop's jump
 * animation and pins, the bus pin and its balloon, and the sliding bus image on refresh. It then
 * checks a second screen with a six-minute-old report under a Japanese locale. busUnderWay picks a
 * bus that is moving at the current time, and arrival builds the intent extras.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

	@Test
	public void showsRouteStopAndBusAndMovesTheBusOnRefresh() throws Exception {
		Wait.forServer();
		// Frames, and so animations, go on only as this test runs the clock (see run).
		ShadowChoreographer.setPaused(true);
		// The bus is chosen from the wall clock, so its reports fall inside a run.
		String bus = busUnderWay();
		TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class, arrival(bus)).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.map_tracking_mapview);
		// The header joins the route, the headsign, the bus number and the arrival time from the
		// extras.
		assertEquals("13 - Ala Moana Blvd\nBus " + bus + " - 11:59 PM",
				((TextView) activity.findViewById(R.id.txt_header)).getText().toString());

		// The stop first jumps (an animation placed on the map); its pin comes when the jump ends.
		View jump = map.getChildAt(0);
		assertEquals(View.VISIBLE, jump.getVisibility());
		assertNull(pins(map, "Stop 1101"));
		// run(100) always returns true, so each poll advances the clock 100 ms before checking
		// that both pins exist.
		assertTrue(Wait.until(() -> run(100) && pins(map, "Stop 1101") != null && pins(map, "13 - Ala Moana Blvd  ") != null, 15000));
		assertEquals(View.GONE, jump.getVisibility());
		// The stop extras 21.31400 and -157.85560 become 21314000 and -157855600 in microdegrees.
		assertEquals("21314000,-157855600", e6(pins(map, "Stop 1101").getItem(0).getPoint()));

		// The route path runs through the stop (its first point); the bus pin is the green one.
		Point stop = map.getProjection().toPixels(pins(map, "Stop 1101").getItem(0).getPoint(), null);
		// Overlay 0 is the route path, and its drawn points must include the stop's pixel.
		assertTrue(pathThrough(map, map.getOverlays().get(0), stop));
		SimpleItemizedOverlay busPin = pins(map, "13 - Ala Moana Blvd  ");
		assertTrue(drawn(map, busPin).contains("drawable/ic_pin_green_bus"));

		// Tapping the bus pin opens its balloon with the time of the bus's last report.
		GeoPoint before = busPin.getItem(0).getPoint();
		Point p = map.getProjection().toPixels(before, null);
		// The tap lands 10 px above the pin's anchor point.
		Maps.tap(map, p.x, p.y - 10);
		// The balloon reads title, newline, then the report time as hh:mm AM or PM, and both lines
		// end with two spaces.
		assertTrue(balloon(map), balloon(map).matches("13 - Ala Moana Blvd  \nThe bus was here at \\d\\d:\\d\\d [AP]M  "));

		// Refresh: the bus image slides from the old place to the new one, then the pin is back there.
		Thread.sleep(1500);
		final View slider = activity.findViewById(R.id.img_bus);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// During the slide the bus image shows and the bus pin is gone; afterwards the image hides
		// and the pin returns at a different point.
		assertTrue(Wait.until(() -> run(10) && slider.getVisibility() == View.VISIBLE, 15000));
		assertNull(pins(map, "13 - Ala Moana Blvd  "));
		assertTrue(Wait.until(() -> run(100) && slider.getVisibility() == View.INVISIBLE, 15000));
		assertNotEquals(e6(before), e6(pins(map, "13 - Ala Moana Blvd  ").getItem(0).getPoint()));

		// A bus whose last report is 6 minutes old (route 13 northbound) gets the question pin, in a
		// language whose AM/PM differs from the server's too. Its route and bus come while the screen
		// is paused for a moment, and show when it is back.
		Locale language = Locale.getDefault();
		// Under Japan's locale the AM/PM text differs from the server's, so the time must be
		// parsed without the device locale; finally restores the default for other tests.
		Locale.setDefault(Locale.JAPAN);
		try {
			TrackingActivity late = Wait.answerWhilePaused(Robolectric.buildActivity(TrackingActivity.class,
					arrival("151").putExtra("headsign", "Vineyard Blvd").putExtra("shape", "S13N")));
			final MapView lateMap = (MapView) late.findViewById(R.id.map_tracking_mapview);
			assertTrue(Wait.until(() -> run(100) && pins(lateMap, "13 - Vineyard Blvd  ") != null, 15000));
			assertTrue(drawn(lateMap, pins(lateMap, "13 - Vineyard Blvd  ")).contains("drawable/ic_pin_question_bus"));
			Canvas canvas = new Canvas();
			lateMap.getOverlays().get(0).draw(canvas, lateMap, false);
			// The path overlay of the northbound route draws exactly one path.
			assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());
		} finally {
			Locale.setDefault(language);
		}
	}

	/** Runs the clock on: frames, delayed checks, and task answers (they wait behind a pending layout). */
	static boolean run(long ms) {
		// Advances the main looper's clock, and returns true so that it can lead an && inside a
		// Wait.until condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return true;
	}

	private static String e6(GeoPoint point) {
		// Returns latitude and longitude in microdegrees, joined by a comma, for equality checks
		// and readable failures.
		return point.getLatitudeE6() + "," + point.getLongitudeE6();
	}

	/** What the overlay draws on the map, as Robolectric's canvas records it (the pins' images by name). */
	private static String drawn(MapView map, Overlay overlay) {
		Canvas canvas = new Canvas();
		overlay.draw(canvas, map, false);
		// Robolectric's canvas records its drawing calls as text, which includes drawable names
		// such as the pin images.
		return shadowOf(canvas).getDescription();
	}

	/** Whether the overlay draws a path with a point at that pixel. */
	static boolean pathThrough(MapView map, Overlay overlay, Point at) {
		Canvas canvas = new Canvas();
		overlay.draw(canvas, map, false);
		// Only the first drawn path is checked, and a point within 1 px in both axes counts as a
		// match.
		for (ShadowPath.Point p : shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints()) {
			if (Math.abs(p.getX() - at.x) <= 1 && Math.abs(p.getY() - at.y) <= 1) {
				return true;
			}
		}
		return false;
	}


	/** The texts of the open balloon on the map, one a line. */
	static String balloon(MapView map) {
		// Scans the children from last to first, so the most recently added visible balloon wins.
		// It expects a LinearLayout whose first child holds the two TextViews, and returns an
		// empty string if no balloon is open.
		for (int i = map.getChildCount() - 1; i >= 0; i--) {
			View child = map.getChildAt(i);
			if (child instanceof LinearLayout && child.getVisibility() == View.VISIBLE) {
				LinearLayout texts = (LinearLayout) ((LinearLayout) child).getChildAt(0);
				return ((TextView) texts.getChildAt(0)).getText() + "\n" + ((TextView) texts.getChildAt(1)).getText();
			}
		}
		return "";
	}

	/** The first overlay on the map with a pin of that title, or null. */
	static SimpleItemizedOverlay pins(MapView map, String title) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof SimpleItemizedOverlay) {
				SimpleItemizedOverlay pins = (SimpleItemizedOverlay) overlay;
				// Matches on the first item's title only, and skips empty overlays so getItem(0)
				// is never called on them.
				if (pins.size() > 0 && pins.getItem(0).getTitle().equals(title)) {
					return pins;
				}
			}
		}
		return null;
	}

	/**
	 * A bus of route 13 southbound on its way now (stubs/data: runs every 15 minutes from 00:03,
	 * 15 minutes long, buses 131 and 132 in turn, positions 20 s old); near a run's start or end it
	 * waits, so that the bus moves between two reports.
	 */
	private static String busUnderWay() throws InterruptedException {
		while (true) {
			// Example: at 00:20:20 local time, 00:20:20 minus 20 s is 1200 s past midnight, and
			// 1200 minus 180 gives secs 1020, counted from 00:03.
			long now = System.currentTimeMillis() / 1000;
			long secs = now - 20 - LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 180;
			// Continuing the example, run 1 and offset 120 fall inside 10 to 869, so the bus is
			// 131 + 1 = 132. floorDiv and floorMod keep the offset in 0 to 899 even when secs is
			// negative.
			long run = Math.floorDiv(secs, 900);
			if (Math.floorMod(secs, 900) >= 10 && Math.floorMod(secs, 900) < 870) {
				return String.valueOf(131 + Math.floorMod(run, 2));
			}
			// Near a run's start or end the check is repeated every 2 s until the time is inside a
			// run.
			Thread.sleep(2000);
		}
	}

	/** The extras ArrivalsActivity gives for an arrival of route 13 southbound at its first stop, 1101. */
	private static Intent arrival(String bus) {
		// Stop 1101 is the route's first stop, so the path's first point coincides with the stop
		// pin.
		return new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class).putExtra("id", "13S-1")
				.putExtra("route", "13").putExtra("headsign", "Ala Moana Blvd").putExtra("stopTime", "11:59 PM")
				.putExtra("date", "1/1/2030").putExtra("vehicle", bus).putExtra("shape", "S13S")
				.putExtra("stop_code", "1101").putExtra("stop_name", "Vineyard Blvd + Bishop St")
				.putExtra("stop_lat", "21.31400").putExtra("stop_lon", "-157.85560");
	}
}
