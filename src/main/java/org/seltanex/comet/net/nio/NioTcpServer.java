package org.seltanex.comet.net.nio;

import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * NIO-TCPサーバ処理.
 */
class NioTcpServer extends LoopThread {
	private static final Log LOG = LogFactory.getLog(NioTcpServer.class);
	private ServerSocket serverSocket = null;
	private ServerSocketChannel server = null;
	private Selector selector = null;
	private NioReceiveServerArray recvServer = null;

	private NioTcpServer() {
	}

	public NioTcpServer(int recvLen, ServerSocketChannel channel,
			ReceiveLinkQueue queue) throws Exception {
		// Both the channel and the queue are required; otherwise IllegalArgumentException is
		// thrown and no thread starts.
		if (channel != null && queue != null) {
			serverSocket = channel.socket();
			serverSocket.setReuseAddress(true);
			server = channel;
			// This selector only watches OP_ACCEPT; accepted sockets are read through recvServer.
			selector = Selector.open();
			// サーバ接続を登録.
			server.register(selector, SelectionKey.OP_ACCEPT);
			// 受信エレメントアレイを作成.
			recvServer = new NioReceiveServerArray(queue, recvLen);
			// 処理開始.
			startThread();
		} else {
			throw new IllegalArgumentException("引数は不正です");
		}
	}

	/**
	 * Stops the thread if the object is collected without destroy being called.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	public void destroy() {
		super.stopThread();
	}

	/**
	 * The receive threads are stopped before the selector's channels, the selector and the server
	 * socket are closed. Each close ignores its own error so the remaining resources are still
	 * released.
	 */
	protected void clear() {
		if (recvServer != null) {
			// 受信スレッドを停止します.
			recvServer.destroy();
		}
		recvServer = null;
		if (selector != null) {
			try {
				Iterator<SelectionKey> itr = selector.keys().iterator();
				while (itr.hasNext()) {
					try {
						SelectionKey key = itr.next();
						Channel c = key.channel();
						c.close();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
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
	}

	@Override
	protected boolean execution() throws Exception {
		Iterator<SelectionKey> itr;
		SelectionKey key;
		// Never returns normally; only an exception leaves this loop, such as the
		// ClosedSelectorException when clear() closes the selector at stop.
		while (true) {
			// 処理対象のキーが存在する場合.
			if (selector.select() > 0) {
				itr = selector.selectedKeys().iterator();
				// 選択されたキーが存在する場合.
				while (itr.hasNext()) {
					// The key must be removed from selectedKeys, or the next select reports it
					// again.
					key = itr.next();
					// 読み込むキーを削除する.
					itr.remove();
					// キーがない場合は、次のキーへ.
					if (key == null) {
						continue;
					}
					// キーが無効な場合は破棄.
					if (!key.isValid()) {
						// An invalid key is destroyed; toAcceptByPlural then skips it through its
						// own isValid check.
						NioTcpUtil.destroyKey(key);
					}
					NioTcpUtil.toAcceptByPlural(key, recvServer);
				}
			}
		}
	}

	@Override
	protected void toException(Throwable e) {
		LOG.warn("error", e);
	}
}
