// Data plans and the mall of the replacement vendor server: each SIM's plans and usage, the recharge (mall) pages and the H5 mall page.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

/**
 * Seed key "mall": {"merchant": partner id, "plans": {sim: [{"title", "type", "flow", "used", "expiry"}]},
 * "offers": [{"title", "flow", "price"}]}; flows in MB. Paying goes through WeChat Pay, which never pays here,
 * so no order is ever paid and the plans do not change.
 */
public class Mall {

	public static final int ERR_NO_SIM = 1301;

	private final JsonObject seed;

	private Mall(JsonObject seed) {
		this.seed = seed;
	}

	public static void register(VendorServer s, String seedJsonPath) {
		JsonObject seed;
		try (Reader r = Files.newBufferedReader(Paths.get(seedJsonPath), StandardCharsets.UTF_8)) {
			seed = new Gson().fromJson(r, JsonObject.class).getAsJsonObject("mall");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Mall m = new Mall(seed);
		s.on("Mall", "getFlowQuery", m::getFlowQuery);
		s.page("mall/index", m::index);
		s.page("mall/orderCenter", Mall::orderCenter);
		s.page("xczsMall", m::xczsMall);
	}

	/** The plans of a SIM that is in one of the user's cars. */
	private Object getFlowQuery(Req req) {
		String sim = req.need("sim").trim();
		boolean own = false;
		for (String imei : req.user().cars) {
			JsonObject car = req.server.store.cars.get(imei);
			own |= car != null && sim.equals(Store.text(car, "sim"));
		}
		if (!own) {
			throw new ApiError(ERR_NO_SIM, "This SIM is not bound to any of your cars");
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonObject plans = seed.getAsJsonObject("plans");
		if (plans.has(sim)) {
			for (JsonElement e : plans.getAsJsonArray(sim)) {
				JsonObject p = e.getAsJsonObject();
				int flow = p.get("flow").getAsInt();
				int used = Math.min(flow, p.get("used").getAsInt());
				JsonObject row = new JsonObject();
				row.addProperty("packageTitle", Store.text(p, "title"));
				row.addProperty("packageType", p.get("type").getAsInt());
				row.addProperty("packageFlow", flow);
				row.addProperty("packageRemFlow", flow - used);
				row.addProperty("packageFlowStr", size(flow));
				row.addProperty("packageUseFlowStr", size(used));
				row.addProperty("expiryDateStr", Store.text(p, "expiry"));
				list.add(row);
			}
		}
		return list;
	}

	private static String size(int mb) {
		return mb >= 1024 && mb % 1024 == 0 ? mb / 1024 + "GB" : mb + "MB";
	}

	/** The recharge page: the offers, each paid through the app's JimiApi.wechatpay with a new WeChat Pay order. */
	private String index(Req req) {
		StringBuilder b = page("Recharge");
		long now = System.currentTimeMillis() / 1000;
		int i = 0;
		for (JsonElement e : seed.getAsJsonArray("offers")) {
			JsonObject offer = e.getAsJsonObject();
			JsonObject order = new JsonObject();
			order.addProperty("partnerid", Store.text(seed, "merchant"));
			order.addProperty("prepayid", "wx" + now + (++i));
			order.addProperty("package", "Sign=WXPay");
			order.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
			order.addProperty("timestamp", String.valueOf(now));
			order.addProperty("sign", md5("noncestr=" + Store.text(order, "noncestr") + "&package=Sign=WXPay&partnerid="
					+ Store.text(order, "partnerid") + "&prepayid=" + Store.text(order, "prepayid") + "&timestamp=" + now));
			b.append("<p>").append(Store.text(offer, "title")).append(" (").append(size(offer.get("flow").getAsInt()))
					.append(") ").append(Store.text(offer, "price"))
					.append(" <button onclick='JimiApi.wechatpay(JSON.stringify(").append(order).append("))'>Pay with WeChat</button></p>");
		}
		b.append("<p><input id='card' placeholder='Recharge card'> <button onclick=\"JimiApi.openQrCode('onCard')\">Scan</button></p>")
				.append("<script>function onCard(text){document.getElementById('card').value=text;}</script>");
		return b.append("</body></html>").toString();
	}

	/** The order's result as WeChat Pay reported it to the app: 0 paid, anything else not paid. */
	private static String orderCenter(Req req) {
		String status = req.get("status");
		return page("My orders").append("0".equals(status) ? "<p>Payment successful.</p>"
				: "<p>Payment not completed (" + status + "). Your plan has not changed.</p>").append("</body></html>").toString();
	}

	/**
	 * The H5 mall: the user's details come RSA-encrypted with the mall's public key, which this server has no
	 * private key for; it greets a user whose details came and lists the offers.
	 */
	private String xczsMall(Req req) {
		String data = req.get("data");
		StringBuilder b = page("Mall").append(data == null || data.isEmpty() ? "<p>Open the mall from the app to sign in.</p>"
				: "<p>Signed in with your vehicle details.</p>");
		for (JsonElement e : seed.getAsJsonArray("offers")) {
			b.append("<p>").append(Store.text(e.getAsJsonObject(), "title")).append(" ").append(Store.text(e.getAsJsonObject(), "price")).append("</p>");
		}
		return b.append("</body></html>").toString();
	}

	private static StringBuilder page(String title) {
		return new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>").append(title)
				.append("</title></head><body><h3>").append(title).append("</h3>");
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", x));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
