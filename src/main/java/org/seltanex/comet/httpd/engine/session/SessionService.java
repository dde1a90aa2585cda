/*
 * Supplies HttpdSessionManager objects whose sessions are kept in the process-wide SingleMDbm
 * store through a local session driver.
 */
package org.seltanex.comet.httpd.engine.session;

import org.seltanex.comet.mdbm.SingleMDbm;
import org.seltanex.session.client.local.PSessionLocalDriver;

/**
 * session管理用サービス.
 *
 */
public class SessionService {

	// バインドポート番号.
	public static final int BIND_PORT = 3111;

	/**
	 * SessionManagement の取得.
	 *
	 * @return
	 */
	public static final HttpdSessionManager getManager() throws Exception {
		// Each call builds a new manager over a new driver connection.
		return new HttpdSessionManager(PSessionLocalDriver
				.getConnection((SingleMDbm.getInstance()
						.getMDbm())));
	}

}
