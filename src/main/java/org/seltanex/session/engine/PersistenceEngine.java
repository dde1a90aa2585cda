package org.seltanex.session.engine;

import org.seltanex.dbm.MDbmOp;
import org.seltanex.util.BaseRandom;

/**
 * 永続化セッション情報を受け持つエンジン.
 * 
 *
 */
public interface PersistenceEngine {

	/** セッションキー長. **/
	public static final int SESSION_KEY_LENGTH = 48;

	/**
	 * セッションキーを生成.
	 * 
	 * @param baseRandom
	 * @return
	 * @throws Exception
	 */
	public String createSessionId(BaseRandom baseRandom) throws Exception;

	/**
	 * セッション情報を設定.
	 * 
	 * @param sessionId
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void put(String sessionId, String key, byte[] value) throws Exception;

	/**
	 * セッション情報を削除.
	 * 
	 * @param sessionId
	 * @throws Exception
	 */
	public void remove(String sessionId) throws Exception;

	/**
	 * セッション情報を削除.
	 * 
	 * @param sessionId
	 * @param key
	 * @throws Exception
	 */
	public void remove(String sessionId, String key) throws Exception;

	/**
	 * セッション情報を取得.
	 * 
	 * @param sessionId
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] get(String sessionId, String key) throws Exception;

	/**
	 * セッションの最終更新日を取得します.
	 * 
	 * @param sessionId
	 *            [in] セッションIDを設定します.
	 * @return long 最終更新日が設定されます.
	 * @throws Exception
	 */
	public long getLastUpdateTime(String sessionId) throws Exception;

	/**
	 * セッションIDが存在するかチェック.
	 * 
	 * @param sessionId
	 * @return
	 */
	public boolean containsKey(String sessionId);

	/**
	 * セッションされているMDbmを取得します.
	 * 
	 * @return
	 */
	public MDbmOp getMDbm();

	/**
	 * セッション有効期限を取得します.
	 * 
	 * @return
	 */
	public long getDeleteSessionTime();

	/**
	 * オブジェクトが使用可能かチェック.
	 * 
	 * @return booleanが返されます.
	 */
	public boolean isUse();
}
