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
	 * @param session
	 *            対象のセッションを設定します.
	 */
	public PHttpdSessionImpl(PSession session) {
		this.session = session;
	}

	/**
	 * セッション内の要素を設定.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            値を設定します.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public void put(String key, Object value) throws Exception {
		session.put(key, value);
	}

	/**
	 * セッション内の要素を削除.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public void remove(String key) throws Exception {
		session.remove(key);
	}

	/**
	 * セッション内の要素を取得.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @return Object 値が返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public Object get(String key) throws Exception {
		return session.get(key);
	}

	/**
	 * セッションIDを取得.
	 * 
	 * @return String セッションIDが返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public String getSessionId() throws Exception {
		return session.getSessionId();
	}

	/**
	 * 最終更新日時を取得.
	 * 
	 * @return long 最終更新日時が返されます. 存在しない場合は-1が返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public long getUpdateTime() throws Exception {
		return session.getUpdateTime();
	}
}
