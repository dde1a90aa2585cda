package org.seltanex.comet.httpd;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Httpヘッダ格納マネージャインターフェース.
 *
 *
 */
public interface HttpdHeaders {
	/**
	 * ヘッダ情報を追加する.
	 *
	 * @param headers
	 *            ヘッダ情報が設定されている情報を設定します.
	 */
	public void add(HttpdHeaders headers);

	/**
	 * ヘッダ情報を追加する.
	 *
	 * @param key
	 *            追加するキーを設定します.
	 * @param value
	 *            追加する要素を設定します.
	 */
	public void addHeader(String key, String value);

	/**
	 * ヘッダ情報をセットする.
	 *
	 * @param key
	 *            追加するキーを設定します.
	 * @param value
	 *            追加する要素を設定します.
	 */
	public void setHeader(String key, String value);

	/**
	 * キーを元にキーに対するヘッダ情報を削除する.
	 *
	 * @param key
	 *            削除対象のキーを設定します.
	 */
	public void removeHeader(String key);

	/**
	 * キー情報を元にヘッダ情報を削除します.
	 *
	 * @param key
	 *            削除対象のキーを設定します.
	 * @param no
	 *            削除対象のキーの要素が配列状態だった場合に指定します. 配列状態で無い場合は-1を設定します.
	 */
	public void removeHeader(String key, int no);

	/**
	 * 指定キーの情報内容を取得.
	 *
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @return String この場合、キーに対して最初の情報を返します.
	 */
	public String getHeader(String key);

	/**
	 * 指定キーの配列内のヘッダ情報を取得する.
	 *
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @param no
	 *            ヘッダ情報のキーに対する配列を設定します.
	 * @return String null の場合は、指定した情報は存在しません.
	 */
	public String getHeader(String key, int no);

	/**
	 * 指定の情報内容を取得.
	 *
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @return HashMap<String,String> null の場合は、指定した情報は存在しません.
	 */
	public HashMap<String, String> getHeaders(String key);

	/**
	 * 現在設定されている情報数を取得する.
	 *
	 * @return int 設定されている情報数を設定します.
	 */
	public int size();

	/**
	 * 指定キーの要素数を取得します.
	 *
	 * @param key
	 *            取得対象のキーを設定します.
	 * @return int 存在しない場合は[0]が返ります.
	 */
	public int size(String key);

	/**
	 * オーダ済みのキー[key]一覧を取得.
	 *
	 * @return String[] 設定されているキー[key]を設定します.
	 */
	public String[] getKeys();

	/**
	 * キー文字列にて繰り返し処理します.
	 *
	 * @return Iterator 対象を設定します.
	 */
	public Iterator iterator();

	/**
	 * 指定のキー名が設定されているかチェック.
	 *
	 * @param key
	 *            キー値を設定します.
	 * @return boolean [true]の場合、キーが設定されています.
	 */
	public boolean isKey(String key);

	/**
	 * コネクションキープタイムアウトを取得.
	 *
	 * @return long コネクションキープタイムアウトを設定します.
	 */
	public long getKeepAlive();

	/**
	 * コネクションキープアライブかチェック.
	 *
	 * @return boolean コネクションキープアライブの場合は [true] が設定されます.
	 */
	public boolean isKeepAlive();

}
