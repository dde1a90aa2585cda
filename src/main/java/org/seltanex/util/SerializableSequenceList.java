package org.seltanex.util;

import java.io.RandomAccessFile;

/**
 * ファイル保存されるlong配列.
 * 更新は都度ファイルに書き込む.
 */
public class SerializableSequenceList {

	/** ファイル. **/
	private RandomAccessFile file = null;

	/** 値. **/
	private long[] values = null;

	/**
	 * コンストラクタ.
	 *
	 * @param length
	 *            初期長.
	 * @param name
	 *            ファイル名.
	 * @throws Exception 例外.
	 */
	public SerializableSequenceList(final int length, final String name) throws Exception {
		file = new RandomAccessFile(name, "rwd");
		final int len = (int) (file.length() / 8L);
		values = new long[Math.max(len, length)];
		for (int i = 0; i < len; i++) {
			values[i] = file.readLong();
		}
		if (len < length) {
			file.setLength(length * 8L);
		}
	}

	/**
	 * 解放.
	 */
	public synchronized void destroy() {
		if (file != null) {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		file = null;
		values = null;
	}

	/**
	 * 使用可能か.
	 *
	 * @return boolean [true]の場合、使用可能です.
	 */
	public synchronized boolean isUse() {
		return file != null;
	}

	/**
	 * 長さを取得.
	 *
	 * @return int 長さ.
	 */
	public synchronized int length() {
		return values.length;
	}

	/**
	 * 値を取得.
	 *
	 * @param no
	 *            項番.
	 * @return long 値.
	 */
	public synchronized long get(final int no) {
		return values[no];
	}

	/**
	 * 値を設定.
	 *
	 * @param no
	 *            項番.
	 * @param v
	 *            値.
	 * @throws Exception 例外.
	 */
	public synchronized void set(final int no, final long v) throws Exception {
		values[no] = v;
		file.seek(no * 8L);
		file.writeLong(v);
	}

	/**
	 * 値を1加算して取得.
	 *
	 * @param no
	 *            項番.
	 * @return long 加算後の値.
	 * @throws Exception 例外.
	 */
	public synchronized long getId(final int no) throws Exception {
		set(no, values[no] + 1L);
		return values[no];
	}

	/**
	 * 領域を追加.
	 *
	 * @param len
	 *            追加長.
	 * @throws Exception 例外.
	 */
	public synchronized void addSpace(final int len) throws Exception {
		final long[] n = new long[values.length + len];
		System.arraycopy(values, 0, n, 0, values.length);
		values = n;
		file.setLength(values.length * 8L);
	}
}
