/*
 * Checks the news screens. The menu lists two accounts whose icons finish downloading, and tapping
 * one starts its tweets with the account and image urls. The tweets screen, built directly with
 * those extras, lists three messages with their bylines and relative post times. An account whose
 * request does not return status 200 shows the failed-download warning.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Test
	public void listsAccountsWithIconsAndOpensTheirTweets() {
		Wait.forServer();
		// Info row 3 is News and Information, so the menu is opened with the intent that row
		// started.
		NewsMenuActivity menu = Rows.openFromInfo(3, NewsMenuActivity.class);
		final ListView list = Rows.shown(menu, R.id.lst_newsMenuList, 2);
		assertEquals(2, list.getCount());
		assertEquals("DaBus News", Rows.text(list, 0, R.id.txt_title));
		assertEquals("Detours and delays as they happen", Rows.text(list, 1, R.id.txt_subtitle));
		// Icons arrive after the rows; loaded tells a downloaded icon from the resource
		// placeholder.
		assertTrue("icons not loaded", Wait.until(() -> loaded(list, 0) && loaded(list, 1), 15000));

		Rows.tap(list, 1);
		// Row 1 is the alerts account; its intent carries the account name and the 2x icon url.
		Intent tweets = Rows.started(menu, TweetsActivity.class);
		assertEquals("DaBusAlerts", tweets.getStringExtra("account"));
		assertEquals("http://127.0.0.1/tbi/News/images/alerts_2x.png", tweets.getStringExtra("image2xUrl"));
	}

	@Test
	public void showsLatestTweetsWithOriginalsOfRetweetsAndDates() throws Exception {
		Wait.forServer();
		Intent intent = new Intent().putExtra("account", "DaBusNews")
				.putExtra("imageUrl", "http://127.0.0.1/tbi/News/images/news.png")
				.putExtra("image2xUrl", "http://127.0.0.1/tbi/News/images/news_2x.png");
		// Built directly with the three extras the menu would pass.
		TweetsActivity activity = Robolectric.buildActivity(TweetsActivity.class, intent).setup().get();
		ListView list = Rows.shown(activity, R.id.lst_tweetsList, 3);
		assertEquals(3, list.getCount());
		assertEquals("Route 2 runs every 15 minutes all day. Plan your trip & ride!", Rows.text(list, 0, R.id.txt_msg));
		assertEquals("Route 2 detours around King St + Punchbowl St this week.", Rows.text(list, 1, R.id.txt_msg));
		assertEquals("New bike racks are on every bus on Route A.", Rows.text(list, 2, R.id.txt_msg));

		// The byline is the account name, a newline, then the date.
		String[] newest = Rows.text(list, 0, R.id.txt_created_by).split("\n");
		assertEquals("DaBus News", newest[0]);
		long shown = new SimpleDateFormat("MMM dd, yyyy @h:mm aa", Locale.US).parse(newest[1]).getTime();
		// The newest tweet is expected to be about 35 minutes old; a 3-minute margin covers the
		// minute rounding of the display and the test's running time.
		long posted = System.currentTimeMillis() - 35 * 60000L;
		assertTrue(newest[1], Math.abs(shown - posted) < 3 * 60000L);
		assertTrue(Rows.text(list, 1, R.id.txt_created_by).startsWith("DaBus Rider Alerts\n"));
	}

	@Test
	public void statusOtherThan200GivesTheFailedToDownloadWarning() {
		Wait.forServer();
		// An unknown account with empty image urls; the test expects the answer to fail and the
		// warning dialog to show within 15 s.
		Intent intent = new Intent().putExtra("account", "NoSuchAccount").putExtra("imageUrl", "")
				.putExtra("image2xUrl", "");
		Robolectric.buildActivity(TweetsActivity.class, intent).setup();
		assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_download_data),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The row's icon is a downloaded image, no longer the loading stub (a resource). */
	private static boolean loaded(ListView list, int position) {
		Drawable icon = ((ImageView) list.getChildAt(position).findViewById(R.id.img_icon)).getDrawable();
		// A drawable decoded from downloaded bytes has no resource, which the shadow reports as
		// -1; the placeholder comes from a resource, so its id differs.
		return icon != null && shadowOf(icon).getCreatedFromResId() == -1;
	}
}
