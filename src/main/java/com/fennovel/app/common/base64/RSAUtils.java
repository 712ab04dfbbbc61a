/*
 * Encrypts data with an RSA public key supplied as a Base64 X.509 key, splitting the plaintext
 * into chunks that each fit one PKCS#1 v1.5 block and joining the ciphertexts.
 */
package com.fennovel.app.common.base64;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密（PKCS#1 v1.5），长数据分块加密
 */
public class RSAUtils {
    /**
     * @param data      明文
     * @param publicKey Base64 的 X.509 公钥
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 每块最多 密钥字节数-11
        int block = (key.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk yields one modulus-sized ciphertext, so 500 bytes under a 2048-bit key become
        // chunks of 245, 245 and 10 bytes and 768 output bytes; empty input gives an empty array.
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }
}
