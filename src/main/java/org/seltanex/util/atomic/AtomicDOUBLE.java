package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * アトミックdouble.
 */
public class AtomicDOUBLE {

	/** 値(ビット列). **/
	private final AtomicLong value;

	/**
	 * コンストラクタ.
	 *
	 * @param v
	 *            初期値.
	 */
	public AtomicDOUBLE(final double v) {
		value = new AtomicLong(Double.doubleToRawLongBits(v));
	}

	/**
	 * 値を取得.
	 *
	 * @return double 値.
	 */
	public double get() {
		return Double.longBitsToDouble(value.get());
	}

	/**
	 * 値を設定.
	 *
	 * @param v
	 *            値.
	 */
	public void set(final double v) {
		value.set(Double.doubleToRawLongBits(v));
	}
}
