package org.seltanex.dbm;

import java.util.Enumeration;

import org.seltanex.dbm.engine.M2Engine;

/**
 * ローカルMDbm(M2Engine).
 */
public class MDbmIO implements MDbm {

	/** エンジン. **/
	private M2Engine engine = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param engine
	 *            対象のエンジンを設定します.
	 */
	MDbmIO(M2Engine engine) {
		this.engine = engine;
	}

	/** 要素を設定. **/
	@Override
	public void put(byte[] key, byte[] value) throws Exception {
		engine.put(key, value);
	}

	/**
	 * 要素を取得.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return byte[] 要素値が返されます(存在しない場合はnull).
	 * @exception Exception 例外.
	 */
	public byte[] get(byte[] key) throws Exception {
		return engine.get(key);
	}

	/**
	 * 要素を削除.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @exception Exception 例外.
	 */
	public void remove(byte[] key) throws Exception {
		engine.remove(key);
	}

	/**
	 * キーの存在チェック.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return boolean [true]の場合、存在します.
	 * @exception Exception 例外.
	 */
	public boolean containsKey(byte[] key) throws Exception {
		return engine.containsKey(key);
	}

	/**
	 * 要素値の一部を読み込み.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            読み込み先を設定します.
	 * @param pos
	 *            要素値の読み込み開始位置を設定します.
	 * @param off
	 *            読み込み先のオフセットを設定します.
	 * @param len
	 *            読み込む最大長を設定します.
	 * @return int 読み込まれた長さが返されます(キーが存在しない場合は-1).
	 * @exception Exception 例外.
	 */
	public int read(byte[] key, byte[] value, int pos, int off, int len) throws Exception {
		return engine.read(key, value, pos, off, len);
	}

	/**
	 * 要素値の一部を書き込み(要素値は拡張されません).
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            書き込み内容を設定します.
	 * @param pos
	 *            要素値の書き込み開始位置を設定します.
	 * @param off
	 *            書き込み内容のオフセットを設定します.
	 * @param len
	 *            書き込む長さを設定します.
	 * @return int 書き込まれた長さが返されます(キーが存在しない場合は-1).
	 * @exception Exception 例外.
	 */
	public int write(byte[] key, byte[] value, int pos, int off, int len) throws Exception {
		return engine.write(key, value, pos, off, len);
	}

	/**
	 * 要素数を取得.
	 * 
	 * @return int 要素数が返されます.
	 */
	public int size() {
		return engine.size();
	}

	/**
	 * キーの列挙.
	 * 
	 * @return Enumeration<byte[]> キーの列挙が返されます.
	 */
	public Enumeration<byte[]> elements() {
		return engine.elements();
	}

	/** クローズ. **/
	@Override
	public void close() throws Exception {
		engine.destroy();
	}

	/** 使用チェック. **/
	@Override
	public boolean isUse() {
		return engine.isUse();
	}
}
