package org.seltanex.util;

import java.util.Arrays;

/**
 * 位置指定可能なバイナリバッファ.
 */
public class BinaryBuffer {

	/** バイナリ. **/
	private byte[] binary = new byte[512];

	/** 現在位置. **/
	private int position = 0;

	/**
	 * 位置を設定. 範囲外の場合は0埋めで拡張.
	 *
	 * @param p
	 *            位置.
	 */
	public void position(final int p) {
		ensure(p);
		position = p;
	}

	/**
	 * 位置を取得.
	 *
	 * @return int 位置.
	 */
	public int position() {
		return position;
	}

	/**
	 * 1バイト書き込み.
	 *
	 * @param b
	 *            書き込む値(下位8ビット).
	 */
	public void write(final int b) {
		ensure(position + 1);
		binary[position++] = (byte) b;
	}

	/**
	 * 書き込み(上書き).
	 *
	 * @param b
	 *            書き込むデータ.
	 */
	public void write(final byte[] b) {
		ensure(position + b.length);
		System.arraycopy(b, 0, binary, position, b.length);
		position += b.length;
	}

	/**
	 * 先頭から指定長を取得.
	 *
	 * @param len
	 *            長さ.
	 * @return byte[] データ.
	 */
	public byte[] getBinary(final int len) {
		return Arrays.copyOf(binary, len);
	}

	/** 容量確保. **/
	private void ensure(final int len) {
		if (len > binary.length) {
			binary = Arrays.copyOf(binary, Math.max(binary.length * 2, len));
		}
	}
}
