// Stands in for the app's missing DES helper: DES/ECB/PKCS5Padding over the key's first 8 bytes, Base64 text.
package com.fennovel.app.common;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Des {
	private final byte[] mKey;

	public Des(String key) {
		mKey = Arrays.copyOf(key.getBytes(java.nio.charset.Charset.forName("UTF-8")), 8);
	}

	/**
	 * 加密：UTF-8 明文 -> DES -> Base64（不换行）
	 */
	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(mKey)));
		byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
