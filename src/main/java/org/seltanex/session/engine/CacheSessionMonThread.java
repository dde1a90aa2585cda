/*
 * Background loop that evicts entries from the shared session cache map once they are empty or
 * have been idle for at least timeout milliseconds. Each pass walks the map's keys, holding the
 * per-ID lock from the shared SessionIdLock around the read and removal so they do not interleave
 * with other holders of that lock on the same ID. The constructor starts the thread, so the map
 * and lock must be ready before it is built.
 */
package org.seltanex.session.engine;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * セッションキャッシュ監視.
 * 
 * 
 */
class CacheSessionMonThread extends LoopThread {
	// ログ.
	private static final Log LOG = LogFactory
			.getLog(CacheSessionMonThread.class);

	// セッションキャッシュの保持タイムアウト時間.
	private long timeout = -1L;

	// キャッシュ情報.
	private Map<String, CacheValue> map = null;

	// セッションロック.
	private SessionIdLock idLock = null;

	/**
	 * コンストラクタ.
	 */
	private CacheSessionMonThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param map
	 * @param idLock
	 * @param timeout
	 * @throws Exception
	 */
	public CacheSessionMonThread(final Map<String, CacheValue> map,
			final SessionIdLock idLock, final long timeout) throws Exception {
		this.map = map;
		this.timeout = timeout;
		this.idLock = idLock;
		startThread();
	}

	/**
	 * スレッド破棄.
	 */
	@Override
	protected void clear() {
		map = null;
	}

	/**
	 * super用の実行処理.
	 */
	@Override
	protected boolean execution() throws Exception {
		if (map.size() <= 0) {
			Thread.sleep(1000L);
			return false;
		}
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			// The 250 ms pause comes before every key, so a pass over 40 entries takes at least 10
			// seconds plus the closing 250 ms.
			Thread.sleep(250L);
			String key = keys.next();
			idLock.lock(key);
			try {
				CacheValue val = map.get(key);
				// A value last touched at T expires once now reaches T + timeout; with timeout
				// 60000 and T 1000 it is removed on the first visit at or after 61000.
				if (val == null || val.size() <= 0
						|| val.getLastTime() + timeout <= System
								.currentTimeMillis()) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder("## キャッシュセッション[")
								.append(key).append("]を削除しました").toString());
					}
					// Removing through the key iterator deletes the entry from the backing map
					// itself.
					keys.remove();
				}
			} finally {
				idLock.unlock(key);
			}
		}
		Thread.sleep(250L);
		return false;
	}
}
