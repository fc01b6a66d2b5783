// Stand-in for the game-center server (v3 *.php), which can't be had here. A plain HTTP server
// on loopback that answers the form posts of WebRequestHandler from its own in-memory users,
// games, leaderboards, scores and achievements, in the line shapes the screens parse, and serves
// /v3/images/<file> as small PNGs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class GameCenterServer {
	public static final int PAGE = 25;

	static class User {
		String password;
		String email;
		String code;
	}

	private final HttpServer server;
	private final Random random = new Random();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
	private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();

	// The games the server knows: "name,icon,version", "id,name,type" and "id,title,desc,version,link" lines.
	public final Map<String, String> games = new HashMap<String, String>();
	public final Map<String, List<String>> leaderboards = new HashMap<String, List<String>>();
	public final Map<String, List<String>> achievements = new HashMap<String, List<String>>();

	public GameCenterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/";
	}

	/** The recovery code the server mailed to a user, as the user would read it. */
	public synchronized String mailedCode(String p_user) {
		return users.containsKey(p_user) ? users.get(p_user).code : null;
	}

	public synchronized void reset() {
		users.clear();
		scores.clear();
		unlocked.clear();
		games.clear();
		leaderboards.clear();
		achievements.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		if (path.startsWith("/v3/images/")) {
			BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, path.hashCode() & 0xFFFFFF);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bytes);
			answer = bytes.toByteArray();
		} else {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String reply;
			synchronized (this) {
				reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
			}
			answer = reply.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String answer(String p_page, Map<String, String> f) {
		String game = f.getOrDefault("gameid", "");
		String userId = f.getOrDefault("userid", "");
		User user = users.get(userId);
		switch (p_page) {
			case "login.php":
				return user != null && user.password.equals(f.get("password")) ? "1" : "0";
			case "registeruser.php": {
				if (user != null) return "0";
				for (User other : users.values()) {
					if (other.email.equalsIgnoreCase(f.getOrDefault("email", ""))) return "1";
				}
				User created = new User();
				created.password = f.get("password");
				created.email = f.getOrDefault("email", "");
				users.put(userId, created);
				return "2";
			}
			case "recoverpassword.php":
				if (user == null) return "0";
				user.code = String.format("%08d", random.nextInt(100000000));
				return "1";
			case "changepassword.php":
				if (user == null || user.code == null || !user.code.equals(f.get("code"))) return "0";
				user.password = f.get("password");
				user.code = null;
				return "1";
			case "getgameinfo.php":
				return games.getOrDefault(game, "");
			case "getleaderboardslist.php":
				return String.join("\n", leaderboards.getOrDefault(game, new ArrayList<String>()));
			case "getachievementlist.php":
				return String.join("\n", achievements.getOrDefault(game, new ArrayList<String>()));
			case "reportscore.php": {
				long score;
				try {
					score = Long.parseLong(f.getOrDefault("score", ""));
				} catch (NumberFormatException e) {
					return "0";
				}
				scores.computeIfAbsent(game + "/" + f.get("leaderid"), k -> new LinkedHashMap<String, Long>()).put(userId, score);
				return "1";
			}
			case "reportachievement.php":
				unlocked.computeIfAbsent(game + "/" + userId, k -> new LinkedHashSet<String>()).add(f.get("achievementid"));
				return "1";
			case "getmyachievementslist.php": {
				List<String> lines = new ArrayList<String>();
				for (String id : unlocked.getOrDefault(game + "/" + userId, new LinkedHashSet<String>())) {
					lines.add(userId + "," + id);
				}
				return String.join("\n", lines);
			}
			case "getmyscorelist.php":
			case "getscore.php": {
				List<Map.Entry<String, Long>> ranked = new ArrayList<Map.Entry<String, Long>>(
						scores.getOrDefault(game + "/" + f.get("leaderid"), new HashMap<String, Long>()).entrySet());
				boolean ascending = "1".equals(f.get("sort"));
				ranked.sort((a, b) -> ascending ? Long.compare(a.getValue(), b.getValue()) : Long.compare(b.getValue(), a.getValue()));
				List<String> lines = new ArrayList<String>();
				int first = p_page.equals("getscore.php") ? 0 : Integer.parseInt(f.getOrDefault("page", "0")) * PAGE;
				for (int i = first; i < ranked.size() && lines.size() < PAGE; i++) {
					if (p_page.equals("getmyscorelist.php") || ranked.get(i).getKey().equals(userId)) {
						lines.add((i + 1) + "," + ranked.get(i).getKey() + "," + ranked.get(i).getValue());
					}
				}
				return String.join("\n", lines);
			}
			default:
				return "";
		}
	}
}
