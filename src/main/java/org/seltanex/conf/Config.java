package org.seltanex.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * コンフィグ情報(セクション - キー - 値リスト).
 */
public class Config {

	/** 内容. **/
	private final Map<String, Map<String, List<String>>> sections =
			new LinkedHashMap<String, Map<String, List<String>>>();

	/**
	 * 値を追加.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param value
	 *            値.
	 */
	public void add(final String section, final String key, final String value) {
		Map<String, List<String>> sec = sections.get(section);
		if (sec == null) {
			sec = new LinkedHashMap<String, List<String>>();
			sections.put(section, sec);
		}
		List<String> lst = sec.get(key);
		if (lst == null) {
			lst = new ArrayList<String>();
			sec.put(key, lst);
		}
		lst.add(value);
	}

	/**
	 * セクションが存在するか.
	 *
	 * @param section
	 *            セクション名.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isSection(final String section) {
		return sections.containsKey(section);
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param no
	 *            項番.
	 * @return String 値. 存在しない場合はnull.
	 */
	public String get(final String section, final String key, final int no) {
		final List<String> lst = list(section, key);
		return (lst == null || no < 0 || no >= lst.size()) ? null : lst.get(no);
	}

	/**
	 * 値を数値で取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @param no
	 *            項番.
	 * @return int 値. 存在しない、数値でない場合は-1.
	 */
	public int getInt(final String section, final String key, final int no) {
		return ConvIniParam.getInt(get(section, key, no));
	}

	/**
	 * 値の数を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @return int 値の数.
	 */
	public int size(final String section, final String key) {
		final List<String> lst = list(section, key);
		return lst == null ? 0 : lst.size();
	}

	/**
	 * 全ての値を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @param key
	 *            キー名.
	 * @return String[] 値一覧. 存在しない場合はnull.
	 */
	public String[] getAll(final String section, final String key) {
		final List<String> lst = list(section, key);
		return lst == null ? null : lst.toArray(new String[lst.size()]);
	}

	/**
	 * セクション名一覧を取得.
	 *
	 * @return Object[] セクション名一覧.
	 */
	public Object[] getSections() {
		return sections.keySet().toArray();
	}

	/**
	 * キー名一覧を取得.
	 *
	 * @param section
	 *            セクション名.
	 * @return Object[] キー名一覧. セクションが存在しない場合はnull.
	 */
	public Object[] getKeys(final String section) {
		final Map<String, List<String>> sec = sections.get(section);
		return sec == null ? null : sec.keySet().toArray();
	}

	/** 値リストを取得. **/
	private List<String> list(final String section, final String key) {
		final Map<String, List<String>> sec = sections.get(section);
		return sec == null ? null : sec.get(key);
	}
}
