package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * アトミックint.
 */
public class AtomicINT {

	/** 値. **/
	private final AtomicInteger value;

	/**
	 * コンストラクタ.
	 *
	 * @param v
	 *            初期値.
	 */
	public AtomicINT(final int v) {
		value = new AtomicInteger(v);
	}

	/**
	 * 値を取得.
	 *
	 * @return int 値.
	 */
	public int get() {
		return value.get();
	}

	/**
	 * 値を設定.
	 *
	 * @param v
	 *            値.
	 */
	public void set(final int v) {
		value.set(v);
	}

	/**
	 * 1加算.
	 *
	 * @return int 加算後の値.
	 */
	public int inc() {
		return value.incrementAndGet();
	}

	/**
	 * 加算.
	 *
	 * @param v
	 *            加算値.
	 * @return int 加算後の値.
	 */
	public int add(final int v) {
		return value.addAndGet(v);
	}

	/**
	 * 減算.
	 *
	 * @param v
	 *            減算値.
	 * @return int 減算後の値.
	 */
	public int remove(final int v) {
		return value.addAndGet(-v);
	}
}
