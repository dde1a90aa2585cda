package org.seltanex.util;

/**
 * ランダムID生成.
 */
public class RandomId {

	/** 使用文字. **/
	private static final char[] CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
			.toCharArray();

	/** ID長. **/
	private final int length;

	/**
	 * コンストラクタ.
	 *
	 * @param length
	 *            ID長.
	 */
	public RandomId(final int length) {
		this.length = length;
	}

	/**
	 * IDを取得.
	 *
	 * @param random
	 *            乱数.
	 * @return String 英数字のID.
	 */
	public String get(final BaseRandom random) {
		final char[] ret = new char[length];
		for (int i = 0; i < length; i++) {
			ret[i] = CODE[(random.nextInt() >>> 1) % CODE.length];
		}
		return new String(ret);
	}
}
