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
public class InfoActivityTest {
	@Test
	public void rowsOpenTheirScreens() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lst_infoList);
		// The three arrays are parallel by row position; a null page means the started intent must
		// carry no url extra.
		Class<?>[] screens = { ServiceMenuActivity.class, WebBrowserActivity.class, WebBrowserActivity.class,
				NewsMenuActivity.class, VideoMenuActivity.class, WebBrowserActivity.class, AboutActivity.class };
		String[] pages = { null, "/tbi/BusFares/index.aspx", "/tbi/BusHolidays/index.aspx", null, null,
				"/tbi/FAQ/index.aspx", null };
		String[] titles = { "Service Alerts", "Bus Fares", "Bus Holidays", "News and Information", "Videos", "FAQ",
				"About" };
		assertEquals(7, list.getCount());
		for (int i = 0; i < 7; i++) {
			// Rows are built straight from the adapter with no recycled view, so all seven are
			// checked without scrolling the list.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
			list.performItemClick(row, i, i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent that its own tap started.
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(titles[i], next.getStringExtra("title"));
			if (pages[i] == null) {
				assertNull(next.getStringExtra("url"));
			} else {
				assertTrue(next.getStringExtra("url"), next.getStringExtra("url").startsWith("http://")
						&& next.getStringExtra("url").endsWith(pages[i]));
			}
		}
	}
}
