package org.seltanex.comet.net;

import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.net.nio.ConnectionInfo;

/**
 * Http受信コールバック設定.
 *
 */
public interface HttpReceiveCallback {
	/**
	 * Http受信コールバック登録.
	 *
	 * @param conn
	 *            ConnectionInfoが設定されます.
	 * @param opCode
	 *            OpCodeが設定されます.
	 * @param request
	 *            HttpdRequestが設定されます.
	 * @param response
	 *            HttpdResponseが設定されます.
	 */
	void execution(ConnectionInfo conn, int opCode, HttpdRequest request,
			HttpdResponse response) throws Exception;
}
