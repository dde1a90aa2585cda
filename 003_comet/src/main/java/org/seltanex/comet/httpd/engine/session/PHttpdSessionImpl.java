package org.seltanex.comet.httpd.engine.session;

import org.seltanex.session.client.PSession;

/**
 * PSessionによるHTTPセッション.
 */
public class PHttpdSessionImpl implements HttpdSession {

	/** セッション. **/
	private PSession session = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param session 対象のセッションを設定します.
	 */
	public PHttpdSessionImpl(PSession session) {
		this.session = session;
	}

	@Override
	public void put(String key, Object value) throws Exception {
		session.put(key, value);
	}

	@Override
	public void remove(String key) throws Exception {
		session.remove(key);
	}

	@Override
	public Object get(String key) throws Exception {
		return session.get(key);
	}

	@Override
	public String getSessionId() throws Exception {
		return session.getSessionId();
	}

	@Override
	public long getUpdateTime() throws Exception {
		return session.getUpdateTime();
	}
}
