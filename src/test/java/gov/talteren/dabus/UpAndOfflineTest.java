/*
 * Checks two behaviours across several screens. Choosing Up starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP set. With no active network, tapping buttons and rows that need the
 * network shows the offline dialog and starts nothing. assertOfflineWarning checks the message,
 * then dismisses the dialog and resets Robolectric's record of it, so each later check sees only
 * its own dialog.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpAndOfflineTest {
	@Test
	public void upGoesBackToMainActivity() {
		Activity[] screens = {
				Robolectric.buildActivity(ArrivalOptionActivity.class, ArrivalOptionActivityTest.stopIntent()).setup().get(),
				Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
				Robolectric.buildActivity(InfoActivity.class).setup().get(),
				Robolectric.buildActivity(AboutActivity.class).setup().get(),
				Robolectric.buildActivity(DevelopmentTeamActivity.class).create().get() };
		for (Activity screen : screens) {
			// android.R.id.home is the Up item of the action bar.
			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// The screen's class name is the assert message, so a failure names the screen.
			assertEquals(screen.getClass().getName(), MainActivity.class.getName(), next.getComponent().getClassName());
			// The mask isolates the CLEAR_TOP bit, so other flags on the intent do not matter.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

	@Test
	public void offlineTapsWarnInsteadOfOpening() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the app treats the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_nearby_stops, R.id.btn_search_stop }) {
			main.findViewById(id).performClick();
			assertOfflineWarning(main);
		}
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ListView infoList = (ListView) info.findViewById(R.id.lst_infoList);
		// Info row 1 and About row 3 open network-backed screens; getChildAt works because setup
		// laid the lists out.
		infoList.performItemClick(infoList.getChildAt(1), 1, 1);
		assertOfflineWarning(info);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ListView aboutList = (ListView) about.findViewById(R.id.lst_listView);
		aboutList.performItemClick(aboutList.getChildAt(3), 3, 3);
		assertOfflineWarning(about);
	}

	private static void assertOfflineWarning(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The network is not online.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// The reset lets the next getLatestAlertDialog see only a dialog shown after this point.
		ShadowAlertDialog.reset();
		// No activity was started, not even behind the dialog.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
