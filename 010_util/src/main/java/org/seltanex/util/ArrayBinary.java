package org.seltanex.util;

import java.util.Arrays;

/**
 * 可変長バイナリ.
 */
public class ArrayBinary {

	/** バイナリ. **/
	private byte[] binary;

	/** データ長. **/
	private int length = 0;

	/**
	 * コンストラクタ.
	 */
	public ArrayBinary() {
		this(512);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param size 初期サイズ.
	 */
	public ArrayBinary(final int size) {
		binary = new byte[size <= 0 ? 512 : size];
	}

	/**
	 * 追加.
	 *
	 * @param b 追加データ.
	 */
	public void write(final byte[] b) {
		write(b, b.length);
	}

	/**
	 * 先頭から指定長を追加.
	 *
	 * @param b 追加データ.
	 * @param len 長さ.
	 */
	public void write(final byte[] b, final int len) {
		if (length + len > binary.length) {
			binary = Arrays.copyOf(binary, Math.max(binary.length * 2, length + len));
		}
		System.arraycopy(b, 0, binary, length, len);
		length += len;
	}

	/**
	 * データ長を取得.
	 *
	 * @return int データ長.
	 */
	public int length() {
		return length;
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データ長分のコピー.
	 */
	public byte[] getBinary() {
		return Arrays.copyOf(binary, length);
	}
}
