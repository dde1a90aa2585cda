/*
 * Boots the httpd engine from a server directory and the configuration registered as
 * "CONFIG_MANAGER" in GlobalManager. init creates each component in a fixed sequence and registers
 * it under a fixed key: DAO factory, error pages, sessions, comet pool, public and script managers
 * with the application factory, network engine, then cron. An exception stops the sequence and
 * propagates. destroy reads the engine, cron and comet manager back by the same keys and stops
 * them, then stops the public cache watcher. The protected helpers read one ini value from a
 * section and convert it.
 */
package org.seltanex.comet.httpd.engine;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.comet.httpd.engine.comet.CometManager;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.comet.httpd.engine.script.cron.CronTiemrThread;
import org.seltanex.comet.httpd.engine.script.dao.DaoFactory;
import org.seltanex.comet.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.httpd.engine.session.SessionService;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * httpdエンジン起動.
 * 
 *
 */
public class StartupHttpdEngine {
	private static final Log LOG = LogFactory.getLog(StartupConfig.class);

	/** 基本セクション. **/
	private static final String BASE_SECTION = "server";
	/** 汎用ネットセクション. **/
	private static final String NET_SECTION = "net";
	
	/**
	 * コンストラクタ.
	 */
	private StartupHttpdEngine() {}
	
	/**
	 * 初期設定.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public final static void init(String path) throws Exception {
		
		// pathを設定.
		if((path == null) ||
			(path=path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// The trimmed path is made absolute once and shared by the error, public, application and
		// script managers.
		path = FileUtil.getFullPath(path);
		
		GlobalManager nm = GlobalManager.getInstance();
		// The configuration must be registered before init; without it the getNumber calls below
		// throw NullPointerException.
		IniFile conf = (IniFile)nm.get("CONFIG_MANAGER");
		
		// DaoFactoryを生成.
		LOG.info("$$$ DaoFactory .... [START]");
		DaoFactory daoFactory = new DaoFactory();
		nm.put("DAO_FACTORY", daoFactory);
		LOG.info("$$$ DaoFactory .... [END]");
		
		// エラーマネージャを生成.
		LOG.info("$$$ ErrorManager .... [START]");
		HttpdErrorPageManager errors = new HttpdErrorPageManager(path);
		nm.put("ERROR_PAGE_MANAGER", errors);
		LOG.info("$$$ ErrorManager .... [END]");

		// セッションマネージャを作成.
		LOG.info("$$$ SessionManager .... [START]");
		HttpdSessionManager sessions = SessionService.getManager();
		nm.put("SESSION_MANAGER", sessions);
		LOG.info("$$$ SessionManager .... [END]");
		
		// CometManagerの作成.
		LOG.info("$$$ CometManager .... [START]");
		// comet-pool is read from the "server" section; 0 or a negative value keeps CometManager's
		// own default pool size.
		int length = getNumber(conf, "comet-pool");
		CometManager comet = null;
		if(length <= 0) {
			comet = new CometManager();
		} else {
			comet = new CometManager(length);
		}
		nm.put("COMET_MANAGER", comet);
		LOG.info("$$$ CometManager .... [poolSize:" +
			comet.getPoolSize() + "]");
		LOG.info("$$$ CometManager .... [END]");

		// publicマネージャを作成.
		LOG.info("$$$ PublicManager .... [START]");
		HttpdPublicManager pubMan = new HttpdPublicManager(path);
		nm.put("PUBLIC_PAGE_MANAGER", pubMan);
		LOG.info("$$$ PublicManager .... [END]");

		// WebApp作成.
		LOG.info("$$$ ApplicationScriptFactory .... [START]");
		ApplicationScriptFactory webAppFactory = new ApplicationScriptFactory(path);
		nm.put("WEBAPP_FACTORY", webAppFactory);
		LOG.info("$$$ ApplicationScriptFactory .... [END]");
		
		// ScriptManagerを作成.
		LOG.info("$$$ ScriptManager .... [START]");
		HttpdScriptManager scripts = new HttpdScriptManager(path);
		nm.put("APPLICATION_PAGE_MANAGER", scripts);
		LOG.info("$$$ ScriptManager .... [END]");
		
		// HttpdEngineを作成.
		LOG.info("$$$ HttpdEngine(NET) .... [START]");
		// max-connect, max-pool and server-port come from the "net" section. Non-positive values
		// fall back to 100, 500 and 3333, so server-port=0 uses port 3333.
		int max = getNumber(conf, NET_SECTION, "max-connect");
		int poolLen = getNumber(conf, NET_SECTION, "max-pool");
		int port = getNumber(conf, NET_SECTION, "server-port");
		InetAddress addr = getInetAddress(conf, NET_SECTION, "server-address");
		if(max <= 0) {
			max = 100;
		}
		if(poolLen <= 0) {
			poolLen = 500;
		}
		if(port <= 0) {
			port = 3333;
		}
		// A null from SslOption.create is logged as SSL disabled and passed to the engine as is.
		SslOption sslOpt = SslOption.create(conf.getConfig());
		LOG.info("$$$ HttpdEngine(NET) .... [max:" + max + 
			" pool:" + poolLen + " port:" + port + " addr:" + addr + "]");
		if(sslOpt == null) {
			LOG.info("$$$ HttpdEngine(NET) .... SSLは無効.");
		} else {
			LOG.info("$$$ HttpdEngine(NET) .... [SSL={" + sslOpt.toString() + "}]");
		}
		HttpdEngine engine = new HttpdEngine(sslOpt, 
			max, poolLen, port, addr);
		nm.put("HTTPD", engine);
		LOG.info("$$$ HttpdEngine(NET) .... [END]");
		
		// Cronを作成.
		LOG.info("$$$ Cron .... [START]");
		CronTiemrThread cron = new CronTiemrThread();
		nm.put("CRON_TAB_MANAGR", cron);
		LOG.info("$$$ Cron .... [END]");
	}

	/**
	 * 終了.
	 */
	public final static void destroy() {
		// Each component is fetched by the key init used and skipped when absent.
		GlobalManager nm = GlobalManager.getInstance();
		
		// The engine is stopped first. Engine errors are ignored so the rest still stops.
		LOG.info("$$$ (Destroy) HttpdEngine .... [START]");
		HttpdEngine engine = (HttpdEngine)nm.get("HTTPD");
		if(engine != null) {
			try {
				engine.destroy();
			} catch(Exception e) {
			}
		}
		LOG.info("$$$ (Destroy) HttpdEngine .... [END]");
		
		// Cron and comet are stopped after the engine, and exceptions from their destroy calls are
		// not caught here.
		LOG.info("$$$ (Destroy) Cron .... [START]");
		CronTiemrThread cron =
			(CronTiemrThread)nm.get("CRON_TAB_MANAGR");
		if(cron != null) {
			cron.destroy();
		}
		LOG.info("$$$ (Destroy) Cron .... [END]");
		
		// Comet、publicキャッシュ監視を停止.
		CometManager comet = (CometManager)nm.get("COMET_MANAGER");
		if(comet != null) {
			comet.destroy();
		}
		// The cache singleton is not registered in GlobalManager, so its watcher thread is reached
		// through getInstance.
		PublicCache.getInstance().destroy();
	}
	
	// BASEセクションのiniパラメータを変換.
	protected final static long getTime(IniFile conf, String key) {
		// Base-section variants read from "server"; the overloads taking a section read from that
		// section, as init does with "net".
		return ConvIniParam.getLong(conf.get(BASE_SECTION, key, 0));
	}

	// 指定セクションのiniパラメータを変換.
	protected final static long getTime(IniFile conf, String section, String key) {
		return ConvIniParam.getLong(conf.get(section, key, 0));
	}
	
	// BASEセクションのiniパラメータを変換.
	protected final static boolean getBoolean(IniFile conf, String key) {
		return ConvIniParam.getBoolean(conf.get(BASE_SECTION, key, 0));
	}

	// 指定セクションのiniパラメータを変換.
	protected final static boolean getBoolean(IniFile conf, String section, String key) {
		return ConvIniParam.getBoolean(conf.get(section, key, 0));
	}
	
	// BASEセクションのiniパラメータを変換.
	protected final static int getNumber(IniFile conf, String key) {
		return ConvIniParam.getInt(conf.get(BASE_SECTION, key, 0));
	}
	
	// 指定セクションのiniパラメータを変換.
	protected final static int getNumber(IniFile conf, String section, String key) {
		return ConvIniParam.getInt(conf.get(section, key, 0));
	}
	
	// BASEセクションのiniパラメータを変換.
	protected final static InetAddress getInetAddress(IniFile conf, String key) {
		return ConvIniParam.getInetAddress(conf.get(BASE_SECTION, key, 0));
	}
	
	// 指定セクションのiniパラメータを変換.
	protected final static InetAddress getInetAddress(IniFile conf, String section, String key) {
		return ConvIniParam.getInetAddress(conf.get(section, key, 0));
	}
	
}
