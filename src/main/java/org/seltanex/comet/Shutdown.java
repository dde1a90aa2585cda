/*
 * Sends a shutdown command to a running server and ends the JVM with status 0 if a send succeeds,
 * or -1 otherwise. The port comes from the server section of the startup configuration files,
 * unless args[0] holds a valid port. Sending is retried a fixed number of times, each attempt with
 * the same timeout.
 */
package org.seltanex.comet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.BaseConfig;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.shutdown.SendShutdown;
import org.seltanex.util.FileUtil;

/**
 * シャットダウン処理.
 *
 */
public class Shutdown {
	private static final Log LOG = LogFactory.getLog(Shutdown.class);

	// タイムアウト.
	private static final int TIMEOUT = 5000;

	// リトライ回数.
	private static final int RETRY = 12;

	/**
	 * main呼び出し.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		new Shutdown().execution(args);
	}

	/**
	 * 実行処理.
	 *
	 * @param args
	 *            処理引数.
	 *            args[0] = shutdownポート.
	 * @throws Exception
	 */
	private void execution(String[] args) throws Exception {
		// デフォルトのshutdown-port.
		int port = getPort();
		// args[0]からポート番号を変更.
		if (args != null && args.length >= 1) {
			int argsPort = -1;
			// 不正な数値な場合は、-1としてデフォルトポートを使用する.
			try {
				argsPort = Integer.parseInt(args[0]);
			} catch (Exception e) {
				argsPort = -1;
			}
			// 不正なポートの場合については、デフォルトポートを使用する.
			if (argsPort > 0 && argsPort <= 65535) {
				port = argsPort;
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("# シャットダウン処理を実施:" + port);
		}
		int exitCode = 0;
		boolean flag = false;
		try {
			// Up to 12 attempts are made, each passing 5000 as the timeout. A false result retries
			// immediately, while an exception ends all remaining attempts with exit code -1.
			for (int i = 0; i < RETRY; i++) {
				// shutdownコマンド送信.
				if (new SendShutdown().send(port, TIMEOUT) == false) {
					continue;
				}
				// 終了した場合.
				if (LOG.isDebugEnabled()) {
					LOG.debug("# シャットダウン処理終了");
				}
				flag = true;
				break;
			}
			// 終了できない場合.
			if (flag == false) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("# シャットダウン終了通知がありません");
				}
				exitCode = -1;
			}
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# シャットダウン処理でエラー", e);
			}
			exitCode = -1;
		}
		// 終了.
		System.exit(exitCode);
	}

	/**
	 * ポート番号を取得する.
	 *
	 * @return int ポート番号が設定されます.
	 */
	private static final int getPort() throws Exception {
		String path = StartupConfig.getPath(".");
		String confPath = path + "conf/";
		confPath = FileUtil.getFullPath(confPath) + FileUtil.FILE_SPACE;
		BaseConfig conf = StartupConfig.getBaseConfig(confPath);
		int len = conf.size();
		IniFile config = new IniFile();
		// Every non-blank file name listed in the base config is read into one IniFile, in listed
		// order.
		for (int i = 0; i < len; i++) {
			String name = conf.getConfig(i);
			if (name != null && (name = name.trim()).length() > 0) {
				StartupConfig.readConfig(config, confPath, name);
			}
		}
		return ConvIniParam.getInt(config.get("server", "shutdown-port", 0));
	}
}
