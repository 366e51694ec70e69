/*
 * Builds a new Cipher on each call, so no cipher state is kept between calls. ECB uses no IV, so
 * the same text always gives the same output.
 */
package com.torveto.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the request "key" and the Wi-Fi MAC list for the server: AES/ECB/PKCS5Padding with the
 * fixed key below over the UTF-8 text, given as standard Base64 without line breaks. The server
 * decrypts it with the same key.
 */
public class iqsecurt {

	private static final String KEY = "IQksKey_20121201";

	public String getEncryptData(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
