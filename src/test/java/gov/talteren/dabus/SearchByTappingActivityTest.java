/*
 * Tests the tap-to-search map. A location fix pins the stops around it, and a tap away from any
 * pin re-centres the map and searches around the tapped point. A tap made before any fix ends the
 * location search, and when no fix ever comes a tap still searches. Maps supplies the fix, the
 * taps and the list of pinned stop codes. circles counts CircleOverlay instances and shows that
 * each search leaves exactly one circle.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchByTappingActivityTest {
	/**
	 * These are compared with List.equals, so the order Maps.stopCodes returns must match this
	 * list, for the fix given in the first test.
	 */
	private static final List<String> AROUND_FIX = Arrays.asList("1003", "1004", "1102", "1103", "1104", "1202", "1203");
	// Stops within 0.004 degrees of TAPPED, a point about 160 m north-west of the fix with no stop on it
	private static final GeoPoint TAPPED = new GeoPoint(21307800, -157859000);
	private static final List<String> AROUND_TAPPED = Arrays.asList("1002", "1003", "1102", "1103", "1104", "1202");

	@Test
	public void findsStopsAroundFixThenAroundTappedPointAndOpensStop() {
		Wait.forServer();
		SearchMenuActivity menu = Robolectric.buildActivity(SearchMenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.lst_menuList);
		// The intent is taken from the menu's own tap, so the screen starts with whatever extras
		// the menu gives it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent intent = Rows.started(menu, SearchByTappingActivity.class);

		SearchByTappingActivity activity = Robolectric.buildActivity(SearchByTappingActivity.class, intent).setup().get();
		final MapView map = Maps.map(activity);
		Maps.fix(activity, 21.306714, -157.857586);
		assertTrue(Wait.until(() -> Maps.stopCodes(map).equals(AROUND_FIX), 15000));
		// Exactly one circle marks the search area.
		assertEquals(1, circles(map));

		// A tap away from the pins searches around the tapped point: map centred there, one circle
		Maps.tapAt(map, TAPPED);
		assertTrue(Wait.until(() -> Maps.stopCodes(map).equals(AROUND_TAPPED), 15000));
		// Still one circle, so the search around the fix left no circle of its own behind.
		assertEquals(1, circles(map));
		Point p = map.getProjection().toPixels(TAPPED, null);
		// TAPPED, projected to pixels, must lie within 2 px of the map's centre; the point is in
		// the assert message for failures.
		assertTrue(p + "", Math.abs(p.x - map.getWidth() / 2) <= 2 && Math.abs(p.y - map.getHeight() / 2) <= 2);

		// Stop 1202 Hotel St + Fort St: pin, balloon, stop options
		Maps.tapAt(map, new GeoPoint(21308800, -157860000));
		Maps.balloon(map).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		Rows.assertOpensStop(next, "1202", "Hotel St + Fort St", "21.30880", "-157.86000");
	}

	@Test
	public void tapBeforeFixStopsTheLocationSearch() {
		Wait.forServer();
		SearchByTappingActivity activity = Robolectric.buildActivity(SearchByTappingActivity.class).setup().get();
		final MapView map = Maps.map(activity);
		// This tap at the centre comes before any fix, so it searches around the initial centre
		// and ends the location search.
		Maps.tap(map, map.getWidth() / 2, map.getHeight() / 2);
		GeoPoint tapped = map.getMapCenter();
		assertEquals(1, circles(map));

		// A fix coming later moves neither the map nor the search there
		Maps.fix(activity, 21.306714, -157.857586);
		// Wait.until gives false after 3 s, which shows no stop was ever pinned for the late fix.
		assertFalse(Wait.until(() -> !Maps.stopCodes(map).isEmpty(), 3000));
		assertEquals(tapped, map.getMapCenter());
	}

	@Test
	public void withNoFixAtAllATapStillSearches() {
		Wait.forServer();
		SearchByTappingActivity activity = Robolectric.buildActivity(SearchByTappingActivity.class).setup().get();
		final MapView map = Maps.map(activity);
		// No fix comes and none is known: the location search gives up after 20 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(0, circles(map));
		Maps.tap(map, map.getWidth() / 2, map.getHeight() / 2);
		// A tap after the timeout still starts a search and draws its circle.
		assertEquals(1, circles(map));
	}

	private static int circles(MapView map) {
		int n = 0;
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof CircleOverlay) {
				n++;
			}
		}
		return n;
	}
}
