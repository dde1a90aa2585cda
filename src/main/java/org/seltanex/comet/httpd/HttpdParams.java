package org.seltanex.comet.httpd;

import java.util.Iterator;
import java.util.Map;

/**
 * HTTPパラメータデータセットインターフェース.
 *
 *
 */
public interface HttpdParams {
	/**
	 * パラメータ情報を追加する.
	 *
	 * @param params
	 *            パラメータ情報を設定します.
	 */
	public void add(HttpdParams params);

	/**
	 * パラメータを追加.
	 *
	 * @param key
	 *            パラメータのキーを設定します.
	 * @param value
	 *            パラメータの要素を設定します.
	 */
	public void addParam(String key, Object value);

	/**
	 * パラメータをセットする.
	 *
	 * @param key
	 *            パラメータのキーを設定します.
	 * @param value
	 *            パラメータの要素を設定します.
	 */
	public void setParam(String key, Object value);

	/**
	 * 指定キーの設定パラメータを削除.
	 *
	 * @param key
	 */
	public void removeParam(String key);

	/**
	 * 指定キーの配列の設定パラメータを削除.
	 *
	 * @param key
	 *            パラメータのキーを設定します.
	 * @param no
	 *            パラメータのキーに対する配列を設定します.
	 */
	public void removeParam(String key, int no);

	/**
	 * 指定キーのパラメータを取得.
	 *
	 * @param key
	 *            パラメータのキーを設定します.
	 * @return String null の場合は未設定です.
	 */
	public String getParam(String key);

	/**
	 * 指定の配列のパラメータを取得.
	 *
	 * @param key
	 *            パラメータのキーを設定します.
	 * @param no
	 *            パラメータのキーに対する配列を設定します.
	 * @return String null の場合は未設定です.
	 */
	public String getParam(String key, int no);

	/**
	 * Binary counterpart of getParam(key); the overload with no addresses one element when a key
	 * holds several values, as getParam(key, no) does.
	 */
	public HttpdBinary getParamByBinary(String key);

	public HttpdBinary getParamByBinary(String key, int no);

	/**
	 * Returns a boolean type flag for the value under key; the overload with no addresses one
	 * element of a key that holds several values.
	 */
	public boolean getParamType(String key);

	public boolean getParamType(String key, int no);

	/**
	 * 現在設定されている情報数を取得.
	 *
	 * @return int 設定されている情報数を設定します.
	 */
	public int size();

	/**
	 * 指定のキーの内容数を取得.
	 *
	 * @param key  キー値を設定します.
	 * @return int 指定のキーの内容数が設定されます.
	 */
	public int size(String key);

	/**
	 * キーリストを取得.
	 *
	 * @return String[] 設定されているキーが配列で設定されます.
	 */
	public String[] getKeys();

	/**
	 * キー文字列にて繰り返し処理します.
	 *
	 * @return Iterator 対象を設定します.
	 */
	public Iterator iterator();

	/**
	 * 指定キーの情報が存在するかチェック.
	 *
	 * @param key
	 *            キー値を設定します.
	 * @return boolean [true]の場合、キーが設定されています.
	 */
	public boolean isKey(String key);

	/**
	 * 内部のマップ情報を取得.
	 *
	 * @return
	 */
	public Map<String, Object> getPrivateMap();

}
