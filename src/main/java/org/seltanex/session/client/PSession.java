package org.seltanex.session.client;

/**
 * ネットワークセッションインタフェース.
 *
 */
public interface PSession {
	/**
	 * セッション内の要素を設定します.
	 * 
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void put(String key, Object value) throws Exception;

	/**
	 * セッション内の要素を削除します.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void remove(String key) throws Exception;

	/**
	 * セッション内の要素を取得します.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public Object get(String key) throws Exception;

	/**
	 * セッションIDを取得します.
	 * 
	 * @return String
	 */
	public String getSessionId() throws Exception;
	
	/**
	 * データの最終更新日時を取得します.
	 * @return long 最終更新された日時、また存在しない場合は「-1」が返されます.
	 * @throws Exception
	 */
	public long getUpdateTime() throws Exception;
}
