/*
 * Holds one cached file's bytes, its last-modified time and an expiry deadline that PublicCache
 * extends on each hit and the watcher thread checks.
 */
package org.seltanex.comet.httpd.engine;

import org.seltanex.util.atomic.AtomicLONG;

/**
 * publicCache情報.
 */
class PublicCacheChild {
	/**
	 * 15 minutes in milliseconds: 900000.
	 */
	private static final long DELETE_TIME = (60000 * 15);
	/**
	 * volatile so bytes replaced by the watcher thread through set are seen by request threads.
	 */
	private volatile byte[] data = null;
	private volatile long lastUpdateTime = -1L;
	private String path = null;
	/**
	 * Holds a deadline rather than the access time itself: an access at time 1000 stores 901000.
	 */
	private final AtomicLONG lastAccessTime = new AtomicLONG(-1L);

	/**
	 * コンストラクタ.
	 */
	private PublicCacheChild() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 * @param data
	 * @param lastUpdateTime
	 */
	public PublicCacheChild(final String path, final byte[] data, final long lastUpdateTime) {
		this.path = path;
		this.data = data;
		this.lastUpdateTime = lastUpdateTime;
		lastAccessTime.set(System.currentTimeMillis() + DELETE_TIME);
	}

	/**
	 * 設定.
	 * 
	 * @param data
	 * @param lastUpdateTime
	 */
	public void set(final byte[] data, final long lastUpdateTime) {
		this.data = data;
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * パスを取得.
	 * @return
	 */
	public String getPath() {
		return path;
	}

	/**
	 * データを取得.
	 * @return
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * 最終更新日を取得.
	 * @return
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * 更新.
	 */
	public void update() {
		lastAccessTime.set(System.currentTimeMillis() + DELETE_TIME);
	}

	/**
	 * 更新時間を取得.
	 * 
	 * @return
	 */
	public long getUpdateTime() {
		return lastAccessTime.get();
	}

}
