/*
 * Checks the development team screen's intro sequence. Before start, the first seal shows, the
 * second is gone and the credits are not visible. After the lifecycle reaches visible and 4 s of
 * main-looper time pass, the seals have swapped, all three credits show, one media player has
 * started and the vibrator ran for 200 ms.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentTeamActivityTest {
	@Test
	public void sealFlipsWithSoundAndVibrationThenCreditsFadeIn() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The listener is set before the activity exists, so the player created during the
		// sequence is captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<DevelopmentTeamActivity> controller = Robolectric
				.buildActivity(DevelopmentTeamActivity.class).create();
		DevelopmentTeamActivity activity = controller.get();
		View seal1 = activity.findViewById(R.id.img_city_seal1);
		View seal2 = activity.findViewById(R.id.img_city_seal2);
		int[] credits = { R.id.txt_good, R.id.txt_develop_person, R.id.txt_graphics_person };
		assertEquals(View.VISIBLE, seal1.getVisibility());
		assertEquals(View.GONE, seal2.getVisibility());
		// assertNotEquals accepts both INVISIBLE and GONE as hidden.
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.txt_good).getVisibility());

		// Fade 1.5 s, first half of the flip 0.5 s, credits fade 1 s.
		controller.start().postCreate(null).resume().visible();
		// The listed steps add up to 3 s, so 4 s of idle time lets every timed step run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, seal1.getVisibility());
		assertEquals(View.VISIBLE, seal2.getVisibility());
		for (int id : credits) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// Exactly one player must be created, and it must be playing.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// getMilliseconds gives the length of the last vibrate call.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}
}
