/*
 * Stand-in for the kObjects Base64 codec (no registry serves it): the members the MIDlet calls,
 * written from its callers. Standard alphabet; the encoder ends a line with CRLF after every
 * 60 output characters.
 */
package org.kobjects.base64;

public class Base64 {

	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Encodes len bytes of data from start, appending to out when it is given. Only a call with
	 * end set pads a partial last group with '='.
	 */
	public static String encode(byte[] data, int start, int len, StringBuffer out, boolean end) {
		StringBuffer sb = out != null ? out : new StringBuffer(len * 4 / 3 + len / 22 + 4);
		int stop = start + len;
		int line = 0;
		for (int i = start; i < stop; i += 3) {
			int n = stop - i;
			int group = (data[i] & 0xff) << 16;
			if (n > 1) group |= (data[i + 1] & 0xff) << 8;
			if (n > 2) group |= data[i + 2] & 0xff;
			for (int k = 0; k < 4; k++) {
				if (k <= n) {
					sb.append(ALPHABET.charAt((group >> (18 - 6 * k)) & 0x3f));
				} else if (end) {
					sb.append('=');
				} else {
					continue;
				}
				if (++line == 60) {
					sb.append("\r\n");
					line = 0;
				}
			}
		}
		return sb.toString();
	}

	/** Decodes Base64 text; characters outside the alphabet (line breaks, padding) are skipped. */
	public static byte[] decode(String text) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(text.length() * 3 / 4);
		int group = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			int v = ALPHABET.indexOf(text.charAt(i));
			if (v < 0) continue;
			group = (group << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((group >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
