/*
 * Stand-in for the four servers the app calls: its backend (/tb2s/query/... and the files
 * under /tbi/...), the transit API (arrivals, route and vehicle XML), the service alerts feed
 * (GTFS-realtime) and the news API (app token, user timeline, profile images). One program
 * answers them all on 127.0.0.1:80 (http) and 127.0.0.1:443 (https), routing by path; the
 * host names reach it through a hosts file. Every answer is computed from the data directory
 * and the clock.
 *
 * Usage: java standin.StandInServer <dataDir> <keystorePath> <storePassword>
 */
package standin;

import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
	static final String JSON = "application/json; charset=utf-8";
	static final String XML = "text/xml; charset=utf-8";
	static final String TEXT = "text/plain; charset=utf-8";
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("M/dd/yyyy h:mm:ss a", Locale.US);
	static final DateTimeFormatter LAST_MESSAGE = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a", Locale.US);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
	static final DateTimeFormatter TIME12 = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
	static final DateTimeFormatter TWEET_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	/** Menus are kept by the three-letter country the app sends; others get this one's. */
	static final String DEFAULT_LOCALE = "USA";

	final Network net;
	final List<Map<String, String>> alerts, news, serviceMenu, videos, tweets;
	final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	final SecureRandom random = new SecureRandom();

	StandInServer(File dir) throws IOException {
		net = new Network(dir);
		alerts = Network.read(new File(dir, "alerts.tsv"));
		news = Network.read(new File(dir, "news.tsv"));
		serviceMenu = Network.read(new File(dir, "service_menu.tsv"));
		videos = Network.read(new File(dir, "videos.tsv"));
		tweets = Network.read(new File(dir, "tweets.tsv"));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: standin.StandInServer <dataDir> <keystorePath> <storePassword>");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		StandInServer handler = new StandInServer(new File(args[0]));
		ExecutorService pool = Executors.newFixedThreadPool(8);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", handler);
		http.setExecutor(pool);

		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(args[1]), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(pool);

		http.start();
		https.start();
		System.out.println("stand-in servers on 127.0.0.1:80 and 127.0.0.1:443");
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/tb2s/query/"))
				backend(ex, path.substring("/tb2s/query/".length()), q);
			else if (path.startsWith("/tbi/"))
				file(ex, path);
			else if (path.equals("/arrivals"))
				send(ex, 200, XML, arrivals(need(q, "stop")));
			else if (path.equals("/route"))
				send(ex, 200, XML, routes(q.get("route"), q.get("headsign")));
			else if (path.equals("/vehicle"))
				send(ex, 200, XML, vehicle(Integer.parseInt(need(q, "num"))));
			else if (path.startsWith("/transitdata/production/serviceAlerts"))
				send(ex, 200, "application/x-protobuf", alerts());
			else if (path.equals("/oauth2/token"))
				token(ex);
			else if (path.equals("/1.1/statuses/user_timeline.json"))
				timeline(ex, q);
			else if (path.equals("/1/users/profile_image"))
				send(ex, 200, "image/png", png("profile " + need(q, "screen_name"), 48, 48));
			else
				send(ex, 404, TEXT, "not found");
		} catch (IllegalArgumentException e) {
			send(ex, 400, TEXT, "bad request: " + e.getMessage());
		} catch (DateTimeException e) {
			send(ex, 400, TEXT, "bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, TEXT, "error: " + e);
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- backend

	void backend(HttpExchange ex, String name, Map<String, String> q) throws IOException {
		Json answer;
		if (name.equals("grabsid")) {
			String stopId = stopIdOf(need(q, "sid"));
			Set<String> names = new LinkedHashSet<String>();
			for (Network.Route r : net.routes.values())
				for (Network.Trip t : net.trips.values())
					if (t.routeId.equals(r.id) && t.stopIds.contains(stopId))
						names.add(r.shortName);
			answer = Json.arr(new ArrayList<String>(names));
		} else if (name.equals("gsdsbl")) {
			double lat = Double.parseDouble(need(q, "lat")), lon = Double.parseDouble(need(q, "lon"));
			double zoom = Math.abs(Double.parseDouble(need(q, "zoom")));
			List<Json> list = new ArrayList<Json>();
			for (Network.Stop s : net.stops.values())
				if (Math.abs(Double.parseDouble(s.lat) - lat) <= zoom && Math.abs(Double.parseDouble(s.lon) - lon) <= zoom)
					list.add(stop(s));
			answer = Json.obj("stops", Json.arr(list));
		} else if (name.equals("gsdsbsc")) {
			String code = need(q, "c").trim();
			List<Json> list = new ArrayList<Json>();
			for (Network.Stop s : net.stops.values())
				if (s.code.equals(code))
					list.add(stop(s));
			answer = Json.obj("stops", Json.arr(list));
		} else if (name.equals("gsdsbsn")) {
			String text = need(q, "sn").trim().toLowerCase();
			List<Json> list = new ArrayList<Json>();
			for (Network.Stop s : net.stops.values())
				if (s.name.toLowerCase().contains(text))
					list.add(stop(s));
			answer = Json.obj("stops", Json.arr(list));
		} else if (name.equals("gshdsbshid")) {
			List<Json> list = new ArrayList<Json>();
			List<String[]> points = net.shapes.get(need(q, "shid"));
			if (points != null)
				for (String[] p : points)
					list.add(Json.obj("shape_pt_lat", p[0], "shape_pt_lon", p[1], "shape_pt_sequence", p[2]));
			answer = Json.obj("shapes", Json.arr(list));
		} else if (name.equals("gsdsbshid")) {
			String shape = need(q, "shid");
			List<Json> list = new ArrayList<Json>();
			for (Network.Trip t : net.trips.values())
				if (t.shapeId.equals(shape)) {
					for (String id : t.stopIds)
						list.add(stop(net.stops.get(id)));
					break;
				}
			answer = Json.obj("stops", Json.arr(list));
		} else if (name.equals("gsdids")) {
			List<Json> list = new ArrayList<Json>();
			for (int i = 0; i < 7; i++) {
				LocalDate day = net.today().plusDays(i);
				if (net.anyService(day))
					list.add(Json.obj("scheduled_date", DAY.format(day), "is_special", net.special(day) ? "yes" : "no"));
			}
			answer = Json.obj("mainList", Json.arr(list));
		} else if (name.equals("gsabdsb")) {
			String stopId = stopIdOf(need(q, "stop_id"));
			LocalDate day = LocalDate.parse(need(q, "selected_date"), DAY);
			Set<String> seen = new HashSet<String>();
			List<Json> list = new ArrayList<Json>();
			for (Network.Trip t : net.trips.values())
				if (t.stopIds.contains(stopId) && net.runs(t.serviceId, day) && seen.add(t.routeId + "\n" + t.headsign))
					list.add(Json.obj("route_short_name", net.routes.get(t.routeId).shortName, "route_id", t.routeId,
							"trip_headsign", t.headsign));
			answer = Json.obj("trips", Json.arr(list));
		} else if (name.equals("gsatds")) {
			String stopId = stopIdOf(need(q, "stop_id"));
			LocalDate day = LocalDate.parse(need(q, "selected_date"), DAY);
			List<Json> list = new ArrayList<Json>();
			for (Network.Run r : net.schedule(stopId, need(q, "route_id"), need(q, "trip_headsign"), day)) {
				int secs = r.stopSecs();
				list.add(Json.obj("service_id", r.trip.serviceId, "route_id", r.trip.routeId, "trip_headsign", r.trip.headsign,
						"arrival_time", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
						"arrival_time_12", TIME12.format(LocalTime.ofSecondOfDay(secs % 86400)),
						"arrival_time_bar", String.valueOf(Math.min(secs / 60, 1440)), "stop_id", stopId,
						"shape_id", r.trip.shapeId));
			}
			answer = Json.obj("trips", Json.arr(list));
		} else if (name.equals("gtmids2")) {
			answer = menu(news, q.get("locale"));
		} else if (name.equals("gsamids2")) {
			answer = menu(serviceMenu, q.get("locale"));
		} else if (name.equals("gvids2")) {
			answer = menu(videos, q.get("locale"));
		} else {
			send(ex, 404, TEXT, "no such query");
			return;
		}
		send(ex, 200, JSON, answer.toString());
	}

	/** The app sends stop codes where the queries name a stop id. */
	String stopIdOf(String code) {
		for (Network.Stop s : net.stops.values())
			if (s.code.equals(code.trim()))
				return s.id;
		return code;
	}

	static Json stop(Network.Stop s) {
		return Json.obj("stop_id", s.id, "stop_lat", s.lat, "stop_lon", s.lon, "stop_code", s.code, "stop_name", s.name);
	}

	/** {"mainList":[[row, ...]]} with every column but the locale. */
	static Json menu(List<Map<String, String>> rows, String locale) {
		List<Json> list = new ArrayList<Json>();
		for (String l : new String[] { locale, DEFAULT_LOCALE }) {
			for (Map<String, String> row : rows)
				if (row.get("locale").equalsIgnoreCase(l)) {
					List<String> kv = new ArrayList<String>();
					for (Map.Entry<String, String> e : row.entrySet())
						if (!e.getKey().equals("locale")) {
							kv.add(e.getKey());
							kv.add(e.getValue());
						}
					list.add(Json.obj(kv.toArray()));
				}
			if (!list.isEmpty())
				break;
		}
		return Json.obj("mainList", Json.arr(Collections.singletonList(Json.arr(list))));
	}

	/** Placeholder images and pages under /tbi/. */
	void file(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String lower = name.toLowerCase();
		if (lower.endsWith(".png")) {
			boolean poster = path.contains("/DaBusVideos/");
			send(ex, 200, "image/png", png(name, poster ? 320 : 64, poster ? 180 : 64));
		} else if (lower.endsWith(".html") || lower.endsWith(".aspx")) {
			String title = name.substring(0, name.lastIndexOf('.')), text = "";
			for (Map<String, String> row : serviceMenu)
				if (row.get("htmlPage").equals(name)) {
					title = row.get("title");
					text = row.get("subtitle");
				}
			send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + xml(title) + "</title></head><body><h1>"
					+ xml(title) + "</h1><p>" + xml(text) + "</p></body></html>");
		} else {
			send(ex, 404, TEXT, "not found");
		}
	}

	// ---------------------------------------------------------------- transit API

	String arrivals(String code) {
		String stopId = stopIdOf(code);
		long now = System.currentTimeMillis() / 1000;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stopTimes>");
		x.append(el("stop", code)).append(el("timestamp", STAMP.format(at(now))));
		int count = 0;
		// From 5 minutes ago, so that buses just arrived or departed are listed too.
		for (Network.Run r : net.arrivals(stopId, now - 300, now + 7200)) {
			if (count++ == 20)
				break;
			x.append("<arrival>").append(el("id", r.trip.id + "-" + r.day.format(Network.YMD) + "-" + r.k))
					.append(el("trip", r.trip.id)).append(el("route", net.routes.get(r.trip.routeId).shortName))
					.append(el("headsign", r.trip.headsign)).append(el("stopTime", TIME12.format(at(r.time()))))
					.append(el("date", DAY.format(at(r.time())))).append(el("vehicle", r.vehicle()))
					.append(el("direction", r.trip.direction)).append(el("shape", r.trip.shapeId))
					.append(el("canceled", r.canceled() ? "1" : "0")).append("</arrival>");
		}
		return x.append("</stopTimes>").toString();
	}

	/** Route variants by route number or by part of a headsign; no match leaves one child. */
	String routes(String number, String headsign) {
		List<Network.Trip> found = new ArrayList<Network.Trip>();
		Set<String> seen = new HashSet<String>();
		for (Network.Trip t : net.trips.values()) {
			boolean match = number != null ? net.routes.get(t.routeId).shortName.equalsIgnoreCase(number.trim())
					: headsign != null && headsign.trim().length() > 0
							&& t.headsign.toLowerCase().contains(headsign.trim().toLowerCase());
			if (match && seen.add(t.shapeId + "\n" + t.headsign))
				found.add(t);
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><routes>");
		if (found.isEmpty())
			return x.append(el("message", "No routes found")).append("</routes>").toString();
		Network.Route first = net.routes.get(found.get(0).routeId);
		x.append(el("routeName", first.longName)).append(el("routeID", first.id));
		for (Network.Trip t : found)
			x.append("<route>").append(el("routeNum", net.routes.get(t.routeId).shortName)).append(el("shapeID", t.shapeId))
					.append(el("firstStop", net.stops.get(t.stopIds.get(0)).name)).append(el("headsign", t.headsign))
					.append("</route>");
		return x.append("</routes>").toString();
	}

	/** Where the bus is now, as of its last report (gps_lag_secs ago). */
	String vehicle(int number) {
		long now = System.currentTimeMillis() / 1000;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><vehicles>");
		x.append(el("timestamp", STAMP.format(at(now))));
		Network.Trip trip = net.tripOfBus(number);
		Network.Run run = trip == null ? null : net.busRun(trip, number, now - trip.gpsLag);
		if (run != null) {
			long seen = now - trip.gpsLag;
			double[] p = net.position(run, seen);
			x.append("<vehicle>").append(el("number", String.valueOf(number))).append(el("trip", trip.id))
					.append(el("driver", "0")).append(el("latitude", String.format(Locale.US, "%.6f", p[0])))
					.append(el("longitude", String.format(Locale.US, "%.6f", p[1]))).append(el("adherence", "0"))
					.append(el("last_message", LAST_MESSAGE.format(at(seen)))).append("</vehicle>");
		}
		return x.append("</vehicles>").toString();
	}

	ZonedDateTime at(long epochSecond) {
		return Instant.ofEpochSecond(epochSecond).atZone(net.zone);
	}

	static String el(String name, String text) {
		return "<" + name + ">" + xml(text) + "</" + name + ">";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- alerts feed

	byte[] alerts() {
		GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder();
		feed.setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0")
				.setTimestamp(System.currentTimeMillis() / 1000));
		for (Map<String, String> row : alerts) {
			GtfsRealtime.Alert.Builder alert = GtfsRealtime.Alert.newBuilder()
					.setCause(GtfsRealtime.Alert.Cause.valueOf(row.get("cause")))
					.setEffect(GtfsRealtime.Alert.Effect.valueOf(row.get("effect")))
					.setHeaderText(translated(row.get("header")))
					.setDescriptionText(translated(row.get("description")));
			// The url is optional in the feed.
			if (!row.get("url").isEmpty())
				alert.setUrl(translated(row.get("url")));
			feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId(row.get("id")).setAlert(alert));
		}
		return feed.build().toByteArray();
	}

	static GtfsRealtime.TranslatedString translated(String text) {
		return GtfsRealtime.TranslatedString.newBuilder()
				.addTranslation(GtfsRealtime.TranslatedString.Translation.newBuilder().setText(text).setLanguage("en"))
				.build();
	}

	// ---------------------------------------------------------------- news API

	/** Issues an app token for Basic client credentials and grant_type=client_credentials. */
	void token(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, JSON, error(0, "POST only"));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization"), credentials = "";
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
			credentials = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon <= 0 || colon == credentials.length() - 1) {
			send(ex, 403, JSON, error(99, "Unable to verify your credentials"));
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"client_credentials".equals(params(body).get("grant_type"))) {
			send(ex, 400, JSON, error(170, "Missing required parameter: grant_type"));
			return;
		}
		String token = new BigInteger(160, random).toString(36);
		tokens.add(token);
		send(ex, 200, JSON, Json.obj("token_type", "bearer", "access_token", token).toString());
	}

	/** The account's latest tweets, newest first, for a request with an issued token. */
	void timeline(HttpExchange ex, Map<String, String> q) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || !tokens.contains(auth.substring(7).trim())) {
			send(ex, 401, JSON, error(89, "Invalid or expired token."));
			return;
		}
		String name = need(q, "screen_name");
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : tweets)
			if (row.get("screen_name").equalsIgnoreCase(name))
				rows.add(row);
		if (rows.isEmpty()) {
			send(ex, 404, JSON, error(34, "Sorry, that page does not exist."));
			return;
		}
		Collections.sort(rows, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Integer.parseInt(a.get("minutes_ago")) - Integer.parseInt(b.get("minutes_ago"));
			}
		});
		long now = System.currentTimeMillis() / 1000;
		List<Json> list = new ArrayList<Json>();
		for (Map<String, String> row : rows.subList(0, Math.min(count, rows.size()))) {
			String created = TWEET_TIME.format(Instant.ofEpochSecond(now - 60L * Integer.parseInt(row.get("minutes_ago")))
					.atZone(ZoneOffset.UTC));
			Json user = user(row.get("user_name"), row.get("screen_name"));
			String rtName = row.get("rt_screen_name");
			if (rtName.length() == 0) {
				list.add(Json.obj("created_at", created, "text", row.get("text"), "user", user));
			} else {
				String text = row.get("text"), prefix = "RT @" + rtName + ": ";
				Json original = Json.obj("created_at", created, "text",
						text.startsWith(prefix) ? text.substring(prefix.length()) : text, "user", user(row.get("rt_user_name"), rtName));
				list.add(Json.obj("created_at", created, "text", text, "user", user, "retweeted_status", original));
			}
		}
		send(ex, 200, JSON, Json.arr(list).toString());
	}

	static Json user(String name, String screenName) {
		return Json.obj("name", name, "screen_name", screenName, "profile_image_url",
				"https://api.twitter.com/1/users/profile_image?screen_name=" + screenName + "&size=normal");
	}

	static String error(int code, String message) {
		return Json.obj("errors", Json.arr(Collections.singletonList(Json.obj("code", code, "message", message))))
				.toString();
	}

	// ---------------------------------------------------------------- helpers

	/** A solid placeholder image whose colour follows the name. */
	static byte[] png(String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static String need(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null)
			throw new IllegalArgumentException("missing " + name);
		return v;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
