package org.seltanex.dbm;

import java.util.Enumeration;

/**
 * 文字列キーでのMDbm操作.
 * 
 * キーはUTF-8のバイナリとして、要素値はそのまま格納されます.
 */
public class MDbmOp {

	/** 対象MDbm. **/
	private MDbmIO mdbm = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param mdbm
	 *            対象のMDbmを設定します.
	 */
	MDbmOp(MDbmIO mdbm) {
		this.mdbm = mdbm;
	}

	/**
	 * 対象のMDbmを取得.
	 * 
	 * @return MDbm 対象のMDbmが返されます.
	 */
	public MDbm seltanexDbm() {
		return mdbm;
	}

	/**
	 * 要素を設定.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            対象要素の要素値を設定します.
	 * @exception Exception 例外.
	 */
	public void put(String key, byte[] value) throws Exception {
		mdbm.put(key.getBytes("UTF8"), value);
	}

	/**
	 * 要素を取得.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return Object 要素値(byte[])が返されます(存在しない場合はnull).
	 * @exception Exception 例外.
	 */
	public Object get(String key) throws Exception {
		return mdbm.get(key.getBytes("UTF8"));
	}

	/**
	 * 要素を削除.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @exception Exception 例外.
	 */
	public void remove(String key) throws Exception {
		mdbm.remove(key.getBytes("UTF8"));
	}

	/**
	 * キーの存在チェック.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return boolean [true]の場合、存在します.
	 * @exception Exception 例外.
	 */
	public boolean containsKey(String key) throws Exception {
		return mdbm.containsKey(key.getBytes("UTF8"));
	}

	/**
	 * 要素数を取得.
	 * 
	 * @return int 要素数が返されます.
	 */
	public int size() {
		return mdbm.size();
	}

	/**
	 * キーの列挙.
	 * 
	 * @return Enumeration<byte[]> キー(バイナリ)の列挙が返されます.
	 */
	public Enumeration<byte[]> elements() {
		return mdbm.elements();
	}

	/**
	 * 使用チェック.
	 * 
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse() {
		return mdbm.isUse();
	}
}
