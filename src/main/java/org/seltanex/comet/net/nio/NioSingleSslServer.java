/*
 * Runs one thread that accepts SSL connections and also does their handshake, reads and writes on
 * a single selector. The constructor registers the listening channel for OP_ACCEPT and starts the
 * loop. execution then repeatedly drains the write-wait queue, selects and passes each ready key
 * to NioSslUtil. A key is tried first as an accept or handshake step; otherwise it is read into
 * the shared execution queue and written from sendBuffer. clear destroys every registered key and
 * closes the selector and the server socket.
 */
package org.seltanex.comet.net.nio;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.util.thread.LoopThread;

/**
 * SSLのSocket処理(１つのスレッドで受信＆送信処理).
 */
class NioSingleSslServer extends LoopThread {

	/** サーバソケット. */
	private ServerSocket serverSocket = null;

	/** サーバSocketChannel. */
	private ServerSocketChannel server = null;

	/** サーバ接続用セレクタ. */
	private Selector selector = null;

	/** 書き込み機能の管理処理. */
	private IsWriteQueue isWriteQueue = null;

	/** 実行側のキュー. */
	private ReceiveLinkQueue executionQueue = null;

	/** SSLオプション情報. */
	private SslOption option = null;
	
	/** 送信用バッファ. */
	private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(1024);

	/** 
	 * コンストラクタ. 
	 */
	@SuppressWarnings("unused")
	private NioSingleSslServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 * @param option
	 * @param executionQueue
	 *            HTTPリクエスト受信後のデータを設定します.
	 * @throws Exception
	 */
	public NioSingleSslServer(ServerSocketChannel channel, SslOption option, ReceiveLinkQueue executionQueue)
			throws Exception {
		// All three arguments are required, unlike NioService, where SSL is optional.
		if (channel == null || executionQueue == null || option == null) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// ServerのSocket接続設定.
		serverSocket = channel.socket();
		// SO_REUSEADDR lets the port be bound again while old connections remain in TIME_WAIT.
		serverSocket.setReuseAddress(true);
		
		// サーバーセットチャネル.
		server = channel;

		// サーバ接続用セレクタ作成.
		selector = Selector.open();

		// SSLオプションを設定.
		this.option = option;

		// サーバー側で読み込む場合は、OP_ACCEPT(SocketChannel)でOK =
		// OP_READ(ServerSocketChannel).
		server.register(selector, SelectionKey.OP_ACCEPT);

		// 書き込み待ちキューを生成.
		isWriteQueue = new IsWriteQueue();

		// 実行キューを設定.
		this.executionQueue = executionQueue;

		// スレッド優先順位を設定.
		super.setPriority(6);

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
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public void destroy() {
		// Only asks the loop thread to stop; the teardown of the selector and the sockets is
		// written in clear.
		super.stopThread();
	}

	/**
	 * クリア処理.
	 */
	@Override
	protected void clear() {
		
		// Keys are destroyed one at a time and failures are ignored, so a single broken key cannot
		// stop the selector and sockets from closing.
		if(selector != null) {
			try {
				Iterator<SelectionKey> itr = selector.keys().iterator();
				while(itr.hasNext()) {
					try {
						NioTcpUtil.destroyKey(itr.next());
					} catch(Exception e) {
						// nop.
					}
				}
			} catch(Exception e) {
				// nop.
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

		// Dropping the references after closing leaves nothing that points at closed channels.
		serverSocket = null;
		server = null;
		isWriteQueue = null;
		executionQueue = null;
		option = null;
	}

	/**
	 * 主処理.
	 * 
	 * @throws Exception
	 */
	@Override
	protected boolean execution() throws Exception {

		// 書き込み待ち状態.
		boolean wakeupFlag = false;
		
		// 取得処理数.
		int counter = 0;

		// セレクタでselectのkeyが取得できたらループ.
		for (;;) {

			// 書き込み待ち処理を実施.
			// (isWriteKeyQueueにselectionKeyが登録されたら true).
			if (NioTcpUtil.isWrite(isWriteQueue)) {
				// A pending write makes the next select non-blocking, so a blocked select() cannot
				// hold up queued writes.
				wakeupFlag = true;
			}

			// 書き込み待ちが存在した状態でのselect処理の場合.
			if (wakeupFlag) {
				wakeupFlag = false;
				counter = selector.selectNow();
			} else {
				wakeupFlag = false;
				// Blocks until a key is ready or the selector is woken up; the loop never returns
				// normally and leaves only by an exception.
				counter = selector.select();
			}

			// select対象を取得.
			if (counter > 0) {

				// 処理対象のSelectionKeyを取得.
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {

					// 念のため、書き込みお待ちの状態を取得.
					if (NioTcpUtil.isWrite(isWriteQueue)) {
						// Checked again for each key so that writes queued during handling set the
						// flag for a selectNow on the next pass.
						wakeupFlag = true;
					}

					// キーを取得.
					SelectionKey key = itr.next();
					// The selector never clears its selected-key set, so without the removal the
					// same key would be handled again on the next pass.
					itr.remove();

					// キーが生きているかチェック.
					if(key != null) {
						// A cancelled or closed key is destroyed and skipped before any SSL work
						// is attempted on it.
						if(key.isValid() == false) {
							// 管理から削除.
							NioTcpUtil.destroyKey(key);
							continue;
						}

						// SSL(HandSharke中)・到達.
						if (!NioSslUtil.toAcceptBySingle(selector, key, isWriteQueue, option)) {
						
							// MEMO: ここまでいった場合は、実際に
							// Read系/Write系のどちらか処理.
							NioSslUtil.isRead(selector, key, executionQueue);
							// Reached only when toAcceptBySingle returns false; both read and
							// write are then attempted on the same key, with one sendBuffer shared
							// by every connection.
							NioSslUtil.isWrite(selector, key, executionQueue, sendBuffer);
						}
					}
				}
			}
		}
	}

	/**
	 * スレッド処理で例外が発生した場合.
	 * 
	 * @param e
	 */
	@Override
	protected void toException(Throwable e) {
	}
}
