package org.seltanex.util;

import java.util.Arrays;

/**
 * オブジェクト配列.
 */
public class ObjectArray {

	/** 配列. **/
	private Object[] objects = new Object[16];

	/** 要素数. **/
	private int length = 0;

	/**
	 * 追加.
	 *
	 * @param o
	 *            要素.
	 */
	public void add(final Object o) {
		if (length >= objects.length) {
			objects = Arrays.copyOf(objects, objects.length * 2);
		}
		objects[length++] = o;
	}

	/**
	 * 要素数を取得.
	 *
	 * @return int 要素数.
	 */
	public int size() {
		return length;
	}

	/**
	 * 昇順ソート(要素はComparable).
	 */
	public void sort() {
		Arrays.sort(objects, 0, length);
	}

	/**
	 * 内部配列を取得(長さは要素数以上).
	 *
	 * @return Object[] 内部配列.
	 */
	public Object[] getObjects() {
		return objects;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		Arrays.fill(objects, 0, length, null);
		length = 0;
	}
}
