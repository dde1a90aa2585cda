package org.seltanex.comet.conf;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadConfigUtil;

/**
 * 基本設定(conf/base.conf).
 */
public class BaseConfig {
	/** セクション名. **/
	private static final String SECTION = "base";
	/** 設定内容. **/
	private final Config config = new Config();

	/**
	 * コンストラクタ.
	 *
	 * @param file
	 *            base.confのファイル名を設定します.
	 */
	public BaseConfig(String file) throws Exception {
		if (!ReadConfigUtil.readConfig(config, file) || !config.isSection(SECTION)) {
			throw new IllegalArgumentException("基本設定[" + file + "]の読み込みに失敗しました");
		}
	}

	/**
	 * iniファイル数を取得.
	 *
	 * @return int iniファイル数が返されます.
	 */
	public int size() {
		return config.size(SECTION, "config");
	}

	/**
	 * iniファイル名を取得.
	 *
	 * @param no
	 *            項番を設定します.
	 * @return String iniファイル名(拡張子なし)が返されます.
	 */
	public String getConfig(int no) {
		return config.get(SECTION, "config", no);
	}

	/**
	 * パッケージ設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getPackages() {
		return config.get(SECTION, "packages", 0);
	}

	/**
	 * MIME設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getMimes() {
		return config.get(SECTION, "mime", 0);
	}

	/**
	 * メール設定ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getMail() {
		return config.get(SECTION, "mail", 0);
	}
}
