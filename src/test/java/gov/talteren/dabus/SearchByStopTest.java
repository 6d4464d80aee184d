/*
 * Tests the search menu and the two stop searches, each time typing into the screen's field and
 * polling for up to 15 s for the asynchronous answer. It also holds the static helpers search,
 * tapRow, rowText and message, which SearchByRouteTest reuses. The row helpers call the adapter's
 * getView directly, so they read any position without layout or scrolling.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search menu and the two stop searches: by stop code and by part of the street name. */
@RunWith(RobolectricTestRunner.class)
public class SearchByStopTest {

	@Test
	public void searchMenuRowsOpenTheSearchScreens() {
		SearchMenuActivity activity = Robolectric.buildActivity(SearchMenuActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lst_menuList);
		// The order of this array must match the order of the menu rows, and the count check rules
		// out extra rows.
		Class<?>[] screens = { SearchByTappingActivity.class, SearchByStopIdActivity.class,
				SearchByStopStreetNameActivity.class, SearchByRouteNumberActivity.class,
				SearchByRouteHeadsignActivity.class };
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			tapRow(list, i);
			// getNextStartedActivity takes the started intent off Robolectric's queue, so each
			// pass of the loop sees only the activity its own tap started.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void stopCodeListsTheStopAndOpensItsOptions() {
		Wait.forServer();
		SearchByStopIdActivity activity = Robolectric.buildActivity(SearchByStopIdActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lst_stopListView);
		search(activity, "1003");
		assertTrue(Wait.until(() -> list.getCount() > 0, 15000));
		assertEquals(1, list.getCount());
		// The title is the stop string and the code; the street name is in the subtitle.
		assertEquals(activity.getString(R.string.stop) + " 1003", rowText(list, 0, R.id.title));
		assertEquals("King St + Bishop St", rowText(list, 0, R.id.subtitle));

		tapRow(list, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		Rows.assertOpensStop(next, "1003", "King St + Bishop St", "21.30680", "-157.85850");
	}

	@Test
	public void stopCodeThatIsNoNumberStartsNothingAndUnknownCodeIsNotAvailable() {
		Wait.forServer();
		SearchByStopIdActivity activity = Robolectric.buildActivity(SearchByStopIdActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lst_stopListView);
		// Searches run one after another, so any answer to the first comes before the second's.
		search(activity, "10o3");
		search(activity, "1201");
		assertTrue(Wait.until(() -> list.getCount() > 0, 15000));
		// Only the valid second search filled the list, and no dialog came from the first.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.stop) + " 1201", rowText(list, 0, R.id.title));

		// The stand-in answers an empty list for a code no stop has.
		search(activity, "9999");
		// An empty answer is shown as a dialog, not as an empty list.
		assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		assertEquals(activity.getString(R.string.data_not_available), message());
		// The list keeps the earlier result for 1201, because an empty answer does not clear it.
		assertEquals(1, list.getCount());
	}

	@Test
	public void partOfStreetNameListsItsStopsAndOpensTheTappedOne() {
		Wait.forServer();
		SearchByStopStreetNameActivity activity = Robolectric.buildActivity(SearchByStopStreetNameActivity.class)
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lst_stopListView);
		search(activity, "bishop st");
		assertTrue(Wait.until(() -> list.getCount() > 0, 15000));
		// The matching stops are listed in this order, and each subtitle contains the street name.
		String[] codes = { "1003", "1101", "1102", "1103", "1104", "1105" };
		assertEquals(codes.length, list.getCount());
		for (int i = 0; i < codes.length; i++) {
			assertEquals(activity.getString(R.string.stop) + " " + codes[i], rowText(list, i, R.id.title));
			assertTrue(rowText(list, i, R.id.subtitle).contains("Bishop St"));
		}

		// Row 4 is stop 1104 in the order above.
		tapRow(list, 4);
		Intent next = shadowOf(activity).getNextStartedActivity();
		Rows.assertOpensStop(next, "1104", "Queen St + Bishop St", "21.30400", "-157.85960");
	}

	/** Types the text into the screen's search field and sends the search key. */
	static void search(Activity activity, String text) {
		// Every search screen uses the same field id, so one helper serves them all.
		EditText field = (EditText) activity.findViewById(R.id.editText1);
		field.setText(text);
		// Sending the search action runs the screen's search as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	static void tapRow(ListView list, int position) {
		// A fresh row from getView with no recycled view serves as the clicked view, with the
		// adapter's id for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	static String rowText(ListView list, int position, int id) {
		// A freshly built row holds the text for the position whether or not it is on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static String message() {
		// Callers use this only after a dialog has been shown, and it reads that dialog's message
		// through its shadow.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
