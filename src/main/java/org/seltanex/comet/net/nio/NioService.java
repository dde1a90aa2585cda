/*
 * Starts and stops the HTTP/HTTPS socket service. open checks its arguments, clamps the pool size
 * and closes any earlier service. It then reads the I/O thread counts from the "net" and "ssl"
 * config sections and builds either a single-thread or a multi-thread acceptor for TCP and, if
 * given, for SSL. Every acceptor feeds one shared ReceiveLinkQueue, which the NioPoolThread
 * workers consume. The workers share one AtomicINT active counter and one SequenceSync. close
 * tears down the pool and then every acceptor, and the getters report counts taken from the pool
 * array.
 */
package org.seltanex.comet.net.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.net.HttpReceiveCallback;
import org.seltanex.comet.net.HttpServer;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.SequenceSync;
import org.seltanex.util.atomic.AtomicINT;

/**
 * ソケットの実行サービス.
 * 
 */
public class NioService {

	/** ロギング処理. */
	private static final Log LOG = LogFactory.getLog(NioService.class);

	/** プーリング可能な最小数. */
	private static final int MIN_POOL = 1;
	/** プーリング可能な最大数. */
	private static final int MAX_POOL = 500;

	/** tcpのsocketチャネルのrecv用のIO管理スレッド数(default). */
	private static final int DEF_TCP_IO_LEN = 1;

	/** sslのsocketチャネルのrecv用のIO管理スレッド数(default). */
	private static final int DEF_SSL_IO_LEN = 1;

	/** TCP受付処理. */
	private NioTcpServer httpBase = null;

	/** TCP受付処理(１つの受信スレッドの場合). */
	private NioSingleTcpServer singleHttpBase = null;

	/** SSL受付処理. */
	private NioSslServer sslBase = null;

	/** SSL受付処理(１つの受信スレッドの場合). */
	private NioSingleSslServer singleSslBase = null;

	/** ソケット処理プール. */
	private NioPoolThread[] pool = null;

	/** プール中のアクティブスレッド数. */
	private AtomicINT activeLength = null;

	/**
	 * Falls back to close for a service that was opened but never closed.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * ソケットサービス開始.
	 * 
	 * @param call       HTTPリクエスト受信コールバック設定.
	 * @param http       Socketのfactoryを取得.
	 * @param ssl        Socketのfactoryを取得.
	 * @param pool       プーリングするスレッド数.
	 * @exception Exception 例外.
	 */
	@SuppressWarnings("resource")
	public void open(HttpReceiveCallback call, HttpServer http, HttpServer ssl, int pool)
			throws Exception {

		// Only the plain HTTP server is required; ssl may be null, and then no SSL acceptor is
		// built.
		if (call == null || http == null || http.isClosed()) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// プーリング数が最小数以上、最大数未満であるかチェック.
		if (pool <= MIN_POOL) {
			// Clamp examples: 0 or 1 become 1, 50 stays 50, and 500 or 1000 become 500.
			pool = MIN_POOL;
		} else if (pool >= MAX_POOL) {
			pool = MAX_POOL;
		}

		// クローズ処理.
		this.close();

		// コンフィグ設定を取得.
		Config conf = ((IniFile) GlobalManager.getInstance()
				.get("CONFIG_MANAGER")).getConfig();

		// tcpの受信のIO管理スレッド数.
		// この値はTCPのsocket.acceptや受信処理の実行スレッド数.
		int tcpRecvLen = conf.getInt("net", "io-thread", 0);
		// A missing or non-positive io-thread setting (the lookup default is 0) falls back to one
		// thread.
		if (tcpRecvLen <= 0) {
			tcpRecvLen = DEF_TCP_IO_LEN;
		}

		// sslの受信のIO管理スレッド数.
		// この値はSSLのsocket.acceptや受信処理の実行スレッド数.
		int sslRecvLen = 0;
		// sslRecvLen stays 0 without an SSL server and is then used only in the debug log.
		if (ssl != null) {
			sslRecvLen = conf.getInt("ssl", "io-thread", 0);
			if (sslRecvLen <= 0) {
				sslRecvLen = DEF_SSL_IO_LEN;
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("## tcpRecvLen:" + tcpRecvLen + " sslRecvLen:" + sslRecvLen);
		}

		// If any acceptor or pool thread fails to build, the catch closes whatever was already
		// created so no thread or socket is left running.
		try {

			// HTTPリクエストデータ受信後の実行キュー.
			ReceiveLinkQueue queue = new ReceiveLinkQueue();

			// TCP処理.
			if (tcpRecvLen <= 1) {
				// 1つしかHTTP受信処理がアサインされない場合.
				singleHttpBase = new NioSingleTcpServer(http.channel(), queue);
				if (LOG.isDebugEnabled()) {
					LOG.debug("## [single]Http起動");
				}
			} else {
				// 対応スレッド数分のHTTP受信処理がアサインされる場合.
				httpBase = new NioTcpServer(tcpRecvLen, http.channel(), queue);
				if (LOG.isDebugEnabled()) {
					LOG.debug("## Http起動");
				}
			}

			// SSL処理.
			if (ssl != null) {
				// A count of 1 builds one thread that both accepts and does I/O; a count such as 4
				// builds an acceptor plus four receive threads.
				if (sslRecvLen <= 1) {
					// 1つしかHTTPS受信処理がアサインされない場合.
					singleSslBase = new NioSingleSslServer(ssl.channel(), (SslOption) ssl.option(), queue);
					if (LOG.isDebugEnabled()) {
						LOG.debug("## [single]Ssl起動");
					}
				} else {
					// 対応スレッド数分のHTTPS受信処理がアサインされる場合.
					sslBase = new NioSslServer(sslRecvLen, ssl.channel(), (SslOption) ssl.option(), queue);
					if (LOG.isDebugEnabled()) {
						LOG.debug("## Ssl起動");
					}
				}
			}
			
			// アクティブレングス生成.
			activeLength = new AtomicINT(0);
			
			// 実行シーケンス生成.
			SequenceSync seq = new SequenceSync();

			// pool設定.
			this.pool = new NioPoolThread[pool];
			// Each worker gets its own index i but shares the callback, the queue, the active
			// counter and the sequence with the others.
			for (int i = 0; i < pool; i++) {
				this.pool[i] = new NioPoolThread(call, queue, activeLength, seq, i);
			}

		} catch (Exception e) {
			LOG.error("## error", e);

			// 発生したらソケット処理を閉じる.
			close();
			// Rethrows the original exception after cleanup, so the caller still sees the cause.
			throw e;
		}

	}

	/**
	 * ソケットサービス終了.
	 */
	public void close() {
		// close also runs at the start of open and from its catch block, so every field is
		// null-checked to tolerate a half-built state.
		if (pool != null) {
			int len = pool.length;
			for (int i = 0; i < len; i++) {
				if (pool[i] != null) {
					pool[i].destroy();
				}
				pool[i] = null;
			}
		}

		if (httpBase != null) {
			httpBase.destroy();
		}

		if(singleHttpBase != null) {
			singleHttpBase.destroy();
		}
		
		if (sslBase != null) {
			sslBase.destroy();
		}

		if(singleSslBase != null) {
			singleSslBase.destroy();
		}
		
		// Resetting every field lets a later open start fresh and makes the getters return 0.
		pool = null;
		httpBase = null;
		singleHttpBase = null;
		sslBase = null;
		singleSslBase = null;
		activeLength = null;
	}

	/**
	 * プーリングNIOを取得.
	 * 
	 */
	public int getAllPooling() {
		// Reports the configured pool size, for example 50 after open(..., 50).
		if (pool == null) {
			return 0;
		}
		return pool.length;
	}

	/**
	 * プーリングで実際に利用されているNIO数.
	 * 
	 * @return
	 */
	public int getUsePooling() {
		if (pool == null) {
			return 0;
		}
		int ret = 0;
		int len = pool.length;
		for (int i = 0; i < len; i++) {
			// Counts the workers whose isStop is false, skipping slots already cleared by close.
			if (pool[i] != null && pool[i].isStop() == false) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * アクティブなプーリング数を取得.
	 * 
	 * @return
	 */
	public int getActivePooling() {
		// The pool check also guards activeLength, which close sets to null together with pool.
		if (pool == null) {
			return 0;
		}
		return activeLength.get();
	}

}
