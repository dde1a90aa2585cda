/*
 * Represents a session base record as its last modification time plus a list of child keys stored
 * as UTF-8 bytes. The binary layout is an 8-byte time, a 4-byte count, and then for each key a
 * 4-byte length followed by its bytes. The byte-array constructor decodes this layout and toBinary
 * encodes it. Lookups compare the stored bytes one by one.
 */
package org.seltanex.session.engine;

import java.util.ArrayList;

import org.seltanex.util.ConvertParam;

/**
 * セッションチャイルド情報.
 */
class SessionChild {
	private long lastMod = -1L;
	private ArrayList<byte[]> child = null;

	/**
	 * コンストラクタ.
	 */
	public SessionChild() {
		lastMod = System.currentTimeMillis();
		child = new ArrayList<byte[]>();
	}

	/**
	 * 2進展開.
	 *
	 * @param bin
	 */
	public SessionChild(byte[] bin) throws Exception {
		int p = 0;
		long time = ConvertParam.convertLong(p, bin);
		p += 8;
		int len = ConvertParam.convertInt(p, bin);
		p += 4;
		int strLen;
		byte[] b;
		ArrayList<byte[]> lst = new ArrayList<byte[]>();
		for (int i = 0; i < len; i++) {
			strLen = ConvertParam.convertInt(p, bin);
			p += 4;
			// Entries of length zero still consume their 4-byte length but are not kept, so the
			// list can be shorter than the stored count.
			if (strLen > 0) {
				b = new byte[strLen];
				System.arraycopy(bin, p, b, 0, strLen);
				p += strLen;
				lst.add(b);
			}
		}
		lastMod = time;
		child = lst;
	}

	@Override
	protected void finalize() {
		destroy();
	}

	/**
	 * オブジェクトを破棄.
	 */
	public void destroy() {
		lastMod = -1L;
		child = null;
	}

	/**
	 * 最終更新時間を取得.
	 *
	 * @return long
	 */
	public long lastMod() {
		return lastMod;
	}

	/**
	 * 時間を現在時間に変更.
	 */
	public void update() {
		lastMod = System.currentTimeMillis();
	}

	/**
	 * 指定のキーが含まれているか判別.
	 *
	 * @param key
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean containsKey(String key) {
		try {
			// A null key, or an encoding failure, is caught and reported as false.
			return containsKey(key.getBytes("UTF8"));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 指定バイナリ情報が含まれているか判別.
	 *
	 * @param key
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean containsKey(byte[] key) {
		if (search(key) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 文字情報を検索.
	 *
	 * @param key
	 * @return int 0以上の場合、対象のindexが返ります.
	 */
	public int search(String key) {
		try {
			// A null key, or an encoding failure, is caught and reported as -1.
			return search(key.getBytes("UTF8"));
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * 指定バイナリ情報を検索.
	 *
	 * @param key
	 * @return int 0以上の場合、対象のindexが返ります.
	 */
	public int search(byte[] key) {
		// A linear scan that compares lengths first and then bytes, returning the first matching
		// index.
		int i, j, klen = key.length;
		int len = child.size();
		byte[] x;
		boolean flg;
		for (i = 0; i < len; i++) {
			x = child.get(i);
			if (x.length == klen) {
				flg = true;
				for (j = 0; j < klen; j++) {
					if (x[j] != key[j]) {
						flg = false;
						break;
					}
				}
				if (flg) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 子供の情報を取得.
	 *
	 * @return ArrayList
	 */
	public ArrayList<byte[]> getChild() {
		return child;
	}

	/**
	 * 親情報を2進変換.
	 * 
	 * @return byte[]
	 */
	public byte[] toBinary() throws Exception {
		int len = child.size();
		// The 12-byte header holds the time and the count. For example, the keys "a" and "bc" give
		// 12 + (4+1) + (4+2) = 23 bytes.
		int i, max = 12;
		byte[] b;
		for (i = 0; i < len; i++) {
			b = child.get(i);
			max += 4 + b.length;
		}
		byte[] ret = new byte[max];
		int p = 0;
		ConvertParam.convertLong(ret, p, lastMod);
		p += 8;
		ConvertParam.convertInt(ret, p, len);
		p += 4;
		int strLen;
		for (i = 0; i < len; i++) {
			b = child.get(i);
			strLen = b.length;
			ConvertParam.convertInt(ret, p, strLen);
			p += 4;
			System.arraycopy(b, 0, ret, p, strLen);
			p += strLen;
		}
		return ret;
	}
}
