// Tracks of the replacement vendor server: the GPS points the trackers reported (seed key "trackReports"), cut into trips, paged, filtered by time and deleted.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class Tracks {

	/** A pause longer than this ends a trip. */
	static final long TRIP_GAP_SECONDS = 5 * 60;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One reported fix; field names are the app's Track. */
	static class Point {
		String gpsTime;
		double lat;
		double lng;
		int direction;
		double gpsSpeed;
	}

	/** Points by imei, oldest first. */
	private final Map<String, List<Point>> points = new HashMap<String, List<Point>>();

	private Tracks(JsonObject seed) {
		JsonObject reports = seed.has("trackReports") ? seed.getAsJsonObject("trackReports") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : reports.entrySet()) {
			List<Point> list = new ArrayList<Point>();
			for (JsonElement row : e.getValue().getAsJsonArray()) {
				JsonArray r = row.getAsJsonArray();
				Point p = new Point();
				p.gpsTime = r.get(0).getAsString();
				p.lat = r.get(1).getAsDouble();
				p.lng = r.get(2).getAsDouble();
				p.direction = r.get(3).getAsInt();
				p.gpsSpeed = r.get(4).getAsDouble();
				list.add(p);
			}
			Collections.sort(list, (a, b) -> a.gpsTime.compareTo(b.gpsTime));
			points.put(e.getKey(), list);
		}
	}

	static Tracks of(Store store) {
		return (Tracks) store.domains.computeIfAbsent("tracks", k -> new Tracks(store.seed));
	}

	private static Tracks of(Req req) {
		return of(req.server.store);
	}

	public static void register(VendorServer s) {
		s.on("Device", "segmentPage", Tracks::segmentPage);
		s.on("Device", "segmentByTime", Tracks::segmentByTime);
		s.on("Device", "trackByTime", Tracks::trackByTime);
		s.on("setting", "deleteSegmentBySegId", Tracks::deleteSegmentBySegId);
		s.on("setting", "deleteTraceByImei", Tracks::deleteTraceByImei);
	}

	/** The car's trips, oldest first: runs of points with no pause over TRIP_GAP_SECONDS. */
	private List<List<Point>> trips(String imei) {
		List<List<Point>> trips = new ArrayList<List<Point>>();
		List<Point> trip = null;
		Point last = null;
		for (Point p : points.getOrDefault(imei, Collections.<Point>emptyList())) {
			if (last == null || seconds(last.gpsTime, p.gpsTime) > TRIP_GAP_SECONDS) {
				trip = new ArrayList<Point>();
				trips.add(trip);
			}
			trip.add(p);
			last = p;
		}
		return trips;
	}

	/** A trip as the app's Segment; its id is the imei and the start time. */
	private static Map<String, Object> segment(String imei, List<Point> trip) {
		Point first = trip.get(0);
		Point end = trip.get(trip.size() - 1);
		double distance = 0;
		for (int i = 1; i < trip.size(); i++) {
			distance += meters(trip.get(i - 1), trip.get(i));
		}
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("id", imei + "_" + LocalDateTime.parse(first.gpsTime, TIME).toString());
		s.put("startTime", first.gpsTime);
		s.put("endTime", end.gpsTime);
		s.put("startLat", String.valueOf(first.lat));
		s.put("startLng", String.valueOf(first.lng));
		s.put("endLat", String.valueOf(end.lat));
		s.put("endLng", String.valueOf(end.lng));
		s.put("distance", Math.round(distance));
		s.put("runTimeSecond", seconds(first.gpsTime, end.gpsTime));
		return s;
	}

	private static Map<String, Object> segments(List<Map<String, Object>> list) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("segment", list);
		return data;
	}

	/** Newest trip first; page counts from 1. */
	private static Object segmentPage(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		int page = number(req.need("page"));
		int size = number(req.need("pageSize"));
		if (page < 1 || size < 1) {
			throw new ApiError(VendorServer.ERR_PARAM, "Bad page");
		}
		List<List<Point>> trips = of(req).trips(imei);
		Collections.reverse(trips);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = (page - 1) * size; i < Math.min(trips.size(), page * size); i++) {
			list.add(segment(imei, trips.get(i)));
		}
		return segments(list);
	}

	/** Trips that start between startTime and endTime; a bare day stands for the whole day. */
	private static Object segmentByTime(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		String from = from(req.need("startTime"));
		String to = to(req.need("endTime"));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (List<Point> trip : of(req).trips(imei)) {
			String start = trip.get(0).gpsTime;
			if (start.compareTo(from) >= 0 && start.compareTo(to) <= 0) {
				list.add(segment(imei, trip));
			}
		}
		Collections.reverse(list);
		return segments(list);
	}

	private static Object trackByTime(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		return of(req).between(imei, req.need("startTime"), req.need("endTime"));
	}

	/** The car's points between the two times, oldest first; a bare day stands for the whole day. */
	List<Point> between(String imei, String startTime, String endTime) {
		String from = from(startTime);
		String to = to(endTime);
		List<Point> list = new ArrayList<Point>();
		for (Point p : points.getOrDefault(imei, Collections.<Point>emptyList())) {
			if (p.gpsTime.compareTo(from) >= 0 && p.gpsTime.compareTo(to) <= 0) {
				list.add(p);
			}
		}
		return list;
	}

	/** ids: segment ids joined by commas. */
	private static Object deleteSegmentBySegId(Req req) {
		Tracks t = of(req);
		for (String id : req.need("ids").split(",")) {
			int cut = id.indexOf('_');
			if (cut < 0) {
				throw new ApiError(VendorServer.ERR_PARAM, "Bad segment id: " + id);
			}
			String imei = id.substring(0, cut);
			Cars.ownCar(req, imei);
			for (List<Point> trip : t.trips(imei)) {
				if (id.equals(segment(imei, trip).get("id"))) {
					t.points.get(imei).removeAll(trip);
				}
			}
		}
		return null;
	}

	private static Object deleteTraceByImei(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		of(req).points.remove(imei);
		return null;
	}

	private static String from(String time) {
		return time.length() == 10 ? time + " 00:00:00" : time;
	}

	private static String to(String time) {
		return time.length() == 10 ? time + " 23:59:59" : time;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ApiError(VendorServer.ERR_PARAM, "Not a number: " + s);
		}
	}

	private static long seconds(String from, String to) {
		return Duration.between(LocalDateTime.parse(from, TIME), LocalDateTime.parse(to, TIME)).getSeconds();
	}

	static double meters(Point a, Point b) {
		return meters(a.lat, a.lng, b.lat, b.lng);
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((la1 - la2) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(lng1 - lng2) / 2), 2);
		return 2 * Math.asin(Math.sqrt(h)) * 6378137.0;
	}
}
