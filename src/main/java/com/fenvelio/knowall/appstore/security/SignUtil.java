/*
 * getReqJson writes the signature into the head first and only then serializes the whole Data, so
 * the sign field travels inside the JSON and, with encryption on, inside the cipher text.
 * Reversing the two steps would send the head's previous sign.
 */
package com.fenvelio.knowall.appstore.security;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Head;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The store's request protocol: the head is signed with MD5(i + tm + key); with need_des "true" the
 * whole JSON text is sent as Base64 of DES/ECB/PKCS5Padding under the key's first 8 bytes.
 */
public class SignUtil {

	public static String getReqJson(Data<?> data, String key, String needDes) throws Exception {
		Head head = data.getHead();
		head.setSign(sign(head.getI(), head.getTm(), key));
		String json = ascii(JSON.toJSONString(data));
		if ("true".equals(needDes)) {
			return des(json, key);
		}
		return json;
	}

	public static String sign(String i, long tm, String key) throws Exception {
		// A null i counts as empty; e.g. i "ab", tm 5 and key "k" hash the text "ab5k".
		String text = (i == null ? "" : i) + tm + key;
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff gives 0 to 255, so each byte prints as exactly two lowercase hex digits, 32
			// characters in all.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Escapes every non-ASCII character as \\uXXXX (JSON text has them only inside strings). */
	static String ascii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	static String des(String text, String key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// A key shorter than 8 UTF-8 bytes makes DESKeySpec throw, and getReqJson passes that
		// exception on.
		cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// NO_WRAP keeps the Base64 on one line with no newlines.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
