/*
 * Tests the text and icon rules of arrival rows and schedule date rows with no network. arrival()
 * builds rows due a given number of whole minutes from now, in the same string formats the rows
 * hold. Each check matches a pattern rather than a fixed clock time, so the tests pass at any
 * hour.
 */
package gov.talteren.dabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the arrival rows (ExpandListArrival) and the date rows (CodeLib). */
@RunWith(RobolectricTestRunner.class)
public class ArrivalRulesTest {

	/**
	 * The Robolectric application is the Context for the resource lookups in getSubtitle and
	 * CodeLib.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void subtitleTellsTheStatusByMinutesLeft() {
		// Times are whole minutes, so "10 minutes from now" is 9 to 10 minutes away.
		assertTrue(subtitle("1503", 10, "0").matches("Bus 1503 - \\d{1,2}:\\d\\d [AP]M - in (9|10) mins"));
		// The cases at 2, 0 and -5 minutes give Arriving, Arrived and Departed. Minute values
		// between these cases are not pinned here.
		assertTrue(subtitle("1503", 2, "0").matches("Bus 1503 - \\d{1,2}:\\d\\d [AP]M - Arriving"));
		assertTrue(subtitle("1503", 0, "0").matches("Bus 1503 - \\d{1,2}:\\d\\d [AP]M - Arrived"));
		assertTrue(subtitle("1503", -5, "0").matches("Bus 1503 - \\d{1,2}:\\d\\d [AP]M - Departed"));
		// An hour or more away: the time alone.
		assertTrue(subtitle("1503", 90, "0").matches("Bus 1503 - \\d{1,2}:\\d\\d [AP]M"));
		// A vehicle of "???" turns the bus label into NO GPS. Canceled "1" appends Service
		// Canceled after the status.
		assertTrue(subtitle("???", 0, "0").matches("NO GPS - \\d{1,2}:\\d\\d [AP]M - Arrived"));
		assertTrue(subtitle("???", 10, "1").matches("NO GPS - \\d{1,2}:\\d\\d [AP]M - in (9|10) mins - Service Canceled"));
		// A time that can't be read: the time alone.
		ExpandListArrival unreadable = arrival("1503", 10, "0");
		// "10:13" lacks the AM/PM marker that the h:mm a times above carry, and it comes back as
		// given with no status.
		unreadable.setStopTime("10:13");
		assertEquals("Bus 1503 - 10:13", unreadable.getSubtitle(context));
	}

	@Test
	public void iconsFollowGpsAndStatus() {
		// The background icon depends only on GPS: a "???" vehicle gets the no-GPS icon whatever
		// the time.
		assertEquals(R.drawable.ic_icon_bus, arrival("1503", 10, "0").getBGImageId());
		assertEquals(R.drawable.ic_icon_nogps, arrival("???", 10, "0").getBGImageId());
		// The foreground icon is chosen by the status string within each GPS kind. Late has no
		// icon and yields 0 for both kinds.
		String[] status = { "Normal", "Arriving", "Arrived", "Departed", "Late" };
		int[] bus = { R.drawable.ic_icon_bus, R.drawable.ic_icon_bus_arriving, R.drawable.ic_icon_bus_arrived,
				R.drawable.ic_icon_bus_left, 0 };
		int[] noGps = { R.drawable.ic_icon_nogps, R.drawable.ic_icon_nogps_arriving, R.drawable.ic_icon_nogps_arrived,
				R.drawable.ic_icon_nogps_left, 0 };
		for (int i = 0; i < status.length; i++) {
			assertEquals(status[i], bus[i], arrival("1503", 10, "0").getFGImageId(status[i]));
			assertEquals(status[i], noGps[i], arrival("???", 10, "0").getFGImageId(status[i]));
		}
	}

	@Test
	public void dateSubtitleIsModifiedOrWeekdaySchedule() {
		CodeLib codeLib = new CodeLib(context);
		// Any fixed Monday works. The weekday name comes from the default locale, so the expected
		// text matches on any machine language.
		Date monday = new GregorianCalendar(2030, Calendar.JANUARY, 7).getTime();
		String weekday = DayOfWeek.MONDAY.getDisplayName(TextStyle.FULL, Locale.getDefault());
		// The form without a Context gives "***" for a modified day, and the form with a Context
		// gives the words Modified Schedule. Both give the weekday schedule otherwise.
		assertEquals("***", codeLib.getArrivalDateSubtitle(monday, "yes"));
		assertEquals(weekday + " Schedule", codeLib.getArrivalDateSubtitle(monday, "no"));
		assertEquals("Modified Schedule", codeLib.getArrivalDateSubtitle(monday, "yes", context));
		assertEquals(weekday + " Schedule", codeLib.getArrivalDateSubtitle(monday, "no", context));
	}

	@Test
	public void dateIconIsTheWeekday() {
		int[] icons = { R.drawable.ic_icon_mon, R.drawable.ic_icon_tue, R.drawable.ic_icon_wed, R.drawable.ic_icon_thu,
				R.drawable.ic_icon_fri, R.drawable.ic_icon_sat, R.drawable.ic_icon_sun };
		for (int i = 0; i < 7; i++) {
			// Seven days in a row from that Monday must map, in order, to the Monday through
			// Sunday icons.
			Date day = new GregorianCalendar(2030, Calendar.JANUARY, 7 + i).getTime();
			assertEquals(day.toString(), icons[i], new CodeLib(context).getArrivalDateIcon(day));
		}
	}

	private String subtitle(String vehicle, int minutes, String canceled) {
		return arrival(vehicle, minutes, canceled).getSubtitle(context);
	}

	/** An arrival as the transit API gives it, due that many whole minutes from this minute. */
	private static ExpandListArrival arrival(String vehicle, int minutes, String canceled) {
		// Now is cut down to the whole minute and the minutes are added. For example, 12:34:50
		// with 10 gives 12:44:00, which is 9 min 10 s away, hence the 9|10 in the checks.
		Date at = new Date((System.currentTimeMillis() / 60000 + minutes) * 60000);
		ExpandListArrival arrival = new ExpandListArrival();
		arrival.setVehicle(vehicle);
		// US locale keeps the AM/PM marker in English, as the [AP]M patterns expect.
		arrival.setDate(new SimpleDateFormat("M/d/yyyy", Locale.US).format(at));
		arrival.setStopTime(new SimpleDateFormat("h:mm a", Locale.US).format(at));
		arrival.setCanceled(canceled);
		return arrival;
	}
}
