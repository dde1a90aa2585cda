package org.seltanex.comet.httpd.engine;

import java.net.InetAddress;

import org.seltanex.comet.net.NetService;
import org.seltanex.comet.net.ssl.SslOption;

/**
 * Httpdエンジン.
 */
public class HttpdEngine {

	/** ネットワークサービス. **/
	private NetService netService = null;

	/**
	 * コンストラクタ.
	 *
	 * @param opt
	 *            SSL定義を設定します[nullの場合Http接続のみ].
	 * @param maxConnect
	 *            最大接続数を設定します.
	 * @param pool
	 *            プール数を設定します.
	 * @param port
	 *            ポート番号を設定します.
	 * @param addr
	 *            バインドアドレスを設定します[nullの場合全て].
	 * @throws Exception
	 */
	public HttpdEngine(SslOption opt, int maxConnect, int pool, int port, InetAddress addr)
		throws Exception {
		netService = new NetService();
		netService.open(new HttpdExecutionReceive(), opt, maxConnect, pool, addr, port);
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (netService != null) {
			netService.close();
		}
		netService = null;
	}

	/**
	 * ネットワークサービスを取得.
	 *
	 * @return NetService ネットワークサービスが返されます.
	 */
	public NetService getNetService() {
		return netService;
	}
}
