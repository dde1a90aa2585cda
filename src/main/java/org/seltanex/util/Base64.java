package org.seltanex.util;

/**
 * Base64変換.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Base64文字列をデコード.
	 *
	 * @param s
	 *            Base64文字列.
	 * @return byte[] デコード結果.
	 */
	public static final byte[] decode(final String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
