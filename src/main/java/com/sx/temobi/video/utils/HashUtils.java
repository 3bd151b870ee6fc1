/*
 * Computes MD5 of a string's UTF-8 bytes and renders the 16-byte digest as 32 lowercase hex
 * characters, two per byte, via a lookup table.
 */
package com.sx.temobi.video.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits; null counts as "".
	 */
	public static String md5(String s) {
		if (s == null) {
			s = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes(Charset.forName("UTF-8")));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Bytes are signed, so the & 0x0f is needed: for 0xff (-1), -1 >> 4 is still -1,
				// and masking gives 15, which maps to 'f'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform provides MD5
			throw new IllegalStateException(e);
		}
	}
}
