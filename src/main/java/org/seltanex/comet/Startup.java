/*
 * Starts the server from the current directory and keeps it running until a shutdown request
 * arrives. It sets State to START_UP, then loads the configuration, the MDbm and session store,
 * authentication, the httpd engine and the startup script, in that order, and only then switches
 * to SUCCESS. It then blocks on the shutdown port until the callback sets IS_SHUTDOWN, runs the
 * shutdown script and releases every resource. A startup failure releases resources unless
 * shutdown has already begun, and main turns any Throwable into exit code 1.
 */
package org.seltanex.comet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.MinStartupConfig;
import org.seltanex.comet.httpd.engine.StartupHttpdEngine;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.comet.httpd.engine.script.cache.StartupScript;
import org.seltanex.comet.mdbm.SingleMDbm;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dbm.MDbm;
import org.seltanex.manager.GlobalManager;
import org.seltanex.session.engine.PersistenceService;
import org.seltanex.shutdown.ReceiveShutdown;

/**
 * サーバ起動処理(プロジェクトディレクトリで実行).
 *
 */
public class Startup {
	private static final Log LOG = LogFactory.getLog(Startup.class);

	/**
	 * main呼び出し.
	 *
	 * @param args
	 *            なし.
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		int exitCode = 0;
		try {
			// Errors as well as exceptions are caught here, so every failure is logged before the
			// process exits.
			new Startup().execution(".");
		} catch (Throwable t) {
			LOG.error("## サーバ起動エラー", t);
			exitCode = 1;
		}
		// System.exit ends the JVM on both paths, even if threads started during startup are still
		// running.
		System.exit(exitCode);
	}

	/**
	 * 起動して、シャットダウンコマンドまで待機.
	 *
	 * @param path
	 * @throws Exception
	 */
	private void execution(String path) throws Exception {
		// 起動中(この間のリクエストは503).
		State.getInstance().state(State.START_UP);
		ReceiveShutdown receive = null;
		try {
			// 設定(CONFIG_MANAGER, MIME_TYPE, DBMS_POOL, スクリプトキャッシュ).
			MinStartupConfig.init(path);
			// This value can only be read after MinStartupConfig.init has run.
			final IniFile ini = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");

			// MDbmとセッション.
			PersistenceService.getInstance().init();
			SingleMDbm.getInstance().createMDbm(false);

			// 認証(AUTH_MANAGER, USERS_MANAGER).
			HttpdAuthManager.init(ini);

			// httpdエンジン.
			StartupHttpdEngine.init(path);

			// スタートアップスクリプト.
			StartupScript.startup(ini);
			// HttpdExecutionReceive serves requests only in this state and answers 503 in any
			// other, so it is set only after the startup script has completed.
			State.getInstance().state(State.SUCCESS);
			LOG.info("## サーバ起動完了");

			// シャットダウンポートで待機.
			int port = ConvIniParam.getInt(ini.get("server", "shutdown-port", 0));
			// The callback uses the final ini captured here to run the shutdown script before
			// releasing resources.
			receive = new ReceiveShutdown(port, new Runnable() {
				/** シャットダウン処理. **/
				public void run() {
					shutdown(ini);
				}
			});
			receive.start();
			// Blocks the main thread until the shutdown callback has finished.
			receive.waitShutdown();
			LOG.info("## サーバ停止完了");
		} catch (Exception e) {
			// Once State is IS_SHUTDOWN, shutdown() takes over the call to release, so it is
			// skipped here to avoid releasing twice.
			if (State.getInstance().state() != State.IS_SHUTDOWN) {
				release();
			}
			throw e;
		} finally {
			// The shutdown listener is closed on success and on failure.
			if (receive != null) {
				receive.close();
			}
		}
	}

	/**
	 * シャットダウン処理.
	 *
	 * @param ini
	 */
	private static final void shutdown(IniFile ini) {
		// Because the state changes first, requests that arrive while the shutdown script runs get
		// 503.
		State.getInstance().state(State.IS_SHUTDOWN);
		try {
			StartupScript.shutdown(ini);
		} catch (Exception e) {
			// A failing shutdown script is only logged, so release still runs.
			LOG.error("## シャットダウンスクリプトエラー", e);
		}
		release();
	}

	/**
	 * 起動したリソースを解放.
	 */
	private static final void release() {
		StartupHttpdEngine.destroy();
		PersistenceService.getInstance().destroy();
		try {
			MDbm mdbm = SingleMDbm.getInstance().getMDbm();
			if (mdbm != null) {
				// Errors from closing the MDbm are swallowed, so the DB pool below is still
				// destroyed.
				mdbm.close();
			}
		} catch (Exception e) {
		}
		RecordFactory factory = (RecordFactory) GlobalManager.getValue("DBMS_POOL");
		// DBMS_POOL can be absent, so the pool is destroyed only when a factory exists.
		if (factory != null) {
			factory.getConnectionManager().destroy();
		}
	}
}
