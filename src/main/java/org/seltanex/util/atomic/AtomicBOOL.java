package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * アトミックboolean.
 */
public class AtomicBOOL {

	/** 値. **/
	private final AtomicBoolean value;

	/**
	 * コンストラクタ.
	 *
	 * @param v
	 *            初期値.
	 */
	public AtomicBOOL(final boolean v) {
		value = new AtomicBoolean(v);
	}

	/**
	 * 値を取得.
	 *
	 * @return boolean 値.
	 */
	public boolean get() {
		return value.get();
	}

	/**
	 * 値を設定.
	 *
	 * @param v
	 *            値.
	 */
	public void set(final boolean v) {
		value.set(v);
	}
}
