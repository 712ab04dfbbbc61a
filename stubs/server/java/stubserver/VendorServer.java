// Replacement for the vendor's API server (not available): JDK HttpServer + Gson, state in memory, seeded from a JSON file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POST /api/&lt;Group&gt;/&lt;method&gt; with form fields; answers {"code":0,"msg":"","data":...}.
 * Each domain file registers its calls with {@link #on}; an unknown call answers code 404.
 */
public class VendorServer {

	/** A call handler: returns the reply's data, or throws {@link ApiError}. */
	public interface Call {
		Object handle(Req req);
	}

	/** An error reply: a non-zero code and a readable English message. */
	public static class ApiError extends RuntimeException {
		public final int code;
		/** Data sent with the reply, if any (e.g. a device's return code as text). */
		public Object data;

		public ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Codes of the error replies. */
	public static final int ERR_PARAM = 1005;
	public static final int ERR_LOGIN = 4012; // the app's "log in again"
	public static final int ERR_UNKNOWN_CALL = 404;

	/** One request: its form fields and the server state. */
	public static class Req {
		public final VendorServer server;
		private final Map<String, String> form;

		Req(VendorServer server, Map<String, String> form) {
			this.server = server;
			this.form = form;
		}

		public String get(String name) {
			return form.get(name);
		}

		public String need(String name) {
			String v = form.get(name);
			if (v == null || v.isEmpty()) {
				throw new ApiError(ERR_PARAM, "Missing parameter: " + name);
			}
			return v;
		}

		/** The logged-in account of the form field "token". */
		public Store.Account user() {
			Store.Account a = server.store.tokens.get(form.get("token"));
			if (a == null) {
				throw new ApiError(ERR_LOGIN, "Login expired, please log in again");
			}
			return a;
		}
	}

	public volatile Store store;
	private final String seedPath;
	private final java.util.concurrent.atomic.AtomicInteger served = new java.util.concurrent.atomic.AtomicInteger();
	public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private HttpServer http;

	private VendorServer(String seedPath) throws IOException {
		this.seedPath = seedPath;
		this.store = Store.load(seedPath);
	}

	/** Back to the seeded state. */
	public void reset() {
		try {
			store = Store.load(seedPath);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The seed JSON file (domains read their own keys from it). */
	public String seedPath() {
		return seedPath;
	}

	/** How many API calls were served. */
	public int calls() {
		return served.get();
	}

	/** port 0 takes a free port. */
	public static VendorServer start(int port, String seedJsonPath) {
		VendorServer s;
		try {
			s = new VendorServer(seedJsonPath);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// one line a domain
		Accounts.register(s);
		Cars.register(s);
		CarBinding.register(s);
		CarSettings.register(s);
		EmergencyRescue.register(s);
		Tracks.register(s);
		Fences.register(s);
		WebPages.register(s, s.http);
		Alarms.register(s);
		AppInfo.register(s);
		CarCommands.register(s);
		Media.register(s, seedJsonPath);
		DashcamLink.register(s);
		Mall.register(s, seedJsonPath);
		Firmware.register(s);
		s.http.createContext("/media/", ex -> Media.serveFile(s, ex));
		s.http.createContext("/api/download/", ex -> Media.serveFile(s, ex));
		s.http.createContext("/api/firmware", ex -> Media.serveFile(s, ex));
		s.http.createContext("/api/icons/", ex -> Media.serveFile(s, ex));
		s.http.createContext("/api/", s::serve);
		s.http.createContext("/api/language/", new AppInfo.LanguagePacks(seedJsonPath));
		s.http.start();
		System.out.println("[stubserver] listening at " + s.apiHost());
		return s;
	}

	/** The handler registered for POST /api/&lt;group&gt;/&lt;method&gt;, or null. */
	public Call handler(String group, String method) {
		return calls.get(group + "/" + method);
	}

	/** Registers the handler of POST /api/&lt;group&gt;/&lt;method&gt;. */
	public void on(String group, String method, Call call) {
		calls.put(group + "/" + method, call);
	}

	/** A web page under API_HOST: /api/&lt;name&gt;?query, answered with HTML. */
	public interface Page {
		String html(Req req);
	}

	private final Map<String, Page> pages = new HashMap<String, Page>();

	public void page(String name, Page page) {
		pages.put(name, page);
	}

	public String apiHost() {
		return "http://127.0.0.1:" + port() + "/api";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		JsonObject reply = new JsonObject();
		try {
			Map<String, String> form = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), form);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
			String name = ex.getRequestURI().getPath().substring("/api/".length());
			if (pages.containsKey(name)) {
				String html;
				synchronized (store) {
					html = pages.get(name).html(new Req(this, form));
				}
				byte[] page = html.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
				return;
			}
			served.incrementAndGet();
			Call call = calls.get(name);
			if (call == null) {
				System.out.println("[stubserver] unknown call " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
				throw new ApiError(ERR_UNKNOWN_CALL, "unknown call");
			}
			Object data;
			synchronized (store) {
				data = call.handle(new Req(this, form));
			}
			reply.addProperty("code", 0);
			reply.addProperty("msg", "");
			reply.add("data", gson.toJsonTree(data));
		} catch (ApiError e) {
			reply.addProperty("code", e.code);
			reply.addProperty("msg", e.getMessage());
			if (e.data != null) {
				reply.add("data", gson.toJsonTree(e.data));
			}
		}
		byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parseForm(String text, Map<String, String> form) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Standalone run: java stubserver.VendorServer &lt;port&gt; &lt;seed.json&gt; */
	public static void main(String[] args) {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
