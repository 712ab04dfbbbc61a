// App information of the replacement vendor server: the update check, the "what's new" notes of a version, and the
// language packs (GET /api/language/cmts_<code>_ALL.json from the folder lang/ beside the seed).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

/**
 * Seed keys: "appVersions" {appName: {versionNo, versionCode, updateDate, fileName, content}} (the newest release of each app, content its notes in HTML),
 * "newFunctions" {versionCode: HTML with &amp;lt; &amp;gt; &amp;quot; escapes}.
 */
public class AppInfo {

	public static final int ERR_NO_NOTES = 1009;

	public static void register(VendorServer s) {
		s.on("maintain", "checkAppVersion", AppInfo::checkAppVersion);
		s.on("setting", "getNewFunction", AppInfo::getNewFunction);
	}

	/** The newest release of the app, with its download address on this server. */
	private static Object checkAppVersion(Req req) {
		String appName = req.need("appName");
		if (!"android".equals(req.need("plat"))) {
			throw new ApiError(VendorServer.ERR_PARAM, "No releases for this platform");
		}
		JsonObject versions = req.server.store.seed.getAsJsonObject("appVersions");
		if (versions == null || !versions.has(appName)) {
			throw new ApiError(VendorServer.ERR_PARAM, "Unknown app: " + appName);
		}
		JsonObject v = versions.getAsJsonObject(appName).deepCopy();
		v.addProperty("appName", appName);
		v.addProperty("downUrl", req.server.apiHost() + "/download/" + Store.text(v, "fileName"));
		return v;
	}

	private static Object getNewFunction(Req req) {
		req.need("appName");
		String versionCode = req.need("versionCode");
		JsonObject notes = req.server.store.seed.getAsJsonObject("newFunctions");
		if (notes == null || !notes.has(versionCode)) {
			throw new ApiError(ERR_NO_NOTES, "No notes for this version");
		}
		return notes.get(versionCode).getAsString();
	}

	/** Serves the packs of a folder; a pack it does not have answers 404. */
	public static class LanguagePacks implements HttpHandler {
		private final Path dir;

		public LanguagePacks(String seedJsonPath) {
			dir = Paths.get(seedJsonPath).toAbsolutePath().getParent().resolve("lang");
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			String name = ex.getRequestURI().getPath().substring("/api/language/".length());
			Path pack = dir.resolve(name);
			byte[] body;
			int status;
			if (name.matches("cmts_[A-Za-z_]+_ALL\\.json") && Files.isRegularFile(pack)) {
				body = Files.readAllBytes(pack);
				status = 200;
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else {
				body = ("no language pack " + name).getBytes("UTF-8");
				status = 404;
			}
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
