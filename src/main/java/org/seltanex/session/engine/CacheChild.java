package org.seltanex.session.engine;

/**
 * キャッシュセッションの要素.
 */
class CacheChild {

	/** キー. **/
	private final String key;

	/** 要素値. **/
	private volatile byte[] value;

	/**
	 * コンストラクタ.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            要素値を設定します.
	 */
	protected CacheChild(String key, byte[] value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * キーを取得.
	 * 
	 * @return String キーが返されます.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 要素値を取得.
	 * 
	 * @return byte[] 要素値が返されます.
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * 要素値を設定.
	 * 
	 * @param value
	 *            要素値を設定します.
	 */
	public void setValue(byte[] value) {
		this.value = value;
	}
}
