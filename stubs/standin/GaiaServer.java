// Stand-in for the game's Gaia server (v6: janus, hesperia, ricah, agon, hestia, iris, ichnaea,
// hephaestus), which can't be had here. A plain HTTP server on loopback that answers every
// request from its own in-memory state and the request. Paths with /images/ answer a small PNG
// (profile pictures); any other path outside /v6/ answers 200, so it also serves as the internet
// probe that Hesperia makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class GaiaServer {
	static final String BAD_SESSION = "-300";

	static class Account {
		final String name;
		String password;
		String email = "";
		String gaiaKey = null;
		String fbId = null;
		String fbName = null;
		String lastLogin = null;
		int loginDays = 0;
		final Set<String> items = new LinkedHashSet<String>();

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, Map<String, Long>> scores = new TreeMap<String, Map<String, Long>>();
	private final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private final List<String[]> gifts = new ArrayList<String[]>();
	private final Map<String, String> saves = new HashMap<String, String>();
	private final Map<String, Integer> raves = new HashMap<String, Integer>();
	private final Set<String> raved = new LinkedHashSet<String>();
	private final Map<String, String> garages = new HashMap<String, String>();
	private final Map<String, List<String>> events = new HashMap<String, List<String>>();
	private final Map<String, String> transactions = new HashMap<String, String>();

	// The content the server offers: its tables, which a run or test may change.
	public final Map<String, String> itemPrices = new LinkedHashMap<String, String>();
	public final List<String> news = new ArrayList<String>();
	public final List<String> dlcPacks = new ArrayList<String>();
	public final List<String> achievementIds = new ArrayList<String>();
	public final List<String> giftIds = new ArrayList<String>();
	public final int[] dailyRewards = { 100, 200, 300, 400, 500, 700, 1000 };
	public int currentVersion = 2;
	public String updateDescription = "New cases and clues";
	/** Packs are sent chunked, with no Content-Length, as a server that zips on the fly would. */
	public volatile boolean packsChunked = false;

	public GaiaServer() throws IOException {
		itemPrices.put("magnifier", "1000");
		itemPrices.put("hint_pack", "5000");
		news.add("Welcome, detective!");
		dlcPacks.add("case_pack_1");
		dlcPacks.add("case_pack_2");
		achievementIds.add("first_clue");
		achievementIds.add("case_closed");
		giftIds.add("coin");
		giftIds.add("hint");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL that Gaia.SERVER_URL takes: http://127.0.0.1:port/v6/ */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v6/";
	}

	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Forgets every account, session, score, save and purchase, as a fresh server. */
	public synchronized void reset() {
		packsChunked = false;
		for (Map<?, ?> map : new Map<?, ?>[] { accounts, sessions, scores, achievements, friends, saves, raves, garages, events, transactions }) {
			map.clear();
		}
		gifts.clear();
		raved.clear();
	}

	/** The save the server holds for a Gaia key, in the signed form key|timestamp|md5|data. */
	public synchronized String save(String p_gaiaKey) {
		return saves.get(p_gaiaKey);
	}

	/** Stores a save for a Gaia key as another device would upload it. */
	public synchronized void storeSave(String p_gaiaKey, long p_timestamp, String p_data) {
		saves.put(p_gaiaKey, sign(p_gaiaKey, p_timestamp, p_data));
	}

	// --- HTTP ---

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		parseQuery(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
		}
		byte[] answer;
		if (path.contains("/images/")) {
			send(exchange, 200, png(path.hashCode()));
			return;
		} else if (!path.startsWith("/v6/")) {
			answer = "ok".getBytes(StandardCharsets.UTF_8);
		} else {
			String service = path.substring(4);
			String r = params.containsKey("r") ? params.get("r") : "";
			if (service.equals("hesperia") && (r.equals("5") || r.equals("8"))) {
				String name = r.equals("5") ? "update_" + params.get("f") : params.get("f");
				if (r.equals("8") && !dlcPacks.contains(name)) {
					send(exchange, 404, "-1".getBytes(StandardCharsets.UTF_8));
					return;
				}
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name + ".zip");
				send(exchange, 200, zip(name), packsChunked);
				return;
			}
			String reply;
			synchronized (this) {
				reply = answer(service, r, params);
			}
			answer = reply.getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, answer);
	}

	private static void send(HttpExchange exchange, int code, byte[] answer) throws IOException {
		send(exchange, code, answer, false);
	}

	/** Chunked leaves out the Content-Length. */
	private static void send(HttpExchange exchange, int code, byte[] answer, boolean chunked) throws IOException {
		exchange.sendResponseHeaders(code, chunked ? 0 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseQuery(String p_query, Map<String, String> p_params) {
		if (p_query == null) {
			return;
		}
		for (String pair : p_query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p_params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static final Pattern PART = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"[^\r\n]*\r\n\r\n(.*?)\r\n", Pattern.DOTALL);

	private static void parseMultipart(byte[] p_body, String p_boundary, Map<String, String> p_params) {
		String text = new String(p_body, StandardCharsets.UTF_8);
		for (String part : text.split(Pattern.quote("--" + p_boundary + "\r\n"))) {
			Matcher m = PART.matcher(part);
			if (m.find()) {
				p_params.put(m.group(1), m.group(2));
			}
		}
	}

	/** A small square image in a colour taken from the request, as a picture server answers. */
	private static byte[] png(int p_colour) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, p_colour & 0xFFFFFF);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static byte[] zip(String p_name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("assets.xml"));
		zip.write(("<assets pack=\"" + p_name + "\"><asset name=\"" + p_name + ".png\"/></assets>").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	static String md5(String p_text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(p_text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String sign(String p_key, long p_timestamp, String p_data) {
		return p_key + "|" + p_timestamp + "|" + md5(p_key + "|" + p_timestamp + "|" + p_data) + "|" + p_data;
	}

	// --- Services ---

	private String answer(String p_service, String p_r, Map<String, String> p) {
		String u = p.containsKey("u") ? p.get("u") : "";
		String f = p.containsKey("f") ? p.get("f") : "";
		Account session = sessions.get(p.get("i"));
		switch (p_service + ":" + p_r) {
			// Janus: accounts, sessions, emails, Facebook links and Gaia keys
			case "janus:0":
				if (accounts.containsKey(u)) return "-1";
				accounts.put(u, new Account(u, p.get("p")));
				return "0";
			case "janus:1":
			case "janus:3": {
				Account account = accounts.get(u);
				if (account == null || account.password == null || !account.password.equals(p.get("p"))) return "-1";
				String key = login(account);
				return p_r.equals("1") ? key : key + "|" + account.loginDays;
			}
			case "janus:2":
				return session != null && session.name.equals(u) ? "1" : "-1";
			case "janus:5": {
				Account account = accounts.get(u);
				String[] fb = f.split("\\|", 2);
				if (account == null || fb[0].isEmpty() || fb.length < 2) return "-1";
				account.fbId = fb[0];
				account.fbName = fb[1];
				return "0";
			}
			case "janus:7":
				if (accounts.containsKey(u)) return "-1";
				accounts.put(u, new Account(u, null));
				return "0";
			case "janus:8":
				return accounts.containsKey(u) ? login(accounts.get(u)) : "-1";
			case "janus:9":
			case "janus:10":
				if (session == null || !f.contains("@")) return "-1";
				if (p_r.equals("9") == !session.email.isEmpty()) return "-1";
				session.email = f;
				return "0";
			case "janus:11":
				return session == null ? "-1" : session.loginDays + "|" + session.lastLogin;
			case "janus:12":
				return session == null ? "-1" : String.valueOf(new ArrayList<String>(accounts.keySet()).indexOf(session.name) + 1);
			case "janus:13": {
				if (session == null) return "-1";
				int days;
				try {
					days = Math.min(Integer.parseInt(f), dailyRewards.length);
				} catch (NumberFormatException e) {
					return "-1";
				}
				StringBuilder list = new StringBuilder();
				for (int day = 1; day <= days; day++) {
					list.append(day > 1 ? "," : "").append(day).append(':').append(dailyRewards[day - 1]);
				}
				return list.toString();
			}
			case "janus:14":
				if (session == null) return "-1";
				return accounts.containsKey(u) && accounts.get(u).fbId != null ? accounts.get(u).fbId : "0";
			case "janus:15":
				if (session == null) return "-1";
				if (session.gaiaKey == null) {
					session.gaiaKey = md5(session.name + "|" + p.get("a") + "|" + UUID.randomUUID());
					saves.put(session.gaiaKey, sign(session.gaiaKey, 0, "0"));
				}
				return session.gaiaKey;

			// Agon: achievements, scores, ranks
			case "agon:0":
				if (session == null) return BAD_SESSION;
				return String.join(",", set(achievements, u));
			case "agon:1":
				if (session == null) return BAD_SESSION;
				if (!achievementIds.contains(f)) return "-1";
				return set(achievements, u).add(f) ? "0" : "1";
			case "agon:2":
			case "hephaestus:7": {
				if (session == null) return BAD_SESSION;
				String[] args = f.split("\\|");
				if (args.length < 3) return "-1";
				return scoreList(args[0], args[1].equals("1"), Integer.parseInt(args[2]), null);
			}
			case "agon:3": {
				if (session == null) return BAD_SESSION;
				String[] args = f.split("\\|");
				long score;
				try {
					score = Long.parseLong(args[1]);
				} catch (RuntimeException e) {
					return "-1";
				}
				Map<String, Long> board = board(args[0]);
				if (!(args.length > 2 && args[2].equals("1") && board.containsKey(u) && board.get(u) >= score)) {
					board.put(u, score);
				}
				return String.valueOf(board.get(u));
			}
			case "agon:4":
				if (session == null) return BAD_SESSION;
				return String.join(",", scores.keySet());
			case "agon:5":
				return rank(f, u, null);
			case "agon:6":
				return board(f).containsKey(u) ? String.valueOf(board(f).get(u)) : "-1";

			// Hestia: friends and gifts
			case "hestia:0":
				if (session == null) return BAD_SESSION;
				return String.join(",", set(friends, u));
			case "hestia:1":
				if (session == null) return BAD_SESSION;
				if (!accounts.containsKey(f) || f.equals(u)) return "-1";
				return set(friends, u).add(f) ? "0" : "1";
			case "hestia:2":
				if (session == null) return BAD_SESSION;
				return set(friends, u).remove(f) ? "0" : "-1";
			case "hestia:3":
				if (session == null) return BAD_SESSION;
				return accounts.containsKey(f) ? f : "-1";
			case "hestia:4":
				if (session == null) return BAD_SESSION;
				return String.join(",", giftIds);
			case "hestia:5": {
				if (session == null) return BAD_SESSION;
				String[] args = f.split("\\|", 2);
				if (args.length < 2 || !giftIds.contains(args[0]) || !accounts.containsKey(args[1])) return "-1";
				gifts.add(new String[] { u, args[1], args[0] });
				return "0";
			}
			case "hestia:6": {
				if (session == null) return BAD_SESSION;
				List<String> mine = new ArrayList<String>();
				for (String[] gift : gifts) {
					if (gift[1].equals(u)) mine.add(gift[0] + ":" + gift[2]);
				}
				return String.join(",", mine);
			}

			// Hephaestus: Facebook-linked players
			case "hephaestus:2": {
				Account account = byFacebook(f);
				return account == null ? "-1" : account.name;
			}
			case "hephaestus:3": {
				String[] args = f.split("\\|");
				return byFacebook(args[0]) == null ? "-1" : scoreList(args[1], false, 0, facebookNames());
			}
			case "hephaestus:4": {
				String[] args = f.split("\\|");
				Account account = byFacebook(args[0]);
				return account == null ? "-1" : rank(args[1], account.name, facebookNames());
			}
			case "hephaestus:5": {
				if (session == null) return BAD_SESSION;
				List<String> invitable = new ArrayList<String>();
				for (Account account : accounts.values()) {
					if (account.fbId == null && invitable.size() < limit(f)) invitable.add(account.name);
				}
				return String.join(",", invitable);
			}
			case "hephaestus:6": {
				String[] args = f.split("\\|");
				if (byFacebook(args[0]) == null) return "-1";
				List<String> list = new ArrayList<String>();
				for (Account account : accounts.values()) {
					if (account.fbId != null && !account.fbId.equals(args[0]) && list.size() < limit(args.length > 1 ? args[1] : "0")) {
						list.add(account.fbId + ":" + account.fbName);
					}
				}
				return String.join(",", list);
			}

			// Iris: raves and garages; Ichnaea: events
			case "iris:0":
				if (session == null) return BAD_SESSION;
				if (!raved.add(u + ">" + f)) return "1";
				raves.merge(f, 1, Integer::sum);
				return "0";
			case "iris:1": {
				if (session == null) return BAD_SESSION;
				List<String> top = new ArrayList<String>();
				raves.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> top.add(e.getKey() + ":" + e.getValue()));
				return String.join(",", top);
			}
			case "iris:2":
				if (session == null) return BAD_SESSION;
				return String.valueOf(raves.getOrDefault(f, 0));
			case "iris:3":
				if (session == null) return BAD_SESSION;
				return raved.contains(u + ">" + f) ? "1" : "0";
			case "iris:5":
				if (session == null) return BAD_SESSION;
				garages.put(u, f);
				return "0";
			case "iris:6":
				if (session == null) return BAD_SESSION;
				return garages.containsKey(f) ? garages.get(f) : "-1";
			case "iris:7":
				if (session == null) return BAD_SESSION;
				return String.join(",", set(friends, u));
			case "iris:8":
				if (session == null) return BAD_SESSION;
				return accounts.containsKey(f) ? f : "-1";
			case "iris:9": {
				if (session == null) return BAD_SESSION;
				List<String> all = new ArrayList<String>();
				for (Map.Entry<String, Map<String, Long>> board : scores.entrySet()) {
					if (board.getValue().containsKey(u)) all.add(board.getKey() + ":" + board.getValue().get(u));
				}
				return String.join(",", all);
			}
			case "ichnaea:0": {
				if (session == null) return BAD_SESSION;
				String[] args = f.split("\\|");
				List<String> tags = events.getOrDefault(args[0], new ArrayList<String>());
				int count = Math.min(limit(args.length > 1 ? args[1] : "0"), tags.size());
				return String.join(",", tags.subList(tags.size() - count, tags.size()));
			}
			case "ichnaea:1": {
				if (session == null) return BAD_SESSION;
				String[] args = p.containsKey("t") ? p.get("t").split("\\|", 2) : new String[0];
				if (args.length < 2) return "-1";
				events.computeIfAbsent(args[0], k -> new ArrayList<String>()).add(args[1]);
				return "0";
			}

			// Hesperia: cloud save, updates, content, news
			case "hesperia:0":
				if (session == null || session.gaiaKey == null) return BAD_SESSION;
				return saves.containsKey(session.gaiaKey) ? saves.get(session.gaiaKey) : "-2";
			case "hesperia:1":
				return upload(session, f);
			case "hesperia:4":
			case "hesperia:9":
				if (session == null) return BAD_SESSION;
				return version(f) < currentVersion ? "1" : "0";
			case "hesperia:6":
				if (session == null) return BAD_SESSION;
				return version(f) < currentVersion ? "Version " + currentVersion + ": " + updateDescription : "-1";
			case "hesperia:7":
				if (session == null) return BAD_SESSION;
				return String.join(",", dlcPacks);
			case "hesperia:10":
				if (session == null) return BAD_SESSION;
				return news.isEmpty() ? "0" : news.size() + "|" + news.get(news.size() - 1);
			case "hesperia:11":
				if (session == null) return BAD_SESSION;
				return "market://details?id=" + p.get("a") + "&v=" + currentVersion;

			// Ricah: items, paypoints, confirmations, sales
			case "ricah:2": {
				if (session == null) return BAD_SESSION;
				return session.items.remove(f) ? "0" : "-1";
			}
			case "ricah:3": {
				if (session == null) return BAD_SESSION;
				List<String> list = new ArrayList<String>();
				for (Map.Entry<String, String> item : itemPrices.entrySet()) {
					list.add(item.getKey() + ":" + item.getValue());
				}
				return String.join(",", list);
			}
			case "ricah:5": {
				if (session == null) return BAD_SESSION;
				String item = jsonField(f, "item_id");
				String provider = jsonField(f, "provider_id");
				if (item == null || !itemPrices.containsKey(item)) return "-1";
				return provider + "_" + item + "|" + itemPrices.get(item);
			}
			case "ricah:4": {
				if (session == null) return BAD_SESSION;
				if (!f.startsWith("{") || !f.endsWith("}")) return "-1";
				String inner = f.substring(1, f.length() - 1);
				int cut = inner.lastIndexOf(",\"signature\":\"");
				if (cut < 0 || !inner.substring(cut + 14, inner.length() - 1).equals(md5(inner.substring(0, cut)))) return "-1";
				String transaction = jsonField(inner, "transaction_id");
				String item = jsonField(inner, "item");
				if (transaction == null || transactions.containsKey(transaction)) return "-1";
				transactions.put(transaction, item);
				if ("1".equals(jsonField(inner, "transaction_result"))) {
					session.items.add(item);
				}
				return "0";
			}
			default:
				return "-101";
		}
	}

	private String login(Account p_account) {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		if (!today.equals(p_account.lastLogin)) {
			p_account.loginDays++;
			p_account.lastLogin = today;
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, p_account);
		return key;
	}

	private String upload(Account p_session, String p_f) {
		if (p_session == null || p_session.gaiaKey == null) return BAD_SESSION;
		String[] parts = p_f.split("\\|", 5);
		if (parts.length != 5 || !parts[1].equals(p_session.gaiaKey) || !sign(parts[1], Long.parseLong(parts[2]), parts[4]).equals(p_f.substring(2))) {
			return "-2";
		}
		long stored = saves.containsKey(parts[1]) ? Long.parseLong(saves.get(parts[1]).split("\\|")[1]) : 0;
		if (parts[0].equals("a") && Long.parseLong(parts[2]) < stored) {
			return "-3";
		}
		long timestamp = Math.max(System.currentTimeMillis(), stored + 1);
		saves.put(parts[1], sign(parts[1], timestamp, parts[4]));
		return String.valueOf(timestamp);
	}

	private Map<String, Long> board(String p_leaderboard) {
		return scores.computeIfAbsent(p_leaderboard, k -> new HashMap<String, Long>());
	}

	private static Set<String> set(Map<String, Set<String>> p_map, String p_key) {
		return p_map.computeIfAbsent(p_key, k -> new LinkedHashSet<String>());
	}

	private List<String> ranking(String p_leaderboard, boolean p_ascending, Set<String> p_only) {
		List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
		for (Map.Entry<String, Long> entry : board(p_leaderboard).entrySet()) {
			if (p_only == null || p_only.contains(entry.getKey())) entries.add(entry);
		}
		entries.sort((a, b) -> p_ascending ? Long.compare(a.getValue(), b.getValue()) : Long.compare(b.getValue(), a.getValue()));
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Long> entry : entries) {
			names.add(entry.getKey());
		}
		return names;
	}

	private String scoreList(String p_leaderboard, boolean p_ascending, int p_start, Set<String> p_only) {
		List<String> names = ranking(p_leaderboard, p_ascending, p_only);
		List<String> list = new ArrayList<String>();
		for (int i = Math.max(0, p_start); i < names.size() && list.size() < 10; i++) {
			list.add((i + 1) + ":" + names.get(i) + ":" + board(p_leaderboard).get(names.get(i)));
		}
		return String.join(",", list);
	}

	private String rank(String p_leaderboard, String p_user, Set<String> p_only) {
		int index = ranking(p_leaderboard, false, p_only).indexOf(p_user);
		return index < 0 ? "-1" : String.valueOf(index + 1);
	}

	private Account byFacebook(String p_fbId) {
		for (Account account : accounts.values()) {
			if (p_fbId.equals(account.fbId)) return account;
		}
		return null;
	}

	private Set<String> facebookNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Account account : accounts.values()) {
			if (account.fbId != null) names.add(account.name);
		}
		return names;
	}

	private static int limit(String p_limit) {
		try {
			int limit = Integer.parseInt(p_limit.trim());
			return limit > 0 ? limit : Integer.MAX_VALUE;
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	private static int version(String p_version) {
		try {
			return Integer.parseInt(p_version.split("\\|")[0].trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	private static String jsonField(String p_json, String p_name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(p_name) + "\":\"([^\"]*)\"").matcher(p_json);
		return m.find() ? m.group(1) : null;
	}
}
