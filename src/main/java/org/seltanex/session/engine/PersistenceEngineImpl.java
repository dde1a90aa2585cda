/*
 * Persistence engine over a local MDbm store: session data goes through a SessionCache, and new
 * IDs come from a CreateSession tied to that cache. The constructor waits for the cache to become
 * usable before building the ID issuer. Every public operation first checks isUse and, once
 * destroy has run, throws IOException or returns false, null or -1. containsKey consults stored
 * sessions first and then recently issued IDs, so a brand-new ID passes lookups before any value
 * is put.
 */
package org.seltanex.session.engine;

import java.io.IOException;

import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmOp;
import org.seltanex.util.BaseRandom;

/**
 * 永続化セッション情報を受け持つエンジン.
 * 
 * 
 */
class PersistenceEngineImpl implements PersistenceEngine {
	// 最大ループ数.
	private static final int WAIT_LOOP = 25;

	// 待機時間,
	private static final int WAIT_TIME = 100;

	// セッションキャッシュ.
	private SessionCache sessionCache = null;

	// セッション作成保持.
	private CreateSession createSession = null;

	/**
	 * コンストラクタ.
	 */
	private PersistenceEngineImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param mdbm
	 * @throws Exception
	 */
	public PersistenceEngineImpl(final MDbmOp mdbm, final int cacheTimeout,
			final int sessionTimeout) throws Exception {
		// Only a usable store whose underlying dbm is an MDbmIO is accepted; anything else is
		// refused with IllegalArgumentException.
		if (mdbm == null || mdbm.isUse() == false) {
			throw new IllegalArgumentException("指定されたMDbmは不正です");
		} else if (!(mdbm.seltanexDbm() instanceof MDbmIO)) {
			throw new IllegalArgumentException(
					"MDbmはRemote及びTransactionでは扱えません");
		}

		SessionCache sessionCache = new SessionCache(mdbm, cacheTimeout,
				sessionTimeout);
		// If the cache is not ready at once, it is polled up to WAIT_LOOP times, WAIT_TIME ms
		// apart, 25 × 100 = 2500 ms in all, before construction fails with IOException.
		if (sessionCache.isUse() == false) {
			boolean flg = false;
			for (int i = 0; i < WAIT_LOOP; i++) {
				if (sessionCache.isUse() == true) {
					flg = true;
					break;
				}
				try {
					Thread.sleep(WAIT_TIME);
				} catch (Exception e) {
				}
			}
			if (flg == false) {
				throw new IOException("生成に失敗しました");
			}
		}
		// CreateSession rejects a cache that is not usable, which the wait above has ruled out.
		CreateSession createSession = new CreateSession(sessionCache);

		this.sessionCache = sessionCache;
		this.createSession = createSession;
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
	 * 破棄.
	 * 
	 */
	public void destroy() {
		// The ID issuer, which checks against the cache, is destroyed first, stopping its monitor
		// thread before the cache itself is torn down.
		if (createSession != null) {
			createSession.destroy();
		}
		createSession = null;
		if (sessionCache != null) {
			sessionCache.destroy();
		}
		sessionCache = null;
	}

	/**
	 * 新しいセッションIDを生成.
	 * 
	 * @param baseRandom
	 * @return
	 * @throws IOException
	 */
	public String createSessionId(BaseRandom baseRandom) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return createSession.createSessionKey(baseRandom);
	}

	/**
	 * セッション情報を設定.
	 * 
	 * @param sessionId
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void put(String sessionId, String key, byte[] value) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		sessionCache.put(sessionId, key, value);
	}

	/**
	 * セッション情報を削除.
	 * 
	 * @param sessionId
	 * @throws IOException
	 */
	public void remove(String sessionId) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		sessionCache.remove(sessionId);
	}

	/**
	 * セッション情報を削除.
	 * 
	 * @param sessionId
	 * @param key
	 * @throws IOException
	 */
	public void remove(String sessionId, String key) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		sessionCache.remove(sessionId, key);
	}

	/**
	 * セッション情報を取得.
	 * 
	 * @param sessionId
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public byte[] get(String sessionId, String key) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return sessionCache.get(sessionId, key);
	}

	/**
	 * セッションの最終更新日を取得します.
	 * 
	 * @param sessionId
	 *            [in] セッションIDを設定します.
	 * @return long 最終更新日が設定されます.
	 * @throws Exception
	 */
	public long getLastUpdateTime(String sessionId) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return sessionCache.getLastUpdateTime(sessionId);
	}

	/**
	 * セッションIDが存在するかチェック.
	 * 
	 * @param sessionId
	 * @return
	 */
	public boolean containsKey(String sessionId) {
		if (isUse() == false) {
			return false;
		}
		boolean ret = false;
		// Stored sessions are checked first; on a miss the pending IDs are consulted, which also
		// refreshes that ID's pending time.
		if (!(ret = sessionCache.containsKey(sessionId))) {
			return createSession.containsKey(sessionId);
		}
		return ret;
	}

	/**
	 * セッションされているMDbmを取得します.
	 * 
	 * @return
	 */
	public MDbmOp getMDbm() {
		// Null once the engine is no longer usable.
		return isUse() ? sessionCache.getMDbm() : null;
	}

	/**
	 * セッション有効期限を取得します.
	 * 
	 * @return
	 */
	public long getDeleteSessionTime() {
		if (isUse() == false) {
			return -1L;
		}
		// -1 when unusable, a value PSessionLocalManagerImpl does not cache.
		return sessionCache.getDeleteSessionTime();
	}

	/**
	 * オブジェクトが使用可能かチェック.
	 * 
	 * @return booleanが返されます.
	 */
	public boolean isUse() {
		// createSession.isUse is included because the issuer can be unusable even while the
		// reference is still set.
		return sessionCache != null && createSession != null && createSession.isUse();
	}
}
