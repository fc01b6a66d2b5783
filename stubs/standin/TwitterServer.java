// Stand-in for the Twitter API (not reachable here): an HTTP server on loopback for twitter4j's
// OAuth 1.0a steps and status updates. It issues request tokens, answers the authorization page
// with a redirect to the callback carrying a verifier, trades a request token and its verifier
// for an access token, and keeps each status posted with an access token it issued. While
// "available" is false it answers 503, as an unreachable service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TwitterServer {
	private final HttpServer server;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	public final List<String> statuses = new ArrayList<String>();
	public volatile boolean available = true;

	public TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points twitter4j at this server, through the system properties it reads. */
	public void configureTwitter4j() {
		System.setProperty("twitter4j.restBaseURL", url() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url() + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", url() + "oauth/authenticate");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		if (!available) {
			send(exchange, 503, "", null);
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = parse(exchange.getRequestHeaders().getFirst("Authorization"), ",");
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (field.getKey().startsWith("oauth_")) {
				oauth.put(field.getKey(), field.getValue());
			}
		}
		// No request here has its consumer key or OAuth signature checked, which the Twitter API
		// does on every signed call, and each token secret is just the token's hash code.
		if (path.endsWith("/oauth/request_token") && oauth.containsKey("oauth_callback")) {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, oauth.get("oauth_callback"));
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token.hashCode() + "&oauth_callback_confirmed=true", null);
		} else if (path.endsWith("/oauth/authorize") && callbacks.containsKey(query.get("oauth_token"))) {
			String token = query.get("oauth_token");
			String verifier = Integer.toHexString(UUID.randomUUID().hashCode());
			verifiers.put(token, verifier);
			// The redirect to the callback comes at once, with no sign-in or consent page shown
			// first as on Twitter.
			send(exchange, 302, "", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		} else if (path.endsWith("/oauth/access_token") && oauth.get("oauth_verifier") != null
				&& oauth.get("oauth_verifier").equals(verifiers.remove(oauth.get("oauth_token")))) {
			String token = "1-" + UUID.randomUUID();
			accessTokens.put(token, "detective");
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token.hashCode() + "&user_id=1&screen_name=detective", null);
		} else if (path.endsWith("/statuses/update.json") && accessTokens.containsKey(oauth.get("oauth_token")) && form.containsKey("status")) {
			// Any status is kept, with no length limit and no rejection of a duplicate as Twitter
			// gives, and ids run 1, 2, 3 in posting order.
			statuses.add(form.get("status"));
			String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH).format(new Date());
			send(exchange, 200, "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\""
					+ form.get("status").replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"created_at\":\"" + now
					+ "\",\"user\":{\"id\":1,\"name\":\"detective\",\"screen_name\":\"detective\",\"created_at\":\"" + now + "\"}}", null);
		} else {
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}", null);
		}
	}

	private static Map<String, String> parse(String p_text, String p_separator) {
		Map<String, String> values = new HashMap<String, String>();
		if (p_text == null) {
			return values;
		}
		for (String pair : p_text.replaceFirst("^OAuth ", "").split(p_separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1).trim().replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int code, String body, String location) throws IOException {
		if (location != null) {
			exchange.getResponseHeaders().add("Location", location);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
