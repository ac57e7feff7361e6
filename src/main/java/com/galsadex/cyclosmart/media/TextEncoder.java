/*
 * Hex-encodes text one UTF-16 unit at a time; an empty string gives "".
 */
package com.galsadex.cyclosmart.media;

import android.content.Context;

/**
 * Writes text as its UTF-16 code units, four upper-case hex digits each: "Hi" gives "00480069".
 */
public class TextEncoder {
	public static String encode(Context context, String text) {
		StringBuilder hex = new StringBuilder();
		for(int i = 0; i < text.length(); i++) {
			// A character outside the BMP takes two groups, one per surrogate.
			hex.append(String.format("%04X", (int) text.charAt(i)));
		}
		return hex.toString();
	}
}
