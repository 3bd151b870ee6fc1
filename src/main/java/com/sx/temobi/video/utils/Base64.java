/*
 * Base64 helpers backed by android.util.Base64. Null input gives null output, and decode errors
 * are reported as UnsupportedEncodingException, the same checked type the encoder declares.
 */
package com.sx.temobi.video.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 without line breaks, with commons-codec's method names.
 */
public class Base64 {

	public static String encodeBase64String(byte[] data) throws UnsupportedEncodingException {
		if (data == null) {
			return null;
		}
		// NO_WRAP gives one line without newlines. The encoded text is pure ASCII, so US-ASCII
		// decodes it losslessly.
		return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP), "US-ASCII");
	}

	/**
	 * Inverse of encodeBase64String. Malformed input is reported as UnsupportedEncodingException.
	 */
	public static byte[] decodeBase64(String s) throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}
		try {
			return android.util.Base64.decode(s.getBytes("US-ASCII"), android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// The Android decoder signals bad input with IllegalArgumentException, which is
			// converted here into the declared checked exception.
			throw new UnsupportedEncodingException("bad base64: " + e.getMessage());
		}
	}
}
