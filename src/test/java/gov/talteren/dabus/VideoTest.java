/*
 * Checks the video menu from info row 4 and the detail screen it opens: the title, description and
 * a poster loaded over the network. The play button starts a view intent for the video app when
 * one resolves, and the web address otherwise. checkActivities makes Robolectric start only
 * intents that resolve, and resolve registers which ones do.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	@Test
	public void opensVideoDetailAndPlaysInYoutubeOrOnTheWeb() {
		Wait.forServer();
		// The list comes while the screen is paused for a moment, and shows when it is back.
		VideoMenuActivity menu = Wait.answerWhilePaused(Rows.fromInfo(4, VideoMenuActivity.class));
		ListView list = Rows.shown(menu, R.id.lst_listView, 2);
		assertEquals(2, list.getCount());
		assertEquals("Bike Racks", Rows.text(list, 1, R.id.txt_title));
		Rows.tap(list, 0);
		// Rows.open builds the detail activity from the intent the tap started.
		VideoDetailActivity detail = Rows.open(menu, VideoDetailActivity.class);

		assertEquals("How to Ride", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.txt_videoDescr)).getText().toString().startsWith("Wait at the stop sign"));
		final ImageView poster = (ImageView) detail.findViewById(R.id.img_poster);
		assertTrue("poster not loaded", Wait.until(() -> {
			Drawable d = poster.getDrawable();
			// A drawable with no resource id (-1) is the downloaded poster, not a placeholder
			// resource.
			return d != null && shadowOf(d).getCreatedFromResId() == -1;
		}, 15000));

		// No YouTube app: the video's web address opens.
		String web = "https://www.youtube.com/watch?v=hwToRide001";
		// With activity checks on, Robolectric starts only intents that some registered activity
		// resolves.
		shadowOf(detail.getApplication()).checkActivities(true);
		resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		View button = detail.findViewById(R.id.btn_playVideo);
		View panel = detail.findViewById(R.id.main_game_panel);
		shadowOf(panel).clearWasInvalidated();
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Pressing the button invalidates the panel before any click, so the burst is drawn on
		// touch down.
		assertTrue("no burst", shadowOf(panel).wasInvalidated());
		// Only the web address resolves so far, so the click opens it.
		button.performClick();
		assertEquals(Uri.parse(web), shadowOf(detail).getNextStartedActivity().getData());

		// With a YouTube app: its view intent.
		resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:hwToRide001")));
		// Once the app's scheme also resolves, the same click prefers the app's intent.
		button.performClick();
		Intent youtube = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals(Uri.parse("vnd.youtube:hwToRide001"), youtube.getData());
	}

	private static void resolve(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package name comes from the scheme, so the two registered viewers stay distinct.
		info.activityInfo.packageName = "viewer." + intent.getScheme();
		info.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
