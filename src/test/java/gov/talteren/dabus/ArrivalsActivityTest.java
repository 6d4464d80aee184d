/*
 * End-to-end test of the real-time arrivals screen. After Wait.forServer it reaches
 * ArrivalsActivity through the stop options row, so the extras are the ones the app builds. It
 * waits for the query to fill both groups, then checks the routes row, the direction heading, each
 * arrival row's format, and the tracking intent built from a tapped row. Finally it checks that
 * both the refresh menu and the timer on resume query again.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsActivityTest {

	@Test
	public void showsRoutesAndArrivalsRefreshesAndOpensTracking() throws Exception {
		Wait.forServer();
		// Stop 1003 of stubs/data/stops.txt, served by routes 2 and 13, with the extras the stop lists give.
		Intent stop = new Intent().putExtra("stop_code", "1003").putExtra("stop_name", "King St + Bishop St")
				.putExtra("stop_lat", "21.30680").putExtra("stop_lon", "-157.85850");
		ArrivalOptionActivity option = Robolectric.buildActivity(ArrivalOptionActivity.class,
				stop.setClass(RuntimeEnvironment.getApplication(), ArrivalOptionActivity.class)).setup().get();
		ListView options = (ListView) option.findViewById(R.id.lst_optionList);
		// A null view is enough here, because position 0 is the Real-Time Arrivals row.
		options.performItemClick(null, 0, 0);
		Intent next = Rows.started(option, ArrivalsActivity.class);

		// The controller is kept so the screen can later be paused and resumed without being
		// rebuilt.
		ActivityController<ArrivalsActivity> controller = Robolectric.buildActivity(ArrivalsActivity.class, next).setup();
		ArrivalsActivity activity = controller.get();
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lst_arrivals);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The query answers later, so the test polls for up to 15 s. Group 0 must hold one routes
		// row, and group 1 several arrivals plus a refresh time, before anything is read.
		assertTrue(Wait.until(() -> adapter.getChildrenCount(0) == 1 && adapter.getChildrenCount(1) > 1
				&& group(list, 1).startsWith("Last refresh: "), 15000));

		assertEquals("Stop 1003\nKing St + Bishop St", ((TextView) activity.findViewById(R.id.txt_header)).getText().toString());
		// The header's black text sits on the same light band as the stop options' header.
		assertEquals(((ColorDrawable) option.findViewById(R.id.txt_header).getBackground()).getColor(),
				((ColorDrawable) activity.findViewById(R.id.txt_header).getBackground()).getColor());
		// The routes row shows the route list in its string form, in order.
		assertEquals("[2, 13]", text(adapter.getChildView(0, 0, false, null, list), R.id.title));
		// The first arrival's direction (stubs/data/trips.txt) heads the routes.
		String first = text(adapter.getChildView(1, 0, false, null, list), R.id.title);
		// The expected heading comes from the first row's headsign. Ward Ave means eastbound,
		// River St westbound, Ala Moana Blvd Southbound, and anything else Northbound, with the
		// capitals exactly as the screen shows them.
		assertEquals("Bus traveling " + (first.endsWith("Ward Ave") ? "eastbound" : first.endsWith("River St") ? "westbound"
				: first.endsWith("Ala Moana Blvd") ? "Southbound" : "Northbound"), group(list, 0));
		// The refresh time has two-digit hours, minutes and seconds, e.g. 09:05:07 PM.
		assertTrue(group(list, 1), group(list, 1).matches("Last refresh: \\d\\d:\\d\\d:\\d\\d [AP]M"));
		for (int i = 0; i < adapter.getChildrenCount(1); i++) {
			View row = adapter.getChildView(1, i, false, null, list);
			String title = text(row, R.id.title);
			String subtitle = text(row, R.id.subtitle);
			assertTrue(title, title.matches("2 (Ward Ave|River St)|13 (Ala Moana Blvd|Vineyard Blvd)"));
			// The status and cancel parts are optional, because a bus an hour or more away shows
			// only its time.
			assertTrue(subtitle, subtitle.matches("(Bus \\d+|NO GPS) - \\d{1,2}:\\d\\d [AP]M"
					+ "( - (in \\d+ mins|Arriving|Arrived|Departed))?( - Service Canceled)?"));
		}

		// The second arrival row opens tracking with that arrival and the stop.
		View row = adapter.getChildView(1, 1, false, null, list);
		// The flat position turns group 1, child 1 into the list's own row index, which also
		// counts the headers and rows above it.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 1);
		Intent tracking = Rows.started(activity, TrackingActivity.class);
		// The row title is the route and headsign joined by one space, so the intent must carry
		// them as separate extras.
		assertEquals(text(row, R.id.title), tracking.getStringExtra("route") + " " + tracking.getStringExtra("headsign"));
		String vehicle = tracking.getStringExtra("vehicle");
		// A vehicle of "???" is shown as NO GPS, so the expected prefix follows the same rule as
		// the subtitle.
		assertTrue(text(row, R.id.subtitle).startsWith((vehicle.equals("???") ? "NO GPS" : "Bus " + vehicle)
				+ " - " + tracking.getStringExtra("stopTime")));
		// The shape id is S followed by the route, plus whatever comes after it.
		assertTrue(tracking.getStringExtra("shape").startsWith("S" + tracking.getStringExtra("route")));
		assertTrue(tracking.getStringExtra("date").matches("\\d{1,2}/\\d{1,2}/\\d{4}"));
		for (String key : new String[] { "stop_code", "stop_name", "stop_lat", "stop_lon" }) {
			assertEquals(stop.getStringExtra(key), tracking.getStringExtra(key));
		}

		// The refresh menu queries again: the last refresh time moves on.
		final String shown = refreshed(list);
		// clickMenuItem returns true only if the menu handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
		assertTrue(Wait.until(() -> !group(list, 1).equals(shown) && group(list, 1).startsWith("Last refresh: "), 15000));

		// So does the timer, whose first tick comes as soon as the screen is back in front.
		final String second = refreshed(list);
		// pause then resume brings the same screen back to the front, so the same list and adapter
		// are read afterwards.
		controller.pause().resume();
		assertTrue(Wait.until(() -> !group(list, 1).equals(second) && group(list, 1).startsWith("Last refresh: "), 15000));
		// After the timed refresh, the arrivals group still has several rows.
		assertTrue(adapter.getChildrenCount(1) > 1);
	}

	/** The shown last refresh, after waiting long enough for the next one to show a later second. */
	private static String refreshed(ExpandableListView list) throws InterruptedException {
		// The time shows seconds, so a refresh within the same second would look unchanged.
		// Waiting 1100 ms rules that out.
		Thread.sleep(1100);
		return group(list, 1);
	}

	private static String group(ExpandableListView list, int group) {
		return text(list.getExpandableListAdapter().getGroupView(group, true, null, list), R.id.tvGroup);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
