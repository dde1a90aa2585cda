package org.seltanex.session.client;

import org.seltanex.util.BaseRandom;

/**
 * ネットワークセッションを管理します.
 * 
 *
 */
public interface PSessionManager {

	/**
	 * セッションを新規作成.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String createSession(BaseRandom random) throws Exception;

	/**
	 * セッションを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom random) throws Exception;

	/**
	 * セッションを取得.
	 * 
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom random, String sessionId)
			throws Exception;

	/**
	 * セッションを削除.
	 * 
	 * @param sessionId
	 * @throws Exception
	 */
	public void removeSession(String sessionId) throws Exception;

	/**
	 * 指定セッションIDの確認.
	 * 
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public boolean isSession(String sessionId) throws Exception;

	/**
	 * セッションの有効期限を取得します.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getDeleteSessionTime() throws Exception;
}
