/*
 * Shared list and intent steps for the tests. They wait for rows, tap them and read their text by
 * mapping an adapter position to a child view, and check the intent an activity started last.
 * openFromInfo and fromInfo build the information menu, tap a row and build the screen that row
 * starts with the started intent. Checking a started intent consumes it, so each intent can be
 * taken only once.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Small steps shared by the tests. */
final class Rows {
	private Rows() {
	}

	/** Waits until the list holds at least count rows (its answer has come) and shows them; returns it. */
	static ListView shown(Activity activity, int listId, int count) {
		final ListView list = (ListView) activity.findViewById(listId);
		// Needs both a count and at least one laid-out child, since the count can rise before any
		// row is drawn; fails after 15 s.
		assertTrue("rows not shown", Wait.until(() -> list.getCount() >= count && list.getChildCount() > 0, 15000));
		return list;
	}

	/** Scrolls the list until the row at position is on the screen. */
	static void scrollTo(final ListView list, final int position) {
		list.setSelection(position);
		// Child index is the position minus the first visible position; for example, with row 5
		// first on screen, position 8 is child 3.
		assertTrue(Wait.until(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null, 5000));
	}

	/** Taps the row at position, as a person would. */
	static void tap(ListView list, int position) {
		// Maps the position to a child view, so the row must be on screen; scrollTo brings it
		// there.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The text of a view in the row at position. */
	static String text(ListView list, int position, int viewId) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	/** The screen the activity started last: checks it is of the given class and returns its intent. */
	static Intent started(Activity activity, Class<? extends Activity> type) {
		// Takes and removes the last started intent; asking again before another start gives
		// nothing.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Checks that the intent opens the options of that stop, with the stop's four extras. */
	static void assertOpensStop(Intent next, String code, String name, String lat, String lon) {
		assertEquals(ArrivalOptionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(code, next.getStringExtra("stop_code"));
		assertEquals(name, next.getStringExtra("stop_name"));
		assertEquals(lat, next.getStringExtra("stop_lat"));
		assertEquals(lon, next.getStringExtra("stop_lon"));
	}

	/** Opens the screen the activity started, with the intent it was given. */
	static <T extends Activity> T open(Activity activity, Class<T> type) {
		// Goes through started, so the intent is consumed here.
		return Robolectric.buildActivity(type, started(activity, type)).setup().get();
	}

	/** Taps a row of the information menu and opens the screen it starts. */
	static <T extends Activity> T openFromInfo(int position, Class<T> type) {
		return fromInfo(position, type).setup().get();
	}

	/** Taps a row of the information menu; returns the controller of the screen it starts, not yet created. */
	static <T extends Activity> ActivityController<T> fromInfo(int position, Class<T> type) {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// Waits for position + 1 rows so the tapped row exists; position 3 waits for four rows.
		tap(shown(info, R.id.lst_infoList, position + 1), position);
		// Returned unbuilt so the caller chooses which lifecycle steps to run.
		return Robolectric.buildActivity(type, started(info, type));
	}
}
