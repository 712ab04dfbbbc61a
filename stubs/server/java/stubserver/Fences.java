// Geofences of the replacement vendor server: each user's circular fences with their devices (seed key "fences"), the device groups (seed key "organizes"), and each car's own geozone with its alarm switch.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class Fences {

	public static final int ERR_NO_FENCE = 1008;
	/** Saved, but some of the devices are not activated and were left out. */
	public static final int ERR_SOME_DEVICES = 5019;
	static final int MIN_RADIUS = 200;
	static final int MAX_RADIUS = 5000;

	static class SignDevice {
		String imei;
		String status;
	}

	static class Fence {
		String fenceId;
		String userId;
		String fenName;
		double lat;
		double lng;
		double radius;
		String mapType;
		String remark;
		List<SignDevice> configureList = new ArrayList<SignDevice>();
	}

	static class Organize {
		String id;
		String userId;
		String organizeName;
		List<String> imeis = new ArrayList<String>();
	}

	static class Zone {
		double lat;
		double lng;
		double radius;
		String mapType;
	}

	private final List<Fence> fences = new ArrayList<Fence>();
	private final List<Organize> organizes = new ArrayList<Organize>();
	private final Map<String, Zone> zones = new HashMap<String, Zone>();
	private final Map<String, Integer> zoneAlarms = new HashMap<String, Integer>();
	private int lastFenceId;

	private Fences(JsonObject seed) {
		Gson gson = new Gson();
		if (seed.has("fences")) {
			for (JsonElement e : seed.getAsJsonArray("fences")) {
				Fence f = gson.fromJson(e, Fence.class);
				fences.add(f);
				lastFenceId = Math.max(lastFenceId, Integer.parseInt(f.fenceId));
			}
		}
		if (seed.has("organizes")) {
			for (JsonElement e : seed.getAsJsonArray("organizes")) {
				organizes.add(gson.fromJson(e, Organize.class));
			}
		}
	}

	private static Fences of(Req req) {
		Store store = req.server.store;
		return (Fences) store.domains.computeIfAbsent("fences", k -> new Fences(store.seed));
	}

	public static void register(VendorServer s) {
		s.on("setting", "getFenceAlarmList", Fences::getFenceAlarmList);
		s.on("setting", "deleteGeozone", Fences::deleteGeozone);
		s.on("setting", "createNewFence", Fences::createNewFence);
		s.on("setting", "editFence", Fences::editFence);
		s.on("setting", "GetGeoSetInfo", Fences::getGeoSetInfo);
		s.on("setting", "GetOrganize", Fences::getOrganize);
		s.on("setting", "GetDeviceByOrgId", Fences::getDeviceByOrgId);
		s.on("setting", "getOrgAndDevice", Fences::getOrgAndDevice);
		s.on("setting", "SaveGeoAlarmSet", Fences::saveGeoAlarmSet);
		s.on("setting", "getGeozoneAlarmStatus", Fences::getGeozoneAlarmStatus);
		s.on("setting", "enabledGeozone", Fences::enabledGeozone);
		s.on("Device", "getGeoZoneInfo", Fences::getGeoZoneInfo);
		s.on("Device", "saveGeoZone", Fences::saveGeoZone);
	}

	// ---- fences ----

	/** The fences of the logged-in user that the car is in, as the app's FenceAlert. */
	private static Object getFenceAlarmList(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		String userId = req.user().id();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Fence f : of(req).fences) {
			if (f.userId.equals(userId) && hasDevice(f, imei)) {
				Map<String, Object> a = new LinkedHashMap<String, Object>();
				a.put("id", f.fenceId);
				a.put("geoname", f.fenName);
				a.put("lat", f.lat);
				a.put("lng", f.lng);
				a.put("radius", String.valueOf(f.radius));
				list.add(a);
			}
		}
		return list;
	}

	private static Object deleteGeozone(Req req) {
		Fence f = ownFence(req, req.need("geoId"));
		of(req).fences.remove(f);
		return "";
	}

	/** A new fence of the user with the car as its device. */
	private static Object createNewFence(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		Fences all = of(req);
		Fence f = new Fence();
		f.userId = req.user().id();
		fill(req, f);
		SignDevice d = new SignDevice();
		d.imei = imei;
		d.status = "1";
		f.configureList.add(d);
		f.fenceId = String.valueOf(++all.lastFenceId);
		all.fences.add(f);
		return f.fenceId;
	}

	private static Object editFence(Req req) {
		Cars.ownCar(req, req.need("imei"));
		fill(req, ownFence(req, req.need("fenceId")));
		return null;
	}

	private static void fill(Req req, Fence f) {
		String name = req.need("geoName").trim();
		if (!"circle".equals(req.need("geoType"))) {
			throw new ApiError(VendorServer.ERR_PARAM, "Only circular fences are supported");
		}
		double[] p = point(req.need("points"));
		f.fenName = name;
		f.lat = p[0];
		f.lng = p[1];
		f.radius = radius(req.need("radius"));
		f.mapType = req.get("mapType");
		f.remark = req.get("remark");
	}

	/** The user's fences as the app's GEOBean_New. */
	private static Object getGeoSetInfo(Req req) {
		sameUser(req);
		String userId = req.user().id();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Fence f : of(req).fences) {
			if (!f.userId.equals(userId)) {
				continue;
			}
			Map<String, Object> g = new LinkedHashMap<String, Object>();
			g.put("fenceId", f.fenceId);
			g.put("fenName", f.fenName);
			g.put("type", "circle");
			g.put("points", points(f.lat, f.lng));
			g.put("radius", f.radius);
			g.put("configureList", f.configureList);
			g.put("mapType", f.mapType);
			list.add(g);
		}
		return list;
	}

	// ---- devices of a fence ----

	private static Object getOrganize(Req req) {
		sameUser(req);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Organize o : userOrganizes(req)) {
			list.add(group(o, null));
		}
		return list;
	}

	private static Object getDeviceByOrgId(Req req) {
		String orgId = req.need("orgId");
		for (Organize o : userOrganizes(req)) {
			if (o.id.equals(orgId)) {
				return devices(req, o, null);
			}
		}
		throw new ApiError(Cars.ERR_ACCESS, "No such group for this user");
	}

	/** The groups that hold devices whose imei or name contains the keyword, each with those devices. */
	private static Object getOrgAndDevice(Req req) {
		sameUser(req);
		String keyword = req.need("keyword").toLowerCase();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Organize o : userOrganizes(req)) {
			List<Map<String, Object>> found = devices(req, o, keyword);
			if (!found.isEmpty()) {
				Map<String, Object> g = group(o, found);
				list.add(g);
			}
		}
		return list;
	}

	/**
	 * imeis: the fence's devices joined by commas, or "-1" for every device of the user less cancelImeis.
	 * Devices that are not activated are left out, and the reply says so with code 5019.
	 */
	private static Object saveGeoAlarmSet(Req req) {
		Fence f = ownFence(req, req.need("fenceId"));
		String status = req.get("status") == null || req.get("status").isEmpty() ? "1" : req.get("status");
		List<String> wanted = new ArrayList<String>();
		String imeis = req.get("imeis") == null ? "" : req.get("imeis");
		if ("-1".equals(imeis)) {
			List<String> cancel = csv(req.get("cancelImeis"));
			for (Organize o : userOrganizes(req)) {
				for (String imei : o.imeis) {
					if (!cancel.contains(imei)) {
						wanted.add(imei);
					}
				}
			}
		} else {
			wanted = csv(imeis);
		}
		boolean skipped = false;
		f.configureList.clear();
		for (String imei : wanted) {
			if (!"1".equals(Store.text(Cars.ownCar(req, imei), "openFlag"))) {
				skipped = true;
				continue;
			}
			SignDevice d = new SignDevice();
			d.imei = imei;
			d.status = status;
			f.configureList.add(d);
		}
		if (skipped) {
			throw new ApiError(ERR_SOME_DEVICES, "Saved. Some devices could not be updated.");
		}
		return null;
	}

	// ---- the car's geozone ----

	private static Object getGeoZoneInfo(Req req) {
		sameUser(req);
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		Zone z = of(req).zones.get(imei);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (z != null) {
			Map<String, Object> geom = new LinkedHashMap<String, Object>();
			geom.put("point", points(z.lat, z.lng));
			geom.put("radius", String.valueOf(z.radius));
			data.put("geom", geom);
		}
		return data;
	}

	private static Object saveGeoZone(Req req) {
		sameUser(req);
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		double[] p = point(req.need("points"));
		Zone z = new Zone();
		z.lat = p[0];
		z.lng = p[1];
		z.radius = radius(req.need("radius"));
		z.mapType = req.get("mapType");
		of(req).zones.put(imei, z);
		return null;
	}

	private static Object getGeozoneAlarmStatus(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		return of(req).zoneAlarms.getOrDefault(imei, 0);
	}

	private static Object enabledGeozone(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		String enable = req.need("enable");
		if (!"1".equals(enable) && !"0".equals(enable)) {
			throw new ApiError(VendorServer.ERR_PARAM, "enable must be 1 or 0");
		}
		of(req).zoneAlarms.put(imei, Integer.parseInt(enable));
		return null;
	}

	// ---- helpers ----

	/** One centre point as the app's GeomPoint list. */
	private static List<Object> points(double lat, double lng) {
		Map<String, Object> point = new LinkedHashMap<String, Object>();
		point.put("lat", lat);
		point.put("lng", lng);
		List<Object> points = new ArrayList<Object>();
		points.add(point);
		return points;
	}

	private static void sameUser(Req req) {
		if (!req.user().id().equals(req.need("userId"))) {
			throw new ApiError(Cars.ERR_ACCESS, "No access to this user's data");
		}
	}

	private static Fence ownFence(Req req, String fenceId) {
		String userId = req.user().id();
		for (Fence f : of(req).fences) {
			if (f.fenceId.equals(fenceId) && f.userId.equals(userId)) {
				return f;
			}
		}
		throw new ApiError(ERR_NO_FENCE, "No such fence");
	}

	private static boolean hasDevice(Fence f, String imei) {
		for (SignDevice d : f.configureList) {
			if (d.imei.equals(imei)) {
				return true;
			}
		}
		return false;
	}

	private static List<Organize> userOrganizes(Req req) {
		String userId = req.user().id();
		List<Organize> list = new ArrayList<Organize>();
		for (Organize o : of(req).organizes) {
			if (o.userId.equals(userId)) {
				list.add(o);
			}
		}
		return list;
	}

	private static Map<String, Object> group(Organize o, List<Map<String, Object>> devList) {
		Map<String, Object> g = new LinkedHashMap<String, Object>();
		g.put("id", o.id);
		g.put("organizeName", o.organizeName);
		g.put("total", String.valueOf(devList == null ? o.imeis.size() : devList.size()));
		if (devList != null) {
			g.put("devList", devList);
		}
		return g;
	}

	/** The group's devices as the app's OrganizeDetail; with a keyword only those whose imei or name contain it. */
	private static List<Map<String, Object>> devices(Req req, Organize o, String keyword) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String imei : o.imeis) {
			JsonObject car = req.server.store.cars.get(imei);
			String name = Store.text(car, "deviceName");
			if (keyword != null && !imei.contains(keyword) && (name == null || !name.toLowerCase().contains(keyword))) {
				continue;
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("imei", imei);
			d.put("deviceName", name == null ? "" : name);
			d.put("vehicleIcon", Store.text(car, "carModels") == null ? "" : Store.text(car, "carModels"));
			d.put("shutDownStatus", "ENABLE");
			d.put("status", "ENABLE");
			d.put("appFlag", "1".equals(Store.text(car, "openFlag")) ? "1" : "0");
			list.add(d);
		}
		return list;
	}

	/** "(lat,lng)" */
	private static double[] point(String text) {
		String t = text.trim();
		String[] parts = t.startsWith("(") && t.endsWith(")") ? t.substring(1, t.length() - 1).split(",") : new String[0];
		try {
			if (parts.length == 2) {
				return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
			}
		} catch (NumberFormatException e) {
			// below
		}
		throw new ApiError(VendorServer.ERR_PARAM, "Bad point: " + text);
	}

	private static double radius(String text) {
		double r;
		try {
			r = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new ApiError(VendorServer.ERR_PARAM, "Bad radius: " + text);
		}
		if (r < MIN_RADIUS || r > MAX_RADIUS) {
			throw new ApiError(VendorServer.ERR_PARAM, "The radius must be from " + MIN_RADIUS + " to " + MAX_RADIUS + " m");
		}
		return r;
	}

	private static List<String> csv(String text) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			for (String s : text.split(",")) {
				if (!s.trim().isEmpty()) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}
}
