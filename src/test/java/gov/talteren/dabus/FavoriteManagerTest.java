/*
 * Checks FavoriteManager with a bare Activity as host. Favorites start empty and come back sorted
 * by stop code whatever the insertion order. Saving a code again replaces the earlier entry, and
 * removeStop takes the code as an int. The codes and stop helpers come from FavoritesActivityTest.
 */
package gov.talteren.dabus;

import static gov.talteren.dabus.FavoritesActivityTest.codes;
import static gov.talteren.dabus.FavoritesActivityTest.stop;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {
	@Test
	public void savesReloadsInCodeOrderReplacesAndRemoves() {
		// The Activity is created but never shown, which is all the manager needs here.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals(List.of(), codes(activity));

		FavoriteManager manager = new FavoriteManager(activity);
		manager.addStop(stop("1204", "Hotel St + Alapai St", "21.30200", "-157.85000"));
		manager.addStop(stop("1001", "King St + River St", "21.31000", "-157.86600"));
		manager.addStop(stop("1105", "Ala Moana Blvd + Bishop St", "21.29900", "-157.86050"));
		// Saving a stop again replaces it.
		manager.addStop(stop("1001", "River St", "21.31000", "-157.86600"));
		FavoriteManager reloaded = new FavoriteManager(activity);
		// The stops were saved in the order 1204, 1001, 1105 and come back as 1001, 1105, 1204,
		// with 1001 only once.
		assertEquals(List.of("1001", "1105", "1204"), codes(activity));
		// Index 0 is stop 1001, so its name and longitude must be the ones from the replacing
		// save.
		assertEquals("River St", reloaded.getStopArrayList().get(0).get("stop_name"));
		assertEquals("-157.86600", reloaded.getStopArrayList().get(0).get("stop_lon"));

		// Removal is by the numeric stop code 1105, not by list position.
		reloaded.removeStop(1105);
		assertEquals(List.of("1001", "1204"), codes(activity));
	}
}
