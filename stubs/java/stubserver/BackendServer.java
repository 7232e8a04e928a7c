// A small working replacement for the app's backend, for local runs and tests, listening on 127.0.0.1:8631.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves "area/1/verb/args" as the app asks them. The user is the "user" cookie; every answer is
 * computed from that user's state and catalogue.json. All requests run under one lock.
 */
public class BackendServer {

	public static final int PORT = 8631;
	static final Object LOCK = new Object();
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	static final Random RANDOM = new Random();
	static final Map<String, User> USERS = new LinkedHashMap<>();
	static final JSONObject CATALOGUE = loadCatalogue();
	/** The news items, newest by "time" first in the summary; tests may change this list. */
	public static List<JSONObject> news = objects(CATALOGUE, "news");
	static HttpServer server;

	/** One user's state. */
	public static class User {
		public final String id;
		public int point, earned, push = 1;
		public String token = "", referrer = "", invite, lastGameDay = "";
		public boolean invitedUsed;
		public JSONObject property = new JSONObject();
		public List<JSONObject> coins = new ArrayList<>(), stamps = new ArrayList<>();
		public Set<String> creditedAds = new HashSet<>(), recordedAds = new HashSet<>();

		User(String id, String invite) {
			this.id = id;
			this.invite = invite;
		}
	}

	record Reply(int status, String type, byte[] body) {}

	/** Binds 127.0.0.1:8631 once; a later call, or a port already served, does nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.createContext("/", BackendServer::handle);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// already served by an earlier start
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The state of a user, created with a fresh invite code on first sight. */
	public static User user(String id) {
		synchronized (LOCK) {
			User u = USERS.get(id);
			if (u == null) {
				u = new User(id, newInviteCode());
				USERS.put(id, u);
			}
			return u;
		}
	}

	static String newInviteCode() {
		while (true) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
			}
			String code = b.toString();
			if (findUserByInvite(code) == null) {
				return code;
			}
		}
	}

	static User findUserByInvite(String code) {
		for (User u : USERS.values()) {
			if (u.invite.equals(code)) {
				return u;
			}
		}
		return null;
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> form = form(ex);
			synchronized (LOCK) {
				r = route(ex, form);
			}
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes(UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body());
		}
	}

	static Reply route(HttpExchange ex, Map<String, String> form) throws Exception {
		String[] raw = ex.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
		if (raw.length < 3 || !raw[1].equals("1")) {
			return notFound();
		}
		List<String> args = new ArrayList<>();
		for (int i = 3; i < raw.length; i++) {
			// A path segment keeps "+" as it is; only the form and query read it as a space.
			args.add(decode(raw[i].replace("+", "%2B")));
		}
		String a0 = args.isEmpty() ? "" : args.get(0);
		String a1 = args.size() < 2 ? "" : args.get(1);
		User u = user(cookie(ex, "user"));
		if (raw[0].equals("page")) {
			JSONObject pages = CATALOGUE.getJSONObject("pages");
			if (raw.length != 3 || !pages.has(raw[2])) {
				return notFound();
			}
			JSONObject p = pages.getJSONObject(raw[2]);
			return html(page(p.getString("title"), p.getString("body")));
		}
		switch (raw[0] + "/" + raw[2]) {
		case "user/uninstall":
			return json(obj("status", "ok"));
		case "user/get":
			return json(userLoad(u));
		case "user/sync":
			String token = form.getOrDefault("token", "");
			if (!token.isEmpty()) {
				u.token = token;
			}
			return json(userLoad(u));
		case "user/point":
			return givePoint(u, form);
		case "user/property":
			String key = form.getOrDefault("key", "");
			if (key.isEmpty()) {
				return error("no key");
			}
			u.property.put(key, form.getOrDefault("value", ""));
			return json(userLoad(u));
		case "user/push":
			Integer state = number(form.get("state"));
			if (state == null) {
				return error("bad state");
			}
			u.push = state != 0 ? 1 : 0;
			return json(obj("push", u.push));
		case "user/referrer":
			u.referrer = form.getOrDefault("referrer", "");
			return json(obj("status", "ok"));
		case "user/total":
			return json(obj("point", u.earned, "stamp", u.stamps.size()));
		case "user/history":
			return a0.equals("earned") ? json(rows(u.coins, "created", a1)) : notFound();
		case "user/invited":
			return invited(u, form.getOrDefault("code", ""));
		case "news/summary":
			return newsSummary();
		case "news/get":
			return html(newsPage());
		case "ad/category":
			return json(idNames("ad_categories"));
		case "ad/get":
			return json(adList(u, a0));
		case "ad/content":
			JSONObject ad = find("ads", a0);
			return ad == null ? notFound() : html(adPage(u, ad));
		case "ad/image":
		case "gift/image":
			return new Reply(200, "image/png", png(a0));
		case "ad/earned":
			return json(obj("earned", u.creditedAds.contains(a0) ? "yes" : "no"));
		case "ad/complete":
			return adComplete(u, form.getOrDefault("ad", ""), form.getOrDefault("existed", "0"));
		case "gift/category":
			return json(idNames("gift_categories"));
		case "gift/stamp":
			return json(stampList(a0));
		case "gift/exchange_stamp":
			JSONObject stamp = find("stamps", a0);
			if (stamp == null) {
				return error("unknown stamp");
			}
			return exchange(u, a0, stamp.getString("title"), stamp.getInt("point"), a1);
		case "gift/exchange_creator":
			if (a0.trim().isEmpty()) {
				return error("no stamp name");
			}
			if (u.earned == 0) {
				return error("creator stamps need coins earned first");
			}
			return exchange(u, "creator", a0, CATALOGUE.optInt("creator_point", 50), a1);
		case "gift/stamp_history":
			return json(rows(u.stamps, "queued", a0));
		default:
			return notFound();
		}
	}

	// ---- user verbs ----

	static JSONObject userLoad(User u) throws JSONException {
		return obj("id", u.id, "point", u.point, "earned", u.earned,
				"game", today().equals(u.lastGameDay) ? 0 : 1, "push", u.push, "invite", u.invite,
				"store_android", CATALOGUE.getString("store_android"), "property", u.property);
	}

	static Reply givePoint(User u, Map<String, String> form) throws JSONException {
		Integer p = number(form.get("point"));
		String type = form.getOrDefault("type", "");
		boolean game = type.equals("game");
		if (p == null) {
			return error("bad point");
		}
		if (game && today().equals(u.lastGameDay)) {
			return error("today's game is already used");
		}
		if (u.point + p < 0) {
			return error("not enough points");
		}
		if (game) {
			u.lastGameDay = today();
		}
		if (p != 0) {
			credit(u, p, type, typeName(type));
		}
		return json(userLoad(u));
	}

	static Reply invited(User u, String code) throws JSONException {
		code = code.trim().toUpperCase(Locale.ROOT);
		if (u.invitedUsed) {
			return error("an invite code was already accepted");
		}
		if (code.equals(u.invite)) {
			return error("this is your own invite code");
		}
		if (code.isEmpty() || findUserByInvite(code) == null) {
			return error("unknown invite code");
		}
		u.invitedUsed = true;
		credit(u, CATALOGUE.getInt("invite_bonus"), "invite", typeName("invite"));
		return error("");
	}

	/** Adds a coin history row and changes the balance; earned grows with gains only. */
	static void credit(User u, int point, String type, String typeName) throws JSONException {
		u.point += point;
		if (point > 0) {
			u.earned += point;
		}
		u.coins.add(obj("created", now(), "type", type, "type_name", typeName, "point", point));
	}

	static String typeName(String type) throws JSONException {
		JSONObject names = CATALOGUE.getJSONObject("type_names");
		return names.optString(type, names.getString("other"));
	}

	/** The rows of a period ("this_week", "this_month", "all") by their time key, newest first. */
	static JSONArray rows(List<JSONObject> list, String key, String period) {
		String since = switch (period) {
			case "this_week" -> LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
					.atStartOfDay().format(TIME);
			case "this_month" -> LocalDate.now().withDayOfMonth(1).atStartOfDay().format(TIME);
			case "all" -> "";
			default -> null;
		};
		List<JSONObject> picked = new ArrayList<>();
		for (int i = list.size() - 1; since != null && i >= 0; i--) {
			if (list.get(i).optString(key).compareTo(since) >= 0) {
				picked.add(list.get(i));
			}
		}
		picked.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
		JSONArray out = new JSONArray();
		for (JSONObject row : picked) {
			out.put(row);
		}
		return out;
	}

	// ---- ads and gifts ----

	static JSONArray adList(User u, String category) throws JSONException {
		JSONArray out = new JSONArray();
		JSONObject cat = find("ad_categories", category);
		if (cat == null) {
			return out;
		}
		JSONArray ads = new JSONArray();
		for (JSONObject ad : objects(CATALOGUE, "ads")) {
			if (ad.optString("category").equals(category)) {
				JSONObject row = new JSONObject();
				for (String k : new String[] {"id", "title", "subtitle", "url", "point", "type", "scheme"}) {
					row.put(k, ad.optString(k, ""));
				}
				row.put("earned", u.creditedAds.contains(ad.optString("id")) ? "yes" : "no");
				ads.put(row);
			}
		}
		return out.put(obj(cat.getString("name"), ads));
	}

	static Reply adComplete(User u, String id, String existed) throws JSONException {
		JSONObject ad = find("ads", id);
		if (ad == null) {
			return json(obj("status", "error", "error", "unknown ad"));
		}
		if (existed.equals("1")) {
			u.recordedAds.add(id);
			return json(obj("status", "ok"));
		}
		if (u.creditedAds.contains(id)) {
			return json(obj("status", "error", "error", "this ad was already credited"));
		}
		u.creditedAds.add(id);
		credit(u, ad.getInt("point"), "ad_history", ad.getString("title"));
		return json(obj("status", "ok"));
	}

	static JSONArray stampList(String category) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject s : objects(CATALOGUE, "stamps")) {
			if (category.equals("0") || s.optString("category").equals(category)) {
				out.put(obj("id", s.optString("id"), "title", s.getString("title"),
						"point", s.optString("point"), "description", s.getString("description")));
			}
		}
		return out;
	}

	/** Spends the points on a stamp: a stamp row and a negative coin row, or an error and no change. */
	static Reply exchange(User u, String id, String title, int cost, String line) throws JSONException {
		if (line.trim().isEmpty()) {
			return error("no LINE URL");
		}
		if (u.point < cost) {
			return error("not enough points");
		}
		credit(u, -cost, "exchange", typeName("exchange") + "「" + title + "」");
		u.stamps.add(obj("id", id, "title", title, "line", line, "status", JSONObject.NULL,
				"queued", now(), "used", JSONObject.NULL));
		return error("");
	}

	static JSONArray idNames(String key) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : objects(CATALOGUE, key)) {
			out.put(obj("id", c.optString("id"), "name", c.getString("name")));
		}
		return out;
	}

	// ---- news and pages ----

	static Reply newsSummary() throws JSONException {
		JSONObject n = null;
		for (JSONObject item : news) {
			if (n == null || item.optString("time").compareTo(n.optString("time")) > 0) {
				n = item;
			}
		}
		if (n == null) {
			return json(obj("news", "", "time", ""));
		}
		String html = "<div id=\"news_content\">" + esc(n.optString("title")) + "</div>";
		// The app reads "news" as ISO-8859-1 bytes and decodes them again as UTF-8.
		return json(obj("news", new String(html.getBytes(UTF_8), ISO_8859_1), "time", n.optString("time")));
	}

	static String newsPage() {
		List<JSONObject> items = new ArrayList<>(news);
		items.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		StringBuilder b = new StringBuilder();
		for (JSONObject n : items) {
			b.append("<div class=\"news\"><p>").append(esc(n.optString("time"))).append("</p><h2>")
					.append(esc(n.optString("title"))).append("</h2>").append(n.optString("body")).append("</div>");
		}
		return page("お知らせ", items.isEmpty() ? "<p>お知らせはありません。</p>" : b.toString());
	}

	static String adPage(User u, JSONObject ad) {
		String state = u.creditedAds.contains(ad.optString("id")) ? "獲得済み" : "未獲得";
		return page(ad.optString("title"), "<p>" + esc(ad.optString("subtitle")) + "</p><p>"
				+ esc(ad.optString("content")) + "</p><p>獲得コイン: " + esc(ad.optString("point"))
				+ "Pt（" + state + "）</p>");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- PNG: a 64x64 image of one colour taken from the id ----

	static byte[] png(String id) throws IOException {
		int h = id.hashCode();
		byte[] raw = new byte[64 * 193];
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				int i = y * 193 + 1 + x * 3;
				raw[i] = (byte) (0x40 | (h >> 16));
				raw[i + 1] = (byte) (0x40 | (h >> 8));
				raw[i + 2] = (byte) (0x40 | h);
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			z.write(raw);
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(64);
		hd.writeInt(64);
		hd.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(o, "IHDR", header.toByteArray());
		chunk(o, "IDAT", zipped.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	// ---- helpers ----

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static Reply json(Object value) {
		return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(UTF_8));
	}

	static Reply error(String message) throws JSONException {
		return json(obj("error", message));
	}

	static Reply html(String text) {
		return new Reply(200, "text/html; charset=utf-8", text.getBytes(UTF_8));
	}

	static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
	}

	static JSONObject find(String key, String id) throws JSONException {
		for (JSONObject o : objects(CATALOGUE, key)) {
			if (o.optString("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	static List<JSONObject> objects(JSONObject from, String key) {
		List<JSONObject> out = new ArrayList<>();
		try {
			JSONArray a = from.getJSONArray(key);
			for (int i = 0; i < a.length(); i++) {
				out.add(a.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("catalogue.json: " + key, e);
		}
		return out;
	}

	static JSONObject loadCatalogue() {
		try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("catalogue.json could not be read", e);
		}
	}

	static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
					return kv[1];
				}
			}
		}
		return "guest";
	}

	/** The query string and the form-encoded body, both UTF-8. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> out = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] kv = part.split("=", 2);
			if (!kv[0].isEmpty()) {
				out.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
			}
		}
		return out;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Integer number(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String today() {
		return LocalDate.now().toString();
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}
}
