// A small working replacement of Twitter's API for api.twitter.example, over the data folder
// DATA/api.twitter.example/: statuses.json (an array of statuses) and places.json (an array of places,
// each with "centroid":[lng,lat]). Search, status update and reverse geocode work on them; sign-in
// (OAuth 1.0a request token, authorize, access token; OAuth 2 bearer token) is a plain stand-in that
// hands out tokens for one user. Any other file in the folder is sent as it is (avatars, or a stored
// answer for an API path).
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

/**
 * Serves api.twitter.example from the data folder, and unlike Twitter it checks no signatures or
 * tokens: any request to a known path gets the answer for the one stored user.
 */
public class TwitterReplacement implements HttpHandler {
	private static final String BASE = "http://api.twitter.example/";
	private static final String USER = "{\"id\":1,\"name\":\"Citizen Reporter\",\"screen_name\":\"citizen\","
			+ "\"profile_image_url\":\"" + BASE + "images/citizen.png\"}";
	private static final SimpleDateFormat DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
	private final File dir;
	private final Map<String, String> callbacks = new HashMap<>();

	public TwitterReplacement(File dataDir) {
		dir = new File(dataDir, "api.twitter.example");
	}

	/** Points twitter4j at this replacement. */
	public static void configure() {
		System.setProperty("twitter4j.restBaseURL", BASE + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", BASE + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", BASE + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", BASE + "oauth/access_token");
		System.setProperty("twitter4j.oauth2.tokenURL", BASE + "oauth2/token");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		File stored = new File(dir, path);
		String body = null;
		byte[] b = null;
		int code = 200;
		try {
			if (stored.isFile()) {
				b = Files.readAllBytes(stored.toPath());
			} else if (path.equals("/oauth2/token")) {
				body = "{\"token_type\":\"bearer\",\"access_token\":\"bearer-token\"}";
			} else if (path.equals("/oauth/request_token")) {
				String token = "request-" + (callbacks.size() + 1);
				callbacks.put(token, p.getOrDefault("oauth_callback", "oob"));
				body = "oauth_token=" + token + "&oauth_token_secret=secret&oauth_callback_confirmed=true";
			} else if (path.equals("/oauth/authorize") && callbacks.containsKey(p.get("oauth_token"))) {
				ex.getResponseHeaders().set("Location", callbacks.get(p.get("oauth_token"))
						+ "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=verifier");
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			} else if (path.equals("/oauth/access_token")) {
				// Any request gets the same access token here, whatever request token or verifier
				// it sends, unlike Twitter, which checks them.
				body = "oauth_token=1-citizen&oauth_token_secret=secret&user_id=1&screen_name=citizen";
			} else if (path.equals("/1.1/search/tweets.json")) {
				JSONArray found = new JSONArray();
				// Matches the whole query as a case-insensitive substring of the text, not with
				// Twitter's search query syntax.
				for (JSONObject s : newestFirst(read("statuses.json")))
					if (s.getString("text").toLowerCase().contains(p.get("q").toLowerCase()))
						found.put(s);
				body = new JSONObject().put("statuses", found).toString();
			} else if (path.equals("/1.1/statuses/update.json") && p.getOrDefault("status", "").trim().isEmpty()) {
				// Twitter refuses an update without a status, and stores nothing.
				code = 403;
				body = "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}";
			} else if (path.equals("/1.1/statuses/update.json")) {
				body = update(p).toString();
			} else if (path.equals("/1.1/geo/reverse_geocode.json")) {
				// Returns every stored place, ordered by plain degree distance from the centroid,
				// rather than only places near the point.
				body = new JSONObject().put("result", new JSONObject().put("places",
						nearest(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("long"))))).toString();
			}
		} catch (JSONException | ParseException e) {
			throw new IOException(e);
		}
		if (body != null)
			b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(b == null ? 404 : code, b == null ? -1 : b.length);
		if (b != null)
			ex.getResponseBody().write(b);
		ex.close();
	}

	private JSONObject update(Map<String, String> p) throws IOException, JSONException {
		JSONObject s = new JSONObject().put("id", System.currentTimeMillis())
				.put("created_at", DATE.format(new Date())).put("text", p.get("status"))
				.put("user", new JSONObject(USER));
		if (p.containsKey("lat"))
			s.put("coordinates", new JSONObject().put("type", "Point").put("coordinates",
					new JSONArray().put(Double.parseDouble(p.get("long"))).put(Double.parseDouble(p.get("lat")))));
		JSONArray places = read("places.json");
		for (int i = 0; i < places.length(); i++)
			if (places.getJSONObject(i).getString("id").equals(p.get("place_id")))
				s.put("place", places.getJSONObject(i));
		JSONArray statuses = read("statuses.json").put(s);
		dir.mkdirs();
		Files.write(new File(dir, "statuses.json").toPath(), statuses.toString().getBytes(StandardCharsets.UTF_8));
		return s;
	}

	private List<JSONObject> newestFirst(JSONArray a) throws JSONException, ParseException {
		Map<JSONObject, Long> time = new HashMap<>();
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
			time.put(a.getJSONObject(i), DATE.parse(a.getJSONObject(i).getString("created_at")).getTime());
		}
		list.sort((x, y) -> Long.compare(time.get(y), time.get(x)));
		return list;
	}

	private JSONArray nearest(double lat, double lng) throws IOException, JSONException {
		JSONArray a = read("places.json");
		Map<JSONObject, Double> d = new HashMap<>();
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONArray c = a.getJSONObject(i).getJSONArray("centroid");
			list.add(a.getJSONObject(i));
			d.put(a.getJSONObject(i), Math.hypot(c.getDouble(0) - lng, c.getDouble(1) - lat));
		}
		list.sort((x, y) -> Double.compare(d.get(x), d.get(y)));
		return new JSONArray(list);
	}

	private JSONArray read(String name) throws IOException, JSONException {
		File f = new File(dir, name);
		return f.isFile() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
				: new JSONArray();
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (query != null && !query.isEmpty())
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}
}
