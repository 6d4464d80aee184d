/*
 * Checks that the service menu, opened from info row 0, lists the rider alerts row followed by
 * rows from the server. Tapping the first row opens the alerts screen, and tapping a server row
 * opens WebBrowserActivity with the row's address and title as extras.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceMenuTest {
	@Test
	public void listsRiderAlertsAndServerRowsAndOpensThem() {
		Wait.forServer();
		// The menu comes while the screen is paused for a moment, and shows when it is back.
		ServiceMenuActivity menu = Wait.answerWhilePaused(Rows.fromInfo(0, ServiceMenuActivity.class));
		ListView list = Rows.shown(menu, R.id.lst_listView, 4);
		assertEquals(4, list.getCount());
		assertEquals(menu.getString(R.string.svcmenu_txt_rider_alerts), Rows.text(list, 0, R.id.txt_title));
		assertEquals("Detours", Rows.text(list, 1, R.id.txt_title));
		// Row 2 is checked by its subtitle; its title comes back as the browser title below.
		assertEquals("Schedules on holidays", Rows.text(list, 2, R.id.txt_subtitle));
		assertEquals("Service Changes", Rows.text(list, 3, R.id.txt_title));

		Rows.tap(list, 0);
		Rows.started(menu, ServiceAlertsActivity.class);
		Rows.tap(list, 2);
		Intent web = Rows.started(menu, WebBrowserActivity.class);
		assertEquals("http://127.0.0.1/tbi/ServiceAlerts/holidays.html", web.getStringExtra("url"));
		assertEquals("Holiday Service", web.getStringExtra("title"));
	}
}
