// The dashcam's own link for the replacement vendor server: the text commands that switch the live video's camera
// ("RealVideo,out#" / "RealVideo,in#") and turn the dashcam's Wi-Fi hotspot on and off ("WIFI,ON" / "WIFI,OFF").
// They are recorded per car and answered from the state held here; other commands go to the handler registered before.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class DashcamLink {

	/** Device return code for an offline car, sent as the reply's code and, as text, its data. */
	public static final int ERR_OFFLINE = 5006;

	/** What one car's dashcam holds. */
	public static class State {
		public final List<String> commands = new ArrayList<String>();
		public boolean wifiOn;
		/** "out" or "in": the camera the live video shows. */
		public String camera = "out";
	}

	// one map a Store, so server.reset() starts again
	private static final Map<Store, Map<String, State>> states = new WeakHashMap<Store, Map<String, State>>();

	public static void register(VendorServer s) {
		final VendorServer.Call others = s.handler("Remote", "sendCarPass");
		s.on("Remote", "sendCarPass", req -> {
			String cmd = req.need("cmd");
			if (cmd.startsWith("RealVideo,") || cmd.startsWith("WIFI,") || others == null) {
				return sendCarPass(req, cmd);
			}
			return others.handle(req);
		});
	}

	/** The dashcam of that car (made on first use). */
	public static synchronized State state(VendorServer s, String imei) {
		Map<String, State> cams = states.get(s.store);
		if (cams == null) {
			cams = new HashMap<String, State>();
			states.put(s.store, cams);
		}
		State d = cams.get(imei);
		if (d == null) {
			d = new State();
			cams.put(imei, d);
		}
		return d;
	}

	private static Object sendCarPass(Req req, String cmd) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		State d = state(req.server, imei);
		d.commands.add(cmd);
		if (car.get("status").getAsInt() == 0) {
			ApiError e = new ApiError(ERR_OFFLINE, "The device is offline");
			e.data = String.valueOf(ERR_OFFLINE);
			throw e;
		}
		switch (cmd) {
			case "RealVideo,out#":
				d.camera = "out";
				break;
			case "RealVideo,in#":
				d.camera = "in";
				break;
			case "WIFI,ON":
				d.wifiOn = true;
				break;
			case "WIFI,OFF":
				d.wifiOn = false;
				break;
			default:
				ApiError e = new ApiError(12001, "Unknown command " + cmd);
				e.data = "12001";
				throw e;
		}
		return "0";
	}
}
