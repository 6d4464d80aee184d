/*
 * Walks the scheduled-arrival chain from a stop's options through dates, routes and times to the
 * route map, building each screen from the intent the previous one started. Dates and routes load
 * while their screen is briefly paused, through Wait.answerWhilePaused; times load with the screen
 * running. The map is driven one lifecycle step at a time, so its centring can be checked before
 * the window becomes visible. Helpers tap rows through adapter views and read rows as
 * "title|subtitle".
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: each screen is started with the intent the screen before it started. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledArrivalsTest {

	@Test
	public void walksDatesRoutesAndTimesToTheRouteMap() throws Exception {
		Wait.forServer();
		// The stop's four extras, the same ones the favorites and nearby screens pass.
		Intent stop = new Intent(RuntimeEnvironment.getApplication(), ArrivalOptionActivity.class)
				.putExtra("stop_code", "1003").putExtra("stop_name", "King St + Bishop St")
				.putExtra("stop_lat", "21.30680").putExtra("stop_lon", "-157.85850");
		Activity option = Robolectric.buildActivity(ArrivalOptionActivity.class, stop).setup().get();
		// Option row 1 leads to the dates.
		Intent next = tap(option, R.id.lst_optionList, 1, ArrivalDateScheduledActivity.class);

		// Dates: the coming week, today first; the day after tomorrow has a modified schedule (stubs/data).
		// They come while the screen is paused for a moment, and show when it is back.
		final Activity dates = Wait.answerWhilePaused(Robolectric.buildActivity(ArrivalDateScheduledActivity.class, next));
		assertEquals("Stop 1003|King St + Bishop St", row(dates, R.id.lst_header, 0));
		assertTrue(Wait.until(() -> list(dates, R.id.lst_listView).getAdapter().getCount() == 7, 15000));
		// Row i is today plus i days: "Today" first, then full dates; the subtitle is the weekday
		// name in the default locale plus " Schedule", except day 2.
		for (int i = 0; i < 7; i++) {
			LocalDate day = LocalDate.now().plusDays(i);
			String title = i == 0 ? "Today" : DateTimeFormatter.ofPattern("MMMM dd, yyyy").format(day);
			String subtitle = i == 2 ? "Modified Schedule" : day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " Schedule";
			assertEquals(title + "|" + subtitle, row(dates, R.id.lst_listView, i));
		}
		LocalDate special = LocalDate.now().plusDays(2);
		next = tap(dates, R.id.lst_listView, 2, ArrivalBusScheduledActivity.class);
		// M/d/yyyy does not pad the month or day, unlike the list titles.
		assertEquals(DateTimeFormatter.ofPattern("M/d/yyyy").format(special), next.getStringExtra("selected_date"));
		assertEquals("yes", next.getStringExtra("is_special"));

		// Routes that day: only route 2's holiday trips run (they too come while the screen is paused).
		final Activity routes = Wait.answerWhilePaused(Robolectric.buildActivity(ArrivalBusScheduledActivity.class, next));
		assertEquals(DateTimeFormatter.ofPattern("MMMM dd, yyyy").format(special) + "|Modified Schedule", row(routes, R.id.lst_header, 1));
		assertTrue(Wait.until(() -> list(routes, R.id.lst_listView).getAdapter().getCount() == 2, 15000));
		assertEquals("Route 2|Ward Ave", row(routes, R.id.lst_listView, 0));
		assertEquals("Route 2|River St", row(routes, R.id.lst_listView, 1));
		next = tap(routes, R.id.lst_listView, 1, ArrivalTimeScheduledActivity.class);
		// The River St row carries route id R2.
		assertEquals("R2", next.getStringExtra("route_id"));

		// A tap on the header before the times have come opens nothing.
		Activity early = Robolectric.buildActivity(ArrivalTimeScheduledActivity.class, next).create().get();
		ListView header = list(early, R.id.lst_header);
		header.performItemClick(header.getAdapter().getView(0, null, header), 0, 0);
		assertNull(shadowOf(early).getNextStartedActivity());

		// Times of route 2 to River St at stop 1003 that day: every 30 minutes from 12:23 AM.
		final Activity times = Robolectric.buildActivity(ArrivalTimeScheduledActivity.class, next).setup().get();
		assertEquals("Route 2|River St", row(times, R.id.lst_header, 2));
		final ListView timeList = list(times, R.id.lst_listView);
		// 48 trips, one every 30 minutes across the day, from 12:23 AM to 11:53 PM.
		assertTrue(Wait.until(() -> timeList.getAdapter().getCount() == 48, 15000));
		View first = timeList.getAdapter().getView(0, null, timeList);
		assertEquals("12:23 AM", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
		// The row's seek bar sits at 23 for the 12:23 arrival.
		assertEquals(23, ((SeekBar) first.findViewById(R.id.sbr_seekbar)).getProgress());
		assertEquals("11:53 PM", row(times, R.id.lst_listView, 47));

		// The stop row and the route row of the header open the map of that trip's route.
		assertEquals("stop", tap(times, R.id.lst_header, 0, TrackingWithRouteOnlyActivity.class).getStringExtra("on_click"));
		// Header row 2, the route row, starts the map with on_click "route" and the trip's shape
		// id S2W.
		next = tap(times, R.id.lst_header, 2, TrackingWithRouteOnlyActivity.class);
		assertEquals("route", next.getStringExtra("on_click"));
		assertEquals("S2W", next.getStringExtra("shape_id"));

		// The map, centred on the route (longitudes -157.866 to -157.849) before the window shows the
		// action bar, which then shows no spinner; the route path through the stop, and the stop pin
		// once its jump has ended.
		ActivityController<TrackingWithRouteOnlyActivity> controller = Robolectric
				.buildActivity(TrackingWithRouteOnlyActivity.class, next).create().start().postCreate(null).resume();
		Activity route = controller.get();
		assertEquals("Route 2\nRiver St", ((TextView) route.findViewById(R.id.txt_header)).getText().toString());
		final MapView map = (MapView) route.findViewById(R.id.map_tracking_mapview);
		// The stop pin is not there before its jump ends.
		assertNull(TrackingActivityTest.pins(map, "Stop 1003"));
		// -157857500 in microdegrees is the midpoint of -157.866 and -157.849; within 5
		// microdegrees counts as centred.
		assertTrue(Wait.until(() -> Math.abs(map.getMapCenter().getLongitudeE6() + 157857500) < 5, 15000));
		controller.visible();
		assertEquals(Collections.emptyList(), Maps.actionBar(route));
		// Waits up to 15 s until the stop pin exists.
		assertTrue(Wait.until(() -> TrackingActivityTest.run(100) && TrackingActivityTest.pins(map, "Stop 1003") != null, 15000));
		// The route path is expected as the first overlay, before the pins.
		Overlay path = map.getOverlays().get(0);
		assertTrue(path instanceof RoutePathOverlay);
		Point at = map.getProjection().toPixels(TrackingActivityTest.pins(map, "Stop 1003").getItem(0).getPoint(), null);
		assertTrue(TrackingActivityTest.pathThrough(map, path, at));
		// A tap 10 pixels above the pin's point opens its balloon, whose text ends in two spaces.
		Maps.tap(map, at.x, at.y - 10);
		assertEquals("Stop 1003\nKing St + Bishop St  ", TrackingActivityTest.balloon(map));
	}

	/** Taps a row of a list and returns the intent it started, which must open the given screen. */
	private static Intent tap(Activity activity, int listId, int position, Class<? extends Activity> screen) {
		ListView list = list(activity, listId);
		// The row view comes from the adapter, so rows off screen can be tapped; the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Rows.started(activity, screen);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** A row's title and subtitle as the list shows them, "title|subtitle". */
	private static String row(Activity activity, int listId, int position) {
		ListView list = list(activity, listId);
		View row = list.getAdapter().getView(position, null, list);
		TextView subtitle = (TextView) row.findViewById(R.id.txt_subtitle);
		String title = ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
		// A row without a subtitle view gives its title alone.
		return subtitle == null ? title : title + "|" + subtitle.getText();
	}
}
