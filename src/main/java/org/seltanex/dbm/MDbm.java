package org.seltanex.dbm;

/**
 * MDbmインタフェース.
 * 
 * ローカル(MDbmIO)、リモート(MDbmDriverManager)、トランザクション(MDbmManager.getTransaction)
 * の３種類があります.
 */
public interface MDbm {

	/**
	 * 要素を設定.
	 * 
	 * すでに要素が存在している場合は上書きされます.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            対象要素の要素値を設定します.
	 * @exception Exception 例外.
	 */
	public void put(byte[] key, byte[] value) throws Exception;

	/**
	 * クローズ.
	 * 
	 * @exception Exception 例外.
	 */
	public void close() throws Exception;

	/**
	 * 使用チェック.
	 * 
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse();
}
