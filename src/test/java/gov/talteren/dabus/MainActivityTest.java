/*
 * Checks the home screen: the four buttons and the alert banner are visible, the eyes animation
 * runs after its delay, and the banner comes to show one of the alerts from stubs/data/alerts.tsv.
 * A tap on the banner starts the service alerts, and the favorites button starts the favorites
 * screen.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void showsButtonsAndBannerAndOpensFavorites() throws Exception {
		// Each alert's description as the banner shows it: its first 60 characters.
		List<String> banners = new ArrayList<String>();
		// The header line starting with "id" and a tab is skipped; the sixth column is the
		// description. It is cut to 60 characters, so a shorter description would throw here.
		for (String line : Files.readAllLines(Paths.get("stubs/data/alerts.tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("id\t")) {
				banners.add("         >>> " + line.split("\t")[5].substring(0, 60) + "... *** Tap Here for More ***");
			}
		}
		// Runs before the activity is built, as in the other tests whose screens load data.
		Wait.forServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_nearby_stops, R.id.btn_search_stop, R.id.btn_favorites,
				R.id.btn_information, R.id.txt_alert }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// The eyes grow in for a second, then blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.img_eyes)).getDrawable()).isRunning());
		final TextView banner = (TextView) activity.findViewById(R.id.txt_alert);
		// Waits up to 15 s for the banner to switch to an alert, then checks that the text matches
		// one of the expected banners.
		assertTrue(Wait.until(() -> banner.getText().toString().startsWith("         >>> "), 15000));
		assertTrue(banner.getText().toString(), banners.contains(banner.getText().toString()));

		banner.performClick();
		// Rows.started also consumes this intent, so the next getNextStartedActivity sees only the
		// one that the favorites button starts.
		Intent next = Rows.started(activity, ServiceAlertsActivity.class);

		activity.findViewById(R.id.btn_favorites).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
	}
}
