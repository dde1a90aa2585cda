package org.seltanex.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * グローバル管理オブジェクト.
 */
public final class GlobalManager {

	// シングルトン.
	private static final GlobalManager SNGL = new GlobalManager();

	/** 管理情報. **/
	private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

	private GlobalManager() {
	}

	/**
	 * インスタンス取得.
	 *
	 * @return GlobalManager インスタンス.
	 */
	public static final GlobalManager getInstance() {
		return SNGL;
	}

	/**
	 * 値を取得.
	 *
	 * @param key
	 *            キー名.
	 * @return Object 値. 存在しない場合はnull.
	 */
	public static final Object getValue(final String key) {
		return SNGL.get(key);
	}

	/**
	 * 値を取得.
	 *
	 * @param key
	 *            キー名.
	 * @return Object 値. 存在しない場合はnull.
	 */
	public Object get(final String key) {
		return map.get(key);
	}

	/**
	 * 値を設定. nullの場合は削除.
	 *
	 * @param key
	 *            キー名.
	 * @param value
	 *            値.
	 */
	public void put(final String key, final Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}
}
