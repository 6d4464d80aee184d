/*
 * Stand-in for the transit agency's schedule data behind the app's backend and transit API:
 * a small GTFS-style network read from the data directory (stops.txt, routes.txt, trips.txt,
 * stop_times.txt, frequencies.txt, shapes.txt, calendar.txt, calendar_dates.txt). Times come
 * from the clock in the JVM's default time zone.
 *
 * Beyond GTFS: trips.txt also holds direction_name (the arrival's direction), bus_base (the
 * first bus number of that trip; its runs use buses bus_base .. bus_base + buses - 1 in turn),
 * no_gps_every and cancel_every (every Nth run of the day has no GPS or is canceled; 0 = never)
 * and gps_lag_secs (how old a bus's last position is). A calendar_dates.txt date written "+N"
 * means N days after today.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Network {
	static class Stop {
		String id, code, name, lat, lon;
	}

	static class Route {
		String id, shortName, longName;
	}

	static class Trip {
		String id, routeId, serviceId, headsign, shapeId, direction;
		int busBase, noGpsEvery, cancelEvery, gpsLag;
		int start, end, headway;
		List<String> stopIds = new ArrayList<String>();
		List<Integer> offsets = new ArrayList<Integer>();

		int duration() {
			return offsets.get(offsets.size() - 1);
		}

		/** Buses needed so that each run's bus has finished its previous run. */
		int buses() {
			return duration() / headway + 1;
		}
	}

	/** The k-th run of a trip on a service day, seen at one of its stops. */
	static class Run {
		Trip trip;
		LocalDate day;
		int k;
		int secs; // time at the first stop, seconds after the day's midnight (may pass 24 h)
		long start; // the same as epoch seconds
		int stop; // index of the stop this run is seen at

		long time() {
			return start + trip.offsets.get(stop);
		}

		int stopSecs() {
			return secs + trip.offsets.get(stop);
		}

		String vehicle() {
			if (trip.noGpsEvery > 0 && k % trip.noGpsEvery == trip.noGpsEvery - 1)
				return "???";
			return String.valueOf(trip.busBase + k % trip.buses());
		}

		boolean canceled() {
			return trip.cancelEvery > 0 && k % trip.cancelEvery == trip.cancelEvery / 2;
		}
	}

	static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

	final ZoneId zone = ZoneId.systemDefault();
	final Map<String, Stop> stops = new LinkedHashMap<String, Stop>();
	final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	final Map<String, Trip> trips = new LinkedHashMap<String, Trip>();
	final Map<String, List<String[]>> shapes = new LinkedHashMap<String, List<String[]>>();
	final Map<String, Map<String, String>> calendar = new LinkedHashMap<String, Map<String, String>>();
	final List<Map<String, String>> calendarDates;

	Network(File dir) throws IOException {
		for (Map<String, String> r : read(new File(dir, "stops.txt"))) {
			Stop s = new Stop();
			s.id = r.get("stop_id");
			s.code = r.get("stop_code");
			s.name = r.get("stop_name");
			s.lat = r.get("stop_lat");
			s.lon = r.get("stop_lon");
			stops.put(s.id, s);
		}
		for (Map<String, String> r : read(new File(dir, "routes.txt"))) {
			Route route = new Route();
			route.id = r.get("route_id");
			route.shortName = r.get("route_short_name");
			route.longName = r.get("route_long_name");
			routes.put(route.id, route);
		}
		for (Map<String, String> r : read(new File(dir, "trips.txt"))) {
			Trip t = new Trip();
			t.id = r.get("trip_id");
			t.routeId = r.get("route_id");
			t.serviceId = r.get("service_id");
			t.headsign = r.get("trip_headsign");
			t.shapeId = r.get("shape_id");
			t.direction = r.get("direction_name");
			t.busBase = Integer.parseInt(r.get("bus_base"));
			t.noGpsEvery = Integer.parseInt(r.get("no_gps_every"));
			t.cancelEvery = Integer.parseInt(r.get("cancel_every"));
			t.gpsLag = Integer.parseInt(r.get("gps_lag_secs"));
			trips.put(t.id, t);
		}
		List<Map<String, String>> times = read(new File(dir, "stop_times.txt"));
		Collections.sort(times, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Integer.parseInt(a.get("stop_sequence")) - Integer.parseInt(b.get("stop_sequence"));
			}
		});
		Map<String, Integer> first = new HashMap<String, Integer>();
		for (Map<String, String> r : times) {
			Trip t = trips.get(r.get("trip_id"));
			int s = secs(r.get("arrival_time"));
			if (t.stopIds.isEmpty())
				first.put(t.id, s);
			t.offsets.add(s - first.get(t.id));
			t.stopIds.add(r.get("stop_id"));
		}
		for (Map<String, String> r : read(new File(dir, "frequencies.txt"))) {
			Trip t = trips.get(r.get("trip_id"));
			t.start = secs(r.get("start_time"));
			t.end = secs(r.get("end_time"));
			t.headway = Integer.parseInt(r.get("headway_secs"));
		}
		for (Map<String, String> r : read(new File(dir, "shapes.txt"))) {
			List<String[]> pts = shapes.get(r.get("shape_id"));
			if (pts == null)
				shapes.put(r.get("shape_id"), pts = new ArrayList<String[]>());
			pts.add(new String[] { r.get("shape_pt_lat"), r.get("shape_pt_lon"), r.get("shape_pt_sequence") });
		}
		for (List<String[]> pts : shapes.values())
			Collections.sort(pts, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.parseInt(a[2]) - Integer.parseInt(b[2]);
				}
			});
		for (Map<String, String> r : read(new File(dir, "calendar.txt")))
			calendar.put(r.get("service_id"), r);
		calendarDates = read(new File(dir, "calendar_dates.txt"));
	}

	/** Rows of a data file as column name to value; .tsv files are split on tabs, others on commas. */
	static List<Map<String, String>> read(File f) throws IOException {
		String sep = f.getName().endsWith(".tsv") ? "\t" : ",";
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split(sep);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().length() == 0)
				continue;
			String[] v = line.split(sep, -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < head.length; i++)
				row.put(head[i].trim(), i < v.length ? v[i].trim() : "");
			rows.add(row);
		}
		return rows;
	}

	static int secs(String hms) {
		String[] p = hms.split(":");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
	}

	LocalDate today() {
		return LocalDate.now(zone);
	}

	private LocalDate exceptionDate(String s) {
		return s.startsWith("+") ? today().plusDays(Integer.parseInt(s.substring(1))) : LocalDate.parse(s, YMD);
	}

	/** True when the service runs on that day, after the calendar_dates exceptions. */
	boolean runs(String serviceId, LocalDate day) {
		for (Map<String, String> r : calendarDates)
			if (r.get("service_id").equals(serviceId) && exceptionDate(r.get("date")).equals(day))
				return r.get("exception_type").equals("1");
		Map<String, String> c = calendar.get(serviceId);
		String ymd = day.format(YMD);
		if (c == null || ymd.compareTo(c.get("start_date")) < 0 || ymd.compareTo(c.get("end_date")) > 0)
			return false;
		return "1".equals(c.get(day.getDayOfWeek().name().toLowerCase()));
	}

	/** True on a day with a modified schedule. */
	boolean special(LocalDate day) {
		for (Map<String, String> r : calendarDates)
			if (exceptionDate(r.get("date")).equals(day))
				return true;
		return false;
	}

	boolean anyService(LocalDate day) {
		for (Trip t : trips.values())
			if (runs(t.serviceId, day))
				return true;
		return false;
	}

	/** All runs of a trip on a day, seen at the stop with the given index. */
	List<Run> runs(Trip t, LocalDate day, int stop) {
		List<Run> list = new ArrayList<Run>();
		if (!runs(t.serviceId, day))
			return list;
		long midnight = day.atStartOfDay(zone).toEpochSecond();
		for (int k = 0; t.start + k * t.headway < t.end; k++) {
			Run r = new Run();
			r.trip = t;
			r.day = day;
			r.k = k;
			r.secs = t.start + k * t.headway;
			r.start = midnight + r.secs;
			r.stop = stop;
			list.add(r);
		}
		return list;
	}

	static final Comparator<Run> BY_TIME = new Comparator<Run>() {
		public int compare(Run a, Run b) {
			return Long.compare(a.time(), b.time());
		}
	};

	/** Runs calling at the stop between the two epoch times, earliest first. */
	List<Run> arrivals(String stopId, long from, long to) {
		List<Run> list = new ArrayList<Run>();
		for (int d = -1; d <= 1; d++)
			for (Trip t : trips.values()) {
				int i = t.stopIds.indexOf(stopId);
				if (i < 0)
					continue;
				for (Run r : runs(t, today().plusDays(d), i))
					if (r.time() >= from && r.time() <= to)
						list.add(r);
			}
		Collections.sort(list, BY_TIME);
		return list;
	}

	/** Runs calling at the stop on one service day for a route and headsign, earliest first. */
	List<Run> schedule(String stopId, String routeId, String headsign, LocalDate day) {
		List<Run> list = new ArrayList<Run>();
		for (Trip t : trips.values())
			if (t.routeId.equals(routeId) && t.headsign.equals(headsign) && t.stopIds.contains(stopId))
				list.addAll(runs(t, day, t.stopIds.indexOf(stopId)));
		Collections.sort(list, BY_TIME);
		return list;
	}

	/** The trip whose buses include that number, or null. */
	Trip tripOfBus(int num) {
		for (Trip t : trips.values())
			if (num >= t.busBase && num < t.busBase + t.buses())
				return t;
		return null;
	}

	/** The run the bus is on at that time: its latest run started by then, else its next one. */
	Run busRun(Trip t, int num, long time) {
		Run last = null, next = null;
		for (int d = -1; d <= 1; d++)
			for (Run r : runs(t, today().plusDays(d), 0)) {
				if (r.k % t.buses() != num - t.busBase)
					continue;
				if (r.start <= time && (last == null || r.start > last.start))
					last = r;
				if (r.start > time && (next == null || r.start < next.start))
					next = r;
			}
		return last != null ? last : next;
	}

	/** Where a run is at that time: {lat, lon} interpolated along its shape by elapsed time. */
	double[] position(Run r, long time) {
		double f = Math.max(0, Math.min(1, (time - r.start) / (double) r.trip.duration()));
		List<String[]> pts = shapes.get(r.trip.shapeId);
		double[] lat = new double[pts.size()], lon = new double[pts.size()], len = new double[pts.size()];
		for (int i = 0; i < pts.size(); i++) {
			lat[i] = Double.parseDouble(pts.get(i)[0]);
			lon[i] = Double.parseDouble(pts.get(i)[1]);
			len[i] = i == 0 ? 0 : len[i - 1] + Math.hypot(lat[i] - lat[i - 1], lon[i] - lon[i - 1]);
		}
		double target = f * len[len.length - 1];
		for (int i = 1; i < len.length; i++)
			if (len[i] >= target && len[i] > len[i - 1]) {
				double g = (target - len[i - 1]) / (len[i] - len[i - 1]);
				return new double[] { lat[i - 1] + g * (lat[i] - lat[i - 1]), lon[i - 1] + g * (lon[i] - lon[i - 1]) };
			}
		return new double[] { lat[lat.length - 1], lon[lon.length - 1] };
	}
}
