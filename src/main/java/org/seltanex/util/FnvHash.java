package org.seltanex.util;

/**
 * FNVハッシュ.
 */
public final class FnvHash {

	private FnvHash() {
	}

	/**
	 * FNV-1a(32bit)ハッシュを取得.
	 *
	 * @param b
	 *            対象バイナリ.
	 * @return int ハッシュ値.
	 */
	public static final int fnv32a(final byte[] b) {
		int h = 0x811c9dc5;
		for (int i = 0; i < b.length; i++) {
			h ^= (b[i] & 0xff);
			h *= 0x01000193;
		}
		return h;
	}
}
