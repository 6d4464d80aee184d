/*
 * Builds the about screen under Robolectric and checks its four rows in order. The version row
 * starts nothing when clicked. The second opens DevelopmentTeamActivity, the third builds an
 * ACTION_SEND intent with one address and a versioned subject, and the fourth opens
 * WebBrowserActivity with an http url and a title.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void rowsShowVersionAndOpenTeamMailAndFeedback() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lst_listView);
		assertEquals(4, list.getCount());
		View version = list.getChildAt(0);
		assertEquals("Version 1.0", ((TextView) version.findViewById(R.id.txt_title)).getText().toString());
		// This clicks the row view itself rather than doing a list item click, and the check is
		// that no activity started.
		version.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The row view, its position and an id equal to that position are passed, as a list gives
		// them.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = Rows.started(activity, DevelopmentTeamActivity.class);

		list.performItemClick(list.getChildAt(2), 2, 2);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, next.getAction());
		assertEquals(1, next.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		// Only the presence of an @ is checked, so the address itself can change without breaking
		// the test.
		assertTrue(next.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));
		assertEquals("DaBus for Android - V.1.0", next.getStringExtra(Intent.EXTRA_SUBJECT));

		list.performItemClick(list.getChildAt(3), 3, 3);
		next = Rows.started(activity, WebBrowserActivity.class);
		assertTrue(next.getStringExtra("url").startsWith("http://"));
		assertEquals("Send Comments to the Bus Service", next.getStringExtra("title"));
	}
}
