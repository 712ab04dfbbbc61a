// Remote media of the replacement vendor server: the photos and clips each car's dashcam uploaded (seed "media",
// files under stubs/server/media), the commands that ask the car for a new one, paging, deleting, the dashcam's
// replies to DVR,ON / REPLAY and its SD-card recordings (seed "dashcams"), and the files served over HTTP (with the app
// release that checkAppVersion names, a file in the same folder).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class Media {

	/** Device return codes, sent as the reply's code and, as text, its data (the app shows them by RetCode). */
	public static final int ERR_OFFLINE = 5006;
	public static final int ERR_UNSUPPORTED = 5017;
	public static final int ERR_COMMAND = 12001;

	static final int PHOTO = 1;
	static final int VIDEO = 2;

	/** One uploaded file. */
	static class MediaFile {
		int id;
		String imei;
		int mediaType;
		int camera;
		String file;
		String thumbnail;
		String createAt;
		int shootTime;
		int qiliuIs;
		transient byte[] bytes;
	}

	/** What a dashcam reports: firmware, playback support and its SD-card recordings. */
	static class Dashcam {
		String firmware;
		boolean replay;
		List<String> sdFiles = new ArrayList<String>();
	}

	/** A command sent to a car; done once the car uploaded its file. */
	static class Command {
		String imei;
		int camera;
		int mediaType;
		int seconds;
		MediaFile result;
	}

	private static class Seed {
		List<MediaFile> media;
		Map<String, Dashcam> dashcams;
	}

	/** The media state of one Store (a reset makes a new Store, so the state starts again from the seed). */
	static class State {
		final List<MediaFile> files = new ArrayList<MediaFile>();
		final Map<String, Dashcam> dashcams = new HashMap<String, Dashcam>();
		final Map<String, Command> commands = new HashMap<String, Command>();
		int nextId = 1;
	}

	private static final Map<Store, State> states = new WeakHashMap<Store, State>();
	private static Path seedPath;

	public static void register(VendorServer s, String seedJsonPath) {
		seedPath = Paths.get(seedJsonPath);
		s.on("Remote", "getFileList", Media::getFileList);
		s.on("Remote", "deleteFiles", Media::deleteFiles);
		s.on("Remote", "sendCommand", Media::sendCommand);
		s.on("Remote", "getResult", Media::getResult);
		s.on("Remote", "getVideoplaybackFiles", Media::getVideoplaybackFiles);
	}

	static synchronized State state(VendorServer s) {
		State st = states.get(s.store);
		if (st == null) {
			st = load();
			states.put(s.store, st);
		}
		return st;
	}

	private static State load() {
		State st = new State();
		try (Reader r = Files.newBufferedReader(seedPath, StandardCharsets.UTF_8)) {
			Seed seed = new Gson().fromJson(r, Seed.class);
			if (seed.media != null) {
				for (MediaFile f : seed.media) {
					f.id = st.nextId++;
					f.bytes = Files.readAllBytes(folder().resolve(f.file));
					st.files.add(f);
				}
			}
			if (seed.dashcams != null) {
				st.dashcams.putAll(seed.dashcams);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return st;
	}

	private static Path folder() {
		return seedPath.toAbsolutePath().getParent().resolve("media");
	}

	private static ApiError deviceError(int code, String msg) {
		ApiError e = new ApiError(code, msg);
		e.data = String.valueOf(code);
		return e;
	}

	private static int number(Req req, String name) {
		try {
			return Integer.parseInt(req.need(name));
		} catch (NumberFormatException e) {
			throw new ApiError(VendorServer.ERR_PARAM, "Bad parameter: " + name);
		}
	}

	private static void ownUser(Req req) {
		if (!req.user().id().equals(req.need("userId"))) {
			throw new ApiError(Cars.ERR_ACCESS, "No access to this user's media");
		}
	}

	/** The car's files of one type, newest first, a page at a time: {"result": [MediaBean...]} */
	private static Object getFileList(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		ownUser(req);
		int type = number(req, "mediaType");
		int pageIdx = number(req, "pageIdx");
		int pageSize = number(req, "pageSize");
		List<MediaFile> all = new ArrayList<MediaFile>();
		for (MediaFile f : state(req.server).files) {
			if (f.imei.equals(imei) && f.mediaType == type) {
				all.add(f);
			}
		}
		all.sort((a, b) -> b.createAt.compareTo(a.createAt));
		List<JsonObject> page = new ArrayList<JsonObject>();
		for (int i = Math.max(0, (pageIdx - 1) * pageSize); i < all.size() && i < pageIdx * pageSize; i++) {
			page.add(bean(req, all.get(i)));
		}
		JsonObject info = new JsonObject();
		info.add("result", req.server.gson.toJsonTree(page));
		return info;
	}

	/** A file as the app's MediaBean. */
	private static JsonObject bean(Req req, MediaFile f) {
		JsonObject b = new JsonObject();
		b.addProperty("id", String.valueOf(f.id));
		b.addProperty("status", 0);
		b.addProperty("shootType", f.mediaType == PHOTO ? 0 : 1);
		b.addProperty("url", url(req, f, f.file));
		b.addProperty("thumbnail", f.mediaType == PHOTO ? url(req, f, f.file) : url(req, f, f.thumbnail));
		b.addProperty("fileMd5", md5(f.bytes));
		b.addProperty("fsize", String.valueOf(f.bytes.length));
		b.addProperty("shootTime", f.shootTime);
		b.addProperty("camera", f.camera);
		b.addProperty("qiliuIs", f.qiliuIs);
		b.addProperty("imei", f.imei);
		b.addProperty("userId", req.user().id());
		b.addProperty("enabledFlag", 1);
		b.addProperty("createAt", f.createAt);
		b.addProperty("updateAt", f.createAt);
		return b;
	}

	/** http://host:port/media/<imei>/<id>-<name> */
	private static String url(Req req, MediaFile f, String name) {
		String api = req.server.apiHost();
		return api.substring(0, api.length() - "/api".length()) + "/media/" + f.imei + "/" + f.id + "-" + name;
	}

	/** ids "5,9," of one car and type; an empty selection is refused. */
	private static Object deleteFiles(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		ownUser(req);
		int type = number(req, "mediaType");
		List<String> ids = new ArrayList<String>();
		for (String id : (req.get("ids") == null ? "" : req.get("ids")).split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		if (ids.isEmpty()) {
			throw new ApiError(VendorServer.ERR_PARAM, "Select at least one file to delete");
		}
		state(req.server).files.removeIf(f -> f.imei.equals(imei) && f.mediaType == type && ids.contains(String.valueOf(f.id)));
		return null;
	}

	/** Asks the car for a photo (mediaType 1) or a clip of 3 to 10 s (mediaType 2) with camera 1 (inner) or 2 (outer). */
	private static Object sendCommand(Req req) {
		String imei = req.need("imei");
		JsonObject car = Cars.ownCar(req, imei);
		ownUser(req);
		Command c = new Command();
		c.imei = imei;
		c.camera = number(req, "camera");
		c.mediaType = number(req, "mediaType");
		if ((c.camera != 1 && c.camera != 2) || (c.mediaType != PHOTO && c.mediaType != VIDEO)) {
			throw deviceError(ERR_COMMAND, "Unknown camera or media type");
		}
		if (c.mediaType == VIDEO) {
			try {
				c.seconds = Integer.parseInt(req.need("seconds"));
			} catch (NumberFormatException e) {
				c.seconds = 0;
			}
			if (c.seconds < 3 || c.seconds > 10) {
				throw deviceError(ERR_COMMAND, "A clip lasts 3 to 10 seconds");
			}
		}
		if (car.get("status").getAsInt() == 0) {
			throw deviceError(ERR_OFFLINE, "The device is offline");
		}
		State st = state(req.server);
		String resultId = "R" + (st.commands.size() + 1);
		st.commands.put(resultId, c);
		return resultId;
	}

	/** The command's result: the car has taken and uploaded the file by the time the app asks. */
	private static Object getResult(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		State st = state(req.server);
		Command c = st.commands.get(req.need("resultId"));
		if (c == null || !c.imei.equals(imei)) {
			throw new ApiError(VendorServer.ERR_PARAM, "No such command");
		}
		if (c.result == null) {
			c.result = take(st, c);
		}
		JsonObject r = new JsonObject();
		r.addProperty("status", 0);
		r.addProperty("url", url(req, c.result, c.result.file));
		r.addProperty("createAt", c.result.createAt);
		return r;
	}

	/** The car's new file: the shipped sample of that camera and type. */
	private static MediaFile take(State st, Command c) {
		MediaFile f = new MediaFile();
		f.id = st.nextId++;
		f.imei = c.imei;
		f.mediaType = c.mediaType;
		f.camera = c.camera;
		f.thumbnail = c.camera == 1 ? "cabin_inner.png" : "road_front.png";
		f.file = c.mediaType == PHOTO ? f.thumbnail : "clip_front.mp4";
		f.shootTime = c.seconds;
		f.createAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		try {
			f.bytes = Files.readAllBytes(folder().resolve(f.file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		st.files.add(f);
		return f;
	}

	/** DVR,ON answers "255" with "<firmware> x y", REPLAY "255" when the dashcam plays back its SD card (CarCommands sends them here). */
	static Object recorderCommand(Req req, String imei, String cmd) {
		Dashcam cam = state(req.server).dashcams.get(imei);
		if (cam == null) {
			throw deviceError(ERR_UNSUPPORTED, "This device does not support this feature");
		}
		if (cmd.equals("DVR,ON")) {
			throw new ReplyWithMsg("255", cam.firmware + " DVR ON");
		}
		return cam.replay ? "255" : "0";
	}

	/** A success reply whose msg carries text too (DVR,ON tells the firmware there). */
	static class ReplyWithMsg extends ApiError {
		ReplyWithMsg(String data, String msg) {
			super(0, msg);
			this.data = data;
		}
	}

	/** The names of the recordings on the car's SD card. */
	private static Object getVideoplaybackFiles(Req req) {
		String imei = req.need("imei");
		Cars.ownCar(req, imei);
		Dashcam cam = state(req.server).dashcams.get(imei);
		if (cam == null || !cam.replay) {
			throw new ApiError(ERR_UNSUPPORTED, "This device does not support this feature");
		}
		return cam.sdFiles;
	}

	/**
	 * GET /media/<imei>/<id>-<name>, /api/download/<fileName of a release>, /api/firmware?file=<mcType@version>
	 * or /api/icons/<name> (a car icon of icons/, the icon host), with "Range: bytes=N-" for a resumed download.
	 */
	static void serveFile(VendorServer s, HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		byte[] body = null;
		String query = ex.getRequestURI().getQuery();
		if (parts.length == 3 && parts[2].equals("firmware") && query != null && query.startsWith("file=")) {
			synchronized (s.store) {
				body = Firmware.image(s, query.substring(5));
			}
		} else if (parts.length == 4 && parts[2].equals("icons")) {
			Path icon = folder().resolveSibling("icons").resolve(parts[3]);
			body = Files.isRegularFile(icon) ? Files.readAllBytes(icon) : null;
		} else if (parts.length == 4 && parts[1].equals("api")) {
			for (JsonElement v : s.store.seed.getAsJsonObject("appVersions").asMap().values()) {
				if (parts[3].equals(Store.text(v.getAsJsonObject(), "fileName"))) {
					body = Files.readAllBytes(folder().resolve(parts[3]));
				}
			}
		} else if (parts.length == 4 && parts[3].indexOf('-') > 0) {
			String id = parts[3].substring(0, parts[3].indexOf('-'));
			String name = parts[3].substring(parts[3].indexOf('-') + 1);
			synchronized (s.store) {
				for (MediaFile f : state(s).files) {
					if (f.imei.equals(parts[2]) && String.valueOf(f.id).equals(id)) {
						body = name.equals(f.file) ? f.bytes : name.equals(f.thumbnail) ? Files.readAllBytes(folder().resolve(f.thumbnail)) : null;
					}
				}
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			start = Integer.parseInt(range.substring(6, range.length() - 1));
			if (start >= body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
		}
		String file = parts[parts.length - 1];
		ex.getResponseHeaders().set("Content-Type", file.endsWith(".apk") ? "application/vnd.android.package-archive" : file.endsWith(".mp4") ? "video/mp4" : file.endsWith(".png") ? "image/png" : "application/octet-stream");
		ex.sendResponseHeaders(start > 0 ? 206 : 200, body.length - start);
		OutputStream out = ex.getResponseBody();
		out.write(body, start, body.length - start);
		out.close();
	}

	static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
