package org.seltanex.util;

/**
 * OS判別.
 */
public final class Os {

	/** Windows. **/
	public static final int WINDOWS = 33;

	/** Windows以外. **/
	public static final int OTHER = 0;

	// シングルトン.
	private static final Os SNGL = new Os();

	/** OS種別. **/
	private final int os;

	private Os() {
		os = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? WINDOWS : OTHER;
	}

	/**
	 * インスタンス取得.
	 *
	 * @return Os インスタンス.
	 */
	public static final Os getInstance() {
		return SNGL;
	}

	/**
	 * OS種別を取得.
	 *
	 * @return int OS種別(33=Windows).
	 */
	public int getOS() {
		return os;
	}

	/**
	 * 指定OSか.
	 *
	 * @param type
	 *            OS種別.
	 * @return boolean [true]の場合、指定OSです.
	 */
	public boolean isOs(final int type) {
		return os == type;
	}
}
