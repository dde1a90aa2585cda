package org.seltanex.comet.httpd.engine.session;

import org.seltanex.session.client.PSessionManager;
import org.seltanex.util.BaseRandom;

/**
 * session管理.
 *
 */
public class HttpdSessionManager {
	/** session-idの長さ. **/
	public static final int SESSION_ID_LENGTH = 48;

	// Session管理.
	private PSessionManager manager = null;

	private HttpdSessionManager() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param manager
	 */
	public HttpdSessionManager(PSessionManager manager) {
		this.manager = manager;
	}

	/**
	 * 新しいセッション情報を取得.
	 *
	 * @param random
	 *            乱数管理オブジェクトが設定されます.
	 * @return HttpdSession セッション情報が生成されます.
	 */
	public HttpdSession getNewSession(BaseRandom random) throws Exception {
		return new PHttpdSessionImpl(manager.getSession(random));
	}

	/**
	 * セッション情報を取得.
	 *
	 * @param random
	 *            乱数管理オブジェクトが設定されます.
	 * @param sessionId
	 *            取得対象のセッションIDを設定します.
	 * @return HttpdSession セッション情報が生成されます.
	 */
	public HttpdSession getSession(BaseRandom random, String sessionId)
			throws Exception {
		return new PHttpdSessionImpl(manager.getSession(random, sessionId));
	}

	/**
	 * 指定セッションIDのセッション情報を削除.
	 *
	 * @param sessionId
	 */
	public void removeSession(String sessionId) throws Exception {
		manager.removeSession(sessionId);
	}

	/**
	 * 次回、削除するセッション管理情報の時間を取得.
	 *
	 * @return 次の削除時間がUNIX時間で返されます.
	 */
	public long getDeleteTime() {
		long ret = -1L;
		try {
			ret = manager.getDeleteSessionTime();
		} catch (Exception e) {
			ret = System.currentTimeMillis();
		}
		return ret;
	}
}
