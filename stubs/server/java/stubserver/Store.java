// State of the replacement vendor server: accounts, their cars and logins, loaded from the seed JSON.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed layout: {"desKey": "...", "accounts": [{"password": "...", "user": {UserInfo}, "cars": [imei, ...]}],
 * "cars": [{Car}, ...]}. JSON names of "user" and the cars are the app's UserInfo and Car field names.
 */
public class Store {

	public static class Account {
		public String password;
		public JsonObject user;
		public List<String> cars = new ArrayList<String>();

		public String id() {
			return user.get("id").getAsString();
		}
	}

	private static class Seed {
		String desKey;
		List<Account> accounts;
		List<JsonObject> cars;
	}

	/** DES key shared with the app (its KeyBean deskey). */
	public final String desKey;
	/** By account name. */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** By imei. */
	public final Map<String, JsonObject> cars = new LinkedHashMap<String, JsonObject>();
	/** Login token -> account. */
	public final Map<String, Account> tokens = new HashMap<String, Account>();
	/** The whole seed, for the domains' own keys. */
	public final JsonObject seed;
	/** Each domain's own state by domain name; made anew with the store. */
	public final Map<String, Object> domains = new HashMap<String, Object>();
	/** Verification codes sent, by account. */
	final Map<String, Accounts.Code> codes = new HashMap<String, Accounts.Code>();

	private Store(Seed seed, JsonObject raw) {
		this.seed = raw;
		desKey = seed.desKey;
		for (Account a : seed.accounts) {
			accounts.put(a.user.get("account").getAsString(), a);
		}
		for (JsonObject car : seed.cars) {
			cars.put(car.get("imei").getAsString(), car);
		}
	}

	public static Store load(String seedJsonPath) throws IOException {
		try (Reader r = Files.newBufferedReader(Paths.get(seedJsonPath), StandardCharsets.UTF_8)) {
			JsonObject raw = new Gson().fromJson(r, JsonObject.class);
			return new Store(new Gson().fromJson(raw, Seed.class), raw);
		}
	}

	/** The account whose name, e-mail or phone is key, or null. */
	public Account find(String key) {
		if (key == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (key.equals(text(a.user, "account")) || key.equals(text(a.user, "email")) || key.equals(text(a.user, "phone"))) {
				return a;
			}
		}
		return null;
	}

	public Account byId(String userId) {
		for (Account a : accounts.values()) {
			if (a.id().equals(userId)) {
				return a;
			}
		}
		return null;
	}

	public int nextUserId() {
		int max = 0;
		for (Account a : accounts.values()) {
			max = Math.max(max, Integer.parseInt(a.id()));
		}
		return max + 1;
	}

	static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}
}
