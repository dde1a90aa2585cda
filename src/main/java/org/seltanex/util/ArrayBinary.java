package org.seltanex.util;

import java.io.ByteArrayOutputStream;

/**
 * 可変長バイナリ.
 */
public class ArrayBinary {

	/** バイナリ. **/
	private final ByteArrayOutputStream binary;

	/**
	 * コンストラクタ.
	 */
	public ArrayBinary() {
		this(512);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param size
	 *            初期サイズ.
	 */
	public ArrayBinary(final int size) {
		binary = new ByteArrayOutputStream(size);
	}

	/**
	 * 追加.
	 *
	 * @param b
	 *            追加データ.
	 */
	public void write(final byte[] b) {
		write(b, b.length);
	}

	/**
	 * 先頭から指定長を追加.
	 *
	 * @param b
	 *            追加データ.
	 * @param len
	 *            長さ.
	 */
	public void write(final byte[] b, final int len) {
		binary.write(b, 0, len);
	}

	/**
	 * データ長を取得.
	 *
	 * @return int データ長.
	 */
	public int length() {
		return binary.size();
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データ長分のコピー.
	 */
	public byte[] getBinary() {
		return binary.toByteArray();
	}
}
