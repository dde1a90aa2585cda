/*
 * Performs a reduced startup that registers configuration objects in GlobalManager under fixed
 * string keys. It resolves the conf directory and loads the base config, then opens the mime and
 * mail configs. Next it merges the listed ini files into CONFIG_MANAGER, builds a record factory,
 * opens the packages config and initialises the script cache. Order matters: getRecordFactory
 * reads CONFIG_MANAGER, so setConfig must run first.
 */
package org.seltanex.comet.conf;

import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * 軽量簡略化コンフィグロード処理.
 *
 */
public class MinStartupConfig {
	// 拡張. conf.
	private static final String CONF = ".conf";

	/**
	 * 最小の設定状態で初期化を行う.
	 *
	 * @param path
	 * @throws Exception
	 */
	public static final void init(String path) throws Exception {
		// 初期パスを取得.
		path = StartupConfig.getPath(path);
		// confパスを生成.
		String confPath = path + "conf/";
		// フルパスを取得.
		confPath = FileUtil.getFullPath(confPath);
		// The trailing separator lets file names from the base config be appended directly.
		confPath = confPath + FileUtil.FILE_SPACE;

		// ベースコンフィグを取得.
		BaseConfig baseConfig = getBaseConfig(confPath);

		// 簡易的な基本設定値を取得.
		readMinConfig(baseConfig);

		// iniファイルから、ini内容を設定.
		setConfig(confPath, baseConfig);

		// レコードファクトリ.
		RecordFactory factory = getRecordFactory();
		// サポート外のデータベースの場合.
		if (factory != null && factory.getSupportKind() == null) {
			throw new IllegalArgumentException("アダプタ名が非サポートデータベースです");
		}

		// パッケージ設定情報のデータ設定.
		PackagesConfig pconf = getPackagesConfig(confPath, baseConfig);
		if (pconf == null) {
			// パッケージコンフィグの読み込みに失敗した場合.
			throw new IllegalArgumentException("パッケージコンフィグの読み込みに失敗しました");
		}

		/**
		 * ここまでで用意されたファイル関係の取得準備を保管しておく.
		 */
		if (factory != null) {
			// Nothing is stored in GlobalManager before this point except MIME_TYPE, MAIL_CONFIG
			// and CONFIG_MANAGER, so a failure above leaves those three registered.
			GlobalManager.getInstance().put("DBMS_POOL", factory);
		}
		createCacheScriptManager();
		GlobalManager.getInstance().put("PACKAGES_MANAGER", pconf);
	}

	// iniファイルから、ini内容を設定.
	private static void setConfig(String path, BaseConfig bconf) throws Exception {
		// ini内容を設定.
		int len = bconf.size();
		IniFile config = new IniFile();
		// Blank or null names are skipped, and the rest are read into one IniFile in the base
		// config's order.
		for (int i = 0; i < len; i++) {
			String name = bconf.getConfig(i);
			if (name != null && (name = name.trim()).length() > 0) {
				StartupConfig.readConfig(config, path, name);
			}
		}
		GlobalManager nm = GlobalManager.getInstance();
		nm.put("CONFIG_MANAGER", config);
	}

	/**
	 * レコードファクトリを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	private static RecordFactory getRecordFactory() throws Exception {
		GlobalManager nm = GlobalManager.getInstance();
		// This lookup depends on setConfig having already stored CONFIG_MANAGER.
		IniFile config = (IniFile) nm.get("CONFIG_MANAGER");
		return StartupConfig.getRecordFactory(false, config);
	}

	// キャッシュスクリプト生成.
	private static void createCacheScriptManager() throws Exception {
		CacheScriptManager.init();
	}

	// packagesコンフィグの取得.
	private static final PackagesConfig getPackagesConfig(String path, BaseConfig bconf) throws Exception {
		String packages = path + bconf.getPackages();

		// ".conf" is added only when missing, so "packages" becomes "packages.conf" and
		// "packages.conf" is unchanged.
		if (packages.endsWith(CONF) == false) {
			packages += CONF;
		}
		PackagesConfig packagesConf = new PackagesConfig();
		packagesConf.open(packages);
		return packagesConf;
	}

	/**
	 * ベースコンフィグの取得.
	 *
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private static final BaseConfig getBaseConfig(String path) throws Exception {
		return StartupConfig.getBaseConfig(path);
	}

	/**
	 * 簡易Confの情報を取得.
	 *
	 * @param conf
	 * @throws Exception
	 */
	private static final void readMinConfig(BaseConfig conf) throws Exception {
		// The mime and mail files are resolved against ./conf/ of the working directory, not the
		// path given to init.
		String path = "./conf/";
		path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;
		GlobalManager nm = GlobalManager.getInstance();

		// マイムタイプ.
		String mime = path + conf.getMimes();
		if (mime.endsWith(CONF) == false) {
			mime = mime + CONF;
		}
		MimeConfig mimeType = new MimeConfig();
		mimeType.open(mime);
		nm.put("MIME_TYPE", mimeType);

		// メール.
		String mail = path + conf.getMail();
		if (mail.endsWith(CONF) == false) {
			mail = mail + CONF;
		}
		MailConfig mailConfig = new MailConfig();
		mailConfig.open(mail);
		nm.put("MAIL_CONFIG", mailConfig);
	}
}
