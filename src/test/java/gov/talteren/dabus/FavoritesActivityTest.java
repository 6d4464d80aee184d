/*
 * Checks the favorites screen under Robolectric. Stops saved through FavoriteManager before the
 * screen is built are listed sorted by stop code. A tap starts the stop's options, and a long
 * press followed by a confirmed delete removes both the row and the saved stop. When nothing is
 * saved, a warning is shown and dismissing it finishes the screen. The helpers build stops with
 * the four keys the manager stores, read the saved codes back through a fresh FavoriteManager, and
 * render each laid-out row as "title subtitle" for comparison.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
	/**
	 * Builds a stop as the manager stores it, with coordinates kept as strings so they can be
	 * compared textually with the intent extras later.
	 */
	static HashMap<String, String> stop(String code, String name, String lat, String lon) {
		HashMap<String, String> stop = new HashMap<String, String>();
		stop.put("stop_code", code);
		stop.put("stop_name", name);
		stop.put("stop_lat", lat);
		stop.put("stop_lon", lon);
		return stop;
	}

	/**
	 * Reads favorites back through a new FavoriteManager, so the result shows what was stored, not
	 * what the list displays; order follows getStopArrayList.
	 */
	static List<String> codes(Activity activity) {
		List<String> codes = new ArrayList<String>();
		for (HashMap<String, String> stop : new FavoriteManager(activity).getStopArrayList()) {
			codes.add(stop.get("stop_code"));
		}
		return codes;
	}

	/**
	 * Only laid-out child views are read, so a row outside the visible area would not appear in
	 * the result.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.subtitle)).getText());
		}
		return rows;
	}

	@Test
	public void listsInCodeOrderOpensAndDeletes() {
		// Favorites are saved through a plain Activity first so FavoritesActivity finds them when
		// it starts; they are added out of code order (1201, 1003, 1102) to show that the list
		// sorts them.
		FavoriteManager saved = new FavoriteManager(Robolectric.buildActivity(Activity.class).create().get());
		saved.addStop(stop("1201", "Hotel St + River St", "21.31200", "-157.86400"));
		saved.addStop(stop("1003", "King St + Bishop St", "21.30680", "-157.85850"));
		saved.addStop(stop("1102", "Beretania St + Bishop St", "21.31050", "-157.85680"));

		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lst_favoriteList);
		assertEquals(List.of("Stop 1003 King St + Bishop St", "Stop 1102 Beretania St + Bishop St",
				"Stop 1201 Hotel St + River St"), rows(list));

		// After sorting, position 1 is stop 1102, so the started intent must carry its four
		// extras.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		Rows.assertOpensStop(next, "1102", "Beretania St + Bishop St", "21.31050", "-157.85680");

		// The long-click listener is called directly on row 0 (1003); idling the main looper after
		// the positive button lets the list refresh before it is read.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Favorite", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Stop 1102 Beretania St + Bishop St", "Stop 1201 Hotel St + River St"), rows(list));
		// The stored favorites lose 1003 as well, not only the view.
		assertEquals(List.of("1102", "1201"), codes(activity));
	}

	@Test
	public void warnsWhenNoneSaved() {
		// Robolectric gives each test fresh storage, so no favorite is saved when this screen
		// starts.
		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No favorite was saved.", shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's handler runs only once the looper is idled, and it finishes the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
