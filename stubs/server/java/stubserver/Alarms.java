// Alarms of the replacement vendor server: each car's alarm and video-upload switches, each user's alarm push
// settings, the alarm messages the trackers reported (seeded), and clearing messages and tracks.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

/**
 * Seed keys: "alarmSettings" {imei: {switch: 0|1}}, "alarmReceiveTypes" [{id, parentId, value, appConfig}] (the
 * starting push settings of every user), "alarmMessages" [{id, imei, alarmType, status, statusName, pushTime, ...}].
 */
public class Alarms {

	public static final int ERR_NO_MESSAGE = 1008;
	/** The app's "this device does not support this feature". */
	public static final int ERR_NOT_SUPPORTED = 5017;

	/** Switches that only cars with showSetting "1" have. */
	private static final Set<String> EXTENDED = new LinkedHashSet<String>(Arrays.asList(
			"drive", "overSpeed", "uploadSosVideo", "uploadGeoVideo", "uploadCrashVideo"));
	private static final List<String> SWITCHES = Arrays.asList("geozoneAlarm_in", "geozoneAlarm_out",
			"rearviewMirrorAlarm", "uploadVideo", "sos", "drive", "overSpeed", "uploadSosVideo", "uploadGeoVideo",
			"uploadCrashVideo");

	/** The domain's state, kept in Store.domains so that a reset starts it again from the seed. */
	private static class State {
		final Map<String, JsonObject> settings = new HashMap<String, JsonObject>();
		final Map<String, List<JsonObject>> receive = new HashMap<String, List<JsonObject>>();
		final List<JsonObject> messages = new ArrayList<JsonObject>();

		State(JsonObject seed) {
			if (seed.has("alarmSettings")) {
				for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("alarmSettings").entrySet()) {
					settings.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
				}
			}
			if (seed.has("alarmMessages")) {
				for (JsonElement m : seed.getAsJsonArray("alarmMessages")) {
					messages.add(m.getAsJsonObject().deepCopy());
				}
			}
		}
	}

	public static void register(VendorServer s) {
		s.on("setting", "getAlarmAndVideoStatus", Alarms::getAlarmAndVideoStatus);
		s.on("setting", "enabledAlarmOrVideo", Alarms::enabledAlarmOrVideo);
		s.on("setting", "enabledAlarmOrVideo2", Alarms::enabledAlarmOrVideo2);
		s.on("setting", "GetAppSet", Alarms::getAppSet);
		s.on("setting", "SetAppSet", Alarms::setAppSet);
		s.on("setting", "SetAppSetAll", Alarms::setAppSetAll);
		s.on("Message", "getMsgList", Alarms::getMsgList);
		s.on("setting", "deleteAlertInfoById", Alarms::deleteAlertInfoById);
		s.on("setting", "clearAlertInfo", Alarms::clearAlertInfo);
	}

	private static State state(Req req) {
		Store store = req.server.store;
		State st = (State) store.domains.get("alarms");
		if (st == null) {
			st = new State(store.seed);
			store.domains.put("alarms", st);
		}
		return st;
	}

	private static JsonObject switches(Req req, String imei) {
		JsonObject sw = state(req).settings.get(imei);
		if (sw == null) {
			sw = new JsonObject();
			state(req).settings.put(imei, sw);
		}
		for (String name : SWITCHES) {
			if (!sw.has(name)) {
				sw.addProperty(name, 0);
			}
		}
		return sw;
	}

	/** The switches of a car, with geozoneAlarm (either fence alarm) and openFlag (remote assistance, on the car). */
	private static Object getAlarmAndVideoStatus(Req req) {
		JsonObject car = Cars.ownCar(req, req.need("imei"));
		JsonObject status = switches(req, req.need("imei")).deepCopy();
		status.addProperty("geozoneAlarm", on(status, "geozoneAlarm_in") || on(status, "geozoneAlarm_out") ? 1 : 0);
		status.addProperty("openFlag", "1".equals(Store.text(car, "openFlag")) ? 1 : 0);
		return status;
	}

	/**
	 * Sets one switch ("geozoneAlarm" sets both fence alarms, "updateOpenFlag" remote assistance); a video upload stays
	 * off while its alarm is off. Answers the switch's new state.
	 */
	private static Object enabledAlarmOrVideo(Req req) {
		String imei = req.need("imei");
		String type = req.need("type");
		String status = onOff(req, "status");
		JsonObject car = Cars.ownCar(req, imei);
		JsonObject sw = switches(req, imei);
		if ("updateOpenFlag".equals(type)) {
			car.addProperty("openFlag", status);
			return status;
		}
		if (!"geozoneAlarm".equals(type) && !SWITCHES.contains(type)) {
			throw new ApiError(VendorServer.ERR_PARAM, "Unknown setting: " + type);
		}
		if (EXTENDED.contains(type) && !"1".equals(Store.text(car, "showSetting"))) {
			throw new ApiError(ERR_NOT_SUPPORTED, "This device does not support this feature.");
		}
		int v = Integer.parseInt(status);
		if ("geozoneAlarm".equals(type)) {
			sw.addProperty("geozoneAlarm_in", v);
			sw.addProperty("geozoneAlarm_out", v);
		} else {
			sw.addProperty(type, v);
		}
		// a video upload goes off with the alarm it belongs to
		if (!on(sw, "rearviewMirrorAlarm")) {
			sw.addProperty("uploadVideo", 0);
		}
		if (!on(sw, "sos")) {
			sw.addProperty("uploadSosVideo", 0);
		}
		if (!on(sw, "drive")) {
			sw.addProperty("uploadCrashVideo", 0);
		}
		if (!on(sw, "geozoneAlarm_in") && !on(sw, "geozoneAlarm_out")) {
			sw.addProperty("uploadGeoVideo", 0);
		}
		return on(sw, "geozoneAlarm".equals(type) ? "geozoneAlarm_in" : type) ? "1" : "0";
	}

	/** Vibration alarm, both fence alarms and video upload at once (video only with the vibration alarm). */
	private static Object enabledAlarmOrVideo2(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		String alert = onOff(req, "alertType");
		String geozone = onOff(req, "geozoneType");
		String video = onOff(req, "isUploadVideo");
		JsonObject sw = switches(req, imei);
		sw.addProperty("rearviewMirrorAlarm", Integer.parseInt(alert));
		sw.addProperty("geozoneAlarm_in", Integer.parseInt(geozone));
		sw.addProperty("geozoneAlarm_out", Integer.parseInt(geozone));
		sw.addProperty("uploadVideo", "1".equals(alert) ? Integer.parseInt(video) : 0);
		return getAlarmAndVideoStatus(req);
	}

	/** The user's push settings, one an alarm type; a user starts from the seeded ones. */
	private static List<JsonObject> receive(Req req) {
		Store.Account a = req.user();
		List<JsonObject> list = state(req).receive.get(a.id());
		if (list == null) {
			list = new ArrayList<JsonObject>();
			for (JsonElement t : req.server.store.seed.getAsJsonArray("alarmReceiveTypes")) {
				JsonObject item = t.getAsJsonObject().deepCopy();
				item.addProperty("configureId", "");
				list.add(item);
			}
			state(req).receive.put(a.id(), list);
		}
		return list;
	}

	private static Object getAppSet(Req req) {
		return receive(req);
	}

	/** configureId carries the new setting ("1" receive, "0" not); answers the id of the user's setting. */
	private static Object setAppSet(Req req) {
		String id = req.need("id");
		String parentId = req.need("parentId");
		String value = onOff(req, "configureId");
		for (JsonObject item : receive(req)) {
			if (id.equals(Store.text(item, "id")) && parentId.equals(Store.text(item, "parentId"))) {
				item.addProperty("appConfig", value);
				item.addProperty("configureId", req.user().id() + "-" + id);
				return Store.text(item, "configureId");
			}
		}
		throw new ApiError(VendorServer.ERR_PARAM, "No such alarm type");
	}

	private static Object setAppSetAll(Req req) {
		String value = onOff(req, "status");
		for (JsonObject item : receive(req)) {
			item.addProperty("appConfig", value);
			item.addProperty("configureId", req.user().id() + "-" + Store.text(item, "id"));
		}
		return null;
	}

	/** The alarm messages of the user's cars (imei and type narrow them when given), newest first, a page. */
	private static Object getMsgList(Req req) {
		Store.Account a = req.user();
		if (!a.id().equals(req.need("userId"))) {
			throw new ApiError(Cars.ERR_ACCESS, "No access to this user's messages");
		}
		String imei = req.get("imei");
		String type = req.get("type");
		int pageIdx = number(req, "pageIdx");
		int pageSize = number(req, "pageSize");
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject m : state(req).messages) {
			String mi = Store.text(m, "imei");
			if (a.cars.contains(mi) && (imei == null || imei.isEmpty() || imei.equals(mi))
					&& (type == null || type.isEmpty() || type.equals(Store.text(m, "alarmType")))) {
				mine.add(m);
			}
		}
		mine.sort((x, y) -> Store.text(y, "pushTime").compareTo(Store.text(x, "pushTime")));
		JsonArray page = new JsonArray();
		for (int i = (pageIdx - 1) * pageSize; i < mine.size() && i < pageIdx * pageSize; i++) {
			JsonObject m = mine.get(i).deepCopy();
			JsonObject car = req.server.store.cars.get(Store.text(m, "imei"));
			m.addProperty("userId", a.id());
			m.addProperty("devName", car == null || Store.text(car, "deviceName") == null ? "" : Store.text(car, "deviceName"));
			page.add(m);
		}
		JsonObject data = new JsonObject();
		data.add("result", page);
		return data;
	}

	/** ids: comma separated; all must be messages of the user's cars, else nothing is deleted. */
	private static Object deleteAlertInfoById(Req req) {
		Store.Account a = req.user();
		List<JsonObject> doomed = new ArrayList<JsonObject>();
		for (String id : req.need("ids").split(",")) {
			JsonObject found = null;
			for (JsonObject m : state(req).messages) {
				if (id.trim().equals(Store.text(m, "id")) && a.cars.contains(Store.text(m, "imei"))) {
					found = m;
				}
			}
			if (found == null) {
				throw new ApiError(ERR_NO_MESSAGE, "No such message: " + id);
			}
			doomed.add(found);
		}
		state(req).messages.removeAll(doomed);
		return null;
	}

	private static Object clearAlertInfo(Req req) {
		Store.Account a = req.user();
		state(req).messages.removeIf(m -> a.cars.contains(Store.text(m, "imei")));
		return null;
	}

	private static boolean on(JsonObject sw, String name) {
		return sw.has(name) && sw.get(name).getAsInt() != 0;
	}

	private static String onOff(Req req, String name) {
		String v = req.need(name);
		if (!"0".equals(v) && !"1".equals(v)) {
			throw new ApiError(VendorServer.ERR_PARAM, name + " must be 0 or 1");
		}
		return v;
	}

	private static int number(Req req, String name) {
		try {
			int n = Integer.parseInt(req.need(name));
			if (n > 0) {
				return n;
			}
		} catch (NumberFormatException e) {
			// below
		}
		throw new ApiError(VendorServer.ERR_PARAM, name + " must be a positive number");
	}
}
