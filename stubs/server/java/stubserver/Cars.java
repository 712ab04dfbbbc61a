// Cars of the replacement vendor server: the cars bound to a user, their last position and a share link.
package stubserver;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class Cars {

	public static final int ERR_NO_CAR = 1006;
	public static final int ERR_ACCESS = 1007;

	public static void register(VendorServer s) {
		s.on("Device", "getCarList", Cars::getCarList);
		s.on("User", "getLocation", Cars::getLocation);
		s.on("User", "getDeviceinfoDes", Cars::getDeviceinfoDes);
	}

	/** The car of that imei if it is bound to the logged-in user. */
	public static JsonObject ownCar(Req req, String imei) {
		Store.Account a = req.user();
		JsonObject car = req.server.store.cars.get(imei);
		if (car == null || !a.cars.contains(imei)) {
			throw new ApiError(ERR_NO_CAR, "No such car for this user");
		}
		return car;
	}

	private static Object getCarList(Req req) {
		Store.Account a = req.user();
		if (!a.id().equals(req.need("userId"))) {
			throw new ApiError(ERR_ACCESS, "No access to this user's cars");
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String imei : a.cars) {
			JsonObject car = req.server.store.cars.get(imei);
			if (car != null) {
				list.add(car);
			}
		}
		return list;
	}

	private static Object getLocation(Req req) {
		return ownCar(req, req.need("imei"));
	}

	/** A link to the car's last position on this server; the app may append "&validhour=N". */
	private static Object getDeviceinfoDes(Req req) {
		JsonObject car = ownCar(req, req.need("imei"));
		return req.server.apiHost() + "/share?imei=" + enc(Store.text(car, "imei"))
				+ "&plateNum=" + enc(Store.text(car, "plateNum"))
				+ "&lat=" + car.get("lat").getAsDouble()
				+ "&lng=" + car.get("lng").getAsDouble()
				+ "&time=" + enc(Store.text(car, "time"));
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
