// Text commands to a car's dashcam for the replacement vendor server: live-video camera switch and the dashcam's
// Wi-Fi hotspot on/off. Every command sent is recorded per car; the reply comes from the dashcam state held here.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class CarCommands {

	/** Device return codes, sent as the reply's code and, as text, its data (the app shows them by RetCode). */
	public static final int ERR_OFFLINE = 5006;
	public static final int ERR_COMMAND = 12001;

	/** What one car's dashcam holds. */
	public static class Dashcam {
		public final List<String> commands = new ArrayList<String>();
		public boolean wifiOn;
		/** "out" or "in": the camera the live video shows. */
		public String camera = "out";
	}

	// one map a Store, so server.reset() starts again
	private static final Map<Store, Map<String, Dashcam>> states = new WeakHashMap<Store, Map<String, Dashcam>>();

	public static void register(VendorServer s) {
		s.on("Remote", "sendCarPass", CarCommands::sendCarPass);
	}

	/** The dashcam of that car (made on first use). */
	public static synchronized Dashcam dashcam(VendorServer s, String imei) {
		Map<String, Dashcam> cams = states.get(s.store);
		if (cams == null) {
			cams = new HashMap<String, Dashcam>();
			states.put(s.store, cams);
		}
		Dashcam d = cams.get(imei);
		if (d == null) {
			d = new Dashcam();
			cams.put(imei, d);
		}
		return d;
	}

	private static Object sendCarPass(Req req) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		String cmd = req.need("cmd");
		Dashcam d = dashcam(req.server, imei);
		d.commands.add(cmd);
		if (car.get("status").getAsInt() == 0) {
			throw deviceError(ERR_OFFLINE, "The device is offline");
		}
		switch (cmd) {
			case "RealVideo,out#":
				d.camera = "out";
				return "0";
			case "RealVideo,in#":
				d.camera = "in";
				return "0";
			case "WIFI,ON":
				d.wifiOn = true;
				return "0";
			case "WIFI,OFF":
				d.wifiOn = false;
				return "0";
			default:
				throw deviceError(ERR_COMMAND, "Unknown command " + cmd);
		}
	}

	private static ApiError deviceError(int code, String msg) {
		ApiError e = new ApiError(code, msg);
		e.data = String.valueOf(code);
		return e;
	}
}
