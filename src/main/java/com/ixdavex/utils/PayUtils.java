/*
 * Signs a payment request by hashing its parameters joined as one string.
 */
package com.ixdavex.utils;

import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;

public class PayUtils {

	/**
	 * WeChat Pay (v2) signature: the params joined "k=v&k=v..." in the order given, SHA-1, lower-case hex.
	 */
	public static String genSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			// There is no separator before the first pair, so the params a=1 and b=2 give
			// "a=1&b=2". Names and values are neither sorted nor escaped here.
			if (i > 0)
				sb.append('&');
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff turns each byte into 0 to 255, so negative bytes print as two
				// digits and 20 bytes become 40 characters.
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// If SHA-1 or UTF-8 fails, the caller gets null instead of a signature.
			return null;
		}
	}
}
