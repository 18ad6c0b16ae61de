/*
 * One static helper; ReaderExample prints ATRs and APDU answers through it.
 */
package com.cyvanor.smartcard;

public class Utils {
	/**
	 * Two upper-case hex digits a byte, in order: {0x3B, 0x00} gives "3B00".
	 */
	public static String bytesToHexString(byte[] bytes) {
		// An empty array gives an empty string, and a null array throws NullPointerException in
		// the for-each.
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
