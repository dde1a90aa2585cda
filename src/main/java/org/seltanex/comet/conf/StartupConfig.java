/*
 * Static helpers used at startup. They normalise the startup directory, load base.conf, merge
 * named .conf files into a shared IniFile, and build the database RecordFactory from the [record]
 * section. Paths are joined by plain concatenation, so confDir must end with "/", which is the
 * form getPath returns.
 */
package org.seltanex.comet.conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.ReadConfigUtil;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * 起動設定.
 */
public class StartupConfig {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(StartupConfig.class);
	/** 基本設定ファイル名. **/
	private static final String BASE_CONF = "base.conf";
	/** 拡張子. **/
	private static final String CONF = ".conf";
	/** DB設定セクション. **/
	private static final String RECORD = "record";
	/** デフォルトのプール数. **/
	private static final int DEF_POOL = 10;

	private StartupConfig() {
	}

	/**
	 * 起動パスを取得("/"で終わるパス).
	 *
	 * @param path
	 *            対象のパスを設定します(nullの場合はカレント).
	 * @return String パスが返されます.
	 */
	public static final String getPath(String path) {
		// A null, empty or blank path becomes ".", so the result is never empty.
		if (path == null || (path = path.trim()).length() <= 0) {
			path = ".";
		}
		path = path.replace('\\', '/');
		// For example, " C:\app " becomes "C:/app/" and "conf" becomes "conf/".
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * 基本設定を取得.
	 *
	 * @param confDir
	 *            confディレクトリ("/"で終わる)を設定します.
	 * @return BaseConfig 基本設定が返されます.
	 */
	public static final BaseConfig getBaseConfig(String confDir) throws Exception {
		return new BaseConfig(confDir + BASE_CONF);
	}

	/**
	 * iniファイルを読み込む(存在しないファイルは読み飛ばす).
	 *
	 * @param ini
	 *            読み込み先を設定します.
	 * @param confDir
	 *            confディレクトリ("/"で終わる)を設定します.
	 * @param name
	 *            ファイル名(拡張子なし可)を設定します.
	 */
	public static final void readConfig(IniFile ini, String confDir, String name) throws Exception {
		// The extension is added only when it is missing, so "web" and "web.conf" both resolve to
		// confDir + "web.conf".
		String file = confDir + (name.endsWith(CONF) ? name : name + CONF);
		// A false result is only logged, so a missing file leaves the IniFile unchanged and
		// startup carries on.
		if (!ReadConfigUtil.readConfig(ini.getConfig(), file)) {
			LOG.info("設定ファイル[" + file + "]は存在しません");
		}
	}

	/**
	 * [record]セクションからレコードファクトリを生成.<br>
	 * adapter(postgresql,mysql,derby), driver, url, user, password, pool.
	 *
	 * @param debug
	 *            [true]の場合、SQLをデバッグ出力します.
	 * @param ini
	 *            設定情報を設定します.
	 * @return RecordFactory レコードファクトリが返されます([record]が無い場合はnull).
	 */
	public static final RecordFactory getRecordFactory(boolean debug, IniFile ini) throws Exception {
		// The url key alone decides whether a database is configured. Without it no factory is
		// created.
		if (ini == null || ini.get(RECORD, "url", 0) == null) {
			return null;
		}
		String pool = ini.get(RECORD, "pool", 0);
		RecordFactory ret = new RecordFactory(ini.get(RECORD, "adapter", 0), ini.get(RECORD, "driver", 0),
				ini.get(RECORD, "url", 0), ini.get(RECORD, "user", 0), ini.get(RECORD, "password", 0),
				(pool == null || pool.trim().length() <= 0) ? DEF_POOL : Integer.parseInt(pool.trim()), debug);
		// When getSupportKind returns null, the factory is still returned, but the meta and DAO
		// singletons are not initialised with it.
		if (ret.getSupportKind() != null) {
			MetaFactory.getInstance().init(ret);
			DaoSessionFactory.getInstance().setRecordFactory(ret);
		}
		return ret;
	}
}
