package org.seltanex.comet.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.seltanex.comet.httpd.HttpdHeaders;

/**
 * Http #HttpdHeaders実装.
 * 
 * キーは追加順で保持し、大文字小文字を区別せずに検索します.
 */
public class HttpdHeadersImpl implements HttpdHeaders {

	/** ヘッダ群(小文字キー -> 要素). **/
	private final Map<String, Element> headers = new LinkedHashMap<String, Element>();

	/** 1つのキーの要素. **/
	private static final class Element {
		/** 登録時のキー名. **/
		String name;
		/** 値一覧. **/
		final ArrayList<String> values = new ArrayList<String>();
	}

	/**
	 * クリア.
	 */
	public void clear() {
		headers.clear();
	}

	/**
	 * コピー.
	 * 
	 * @param obj
	 *            コピー先を設定します.
	 */
	public void copy(HttpdHeadersImpl obj) {
		if (obj == null) {
			return;
		}
		obj.clear();
		obj.add(this);
	}

	/**
	 * ヘッダ情報を追加する.
	 * 
	 * @param h
	 *            追加するヘッダ情報を設定します.
	 */
	public void add(HttpdHeaders h) {
		if (h == null) {
			return;
		}
		String[] keys = h.getKeys();
		int len = keys.length;
		for (int i = 0; i < len; i++) {
			int lenJ = h.size(keys[i]);
			for (int j = 0; j < lenJ; j++) {
				addHeader(keys[i], h.getHeader(keys[i], j));
			}
		}
	}

	/**
	 * ヘッダ情報を追加する.
	 * 
	 * @param key
	 *            追加するキーを設定します.
	 * @param value
	 *            追加する要素を設定します.
	 */
	public void addHeader(String key, String value) {
		if (key == null || (key = key.trim()).length() <= 0 || value == null) {
			return;
		}
		String lk = key.toLowerCase();
		Element em = headers.get(lk);
		if (em == null) {
			em = new Element();
			em.name = key;
			headers.put(lk, em);
		}
		em.values.add(value);
	}

	/**
	 * ヘッダ情報をセットする.
	 * 
	 * @param key
	 *            設定するキーを設定します.
	 * @param value
	 *            設定する要素を設定します.
	 */
	public void setHeader(String key, String value) {
		removeHeader(key);
		addHeader(key, value);
	}

	/**
	 * キーを元にキーに対するヘッダ情報を削除する.
	 * 
	 * @param key
	 *            削除対象のキーを設定します.
	 */
	public void removeHeader(String key) {
		if (key != null) {
			headers.remove(key.trim().toLowerCase());
		}
	}

	/**
	 * キー情報を元にヘッダ情報を削除します.
	 * 
	 * @param key
	 *            削除対象のキーを設定します.
	 * @param no
	 *            削除対象の要素番号を設定します. 0未満の場合はキーごと削除します.
	 */
	public void removeHeader(String key, int no) {
		Element em = get(key);
		if (em == null) {
			return;
		}
		if (no < 0) {
			removeHeader(key);
		} else if (no < em.values.size()) {
			em.values.remove(no);
			if (em.values.size() <= 0) {
				removeHeader(key);
			}
		}
	}

	/**
	 * 指定キーの情報内容を取得.
	 * 
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @return String キーに対して最初の情報が返されます.
	 */
	public String getHeader(String key) {
		return getHeader(key, 0);
	}

	/**
	 * 指定キーの配列内のヘッダ情報を取得する.
	 * 
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @param no
	 *            要素番号を設定します.
	 * @return String 存在しない場合はnullが返されます.
	 */
	public String getHeader(String key, int no) {
		Element em = get(key);
		if (em == null || no < 0 || no >= em.values.size()) {
			return null;
		}
		return em.values.get(no);
	}

	/**
	 * 指定の情報内容を「a=b; c=d」形式で分解して取得.
	 * 
	 * @param key
	 *            ヘッダ情報のキーを設定します.
	 * @return HashMap<String,String> 存在しない場合はnullが返されます.
	 */
	public HashMap<String, String> getHeaders(String key) {
		Element em = get(key);
		if (em == null) {
			return null;
		}
		HashMap<String, String> ret = new HashMap<String, String>();
		int len = em.values.size();
		for (int i = 0; i < len; i++) {
			String[] list = em.values.get(i).split("[;,]");
			for (int j = 0; j < list.length; j++) {
				String s = list[j].trim();
				int p = s.indexOf("=");
				if (p == -1) {
					if (s.length() > 0) {
						ret.put(s, "");
					}
				} else {
					ret.put(s.substring(0, p).trim(), s.substring(p + 1).trim());
				}
			}
		}
		return ret;
	}

	/**
	 * 現在設定されている情報数を取得する.
	 * 
	 * @return int 設定されているキー数が返されます.
	 */
	public int size() {
		return headers.size();
	}

	/**
	 * 指定キーの要素数を取得します.
	 * 
	 * @param key
	 *            取得対象のキーを設定します.
	 * @return int 存在しない場合は[0]が返されます.
	 */
	public int size(String key) {
		Element em = get(key);
		return (em == null) ? 0 : em.values.size();
	}

	/**
	 * オーダ済みのキー[key]一覧を取得.
	 * 
	 * @return String[] 追加順のキー一覧が返されます.
	 */
	public String[] getKeys() {
		String[] ret = new String[headers.size()];
		int i = 0;
		for (Element em : headers.values()) {
			ret[i++] = em.name;
		}
		return ret;
	}

	/**
	 * キー文字列にて繰り返し処理します.
	 * 
	 * @return Iterator キー一覧のIteratorが返されます.
	 */
	@SuppressWarnings("rawtypes")
	public Iterator iterator() {
		return Arrays.asList(getKeys()).iterator();
	}

	/**
	 * 指定のキー名が設定されているかチェック.
	 * 
	 * @param key
	 *            キー値を設定します.
	 * @return boolean [true]の場合、キーが設定されています.
	 */
	public boolean isKey(String key) {
		return get(key) != null;
	}

	/**
	 * コネクションキープタイムアウト(Keep-Aliveの数値またはtimeout値)を取得.
	 * 
	 * @return long 存在しない場合は[-1]が返されます.
	 */
	public long getKeepAlive() {
		String v = getHeader("Keep-Alive");
		if (v == null) {
			return -1L;
		}
		HashMap<String, String> m = getHeaders("Keep-Alive");
		if (m.containsKey("timeout")) {
			v = m.get("timeout");
		}
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * コネクションキープアライブかチェック. Connection: close 以外はキープアライブです(HTTP/1.1).
	 * 
	 * @return boolean [true]の場合、キープアライブです.
	 */
	public boolean isKeepAlive() {
		String v = getHeader("Connection");
		return v == null || v.toLowerCase().indexOf("close") == -1;
	}

	/**
	 * 要素を取得.
	 */
	private Element get(String key) {
		if (key == null) {
			return null;
		}
		return headers.get(key.trim().toLowerCase());
	}
}
