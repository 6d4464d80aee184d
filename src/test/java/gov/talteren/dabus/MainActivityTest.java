package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void showsButtonsAndBannerAndOpensFavorites() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_nearby_stops, R.id.btn_search_stop, R.id.btn_favorites,
				R.id.btn_information, R.id.txt_alert }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.btn_favorites).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
	}
}
