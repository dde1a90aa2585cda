/*
 * Validates session IDs and delegates creation, lookup, removal and expiry queries to one
 * PersistenceEngine, which it shares with every PSessionLocalImpl it returns. getSession never
 * fails on a bad or unknown ID; it substitutes a freshly created one, so callers must read the ID
 * back from the returned session.
 */
package org.seltanex.session.client.local;

import org.seltanex.session.client.PSession;
import org.seltanex.session.client.PSessionManager;
import org.seltanex.session.engine.PersistenceEngine;
import org.seltanex.util.BaseRandom;

/**
 * ネットワークセッションマネージャ.
 *
 */
class PSessionLocalManagerImpl implements PSessionManager {
	private PersistenceEngine engine = null;

	/**
	 * コンストラクタ.
	 */
	private PSessionLocalManagerImpl() {
	}

	/**
	 * Cached session lifetime, -1 until the engine has reported a positive value.
	 */
	private long deleteTime = -1L;

	/**
	 * コンストラクタ.
	 * 
	 * @param engine
	 * @throws Exception
	 */
	public PSessionLocalManagerImpl(PersistenceEngine engine) throws Exception {
		if (engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.engine = engine;
	}

	/**
	 * セッションを新規作成.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String createSession(BaseRandom baseRandom) throws Exception {
		return engine.createSessionId(baseRandom);
	}

	/**
	 * セッション情報を取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom baseRandom) throws Exception {
		return getSession(baseRandom, null);
	}

	/**
	 * セッション情報を取得.
	 * 
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom baseRandom, String sessionId)
			throws Exception {
		// An ID that is null or not 48 characters after trimming is replaced by a new one, and so
		// is a well-formed ID the engine does not know, so a stale ID yields a new, empty session.
		if (sessionId == null
				|| (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			sessionId = engine.createSessionId(baseRandom);
		}
		// A freshly created ID passes this check, because the engine counts recently issued IDs as
		// present.
		if (!engine.containsKey(sessionId)) {
			sessionId = engine.createSessionId(baseRandom);
		}
		return new PSessionLocalImpl(sessionId, engine);
	}

	/**
	 * セッションを削除.
	 * 
	 * @param sessionId
	 * @throws Exception
	 */
	public void removeSession(String sessionId) throws Exception {
		// Unlike isSession, which answers false, removal throws on a malformed ID.
		if (sessionId == null
				|| (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			throw new IllegalArgumentException("指定セッションIDは不正です");
		}
		engine.remove(sessionId);
	}

	/**
	 * 指定セッションIDの確認.
	 * 
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public boolean isSession(String sessionId) throws Exception {
		if (sessionId == null
				|| (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			return false;
		}
		return engine.containsKey(sessionId);
	}

	/**
	 * セッションの有効期限を取得します.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getDeleteSessionTime() throws Exception {
		// Only a positive value is kept, so a 0 or -1 from the engine is fetched again on the next
		// call.
		if (deleteTime > 0L) {
			return deleteTime;
		}
		deleteTime = engine.getDeleteSessionTime();
		return deleteTime;
	}
}
