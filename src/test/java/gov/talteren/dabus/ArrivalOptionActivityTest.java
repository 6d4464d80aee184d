/*
 * Drives the stop options screen for stop 1003 under Robolectric. It checks the two-line header
 * and that both option rows carry the stop's extras on to ArrivalsActivity and
 * ArrivalDateScheduledActivity. It then checks that one tap on the favorites button both starts
 * the particle burst and saves the stop through FavoriteManager, with a confirming dialog.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArrivalOptionActivityTest {
	/** The extras a stop list or map pin hands on, for stop 1003. */
	static Intent stopIntent() {
		Intent intent = new Intent();
		// The coordinates travel as strings, and the saved favorite must give back exactly these
		// strings.
		intent.putExtra("stop_lat", "21.30680");
		intent.putExtra("stop_lon", "-157.85850");
		intent.putExtra("stop_code", "1003");
		intent.putExtra("stop_name", "King St + Bishop St");
		return intent;
	}

	@Test
	public void showsOptionsAndSavesFavoriteWithBurst() {
		ArrivalOptionActivity activity = Robolectric.buildActivity(ArrivalOptionActivity.class, stopIntent())
				.setup().get();
		assertEquals("Stop 1003\nKing St + Bishop St",
				((TextView) activity.findViewById(R.id.txt_header)).getText().toString());

		ListView options = (ListView) activity.findViewById(R.id.lst_optionList);
		assertEquals(2, options.getCount());
		assertEquals("Real-Time Arrivals", title(options, 0));
		assertEquals("Scheduled Arrivals", title(options, 1));
		options.performItemClick(options.getChildAt(0), 0, 0);
		Intent next = Rows.started(activity, ArrivalsActivity.class);
		assertEquals("1003", next.getStringExtra("stop_code"));
		options.performItemClick(options.getChildAt(1), 1, 1);
		next = Rows.started(activity, ArrivalDateScheduledActivity.class);
		assertEquals("King St + Bishop St", next.getStringExtra("stop_name"));

		// Tap the favorite button: the touch starts the burst, the click saves the stop.
		View panel = activity.findViewById(R.id.main_game_panel);
		// The panel draws no particles before the touch, so a later count above zero can only come
		// from the tap.
		assertEquals(0, drawnParticles(panel));
		View button = activity.findViewById(R.id.btn_favorites);
		long now = SystemClock.uptimeMillis();
		// The coordinates are relative to the button. DOWN and UP share one downTime and UP comes
		// 50 ms later, so together they make a tap inside the button.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 20, 0));
		// A View posts its click on ACTION_UP, so the main looper is idled to run it before the
		// panel and dialog are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawnParticles(panel) > 0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add to Favorites", shadowOf(dialog).getTitle().toString());
		assertEquals("It was saved.", shadowOf(dialog).getMessage().toString());
		// A new FavoriteManager is used for the check, so the stop must have been stored where a
		// fresh instance finds it.
		List<HashMap<String, String>> saved = new FavoriteManager(activity).getStopArrayList();
		assertEquals(1, saved.size());
		assertEquals("1003", saved.get(0).get("stop_code"));
		assertEquals("King St + Bishop St", saved.get(0).get("stop_name"));
		assertEquals("21.30680", saved.get(0).get("stop_lat"));
		assertEquals("-157.85850", saved.get(0).get("stop_lon"));
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.txt_title)).getText().toString();
	}

	/** Draws the particle panel and counts the particles it draws. */
	private static int drawnParticles(View panel) {
		// A Canvas with no bitmap is enough, because the shadow canvas records draw calls. Each
		// recorded rectangle is counted as one particle.
		Canvas canvas = new Canvas();
		panel.draw(canvas);
		return shadowOf(canvas).getRectPaintHistoryCount();
	}
}
