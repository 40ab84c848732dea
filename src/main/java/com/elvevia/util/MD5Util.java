package com.elvevia.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits, used as a file name.
	 */
	public static String toMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
