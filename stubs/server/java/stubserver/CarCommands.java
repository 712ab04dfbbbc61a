// Commands to a car through the replacement vendor server: navigation destinations and text commands ("GPSTrack,2,60"), recorded per car.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class CarCommands {

	/** The device is offline: the code the app looks up as its message (also sent as the data). */
	public static final int ERR_OFFLINE = 5006;

	/** One command recorded for a car. */
	public static class Sent {
		public final String id;
		public final String imei;
		public final String userId;
		public final String cmd;
		public final double lat;
		public final double lng;
		public final long time;

		Sent(String id, String imei, String userId, String cmd, double lat, double lng) {
			this.id = id;
			this.imei = imei;
			this.userId = userId;
			this.cmd = cmd;
			this.lat = lat;
			this.lng = lng;
			this.time = System.currentTimeMillis();
		}
	}

	/** Per server state (a reset makes a new Store, so the old list goes with it). */
	private static final Map<Store, List<Sent>> SENT = new WeakHashMap<Store, List<Sent>>();

	public static void register(VendorServer s) {
		s.on("Device", "sendNavigation", req -> codeAsData(CarCommands::sendNavigation, req));
		s.on("Remote", "sendCarPass", req -> codeAsData(CarCommands::sendCarPass, req));
	}

	/** The app reads an error reply's data of these calls as the numeric code: every error carries it. */
	private static Object codeAsData(VendorServer.Call call, Req req) {
		try {
			return call.handle(req);
		} catch (ApiError e) {
			if (e.data == null) {
				e.data = String.valueOf(e.code);
			}
			throw e;
		}
	}

	/** What was sent to that car, oldest first. */
	public static List<Sent> sent(VendorServer server, String imei) {
		List<Sent> result = new ArrayList<Sent>();
		synchronized (server.store) {
			for (Sent c : list(server.store)) {
				if (c.imei.equals(imei)) {
					result.add(c);
				}
			}
		}
		return result;
	}

	private static List<Sent> list(Store store) {
		synchronized (SENT) {
			List<Sent> l = SENT.get(store);
			if (l == null) {
				l = new ArrayList<Sent>();
				SENT.put(store, l);
			}
			return l;
		}
	}

	/** A destination (GCJ-02, degrees) for the car's navigation. */
	private static Object sendNavigation(Req req) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		if (!req.user().id().equals(req.need("userId"))) {
			throw new ApiError(Cars.ERR_ACCESS, "No access to this user's cars");
		}
		double lng = number(req, "lng");
		double lat = number(req, "lat");
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			throw new ApiError(VendorServer.ERR_PARAM, "Position out of range");
		}
		return record(req, car, imei, "NAVI", lat, lng).id;
	}

	/** A text command for the device; the answer is the command's id. */
	private static Object sendCarPass(Req req) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		String id = record(req, car, imei, req.need("cmd"), 0, 0).id;
		// the recorder's DVR,ON / REPLAY are answered by the dashcam state in Media
		if (req.need("cmd").equals("DVR,ON") || req.need("cmd").equals("REPLAY")) {
			return Media.recorderCommand(req, imei, req.need("cmd"));
		}
		return id;
	}

	private static Sent record(Req req, JsonObject car, String imei, String cmd, double lat, double lng) {
		if (car.get("status").getAsInt() == 0) {
			throw new ApiError(ERR_OFFLINE, "The device is offline");
		}
		List<Sent> l = list(req.server.store);
		Sent c = new Sent(String.valueOf(l.size() + 1), imei, req.user().id(), cmd, lat, lng);
		l.add(c);
		return c;
	}

	private static double number(Req req, String name) {
		try {
			return Double.parseDouble(req.need(name));
		} catch (NumberFormatException e) {
			throw new ApiError(VendorServer.ERR_PARAM, "Not a number: " + name);
		}
	}
}
