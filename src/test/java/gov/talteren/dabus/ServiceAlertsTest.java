/*
 * Tests the service alerts screen with the feed from the server, and also the adapter's entity
 * decoding and icon choice directly, without a screen. Wait.answerWhilePaused lets the feed arrive
 * while the activity is paused, and Rows.shown waits until the list shows four rows. The direct
 * tests build alerts as string maps carrying the keys the adapter reads.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceAlertsTest {
	@Test
	public void showsOneRowPerAlertOfTheFeed() {
		Wait.forServer();
		// The feed comes while the screen is paused for a moment, and shows when it is back.
		ServiceAlertsActivity activity = Wait.answerWhilePaused(Robolectric.buildActivity(ServiceAlertsActivity.class));
		ListView list = Rows.shown(activity, R.id.lst_List, 4);
		assertEquals(4, list.getCount());
		// The due-to text is the cause, a newline and the effect, both in capitals as the feed
		// gives them.
		assertEquals("CONSTRUCTION\nDETOUR", Rows.text(list, 0, R.id.txt_due_to));
		// The message is the header, a blank line, the description, a blank line and the icon
		// address.
		assertEquals("Construction\n\nRoute 2 detours around King St + Punchbowl St while the road is repaved.\n\n"
				+ "http://webapps.thebus.org/tbi/ServiceAlerts/icons/construction.png", Rows.text(list, 0, R.id.txt_msg));
		assertEquals("UNKNOWN_CAUSE\nSIGNIFICANT_DELAYS", Rows.text(list, 1, R.id.txt_due_to));
		Rows.scrollTo(list, 2);
		assertEquals("HOLIDAY\nREDUCED_SERVICE", Rows.text(list, 2, R.id.txt_due_to));
		assertEquals("Holiday schedule\n\nOn the coming holiday only Route 2 runs, every 30 minutes. Routes 13 and A do not run.\n\n"
				+ "http://webapps.thebus.org/tbi/ServiceAlerts/icons/holiday.png", Rows.text(list, 2, R.id.txt_msg));
		// An alert with no url.
		Rows.scrollTo(list, 3);
		// With no address the message still ends with the two newlines after the description.
		assertEquals("Stop moved\n\nThe stop at Kapiolani Blvd + Atkinson Dr moves 100 feet east for two weeks.\n\n",
				Rows.text(list, 3, R.id.txt_msg));
	}

	@Test
	public void unescapeDecodesNumberedAndNamedEntitiesOnce() {
		// Both a numbered entity and a named entity turn into their characters.
		assertEquals("A B & C", ServiceAlertsAdapter.unescape("A&#32;B &amp; C"));
		assertEquals("ABC\"<x>\"", ServiceAlertsAdapter.unescape("A&#66;&#67;&quot;&lt;x&gt;&quot;"));
		// Decoding happens in one pass, so an escaped ampersand yields literal entity text and is
		// not decoded again.
		assertEquals("&lt; stays", ServiceAlertsAdapter.unescape("&amp;lt; stays"));
		// A numbered entity without its closing semicolon is left as it is.
		assertEquals("x < y &#12", ServiceAlertsAdapter.unescape("x &lt; y &#12"));
	}

	@Test
	public void iconFollowsConstructionHeaderThenUnknownCause() {
		ArrayList<HashMap<String, String>> alerts = new ArrayList<HashMap<String, String>>();
		alerts.add(alert("construction", "UNKNOWN_CAUSE"));
		alerts.add(alert("Delays", "unknown_cause"));
		alerts.add(alert("Holiday schedule", "HOLIDAY"));
		ServiceAlertsAdapter adapter = new ServiceAlertsAdapter(RuntimeEnvironment.getApplication(), alerts);
		int[] icons = { R.drawable.ic_icon_construction1, R.drawable.ic_icon_unknown1, R.drawable.ic_icon_other1 };
		for (int i = 0; i < icons.length; i++) {
			// Each row is built fresh with a throwaway ListView as its parent, so no real screen
			// is needed.
			ImageView icon = (ImageView) adapter.getView(i, null, new ListView(RuntimeEnvironment.getApplication()))
					.findViewById(R.id.img_icon);
			// getCreatedFromResId tells which drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Only the header and the cause vary between alerts; the other keys are fixed, and the address
	 * is empty.
	 */
	private static HashMap<String, String> alert(String header, String cause) {
		HashMap<String, String> alert = new HashMap<String, String>();
		alert.put("headerText", header);
		alert.put("descrText", "text");
		alert.put("cause", cause);
		alert.put("effect", "DETOUR");
		alert.put("url", "");
		return alert;
	}
}
