/*
 * Drives the route-number and headsign search screens through Robolectric, and first waits with
 * Wait.forServer so that searches get answers. Each test types a search, then polls for up to 15
 * s, because the list fills only when the asynchronous answer arrives. It then checks the rows of
 * route variants and the string extras a tapped row hands to MapByRouteWithStopsActivity. The
 * first test also opens that map screen and checks its header, path and stop overlays, centring,
 * action bar and stop balloon. search, rowText and tapRow come from SearchByStopTest, and Rows,
 * Maps and Wait are shared helpers.
 */
package gov.talteren.dabus;

import static gov.talteren.dabus.SearchByStopTest.message;
import static gov.talteren.dabus.SearchByStopTest.rowText;
import static gov.talteren.dabus.SearchByStopTest.search;
import static gov.talteren.dabus.SearchByStopTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The two route searches and the map of a route variant with its stops. */
@RunWith(RobolectricTestRunner.class)
public class SearchByRouteTest {

	@Test
	public void routeNumberListsVariantsAndMapOpensTheTappedStop() {
		Wait.forServer();
		SearchByRouteNumberActivity search = Robolectric.buildActivity(SearchByRouteNumberActivity.class).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.lst_stopListView);
		search(search, "2");
		// Polling is needed because the count is still 0 right after the search, until the answer
		// is posted to the list.
		assertTrue(Wait.until(() -> list.getCount() > 0, 15000));
		assertEquals(2, list.getCount());
		// Every row title is the route string, a space, the route number and a newline before the
		// variant's headsign, so the two rows differ only after the newline.
		String route = search.getString(R.string.route) + " 2\n";
		assertEquals(route + "Ward Ave", rowText(list, 0, R.id.title));
		assertEquals(route + "River St", rowText(list, 1, R.id.title));

		// Tapping the first variant starts the map screen, and it receives everything it needs as
		// string extras rather than looking the variant up again.
		tapRow(list, 0);
		Intent next = Rows.started(search, MapByRouteWithStopsActivity.class);
		assertEquals("2", next.getStringExtra("routeNum"));
		assertEquals("S2E", next.getStringExtra("shapeID"));
		assertEquals("Ward Ave", next.getStringExtra("headsign"));
		assertEquals("King St + River St", next.getStringExtra("firstStop"));

		// The answers come before the window shows the action bar, whose menu then shows that they have.
		ActivityController<MapByRouteWithStopsActivity> controller = Robolectric
				.buildActivity(MapByRouteWithStopsActivity.class, next).create().start().postCreate(null).resume();
		MapByRouteWithStopsActivity map = controller.get();
		assertEquals("Route 2\nWard Ave", ((TextView) map.findViewById(R.id.txt_header)).getText().toString());
		final MapView mapView = (MapView) map.findViewById(R.id.map_mapView);
		// The path and the pins are separate overlays added as their answers arrive, so both must
		// be present before the pins are counted.
		assertTrue(Wait.until(() -> overlay(mapView, RoutePathOverlay.class) != null
				&& overlay(mapView, SimpleItemizedOverlay.class) != null, 15000));
		// The window is made visible only now, so the action bar is built after the answers are in
		// and its menu reflects them.
		controller.visible();
		assertEquals(Arrays.asList(map.getString(R.string.menu_refresh)), Maps.actionBar(map));
		SimpleItemizedOverlay pins = overlay(mapView, SimpleItemizedOverlay.class);
		// There is one pin per stop of the variant, 1001 to 1005.
		assertEquals(5, pins.size());
		// The route is centred: the map's centre lies among the route's stops (1001 to 1005).
		GeoPoint centre = mapView.getMapCenter();
		// Coordinates are in microdegrees, so 21303000 to 21310000 is latitude 21.303 to 21.310.
		assertTrue(centre.getLatitudeE6() > 21303000 && centre.getLatitudeE6() < 21310000);
		assertTrue(centre.getLongitudeE6() > -157866000 && centre.getLongitudeE6() < -157849000);

		// Tapping the third pin (index 2) opens its balloon as the map's only child view, and
		// clicking that balloon opens the options for stop 1003.
		Maps.tapAt(mapView, pins.getItem(2).getPoint());
		assertEquals(1, mapView.getChildCount());
		mapView.getChildAt(0).performClick();
		next = shadowOf(map).getNextStartedActivity();
		Rows.assertOpensStop(next, "1003", "King St + Bishop St", "21.30680", "-157.85850");
	}

	@Test
	public void routeNumberNotAlphanumericIsRefusedAndUnknownRouteIsNotAvailable() {
		Wait.forServer();
		SearchByRouteNumberActivity activity = Robolectric.buildActivity(SearchByRouteNumberActivity.class).setup().get();
		// The space makes the text fail the alphanumeric check, so a dialog is shown and no
		// request is made.
		search(activity, "2 A");
		assertEquals(activity.getString(R.string.only_alpha_numeric_is_accepted), message());

		// With no match the answer holds none of the route keys.
		final AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal dialog is still the latest one, so the wait below compares against it to see
		// the new dialog of the unknown route.
		search(activity, "99");
		assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != refused, 15000));
		assertEquals(activity.getString(R.string.data_not_available), message());
		// No answer ever filled the list, so it stays empty.
		assertEquals(0, ((ListView) activity.findViewById(R.id.lst_stopListView)).getCount());
	}

	@Test
	public void partOfHeadsignListsVariantsOfEveryRouteAndOpensTheMap() {
		Wait.forServer();
		SearchByRouteHeadsignActivity activity = Robolectric.buildActivity(SearchByRouteHeadsignActivity.class)
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lst_stopListView);
		search(activity, "river st");
		assertTrue(Wait.until(() -> list.getCount() > 0, 15000));
		assertEquals(2, list.getCount());
		String route = activity.getString(R.string.route);
		assertEquals(route + " 2\nRiver St", rowText(list, 0, R.id.title));
		assertEquals(route + " A\nRiver St Express", rowText(list, 1, R.id.title));

		// The second row belongs to route A, so its shape and first stop differ from route 2's.
		tapRow(list, 1);
		Intent next = Rows.started(activity, MapByRouteWithStopsActivity.class);
		assertEquals("A", next.getStringExtra("routeNum"));
		assertEquals("SAW", next.getStringExtra("shapeID"));
		assertEquals("River St Express", next.getStringExtra("headsign"));
		assertEquals("Hotel St + Alapai St", next.getStringExtra("firstStop"));
	}

	/**
	 * Returns the first overlay of the given class in the map's overlay order, or null if none is
	 * there yet; the caller polls until it is non-null.
	 */
	private static <T extends Overlay> T overlay(MapView mapView, Class<T> kind) {
		for (Overlay o : mapView.getOverlays()) {
			if (kind.isInstance(o)) {
				return kind.cast(o);
			}
		}
		return null;
	}
}
