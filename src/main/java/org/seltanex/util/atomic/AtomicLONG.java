package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * アトミックlong.
 */
public class AtomicLONG {

	/** 値. **/
	private final AtomicLong value;

	/**
	 * コンストラクタ.
	 *
	 * @param v
	 *            初期値.
	 */
	public AtomicLONG(final long v) {
		value = new AtomicLong(v);
	}

	/**
	 * 値を取得.
	 *
	 * @return long 値.
	 */
	public long get() {
		return value.get();
	}

	/**
	 * 値を設定.
	 *
	 * @param v
	 *            値.
	 */
	public void set(final long v) {
		value.set(v);
	}
}
