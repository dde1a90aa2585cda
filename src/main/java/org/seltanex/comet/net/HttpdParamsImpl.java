/*
 * Keeps HTTP request parameters in a lazily created HashMap where each key maps to one value, a
 * String or HttpdBinary, or to an ArrayList once the same key is added again. addParam and add
 * append through pushParam, while setParam replaces. Every indexed getter and remover asks
 * getKeyByLength for the count before touching the map. A single value therefore behaves like a
 * list of one, and String values can be read back as HttpdBinary, converted on demand.
 */
package org.seltanex.comet.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.seltanex.comet.httpd.HttpdBinary;
import org.seltanex.comet.httpd.HttpdParams;

/**
 * Http #HttpdParams実装.
 *
 */
public class HttpdParamsImpl implements HttpdParams {
	// パラメータ群.
	private Map<String, Object> params = null;

	/**
	 * デストラクタ.
	 */
	protected void finalize() throws Exception {
		params = null;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		// The map is dropped rather than emptied, so an instance sharing it through copy keeps its
		// entries; the next write here creates a new map.
		this.params = null;
	}

	/**
	 * コピー.
	 *
	 * @param obj
	 */
	public void copy(HttpdParamsImpl obj) {
		if (obj == null) {
			return;
		}
		// The target receives the same map object, not a copy, so until either side clears, writes
		// through one are seen by the other; a null map here leaves the target empty.
		obj.params = this.params;
	}

	/**
	 * パラメータ群を追加.
	 *
	 * @param param
	 *            追加対象のパラメータリストを設定します.
	 */
	public void add(HttpdParams param) {
		// Each value of each source key is appended, so keys already present here gain extra
		// entries rather than being replaced.
		if (param == null || param.size() <= 0) {
			return;
		}

		// パラメータリスト数だけループ.
		Iterator it = param.iterator();
		// iterator may return null when there are no parameters, as this class's own iterator
		// does.
		if (it == null) {
			return;
		}
		String key;
		int len;
		while (it.hasNext()) {
			// キーを取得.
			key = (String) it.next();

			// パラメータの数分、追加.
			len = param.size(key);
			for (int i = 0; i < len; i++) {
				// With this class as the source, getParam returns HttpdBinary entries as their
				// toString text, so they arrive here as Strings.
				addParam(key, param.getParam(key, i));
			}
		}
	}

	/**
	 * パラメータを追加.
	 *
	 * @param key
	 *            パラメータKeyを設定.
	 * @param value
	 *            パラメータValueを設定.
	 */
	public void addParam(String key, Object value) {
		pushParam(false, key, value);
	}

	/**
	 * パラメータを設定.
	 *
	 * @param key
	 *            パラメータKeyを設定.
	 * @param value
	 *            パラメータValueを設定.
	 */
	public void setParam(String key, Object value) {
		pushParam(true, key, value);
	}

	/**
	 * パラメータを設定.
	 *
	 * @param mode
	 *            [true]の場合は、設定値を直接設定します.
	 *            [false]の場合は、設定値を追加します.
	 * @param key
	 *            パラメータKeyを設定.
	 * @param value
	 *            パラメータValueを設定.
	 */
	private void pushParam(boolean mode, String key, Object value) {
		// A null key is ignored, a null value is stored as the empty string, and a value that is
		// neither String nor HttpdBinary is dropped without notice.
		if (key == null) {
			return;
		} else if (value == null) {
			value = "";
		} else if (!((value instanceof String) || (value instanceof HttpdBinary))) {
			return;
		}

		// パラメータが生成されていない場合.
		if (params == null) {
			params = new HashMap<String, Object>();
		}

		// Replace mode overwrites whatever was stored, including a whole list, with the single
		// value.
		if (mode) {
			// 直接設定.
			params.put(key, value);
		} else {
			// 追加設定.
			if (!params.containsKey(key)) {
				// 一件も登録されていない場合.
				params.put(key, value);
			} else {
				// 登録されている場合は、リストの後ろに追加.
				List<Object> lst = null;
				Object v = params.get(key);

				// 既に登録されている情報がリストの場合.
				if (v instanceof List) {
					// Example: addParam("a","x") stores "x"; a second addParam("a","y") reaches
					// here and turns it into the list [x, y], so size("a") becomes 2.
					lst = (List<Object>) v;
				} else {
					// 単体の値からListへ変換.
					lst = new ArrayList<Object>();
					lst.add(v);
					// The new list replaces the single value in the map before the append, so
					// later lookups see the list.
					params.put(key, lst);
				}

				// 追加登録.
				lst.add(value);
			}
		}
	}

	/**
	 * パラメータを削除.
	 *
	 * @param key
	 *            削除対象のurlパラメータKeyを設定します.
	 */
	public void removeParam(String key) {
		if (key == null || params == null) {
			return;
		}
		params.remove(key);
	}

	/**
	 * パラメータを削除.
	 *
	 * @param key
	 *            削除対象のurlパラメータKeyを設定します.
	 * @param no
	 *            対象カウント数を設定します.
	 */
	public void removeParam(String key, int no) {
		if (key == null || params == null || no < 0) {
			return;
		}
		int len = getKeyByLength(key);
		// Out-of-range positions are ignored; with len 1 the whole key goes, whether it holds a
		// single value or a one-element list.
		if (len <= 0 || no >= len) {
			return;
		} else if (len == 1) {
			params.remove(key);
		} else {
			ArrayList v = (ArrayList) params.get(key);
			// Removing from a longer list can leave a one-element list, which getKeyByLength still
			// counts as 1.
			v.remove(no);
		}
	}

	/**
	 * httpパラメータを取得.
	 *
	 * @param key
	 *            取得KeyのkeyNameを設定します.
	 * @return String パラメータが取得されます.
	 */
	public String getParam(String key) {
		return getParam(key, 0);
	}

	/**
	 * httpパラメータを取得.
	 *
	 * @param key
	 *            取得KeyのkeyNameを設定します.
	 * @param no
	 *            取得カウント数を設定します.
	 * @return String パラメータが取得されます.
	 */
	public String getParam(String key, int no) {
		if (key == null || params == null || no < 0) {
			return null;
		}

		// 指定キーの数を取得.
		int len = getKeyByLength(key);
		if (len <= 0 || no >= len) {
			return null;
		}

		Object v = params.get(key);
		// A list entry is picked by position; a single value is only reachable at position 0
		// because len is 1.
		if (v instanceof ArrayList) {
			v = ((ArrayList<Object>) v).get(no);
		}

		if (v instanceof String) {
			return (String) v;
		}
		// Non-String entries such as HttpdBinary are returned as their toString text.
		return v.toString();
	}

	/**
	 * httpパラメータを取得.
	 *
	 * @param key
	 *            取得KeyのkeyNameを設定します.
	 * @return HttpdBinary パラメータが取得されます.
	 */
	public HttpdBinary getParamByBinary(String key) {
		return getParamByBinary(key, 0);
	}

	/**
	 * httpパラメータを取得.
	 *
	 * @param key
	 *            取得KeyのkeyNameを設定します.
	 * @param no
	 *            取得カウント数を設定します.
	 * @return HttpdBinary パラメータが取得されます.
	 */
	public HttpdBinary getParamByBinary(String key, int no) {
		if (key == null || params == null || no < 0) {
			return null;
		}

		int len = getKeyByLength(key);
		if (len <= 0 || no >= len) {
			return null;
		}

		Object v = params.get(key);
		if (v instanceof ArrayList) {
			v = ((ArrayList) v).get(no);
		}

		// A String entry is wrapped as a text/plain HttpdBinary named after the key and holding
		// its UTF-8 bytes; if encoding throws, null is returned.
		if (v instanceof String) {
			HttpdBinary b = null;
			try {
				b = new HttpdBinary(key, "text/plain",
						((String) v).getBytes("UTF8"));
			} catch (Exception e) {
				b = null;
			}
			return b;
		}
		return (HttpdBinary) v;
	}

	/**
	 * httpパラメータがバイナリかチェック.
	 *
	 * @param key
	 *            チェック対象のKeyを設定します.
	 * @return boolean [false]の場合は、String, [true]の場合は、バイナリ.
	 */
	public boolean getParamType(String key) {
		return getParamType(key, 0);
	}

	/**
	 * httpパラメータがバイナリかチェック.
	 *
	 * @param key
	 *            チェック対象のKeyを設定します.
	 * @param no
	 *            対象カウント数を設定します.
	 * @return boolean [false]の場合は、String, [true]の場合は、バイナリ.
	 */
	public boolean getParamType(String key, int no) {
		if (key == null || params == null || no < 0) {
			return false;
		}

		int len = getKeyByLength(key);
		if (len <= 0 || no >= len) {
			return false;
		}

		Object v = params.get(key);
		if (v instanceof ArrayList) {
			v = ((ArrayList) v).get(no);
		}

		if (v instanceof String) {
			return false;
		}
		return true;
	}

	/**
	 * params数を取得.
	 *
	 * @return int params数が取得されます.
	 */
	public int size() {
		return params == null ? 0 : params.size();
	}

	/**
	 * params数を取得.
	 *
	 * @param key
	 *            取得対象のparamのkeyNameを設定します.
	 * @return int params数を取得.
	 */
	public int size(String key) {
		// Gives 0 when the key is absent, the list size for a list, otherwise 1.
		return key == null || params == null ? 0 : getKeyByLength(key);
	}

	/**
	 * キーリストを取得.
	 *
	 * @return String[] キーリストが取得されます.
	 */
	public String[] getKeys() {
		// An empty set gives null rather than a zero-length array, so callers such as toString
		// check for it.
		if (params == null || params.size() <= 0) {
			return null;
		}
		Object[] keys = params.keySet().toArray();
		if (keys == null) {
			return null;
		}
		int len = keys.length;
		String[] ret = new String[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (String) keys[i];
		}
		return ret;
	}

	/**
	 * パラメータをIteratorインターフェイス形式で取得.
	 *
	 * 対象のIteratorが取れる情報は、キーの情報です.
	 *
	 * @return Iterator Iteratorが取得されます.
	 */
	public Iterator iterator() {
		if (params == null || params.size() <= 0) {
			return null;
		}
		return params.keySet().iterator();
	}

	/**
	 * 指定キーがパラメータに含まれているかチェック.
	 *
	 * @param key
	 *            チェックするkeyNameを設定します.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isKey(String key) {
		if (params == null) {
			return false;
		}
		return params.containsKey(key);
	}

	/**
	 * Privateで保持しているMapを取得.
	 *
	 * @return Map Mapが取得されます.
	 */
	public Map<String, Object> getPrivateMap() {
		// The map is created if needed and handed out itself, so changes the caller makes alter
		// these parameters directly.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		return params;
	}

	/**
	 * パラメータを文字列形式で取得.
	 */
	public String toString() {
		String[] keys = getKeys();
		if (keys == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder();
		int len = keys.length;
		int lenJ;
		Object v;
		Object item;
		List<Object> lst;
		// Output example: key a holding [x, y] prints " [a:x], [a:y]"; an HttpdBinary prints its
		// original name and length instead of its bytes.
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
			}
			v = params.get(keys[i]);
			if (v instanceof List) {
				lst = (List<Object>) v;
				if (lst == null) {
					continue;
				}
				lenJ = lst.size();
				for (int j = 0; j < lenJ; j++) {
					if (j != 0) {
						buf.append(",");
					}
					item = lst.get(j);
					buf.append(" [").append(keys[i]).append(":");
					if (item instanceof String) {
						buf.append(item).append("]");
					} else if (item instanceof HttpdBinary) {
						buf.append(" orginal/")
								.append(((HttpdBinary) item).getOriginalName())
								.append(" length/")
								.append(((HttpdBinary) item).getLength())
								.append("]");
					}
				}

			} else {
				buf.append(" [").append(keys[i]).append(":");
				if (v instanceof String) {
					buf.append(v).append("]");
				} else if (v instanceof HttpdBinary) {
					buf.append(" orginal/")
							.append(((HttpdBinary) v).getOriginalName())
							.append(" length/")
							.append(((HttpdBinary) v).getLength()).append("]");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * 指定キーのパラメータ数を取得.
	 *
	 * @param key
	 *            key名を設定します.
	 * @return int 指定キーに登録されているパラメータ数が返されます.
	 */
	private int getKeyByLength(String key) {
		if (key == null || key.length() <= 0) {
			return 0;
		}

		// params is non-null here, because every caller checks it before calling.
		if (!params.containsKey(key)) {
			return 0;
		}

		Object v = params.get(key);
		// Only an ArrayList counts as several values; any other object, including another List
		// type put in through getPrivateMap, counts as one.
		if (v instanceof ArrayList) {
			return ((ArrayList<Object>) v).size();
		}
		return 1;
	}
}
