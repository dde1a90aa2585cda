/*
 * Runs the acceptor thread for multi-thread SSL mode. The listening channel is registered for
 * OP_ACCEPT on this thread's own selector, and each ready key is passed to
 * NioSslUtil.toAcceptByPlural. That call also receives the NioSslReceiveServerArray, which holds
 * recvLen receive threads (at least one) built in the constructor. clear destroys those receive
 * threads first and then closes every channel registered here, the selector and the server socket.
 * Unlike the single-thread servers, a thread exception is logged as a warning.
 */
package org.seltanex.comet.net.nio;

import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.util.thread.LoopThread;

/**
 * SSL規約のSocketのnio処理.
 */
class NioSslServer extends LoopThread {

	/** ロギング処理. */
	private static final Log LOG = LogFactory.getLog(NioSslServer.class);

	/** サーバソケット. */
	private ServerSocket serverSocket = null;

	/** サーバSocketChannel. */
	private ServerSocketChannel server = null;

	/** サーバ接続用セレクタ. */
	private Selector selector = null;

	/** SSLオプション情報. */
	private SslOption option = null;

	/** SSL受信処理を行う複数のスレッド制御処理. */
	private NioSslReceiveServerArray recvServer = null;

	/**
	 * コンストラクタ.
	 * 
	 */
	@SuppressWarnings("unused")
	private NioSslServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param recvLen
	 * @param channel
	 *            nullの場合は、IllegalArgumentExceptionが発生します.
	 * @param option
	 * @param executionQueue
	 * @throws Exception
	 */
	public NioSslServer(int recvLen, ServerSocketChannel channel, SslOption option, ReceiveLinkQueue executionQueue)
			throws Exception {
		// The channel, the execution queue and the SSL options are all required before any
		// selector or thread is created.
		if (channel == null || executionQueue == null || option == null) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// ServerのSocket接続設定.
		serverSocket = channel.socket();
		// SO_REUSEADDR lets the port be bound again while old connections remain in TIME_WAIT.
		serverSocket.setReuseAddress(true);
		
		// SSL用の設定をします.
		server = channel;

		// サーバ接続用セレクタ作成.
		selector = Selector.open();

		// SSLオプションを設定.
		this.option = option;

		// サーバー側で読み込む場合は、OP_ACCEPT(SocketChannel)でOK =
		// OP_READ(ServerSocketChannel).
		server.register(selector, SelectionKey.OP_ACCEPT);

		// 受信処理を行う管理処理(recvLen分の受信スレッドが生成される).
		recvServer = new NioSslReceiveServerArray(executionQueue, recvLen);

		// スレッド起動.
		super.startThread();
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Exception {
		// Falls back to destroy for an acceptor that is never destroyed explicitly.
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public void destroy() {
		// Only stops this thread; the receive threads and the sockets are released in clear.
		super.stopThread();
	}

	/**
	 * クリア処理.
	 */
	@Override
	protected void clear() {
		// The receive threads are destroyed before this acceptor's own selector and sockets are
		// closed.
		if (recvServer != null) {
			recvServer.destroy();
		}
		recvServer = null;
		if (selector != null) {
			try {
				Iterator<SelectionKey> itr = selector.keys().iterator();
				while (itr.hasNext()) {
					try {
						SelectionKey key = itr.next();
						// Here each key's channel is closed directly, whereas the receive threads
						// call NioTcpUtil.destroyKey.
						Channel c = key.channel();
						c.close();
					} catch (Exception ee) {
					}
				}
			} catch (Exception e) {
			}
			// Each close is wrapped separately so that one failure does not keep the server
			// channel or socket open.
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
		selector = null;
		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
		}

		serverSocket = null;
		server = null;
		option = null;
	}

	/**
	 * 主処理.
	 * 
	 * @throws Exception
	 */
	@Override
	protected boolean execution() throws Exception {
		// The outer loop restarts selecting whenever select returns 0, for example after a wakeup,
		// because the inner while then exits.
		for (;;) {
			// セレクタでselectのkeyが取得できたらループ.
			while (selector.select() > 0) {

				// 処理対象のSelectionKeyを取得.
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {

					// キーを取得.
					SelectionKey key = itr.next();
					// Removed from the selected set so that the key is not reported again on the
					// next select.
					itr.remove();

					// キーが生きているかチェック.
					if (key == null) {
						// A null key is skipped without any handling.
						continue;
					} else if (key.isValid() == false) {
						// 管理から削除.
						NioTcpUtil.destroyKey(key);
						// An invalid key is destroyed and skipped so that no accept is attempted
						// on it.
						continue;
					}

					// SSL到達してきたソケットに対して、複数スレッドに控えている
					// SslReceiveServerに対して受信オブジェクトを登録します.
					NioSslUtil.toAcceptByPlural(key, recvServer, option);

				}
			}
		}
	}

	/**
	 * スレッド例外の発生.
	 * 
	 * @param e
	 */
	@Override
	protected void toException(Throwable e) {
		// Logs the thread exception as a warning; the single-thread servers ignore theirs.
		LOG.warn("error", e);
	}
}
