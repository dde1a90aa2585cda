/*
 * Background loop that expires persisted sessions in the MDbm store. Each pass enumerates the
 * store's keys, keeps only those that start with SessionCache.BASE_SESSION_KEY and maps each to
 * its session ID. Under that ID's lock from the shared SessionIdLock, it asks SessionCache for the
 * stored time and removes the session through SessionCache.removeSession, passing both the store
 * and the cache map. toException logs whatever Throwable it receives as a warning.
 */
package org.seltanex.session.engine;

import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.MDbmOp;
import org.seltanex.util.thread.LoopThread;

/**
 * MDbmセッション監視.
 *
 */
class MDbmSessionMonThread extends LoopThread {
	// ログ.
	private static final Log LOG = LogFactory
			.getLog(MDbmSessionMonThread.class);

	// セッションキャッシュの保持タイムアウト時間.
	private long timeout = -1L;

	// 永続化MDbm.
	private MDbmOp mdbm = null;

	// キャッシュ情報.
	private Map<String, CacheValue> cache = null;

	// セッションロック.
	private SessionIdLock idLock = null;

	/**
	 * コンストラクタ.
	 */
	private MDbmSessionMonThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param mdbm
	 * @param cache
	 * @param idLock
	 * @param timeout
	 * @throws Exception
	 */
	public MDbmSessionMonThread(final MDbmOp mdbm,
			final Map<String, CacheValue> cache, final SessionIdLock idLock,
			final long timeout) throws Exception {
		this.mdbm = mdbm;
		this.cache = cache;
		this.timeout = timeout;
		this.idLock = idLock;
		startThread();
	}

	/**
	 * スレッド破棄.
	 */
	@Override
	protected void clear() {
		mdbm = null;
		cache = null;
	}

	/**
	 * 例外通知.
	 * 
	 * @param e
	 */
	@Override
	protected void toException(Throwable e) {
		LOG.warn("## sessionMonitor-error", e);
	}

	/**
	 * super用の実行処理.
	 */
	@Override
	protected boolean execution() throws Exception {
		// An empty store means a one-second idle wait.
		if (mdbm.size() <= 0) {
			Thread.sleep(1000L);
			return false;
		}

		Enumeration<byte[]> keys = mdbm.elements();
		while (keys.hasMoreElements()) {
			// A pause of 250 ms per key bounds the load, so a pass over N keys lasts at least N
			// quarter-seconds.
			Thread.sleep(250L);
			byte[] keyBin = keys.nextElement();
			if (keyBin == null) {
				continue;
			}
			String key = new String(keyBin, "UTF8");
			keyBin = null;
			// Keys without the session prefix are skipped without taking any lock.
			if (!key.startsWith(SessionCache.BASE_SESSION_KEY)) {
				continue;
			}
			String sessionId = SessionCache.toSessionId(key);
			idLock.lock(sessionId);
			try {
				// Rechecked under the lock because the store may have been closed, or the key
				// removed, since the enumeration produced it.
				if (mdbm.isUse() && mdbm.containsKey(key)) {
					long time = SessionCache.getSessionTime(mdbm, key);
					// A negative stored time counts as expired; otherwise a time T expires once
					// now reaches T + timeout.
					if (time <= -1L || time + this.timeout <= System.currentTimeMillis()) {
						SessionCache.removeSession(mdbm, cache, sessionId);
						LOG.info(new StringBuilder("## 永続化セッション[").append(sessionId)
								.append("]を削除しました").toString());
					}
				}
			} finally {
				idLock.unlock(sessionId);
			}
		}
		Thread.sleep(250L);
		return false;
	}
}
