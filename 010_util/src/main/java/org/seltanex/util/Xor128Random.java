package org.seltanex.util;

import java.security.SecureRandom;

/**
 * Xorshift128乱数.
 */
public class Xor128Random extends BaseRandom {

	/** 内部状態. **/
	private int x, y, z, w;

	/**
	 * コンストラクタ.
	 */
	public Xor128Random() {
		final SecureRandom s = new SecureRandom();
		x = s.nextInt();
		y = s.nextInt();
		z = s.nextInt();
		w = s.nextInt() | 1;
	}

	@Override
	public int nextInt() {
		final int t = x ^ (x << 11);
		x = y;
		y = z;
		z = w;
		return w = (w ^ (w >>> 19)) ^ (t ^ (t >>> 8));
	}
}
