/*
 * Holds one cached value and the time it was last read, so outside code can compare
 * getLastAccessTime with the clock and drop stale entries with clearValue; -1 marks an entry that
 * expiry checks should pass over.
 */
package org.seltanex.comet.httpd.engine.script.dao;

/**
 * 一定時間アクセスが無い場合に値が破棄されるマスタキャッシュ要素.
 */
public class MasterCacheChild {
	/** 値. **/
	private volatile Object value;
	/** 最終アクセス時間(-1の場合は破棄対象外). **/
	private volatile long lastAccessTime;

	/**
	 * コンストラクタ.
	 *
	 * @param value
	 *            値を設定します.
	 */
	public MasterCacheChild(Object value) {
		this.value = value;
		// A null value starts at -1, so it is never counted as expired.
		this.lastAccessTime = (value == null) ? -1L : System.currentTimeMillis();
	}

	/**
	 * 値を取得(最終アクセス時間を更新).
	 *
	 * @return Object 値が返されます(破棄済みの場合はnull).
	 */
	public Object getValue() {
		Object ret = value;
		if (ret != null) {
			// Only a live value refreshes the time; after clearValue, reads return null and the
			// time stays at -1.
			lastAccessTime = System.currentTimeMillis();
		}
		return ret;
	}

	/**
	 * 値を破棄.
	 */
	public void clearValue() {
		value = null;
		lastAccessTime = -1L;
	}

	/**
	 * 最終アクセス時間を取得.
	 *
	 * @return long 最終アクセス時間が返されます(-1の場合は破棄対象外).
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}
}
