package org.seltanex.comet.net;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.nio.NioService;
import org.seltanex.comet.net.ssl.SslOption;

/**
 * ネットワークサービス.
 */
public class NetService {

	// ログ.
	private static final Log LOG = LogFactory.getLog(NetService.class);

	/**
	 * http接続インスタンス.
	 */
	private NetServerImpl http = null;

	/**
	 * SSL通信インスタンス.
	 */
	private NetSslServerImpl ssl = null;

	/**
	 * nio通信インスタンス.
	 */
	private NioService nioService = null;

	/**
	 * close処理.
	 */
	@Override
	protected void finalize() throws Exception {
		// This is a fallback close if the service is collected without close() being called.
		this.close();
	}

	/**
	 * オープン.
	 * 
	 * @param call          コール定義を行います.
	 * @param opt           ssl定義を行います[nullの場合Http接続のみ].
	 * @param maxConnect    最大接続数.
	 * @param queueLength   キュー最大長.
	 * @param port          port番号.
	 * @exception Exception 例外.
	 */
	public void open(
		final HttpReceiveCallback call,
		final SslOption opt, final int maxConnect, final int queueLength,
		final int port) throws Exception {
		this.open(call, opt, maxConnect, queueLength, null, port);
	}

	/**
	 * オープン.
	 * 
	 * @param call          コール定義を行います.
	 * @param opt           ssl定義を行います[nullの場合Http接続のみ].
	 * @param maxConnect    最大接続数.
	 * @param queueLength   キュー最大長.
	 * @param localAddr     ホストを設定します.
	 * @param port          port番号.
	 * @exception Exception 例外.
	 */
	public void open(
		final HttpReceiveCallback call,
		final SslOption opt, final int maxConnect, final int queueLength,
		final InetAddress localAddr, final int port) throws Exception {
		// パラメータのチェック.
		if(call == null) {
			throw new IllegalArgumentException("対象条件は不正です");
		}

		// 前の通信クローズ.
		this.close();

		try {
			int sslCon = -1;

			// ssl使用する場合.
			if(opt != null) {
				// With SSL, a quarter of the connections go to SSL, with at least one. For
				// example, 100 gives 25 SSL and 75 http, and 3 gives 1 SSL and 2 http.
				sslCon = maxConnect / 4;
				if(sslCon <= 0) sslCon = 1;
				// ssl分を除いた残りを通常のhttpに割り当てる.
				http = new NetServerImpl(localAddr, port, maxConnect - sslCon);
			// ssl使用しない場合.
			}else {
				// 通常のhttpでmaxConnectを消費.
				http = new NetServerImpl(localAddr, port, maxConnect);
			}

			// sslが有効の場合.
			if(sslCon > 0) {
				ssl = new NetSslServerImpl(opt, opt.getSslAddress(),
					opt.getSslPort(), sslCon);
			// sslが無効の場合.
			}else {
				ssl = null;
			}

			// nioサービス生成.
			this.nioService = new NioService();
			this.nioService.open(call, http, ssl, queueLength);
		}catch(Exception e) {
			// Anything opened before the failure is released before the exception is rethrown.
			LOG.error("## error", e);
			this.close();
			throw e;
		}
	}

	/**
	 * クローズ処理.
	 */
	public void close() {
		// The NIO service is closed before the servers it was opened with.
		if(this.nioService != null) {
			this.nioService.close();
		}
		if(this.ssl != null) {
			this.ssl.destroy();
		}
		if(this.http != null) {
			this.http.destroy();
		}
		this.nioService = null;
		this.ssl = null;
		this.http = null;
	}

	/**
	 * NioServiceを取得.
	 * 
	 * @return NioService NioServiceが返されます.
	 */
	public NioService getNioService() {
		return nioService;
	}
}
