// Stand-in for the app's API server (the "DeviceAPI" web service at the endPoint resource): an
// in-memory HTTP server on localhost that checks the API user and password, keeps songs, ringtone
// edits and purchases, and answers each path of AsyncMakeTonesAPI from what it was sent and keeps.
package standin;

import android.content.Context;

import com.renlatia.maketones.android.Constants;
import com.renlatia.maketones.android.Mobile17Application;
import com.renlatia.maketones.android.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ApiServer {

	private static HttpServer server;
	private static String authorization;

	private static final List<Song> songs = new ArrayList<Song>();
	private static final List<Edit> edits = new ArrayList<Edit>();
	private static final Map<String, Map<String, String>> purchases = new LinkedHashMap<String, Map<String, String>>();

	// What the session and sku replies hand out; a test may change them.
	private static int appWallWeight = 0;
	private static int interstitialWeight = 0;
	private static String soundcloudSku = Constants.SKU_SOUNDCLOUD;

	private static class Song {
		String queryId, title, artist;
		int soundcloudId;
		int edits;
	}

	private static class Edit {
		Song song;
		String name;
		double start, end, range;
	}

	private interface Call {
		JSONObject answer(Map<String, String> params) throws Exception;
	}

	/** Starts the server at the app's endPoint with the app's API credentials; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		Context context = Mobile17Application.getAppContext();
		URL endPoint = new URL(context.getString(R.string.endPoint));
		authorization = "Basic " + Base64.getEncoder().encodeToString((context.getString(R.string.apiUser)
				+ ":" + context.getString(R.string.apiPassword)).getBytes("UTF-8"));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endPoint.getPort()), 0);
		String base = endPoint.getPath();
		http.createContext(base + context.getString(R.string.sessionPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return session(p);
			}
		}));
		http.createContext(base + context.getString(R.string.getSoundcloudSkuPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return new JSONObject().put("getSku", new JSONObject().put("sku", soundcloudSku));
			}
		}));
		http.createContext(base + context.getString(R.string.top25Path), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return top25();
			}
		}));
		http.createContext(base + context.getString(R.string.queryPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return query(p.get("search_title"), p.get("search_artist"));
			}
		}));
		http.createContext(base + context.getString(R.string.soundcloudSearchPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return soundcloudSearch(required(p, "name"), Integer.parseInt(required(p, "soundcloudId")));
			}
		}));
		http.createContext(base + context.getString(R.string.popularEditsPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return popularEdits(required(p, "name"), Integer.parseInt(required(p, "soundcloudId")));
			}
		}));
		http.createContext(base + context.getString(R.string.savePath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return save(p);
			}
		}));
		http.createContext(base + context.getString(R.string.createSongPath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return createSong(p);
			}
		}));
		http.createContext(base + context.getString(R.string.saveInAppPurchasePath), handler(new Call() {
			public JSONObject answer(Map<String, String> p) throws Exception {
				return saveInAppPurchase(p);
			}
		}));
		http.start();
		server = http;
	}

	/** Puts a song into the catalogue as the service's own song data would; returns its queryId. */
	public static synchronized String addSong(String title, String artist, int soundcloudId) {
		Song song = new Song();
		song.queryId = String.valueOf(songs.size() + 1);
		song.title = title;
		song.artist = artist;
		song.soundcloudId = soundcloudId;
		songs.add(song);
		return song.queryId;
	}

	public static synchronized void setWeights(int appWall, int interstitial) {
		appWallWeight = appWall;
		interstitialWeight = interstitial;
	}

	public static synchronized void setSoundcloudSku(String sku) {
		soundcloudSku = sku;
	}

	private static HttpHandler handler(final Call call) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				String body;
				try {
					if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
						status = 401;
						body = "{\"error\":\"wrong API user or password\"}";
					} else {
						JSONObject answer;
						synchronized (ApiServer.class) {
							answer = call.answer(params(exchange.getRequestURI().getRawQuery()));
						}
						body = new JSONObject().put("DeviceAPI", answer).toString();
					}
				} catch (Exception e) {
					status = 400;
					body = JSONObject.quote(String.valueOf(e.getMessage()));
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		};
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String required(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null) throw new IllegalArgumentException("missing " + name);
		return value;
	}

	private static JSONObject session(Map<String, String> p) throws Exception {
		// A device is paired once a purchase was saved for its udid (or, without one, for none).
		boolean paired = false;
		for (Map<String, String> purchase : purchases.values()) {
			paired |= Objects.equals(purchase.get("udid"), p.get("udid"));
		}
		return new JSONObject().put("session", "true").put("paired", String.valueOf(paired))
				.put("appWallWeight", appWallWeight).put("interstitialWeight", interstitialWeight)
				.put("soundcloudSku", soundcloudSku);
	}

	private static JSONObject top25() throws Exception {
		List<Song> sorted = new ArrayList<Song>(songs);
		Collections.sort(sorted, new Comparator<Song>() {
			public int compare(Song a, Song b) {
				return b.edits - a.edits;
			}
		});
		return songList(sorted.subList(0, Math.min(25, sorted.size())));
	}

	private static JSONObject query(String title, String artist) throws Exception {
		List<Song> found = new ArrayList<Song>();
		for (Song song : songs) {
			if (contains(song.title, title) && contains(song.artist, artist)) found.add(song);
		}
		return songList(found);
	}

	private static boolean contains(String value, String search) {
		return search == null || value.toLowerCase().contains(search.toLowerCase());
	}

	private static JSONObject songList(List<Song> list) throws Exception {
		JSONArray array = new JSONArray();
		for (Song song : list) {
			array.put(new JSONObject().put("queryId", song.queryId).put("title", song.title)
					.put("artist", song.artist).put("soundcloudId", song.soundcloudId).put("edits", song.edits));
		}
		return new JSONObject().put("songs", array);
	}

	/** Soundcloud tracks held: those whose title holds the track text, or the given id. */
	private static JSONObject soundcloudSearch(String track, int soundcloudId) throws Exception {
		JSONArray array = new JSONArray();
		for (Song song : songs) {
			if (song.soundcloudId > 0 && (contains(song.title, track) || song.soundcloudId == soundcloudId)) {
				array.put(new JSONObject().put("id", song.soundcloudId).put("title", song.title).put("user", song.artist));
			}
		}
		return new JSONObject().put("tracks", array);
	}

	/** Edits of the song (by soundcloudId when given, else by title), same cuts counted, most saved first. */
	private static JSONObject popularEdits(String name, int soundcloudId) throws Exception {
		final Map<String, JSONObject> cuts = new LinkedHashMap<String, JSONObject>();
		for (Edit edit : edits) {
			boolean match = soundcloudId > 0 ? edit.song.soundcloudId == soundcloudId
					: edit.song.title.equalsIgnoreCase(name);
			if (!match) continue;
			String key = edit.start + "/" + edit.end + "/" + edit.range;
			JSONObject cut = cuts.get(key);
			if (cut == null) {
				cut = new JSONObject().put("start", edit.start).put("end", edit.end).put("range", edit.range).put("count", 0);
				cuts.put(key, cut);
			}
			cut.put("count", cut.getInt("count") + 1);
		}
		List<JSONObject> sorted = new ArrayList<JSONObject>(cuts.values());
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("count") - a.optInt("count");
			}
		});
		return new JSONObject().put("edits", new JSONArray(sorted));
	}

	/** An existing song, found by queryId or else by soundcloudId; a soundcloudId it lacked is kept. */
	private static JSONObject save(Map<String, String> p) throws Exception {
		int soundcloudId = Integer.parseInt(required(p, "soundcloudId"));
		Song song = null;
		for (Song s : songs) {
			if (s.queryId.equals(p.get("queryId"))) song = s;
		}
		for (Song s : songs) {
			if (song == null && soundcloudId > 0 && s.soundcloudId == soundcloudId) song = s;
		}
		if (song == null) throw new IllegalArgumentException("no song " + p.get("queryId"));
		if (song.soundcloudId == 0) song.soundcloudId = soundcloudId;
		return addEdit(song, p.get("name"), p);
	}

	/** The song named by title and artist, created when the server does not hold it yet. */
	private static JSONObject createSong(Map<String, String> p) throws Exception {
		String title = required(p, "title");
		String artist = required(p, "artist");
		Song song = null;
		for (Song s : songs) {
			if (s.title.equalsIgnoreCase(title) && s.artist.equalsIgnoreCase(artist)) song = s;
		}
		if (song == null) {
			addSong(title, artist, 0);
			song = songs.get(songs.size() - 1);
		}
		return addEdit(song, title, p);
	}

	private static JSONObject addEdit(Song song, String name, Map<String, String> p) throws Exception {
		Edit edit = new Edit();
		edit.song = song;
		edit.name = name;
		edit.start = Double.parseDouble(required(p, "start"));
		edit.end = Double.parseDouble(required(p, "end"));
		edit.range = Double.parseDouble(required(p, "range"));
		edits.add(edit);
		song.edits++;
		return new JSONObject().put("queryId", song.queryId);
	}

	private static JSONObject saveInAppPurchase(Map<String, String> p) throws Exception {
		required(p, "productId");
		purchases.put(required(p, "orderId"), p);
		return new JSONObject().put("orderId", p.get("orderId")).put("productId", p.get("productId"));
	}
}
