// Emergency rescue page of the replacement vendor server: takes the app's encrypted rescue request and keeps it.
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EmergencyRescue {

	/** Rescue requests by store (a reset drops them): the RSA-encrypted request as sent, Base64 text. */
	private static final Map<Store, List<String>> requests = new WeakHashMap<Store, List<String>>();

	public static void register(VendorServer s) {
		s.page("emergencyRescue", EmergencyRescue::page);
	}

	/** The requests received since the last reset. */
	public static List<String> requests(VendorServer s) {
		return requests.computeIfAbsent(s.store, st -> new ArrayList<String>());
	}

	/**
	 * The request is encrypted with the rescue centre's public key, which this server has no private key for:
	 * it checks that it is whole RSA blocks, keeps it and answers the rescue centre's page.
	 */
	private static String page(VendorServer.Req req) {
		String data = req.get("data");
		byte[] raw;
		try {
			raw = Base64.getDecoder().decode(data == null ? "" : data);
		} catch (IllegalArgumentException e) {
			raw = new byte[0];
		}
		if (raw.length == 0 || raw.length % 128 != 0) {
			return "<html><body><h3>Emergency rescue</h3><p>The request could not be read. Please call the local emergency number.</p></body></html>";
		}
		requests(req.server).add(data);
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>Emergency rescue</h3>"
				+ "<p>Your request has been received (reference " + requests(req.server).size() + "). The rescue centre will call you back.</p>"
				+ "<p>In danger, call the local emergency number.</p></body></html>";
	}
}
