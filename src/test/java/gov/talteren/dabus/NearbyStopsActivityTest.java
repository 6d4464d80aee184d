/*
 * Checks the nearby-stops map. A live fix loads pins around it and a position pin at the fix. A
 * tapped pin's balloon opens the stop's options, and refresh followed by a new fix reloads the
 * pins. Panning changes the query only after a large enough move, and without a live fix for 20 s
 * the last known location is used. Each test starts the screen the same way and then waits up to
 * 15 s for pins to load.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsActivityTest {
	/**
	 * The sorted codes expected around the first fix, in the form List.toString prints them.
	 */
	private static final String ALL = "[1001, 1002, 1003, 1004, 1005, 1101, 1102, 1103, 1104, 1105, 1201, 1202, 1203, 1204]";

	private NearbyStopsActivity start() {
		Wait.forServer();
		Intent intent = new Intent().putExtra("subtitle", "DaBus");
		return Robolectric.buildActivity(NearbyStopsActivity.class, intent).setup().get();
	}

	@Test
	public void showsStopsAroundFixOpensStopAndRefreshes() {
		NearbyStopsActivity activity = start();
		final MapView map = Maps.map(activity);
		// The position pin shows the fix in microdegrees, so 21.306714 becomes 21306714.
		Maps.fix(activity, 21.306714, -157.857586);
		assertTrue(Wait.until(() -> Maps.stopCodes(map).toString().equals(ALL), 15000));
		assertEquals("[21306714,-157857586]", Maps.otherPins(map).toString());

		// Stop 1003 King St + Bishop St: pin, balloon, stop options
		Maps.tapAt(map, new GeoPoint(21306800, -157858500));
		Maps.balloon(map).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		Rows.assertOpensStop(next, "1003", "King St + Bishop St", "21.30680", "-157.85850");

		// Refresh after moving east: the pins follow the new fix
		View refresh = activity.getWindow().getDecorView().findViewById(R.id.menu_refresh);
		assertTrue(refresh.isShown());
		refresh.performClick();
		// A fix to the south-east after the refresh narrows the pins to seven stops.
		Maps.fix(activity, 21.303, -157.849);
		assertTrue(Wait.until(() -> Maps.stopCodes(map).equals(
				Arrays.asList("1003", "1004", "1005", "1102", "1103", "1203", "1204")), 15000));
		assertEquals("[21303000,-157849000]", Maps.otherPins(map).toString());
	}

	@Test
	public void clickQueriesAgainOnlyAfterPanOver450m() {
		NearbyStopsActivity activity = start();
		final MapView map = Maps.map(activity);
		Maps.fix(activity, 21.306714, -157.857586);
		assertTrue(Wait.until(() -> Maps.stopCodes(map).toString().equals(ALL), 15000));
		// Kept to compare against after a pan that is too short to query again.
		final List<OverlayItem> pins = Maps.items(map);

		// At zoom 19 a pixel is about 0.28 m: 7 drags of 200 pixels pan the map about 390 m north
		for (int i = 0; i < 7; i++) {
			Maps.drag(map, 0, 200);
		}
		// A centre tap after about 390 m must change nothing: the wait for the pins to differ must
		// time out after 2 s.
		Maps.tap(map, map.getWidth() / 2, map.getHeight() / 2);
		assertFalse(Wait.until(() -> !Maps.items(map).equals(pins), 2000));

		// 2 more make about 500 m: the click queries around the new centre, which leaves out 1105
		Maps.drag(map, 0, 200);
		Maps.drag(map, 0, 200);
		Maps.tap(map, map.getWidth() / 2, map.getHeight() / 2);
		// The expected list is ALL without 1105.
		assertTrue(Wait.until(() -> Maps.stopCodes(map).equals(Arrays.asList("1001", "1002", "1003", "1004",
				"1005", "1101", "1102", "1103", "1104", "1201", "1202", "1203", "1204")), 15000));
	}

	@Test
	public void usesLastKnownFixAfter20sWithoutLiveFix() {
		NearbyStopsActivity activity = start();
		final MapView map = Maps.map(activity);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only a last known location is set; no live fix ever arrives in this test.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Maps.location(21.303, -157.849));
		// At 19 s of looper time there is still no position pin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue(Maps.otherPins(map).isEmpty());

		// One more second reaches 20 s: the last known fix is pinned and a dialog says so. The
		// stops loaded match the refreshed fix in the first test, since it is the same point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[21303000,-157849000]", Maps.otherPins(map).toString());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("last known location will be used"));
		assertTrue(Wait.until(() -> Maps.stopCodes(map).equals(
				Arrays.asList("1003", "1004", "1005", "1102", "1103", "1203", "1204")), 15000));
	}
}
