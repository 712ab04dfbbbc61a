// User group of the replacement vendor server: logins, verification codes (printed to the log in place of SMS or mail), passwords.
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import stubserver.VendorServer.ApiError;
import stubserver.VendorServer.Req;

public class Accounts {

	public static final int ERR_PASSWORD = 1001;
	public static final int ERR_EXISTS = 1002;
	public static final int ERR_NO_ACCOUNT = 1003;
	public static final int ERR_CODE = 1004;

	private static final long CODE_LIFE_MS = 10 * 60 * 1000L;

	static class Code {
		final String code;
		final long expires;

		Code(String code, long expires) {
			this.code = code;
			this.expires = expires;
		}
	}

	private final VendorServer server;
	private final SecureRandom random = new SecureRandom();

	private Accounts(VendorServer server) {
		this.server = server;
	}

	public static void register(VendorServer s) {
		Accounts a = new Accounts(s);
		s.on("User", "login", a::login);
		s.on("User", "getRegisterVerify", a::getRegisterVerify);
		s.on("User", "sendEmailOrPhoneVaidCode", a::sendEmailOrPhoneVaidCode);
		s.on("User", "checkVerifyCode", a::checkVerifyCode);
		s.on("User", "checkEmail", a::checkEmail);
		s.on("User", "setUserInfo", a::setUserInfo);
		s.on("User", "register", a::register);
		s.on("User", "resetPassword", a::resetPassword);
		s.on("User", "updatePassword", a::updatePassword);
	}

	/** account and password arrive DES-encrypted with the shared key. */
	private Object login(Req req) {
		String account = decrypt(req.need("account"));
		String password = decrypt(req.need("password"));
		Store.Account a = server.store.find(account);
		if (a == null || password == null || !password.equals(a.password)) {
			throw new ApiError(ERR_PASSWORD, "Wrong account or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		server.store.tokens.put(token, a);
		a.user.addProperty("loginToken", token);
		return a.user;
	}

	private Object getRegisterVerify(Req req) {
		String account = req.need("account").trim();
		if (server.store.find(account) != null) {
			throw new ApiError(ERR_EXISTS, "This account already exists");
		}
		sendCode(account);
		return null;
	}

	private Object sendEmailOrPhoneVaidCode(Req req) {
		String account = req.need("account").trim();
		if (server.store.find(account) == null) {
			throw new ApiError(ERR_NO_ACCOUNT, "No such account");
		}
		sendCode(account);
		return null;
	}

	private Object checkVerifyCode(Req req) {
		checkCode(req.need("account").trim(), req.need("code"));
		return null;
	}

	/** The address that the reset code goes to: the account's e-mail, or its phone when it has none. */
	private Object checkEmail(Req req) {
		Store.Account a = server.store.find(req.need("account").trim());
		if (a == null) {
			throw new ApiError(ERR_NO_ACCOUNT, "No such account");
		}
		String to = Store.text(a.user, "email");
		JsonObject info = new JsonObject();
		info.addProperty("email", to == null || to.isEmpty() ? Store.text(a.user, "phone") : to);
		return info;
	}

	private Object setUserInfo(Req req) {
		Store.Account a = req.user();
		for (String field : new String[]{"name", "email", "phone"}) {
			String v = req.get(field);
			if (v != null && !v.isEmpty()) {
				a.user.addProperty(field, v);
			}
		}
		return null;
	}

	/** pwd arrives DES-encrypted; the account is made only with a valid code. */
	private Object register(Req req) {
		String account = req.need("account").trim();
		String pwd = decrypt(req.need("pwd"));
		if (server.store.find(account) != null) {
			throw new ApiError(ERR_EXISTS, "This account already exists");
		}
		checkCode(account, req.need("code"));
		needPassword(pwd);
		server.store.codes.remove(account);
		Store.Account a = new Store.Account();
		a.password = pwd;
		a.user = new JsonObject();
		a.user.addProperty("id", String.valueOf(server.store.nextUserId()));
		a.user.addProperty("account", account);
		a.user.addProperty("name", account);
		a.user.addProperty(account.contains("@") ? "email" : "phone", account);
		a.user.addProperty("type", "3");
		a.user.addProperty("isExperience", "0");
		a.user.addProperty("status", "1");
		a.user.addProperty("enabledFlag", "1");
		a.user.addProperty("googleMapKey", "");
		server.store.accounts.put(account, a);
		System.out.println("[stubserver] registered account " + account);
		return null;
	}

	private Object resetPassword(Req req) {
		String account = req.need("account").trim();
		String pwd = decrypt(req.need("pwd"));
		Store.Account a = server.store.find(account);
		if (a == null) {
			throw new ApiError(ERR_NO_ACCOUNT, "No such account");
		}
		checkCode(account, req.need("code"));
		needPassword(pwd);
		server.store.codes.remove(account);
		a.password = pwd;
		return null;
	}

	private Object updatePassword(Req req) {
		Store.Account a = req.user();
		String oldPwd = decrypt(req.need("oldPwd"));
		String newPwd = decrypt(req.need("newPwd"));
		if (!a.password.equals(oldPwd)) {
			throw new ApiError(ERR_PASSWORD, "Wrong password");
		}
		needPassword(newPwd);
		a.password = newPwd;
		return null;
	}

	/** The code last sent to account (what its SMS or mail would show), or null. */
	public static String sentCode(VendorServer s, String account) {
		Code c = s.store.codes.get(account);
		return c == null ? null : c.code;
	}

	private void sendCode(String account) {
		String code = String.format("%06d", random.nextInt(1000000));
		server.store.codes.put(account, new Code(code, System.currentTimeMillis() + CODE_LIFE_MS));
		System.out.println("[stubserver] verification code for " + account + ": " + code + " (valid 10 minutes)");
	}

	private void checkCode(String account, String code) {
		Code c = server.store.codes.get(account);
		if (c == null || System.currentTimeMillis() > c.expires || !c.code.equals(code.trim())) {
			throw new ApiError(ERR_CODE, "Wrong or expired verification code");
		}
	}

	private static void needPassword(String pwd) {
		if (pwd == null || pwd.isEmpty()) {
			throw new ApiError(VendorServer.ERR_PARAM, "The password could not be read");
		}
	}

	/** DES/ECB/PKCS5Padding over the key's first 8 bytes, Base64 text; null when it can't be read. */
	private String decrypt(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			byte[] key = Arrays.copyOf(server.store.desKey.getBytes(StandardCharsets.UTF_8), 8);
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
