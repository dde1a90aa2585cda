/*
 * Issues new session IDs and remembers each one for TIMEOUT, 30 seconds, in a concurrent map, so
 * an ID counts as existing before anything has been stored for it. createSessionKey draws random
 * IDs until one is in neither this map nor the SessionCache. CreateSessionMonThread, started in
 * the constructor, drops entries older than TIMEOUT, and containsKey resets an entry's time on
 * each hit. destroy stops the thread and clears the state, after which isUse is false.
 */
package org.seltanex.session.engine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.util.BaseRandom;
import org.seltanex.util.RandomId;

/**
 * 生成したセッションを一定時間保持.
 * 
 *
 */
class CreateSession {
	// セッション生成された保持時間.
	private static final long TIMEOUT = 1000 * 30;

	// 生成セッション.
	private Map<String, Long> map = null;

	// セッション保持情報.
	private SessionCache cacheSession = null;

	// セッション管理スレッド.
	private CreateSessionMonThread thread = null;

	// ランダムキー.
	private RandomId ssKey = null;

	/**
	 * コンストラクタ.
	 */
	private CreateSession() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param cacheSession
	 * @throws Exception
	 */
	protected CreateSession(final SessionCache cacheSession) throws Exception {
		if (cacheSession == null || cacheSession.isUse() == false) {
			throw new IllegalArgumentException("SessionCacheは不正です");
		}
		try {
			// ランダムイニシャライズ.
			ssKey = new RandomId(PersistenceEngine.SESSION_KEY_LENGTH);
			this.cacheSession = cacheSession;
			this.map = new ConcurrentHashMap<String, Long>();
			this.thread = new CreateSessionMonThread(this.map, TIMEOUT);
		} catch (Exception e) {
			// On any failure the partly built state, including a thread that may already be
			// running, is torn down before the exception is rethrown.
			destroy();
			throw e;
		}
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクトの破棄.
	 * 
	 */
	public void destroy() {
		if (thread != null) {
			thread.stopThread();
		}
		thread = null;
		if (map != null) {
			map.clear();
		}
		map = null;
		cacheSession = null;
		ssKey = null;
	}

	/**
	 * セッション生成.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String createSessionKey(BaseRandom random) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		String ret = null;
		RandomId randKey = ssKey;
		while (true) {
			ret = randKey.get(random);
			// An ID is accepted only if it is neither pending here nor stored in the cache;
			// otherwise the loop retries after 1 ms, with no limit on attempts.
			if (!map.containsKey(ret) && cacheSession.containsKey(ret) == false) {
				// このセッションを利用.
				map.put(ret, System.currentTimeMillis());
				return ret;
			}
			// 1ms待機.
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * セッションキーが存在するかチェック処理.
	 * 
	 * @param sessionId
	 * @return
	 */
	public boolean containsKey(String sessionId) {
		// Malformed IDs are rejected before the lookup; a hit rewrites the stored time, so an ID
		// checked at least once every 30 seconds stays pending indefinitely.
		if (sessionId == null
				|| (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			return false;
		} else if (map.containsKey(sessionId)) {
			// アクセス時間更新.
			map.put(sessionId, System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * オブジェクトが使用可能かチェック.
	 * 
	 * @return booleanの応答.
	 */
	public boolean isUse() {
		// destroy nulls all three, so this is false from then on.
		return map != null && cacheSession != null && thread != null;
	}
}
