package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * 複数のiniファイルをまとめた設定情報(CONFIG_MANAGER).
 */
public class IniFile {
	/** 設定内容. **/
	private final Config config = new Config();

	/**
	 * コンストラクタ.
	 */
	public IniFile() {
	}

	/**
	 * 設定内容を取得.
	 *
	 * @return Config 設定内容が返されます.
	 */
	public Config getConfig() {
		return config;
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            同一キーの項番を設定します.
	 * @return String 値が返されます(存在しない場合はnull).
	 */
	public String get(String section, String key, int no) {
		return config.get(section, key, no);
	}

	/**
	 * 同一キーの値の数を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @return int 値の数が返されます.
	 */
	public int size(String section, String key) {
		return config.size(section, key);
	}
}
