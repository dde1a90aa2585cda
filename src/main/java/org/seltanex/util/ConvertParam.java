package org.seltanex.util;

/**
 * バイナリ変換(ビッグエンディアン).
 */
public final class ConvertParam {

	private ConvertParam() {
	}

	/**
	 * intをバイナリ変換.
	 *
	 * @param v
	 *            値.
	 * @return byte[] 4バイト.
	 */
	public static final byte[] convertInt(final int v) {
		final byte[] ret = new byte[4];
		convertInt(ret, 0, v);
		return ret;
	}

	/**
	 * intを指定位置に書き込み.
	 *
	 * @param b
	 *            書き込み先.
	 * @param off
	 *            位置.
	 * @param v
	 *            値.
	 */
	public static final void convertInt(final byte[] b, final int off, final int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	/**
	 * 指定位置のintを取得.
	 *
	 * @param off
	 *            位置.
	 * @param b
	 *            バイナリ.
	 * @return int 値.
	 */
	public static final int convertInt(final int off, final byte[] b) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/**
	 * longをバイナリ変換.
	 *
	 * @param v
	 *            値.
	 * @return byte[] 8バイト.
	 */
	public static final byte[] convertLong(final long v) {
		final byte[] ret = new byte[8];
		convertLong(ret, 0, v);
		return ret;
	}

	/**
	 * longを指定位置に書き込み.
	 *
	 * @param b
	 *            書き込み先.
	 * @param off
	 *            位置.
	 * @param v
	 *            値.
	 */
	public static final void convertLong(final byte[] b, final int off, final long v) {
		convertInt(b, off, (int) (v >>> 32));
		convertInt(b, off + 4, (int) v);
	}

	/**
	 * 指定位置のlongを取得.
	 *
	 * @param off
	 *            位置.
	 * @param b
	 *            バイナリ.
	 * @return long 値.
	 */
	public static final long convertLong(final int off, final byte[] b) {
		return ((long) convertInt(off, b) << 32) | (convertInt(off + 4, b) & 0xffffffffL);
	}

	/**
	 * 指定位置のshortを取得.
	 *
	 * @param off
	 *            位置.
	 * @param b
	 *            バイナリ.
	 * @return short 値.
	 */
	public static final short convertShort(final int off, final byte[] b) {
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	/**
	 * doubleをバイナリ変換.
	 * 先頭2バイトは続くデータ長(8).
	 *
	 * @param v
	 *            値.
	 * @return byte[] 10バイト.
	 */
	public static final byte[] convertDouble(final double v) {
		final byte[] ret = new byte[10];
		ret[1] = 8;
		convertLong(ret, 2, Double.doubleToLongBits(v));
		return ret;
	}

	/**
	 * floatをバイナリ変換.
	 * 先頭2バイトは続くデータ長(4).
	 *
	 * @param v
	 *            値.
	 * @return byte[] 6バイト.
	 */
	public static final byte[] convertFloat(final float v) {
		final byte[] ret = new byte[6];
		ret[1] = 4;
		convertInt(ret, 2, Float.floatToIntBits(v));
		return ret;
	}

	/**
	 * 指定位置のDoubleを取得.
	 *
	 * @param off
	 *            位置(長さ情報の先頭).
	 * @param b
	 *            バイナリ.
	 * @return Double 値.
	 */
	public static final Double convertDoubleObject(final int off, final byte[] b) {
		return Double.longBitsToDouble(convertLong(off + 2, b));
	}

	/**
	 * 指定位置のFloatを取得.
	 *
	 * @param off
	 *            位置(長さ情報の先頭).
	 * @param b
	 *            バイナリ.
	 * @return Float 値.
	 */
	public static final Float convertFloatObject(final int off, final byte[] b) {
		return Float.intBitsToFloat(convertInt(off + 2, b));
	}
}
