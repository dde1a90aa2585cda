package org.seltanex.util;

/**
 * 乱数.
 */
public abstract class BaseRandom {

	/**
	 * 乱数を取得.
	 *
	 * @return int 乱数.
	 */
	public abstract int nextInt();
}
