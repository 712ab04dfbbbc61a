// Binding trackers to accounts on the replacement vendor server: validate, bind, edit, unbind a device, bind its SIM.
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class CarBinding {

	public static final int ERR_IMEI = 1101;
	public static final int ERR_BOUND = 1102;
	public static final int ERR_SIM = 1103;

	public static void register(VendorServer s) {
		s.on("Device", "validateDevice", CarBinding::validateDevice);
		s.on("Device", "addDeviceToUser", CarBinding::addDeviceToUser);
		s.on("Device", "editCarInfo", CarBinding::editCarInfo);
		s.on("Device", "unbindDevice", CarBinding::unbindDevice);
		s.on("Mall", "bundleDeviceSim", CarBinding::bundleDeviceSim);
	}

	/** The account of the token, which must be the userId sent. */
	private static Store.Account self(Req req) {
		Store.Account a = req.user();
		if (!a.id().equals(req.need("userId"))) {
			throw new ApiError(Cars.ERR_ACCESS, "No access to this user's cars");
		}
		return a;
	}

	/** A device can be bound when its IMEI has 15 digits and no account holds it. */
	private static String freeImei(Req req) {
		String imei = req.need("imei").trim();
		if (!imei.matches("\\d{15}")) {
			throw new ApiError(ERR_IMEI, "Invalid IMEI: it must have 15 digits");
		}
		for (Store.Account a : req.server.store.accounts.values()) {
			if (a.cars.contains(imei)) {
				throw new ApiError(ERR_BOUND, a == req.user() ? "This device is already in your car list"
						: "This device is bound to another account");
			}
		}
		return imei;
	}

	private static Object validateDevice(Req req) {
		self(req);
		freeImei(req);
		return null;
	}

	/** Binds the device; a device never seen before gets a new car record (no position reported yet). */
	private static Object addDeviceToUser(Req req) {
		Store.Account a = self(req);
		String imei = freeImei(req);
		JsonObject car = req.server.store.cars.get(imei);
		if (car == null) {
			car = new JsonObject();
			car.addProperty("id", String.valueOf(req.server.store.cars.size() + 1));
			car.addProperty("imei", imei);
			car.addProperty("devUUID", "");
			car.addProperty("sim", "");
			car.addProperty("lat", 0.0);
			car.addProperty("lng", 0.0);
			car.addProperty("status", 0);
			car.addProperty("acc", 0);
			car.addProperty("type", "DC");
			car.addProperty("mcType", "");
			car.addProperty("camNumber", "1");
			car.addProperty("showSetting", "1");
			car.addProperty("isAdas", "0");
			car.addProperty("openFlag", "0");
			car.addProperty("permission", "1");
			car.addProperty("expirationStr", true);
			car.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			req.server.store.cars.put(imei, car);
		}
		car.addProperty("plateNum", req.get("plateNum") == null ? "" : req.get("plateNum"));
		car.addProperty("deviceName", req.get("deviceName") == null ? "" : req.get("deviceName"));
		a.cars.add(imei);
		return null;
	}

	/** Empty fields keep their value. */
	private static Object editCarInfo(Req req) {
		self(req);
		JsonObject car = Cars.ownCar(req, req.need("imei"));
		for (String field : new String[]{"plateNum", "deviceName", "carModels"}) {
			String v = req.get(field);
			if (v != null && !v.trim().isEmpty()) {
				car.addProperty(field, v.trim());
			}
		}
		return null;
	}

	private static Object unbindDevice(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		req.user().cars.remove(imei);
		return null;
	}

	private static Object bundleDeviceSim(Req req) {
		JsonObject car = Cars.ownCar(req, req.need("imei"));
		String sim = req.need("sim");
		if (!sim.matches("\\d{1,20}")) {
			throw new ApiError(ERR_SIM, "Invalid SIM number");
		}
		car.addProperty("sim", sim);
		return null;
	}
}
