package org.seltanex.comet.httpd.engine.script.scripts;

/**
 * ページキャッシュ要素.
 */
class PageCacheChild {
	/** 破棄時間. **/
	private final long lostTime;

	/** キャッシュ内容. **/
	private final String cache;

	/**
	 * コンストラクタ.
	 *
	 * @param lostTime
	 *            破棄時間(ミリ秒)を設定します.
	 * @param cache
	 *            キャッシュ内容を設定します.
	 */
	PageCacheChild(long lostTime, String cache) {
		this.lostTime = lostTime;
		this.cache = cache;
	}

	/**
	 * 破棄時間を取得.
	 *
	 * @return long 破棄時間が返されます.
	 */
	long getLostTime() {
		return lostTime;
	}

	/**
	 * キャッシュ内容を取得.
	 *
	 * @return String キャッシュ内容が返されます.
	 */
	String getCache() {
		return cache;
	}
}
