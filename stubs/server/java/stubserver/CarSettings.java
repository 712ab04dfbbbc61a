// Car settings of the replacement vendor server: each car's settings by kind, with the device's defaults until one is saved.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class CarSettings {

	public static final int ERR_SETTING = 1201;

	/** Kind, then property=default[:min-max]; a property without a range is a camera (in, out, inout). */
	private static final String[][] KINDS = {
			{"OVERSPEED", "OVERSPEED_TI=20:5-600", "OVERSPEED_SP=100:1-255", "OVERSPEED_TYPE=0:0-1"},
			{"LED", "LED_ALL=1:0-1"},
			{"SOUND", "SOUND_SIZE=2:1-3"},
			{"SOS", "SOS_CAMERA=inout", "SOS_LEN=5:3-10"},
			{"CRASH", "CRASH_CAMERA=inout", "CRASH_LEN=5:3-10"},
			{"SHOCK", "SHOCK_SEN=2:1-3", "SHOCK_LEN=5:3-10", "CAMERA_TYPE=inout"},
			{"ADAS", "ADAS_STATUS=0:0-1"},
			{"DRIVE", "DRIVE_UP=2:1-3", "DRIVE_DOWN=2:1-3", "DRIVE_SWERVE=2:1-3"},
	};

	/** Settings by store (a reset drops them), imei, kind, property. */
	private static final Map<Store, Map<String, Map<String, String>>> saved = new WeakHashMap<Store, Map<String, Map<String, String>>>();

	public static void register(VendorServer s) {
		s.on("setting", "getCarSettingStatus", CarSettings::getCarSettingStatus);
		s.on("setting", "enabledCarSettingStatus", CarSettings::enabledCarSettingStatus);
		s.page("insPage", CarSettings::insPage);
	}

	private static String[] kind(String type) {
		for (String[] k : KINDS) {
			if (k[0].equals(type)) {
				return k;
			}
		}
		throw new ApiError(ERR_SETTING, "Unknown setting type: " + type);
	}

	/** The car's values of that kind, in the device's order. */
	static Map<String, String> values(Req req, String imei, String type) {
		String[] kind = kind(type);
		Map<String, Map<String, String>> byKind = saved.computeIfAbsent(req.server.store, st -> new LinkedHashMap<String, Map<String, String>>());
		return byKind.computeIfAbsent(imei + "/" + type, key -> {
			Map<String, String> v = new LinkedHashMap<String, String>();
			for (int i = 1; i < kind.length; i++) {
				v.put(kind[i].split("[=:]")[0], kind[i].split("[=:]")[1]);
			}
			return v;
		});
	}

	private static Object getCarSettingStatus(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Map.Entry<String, String> e : values(req, imei, req.need("type")).entrySet()) {
			JsonObject item = new JsonObject();
			item.addProperty("settingProperty", e.getKey());
			item.addProperty("settingValue", e.getValue());
			list.add(item);
		}
		return list;
	}

	/** type + value "P=v,P=v" (+ option: the camera), or without type: status 0/1 of remote assistance (the car's openFlag). */
	private static Object enabledCarSettingStatus(Req req) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		if (req.get("type") == null) {
			String status = req.need("status");
			if (!status.equals("0") && !status.equals("1")) {
				throw new ApiError(ERR_SETTING, "Invalid status: " + status);
			}
			car.addProperty("openFlag", status);
			return null;
		}
		String type = req.need("type");
		Map<String, String> next = new LinkedHashMap<String, String>(values(req, imei, type));
		for (String pair : req.need("value").split(",")) {
			String[] pv = pair.split("=", 2);
			set(type, next, pv[0].trim(), pv.length > 1 ? pv[1].trim() : "");
		}
		if (req.get("option") != null) {
			set(type, next, cameraProperty(type), req.get("option"));
		}
		values(req, imei, type).putAll(next);
		return null;
	}

	private static void set(String type, Map<String, String> values, String property, String value) {
		for (String spec : kind(type)) {
			String[] parts = spec.split("[=:]");
			if (!parts[0].equals(property)) {
				continue;
			}
			if (parts.length < 3) {
				values.put(property, camera(value));
				return;
			}
			String[] range = parts[2].split("-");
			int v;
			try {
				v = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new ApiError(ERR_SETTING, "Invalid value of " + property + ": " + value);
			}
			if (v < Integer.parseInt(range[0]) || v > Integer.parseInt(range[1])) {
				throw new ApiError(ERR_SETTING, property + " must be within " + parts[2]);
			}
			values.put(property, String.valueOf(v));
			return;
		}
		throw new ApiError(ERR_SETTING, "Unknown setting of " + type + ": " + property);
	}

	private static String cameraProperty(String type) {
		for (String spec : kind(type)) {
			if (spec.indexOf(':') < 0 && spec.indexOf('=') > 0) {
				return spec.split("=")[0];
			}
		}
		throw new ApiError(ERR_SETTING, type + " has no camera");
	}

	private static String camera(String value) {
		if (!value.equals("in") && !value.equals("out") && !value.equals("inout")) {
			throw new ApiError(ERR_SETTING, "Invalid camera: " + value);
		}
		return value;
	}

	/** The device's instruction page: its settings as they stand, for the user who owns it. */
	private static String insPage(Req req) {
		Store.Account a = req.server.store.byId(req.get("loginUserId"));
		String imei = req.get("imei");
		if (a == null || !a.cars.contains(imei)) {
			return "<html><body><p>No such device for this user</p></body></html>";
		}
		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
				.append(esc(Store.text(req.server.store.cars.get(imei), "plateNum"))).append(" (").append(imei).append(")</h3><ul>");
		for (String[] kind : KINDS) {
			html.append("<li><b>").append(kind[0]).append("</b> ").append(esc(values(req, imei, kind[0]).toString())).append("</li>");
		}
		return html.append("</ul></body></html>").toString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
