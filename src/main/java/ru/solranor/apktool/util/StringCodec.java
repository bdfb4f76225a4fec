/*
 * Converts between text and Base64 with android.util.Base64. encode emits a single unwrapped line.
 * decode strips whitespace and checks the alphabet and padding with a regular expression before
 * decoding.
 */
package ru.solranor.apktool.util;

import android.util.Base64;

/**
 * Converter type 0: text and its Base64 form (UTF-8). Both return null when the text cannot be
 * converted.
 */
public class StringCodec {

	public static String encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Line breaks and spaces in the input are skipped; anything else outside the alphabet, or a
	 * broken padding, fails.
	 */
	public static String decode(String text) {
		text = text.replaceAll("\\s", "");
		// Requires whole groups of four with padding only at the end, so "abc" (three characters)
		// or "ab=c" return null here.
		if (!text.matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
			return null;
		}
		try {
			return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

}
