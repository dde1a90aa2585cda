/*
 * Formats bytes as two-digit lowercase hex, sixteen per line, separated by spaces.
 */
package org.seltanex.util;

/**
 * バイナリユーティリティ.
 */
public final class BinaryUtil {

	private BinaryUtil() {
	}

	/**
	 * バイナリを16進ダンプ文字列に変換.
	 *
	 * @param b
	 *            バイナリ.
	 * @return String 16進ダンプ(1行16バイト).
	 */
	public static final String toString(final byte[] b) {
		final StringBuilder buf = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				buf.append((i % 16) == 0 ? "\n" : " ");
			}
			// Masking with 0xff keeps negative bytes to two digits: -1 prints ff.
			buf.append(String.format("%02x", b[i] & 0xff));
		}
		return buf.toString();
	}
}
