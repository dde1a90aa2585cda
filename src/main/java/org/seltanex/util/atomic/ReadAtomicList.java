package org.seltanex.util.atomic;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 読み込み主体のアトミックリスト.
 */
public class ReadAtomicList {

	/** リスト. **/
	private final CopyOnWriteArrayList<Object> list = new CopyOnWriteArrayList<Object>();

	/**
	 * 追加.
	 *
	 * @param o
	 *            要素.
	 */
	public void add(final Object o) {
		list.add(o);
	}

	/**
	 * 取得.
	 *
	 * @param no
	 *            項番.
	 * @return Object 範囲外の場合はnull.
	 */
	public Object get(final int no) {
		try {
			return list.get(no);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * 削除.
	 *
	 * @param no
	 *            項番.
	 */
	public void remove(final int no) {
		try {
			list.remove(no);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * 数を取得.
	 *
	 * @return int 要素数.
	 */
	public int size() {
		return list.size();
	}

	/**
	 * クリア.
	 */
	public void clear() {
		list.clear();
	}
}
