package org.seltanex.util;

import java.security.SecureRandom;

/**
 * Xorshift128乱数.
 */
public class Xor128Random extends BaseRandom {

	/** 初期値の生成元(リクエスト毎に生成しないよう共有). **/
	private static final SecureRandom SEED = new SecureRandom();

	/** 内部状態. **/
	private int x, y, z, w;

	/**
	 * コンストラクタ.
	 */
	public Xor128Random() {
		x = SEED.nextInt();
		y = SEED.nextInt();
		z = SEED.nextInt();
		w = SEED.nextInt() | 1;
	}

	/** 乱数を取得. **/
	@Override
	public int nextInt() {
		final int t = x ^ (x << 11);
		x = y;
		y = z;
		z = w;
		return w = (w ^ (w >>> 19)) ^ (t ^ (t >>> 8));
	}
}
