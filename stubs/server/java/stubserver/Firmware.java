// Firmware of the replacement vendor server: the latest firmware of each device model, the version each tracker reported, the files.
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.VendorServer.Req;

/** Seed key "firmware": {"latest": {mcType: {"version", "size"}}, "installed": {imei: version}}. */
public class Firmware {

	public static void register(VendorServer s) {
		s.on("Device", "getFirwareList", Firmware::getFirwareList);
	}

	private static JsonObject seed(VendorServer s) {
		return s.store.seed.getAsJsonObject("firmware");
	}

	/** imeis: one or more, comma-separated; each must be a car of the user. */
	private static Object getFirwareList(Req req) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String imei : req.need("imeis").split(",")) {
			JsonObject car = Cars.ownCar(req, imei.trim());
			String mcType = Store.text(car, "mcType");
			JsonObject latest = mcType == null ? null : seed(req.server).getAsJsonObject("latest").getAsJsonObject(mcType);
			if (latest == null) {
				continue;
			}
			String version = latest.get("version").getAsString();
			JsonObject item = new JsonObject();
			item.addProperty("imei", imei.trim());
			item.addProperty("mcType", mcType);
			item.addProperty("lastVersion", version);
			item.addProperty("needUpdateVersion", !version.equals(Store.text(seed(req.server).getAsJsonObject("installed"), imei.trim())));
			item.addProperty("fileSize", latest.get("size").getAsLong());
			try {
				item.addProperty("filePath", req.server.apiHost() + "/firmware?file=" + URLEncoder.encode(mcType + "@" + version, "UTF-8"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			list.add(item);
		}
		return list;
	}

	/** The firmware image "mcType@version" (GET /api/firmware?file=, Media.serveFile): its stated size of bytes, a header line then filler; null when there is none. */
	static byte[] image(VendorServer s, String file) {
		String[] name = file.split("@", 2);
		JsonObject latest = seed(s).getAsJsonObject("latest").getAsJsonObject(name[0]);
		if (latest == null || name.length < 2 || !latest.get("version").getAsString().equals(name[1])) {
			return null;
		}
		StringBuilder image = new StringBuilder("FIRMWARE " + name[0] + " " + name[1] + "\n");
		int size = latest.get("size").getAsInt();
		while (image.length() < size) {
			image.append((char) ('A' + image.length() % 26));
		}
		return image.toString().getBytes(StandardCharsets.UTF_8);
	}
}
