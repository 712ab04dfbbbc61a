// Web map pages of the replacement vendor server, plain HTML: the car's location (/locationIndex) and its trajectory or live trace (/trajectory).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPages {

	private interface Page {
		String html(Store store, Store.Account user, JsonObject car, Map<String, String> q);
	}

	/** GET API_HOST + /locationIndex and /trajectory, with the query fields the app builds. */
	static void register(VendorServer s, HttpServer http) {
		http.createContext("/api/locationIndex", ex -> serve(s, ex, WebPages::location));
		http.createContext("/api/trajectory", ex -> serve(s, ex, WebPages::trajectory));
	}

	private static void serve(VendorServer s, HttpExchange ex, Page page) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String html;
		int status = 200;
		synchronized (s.store) {
			Store store = s.store;
			Store.Account user = store.tokens.get(q.get("token"));
			JsonObject car = store.cars.get(q.get("imei"));
			if (user == null) {
				status = 401;
				html = body("Login expired", "<p>Login expired, please log in again</p>");
			} else if (car == null || !user.cars.contains(q.get("imei"))) {
				status = 404;
				html = body("No car", "<p>No such car for this user</p>");
			} else {
				html = page.html(store, user, car, q);
			}
		}
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The car's last position. */
	private static String location(Store store, Store.Account user, JsonObject car, Map<String, String> q) {
		String name = q.getOrDefault("deviceName", Store.text(car, "deviceName"));
		return body(esc(name), "<h1 id=\"name\">" + esc(name) + "</h1>"
				+ "<p id=\"position\">" + car.get("lat").getAsDouble() + ", " + car.get("lng").getAsDouble() + "</p>"
				+ "<p id=\"time\">" + esc(Store.text(car, "time")) + "</p>"
				+ "<p id=\"address\">" + esc(Store.text(car, "addres")) + "</p>");
	}

	/** isTrack=0: the points between startTime and endTime as a line; isTrack=1: the live trace, reloaded every 10 s. */
	private static String trajectory(Store store, Store.Account user, JsonObject car, Map<String, String> q) {
		if ("1".equals(q.get("isTrack"))) {
			return "<html><head><meta http-equiv=\"refresh\" content=\"10\"><title>Trace</title></head><body>"
					+ "<h1 id=\"name\">" + esc(Store.text(car, "deviceName")) + "</h1>"
					+ "<p id=\"position\">" + car.get("lat").getAsDouble() + ", " + car.get("lng").getAsDouble() + "</p>"
					+ "<p id=\"speed\">" + car.get("gpsSpeed").getAsDouble() + " km/h</p>"
					+ "<p id=\"time\">" + esc(Store.text(car, "time")) + "</p></body></html>";
		}
		String from = q.getOrDefault("startTime", "");
		String to = q.getOrDefault("endTime", "");
		List<Tracks.Point> points = Tracks.of(store).between(Store.text(car, "imei"), from, to);
		StringBuilder line = new StringBuilder();
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (Tracks.Point p : points) {
			minLat = Math.min(minLat, p.lat);
			maxLat = Math.max(maxLat, p.lat);
			minLng = Math.min(minLng, p.lng);
			maxLng = Math.max(maxLng, p.lng);
		}
		double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-6);
		for (Tracks.Point p : points) {
			line.append(Math.round((p.lng - minLng) / span * 300)).append(',')
					.append(Math.round((maxLat - p.lat) / span * 300)).append(' ');
		}
		return body("Trajectory", "<p id=\"range\">" + esc(from) + " - " + esc(to) + "</p>"
				+ "<p id=\"count\">" + points.size() + " points</p>"
				+ "<svg width=\"320\" height=\"320\"><polyline fill=\"none\" stroke=\"#1E6FB8\" stroke-width=\"3\" points=\""
				+ line.toString().trim() + "\"/></svg>");
	}

	private static String body(String title, String content) {
		return "<html><head><title>" + title + "</title></head><body>" + content + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}
}
