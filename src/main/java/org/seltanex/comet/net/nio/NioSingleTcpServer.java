/*
 * Runs one thread that accepts plain TCP connections and also reads and writes them on a single
 * selector. The constructor registers the listening channel for OP_ACCEPT and starts the loop.
 * execution drains the write-wait queue, selects and passes each ready key first to
 * NioTcpUtil.toAcceptBySingle. If that does not handle the key, the key is read through recvBuffer
 * into the shared execution queue and written from sendBuffer. clear destroys every key, then
 * closes the selector, the channel and the socket.
 */
package org.seltanex.comet.net.nio;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.seltanex.util.thread.LoopThread;

/**
 * TCPのSocket処理(１つのスレッドで受信＆送信処理).
 */
class NioSingleTcpServer extends LoopThread {

	// 受信用のバッファ長
	private static final int BUFFER_LENGTH = 512;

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

	/** 送信用バッファ. */
	private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(1024);

	/** 受信用のバッファ. */
	private final ByteBuffer recvBuffer = ByteBuffer.allocateDirect(BUFFER_LENGTH);

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private NioSingleTcpServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 * @param executionQueue
	 *            HTTPリクエスト受信後のデータを設定します.
	 * @throws Exception
	 */
	public NioSingleTcpServer(ServerSocketChannel channel, ReceiveLinkQueue executionQueue)
			throws Exception {
		// A missing channel or queue fails at construction, before any selector or thread is
		// created.
		if (channel == null || executionQueue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// ServerのSocket接続設定.
		serverSocket = channel.socket();
		// SO_REUSEADDR lets the port be bound again while old connections remain in TIME_WAIT.
		serverSocket.setReuseAddress(true);

		// ServerSocketChannelを取得.
		server = channel;

		// セレクタオープン.
		selector = Selector.open();

		// サーバー側で読み込む場合は、OP_ACCEPT(SocketChannel)でOK =
		// OP_READ(ServerSocketChannel).
		server.register(selector, SelectionKey.OP_ACCEPT);

		// 実行キューを設定.
		this.executionQueue = executionQueue;

		// 書き込み待ちキューを生成.
		isWriteQueue = new IsWriteQueue();

		// スレッド優先順位を設定.
		super.setPriority(6);

		// 受信スレッド起動.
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
		// Falls back to destroy for an instance that becomes unreachable while its thread is still
		// running.
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public void destroy() {
		// Only stops the loop thread; closing the keys, the selector and the sockets is written in
		// clear.
		super.stopThread();
	}

	/**
	 * クリア処理.
	 */
	@Override
	protected void clear() {
		// Each key is destroyed separately and errors are ignored, so the selector, channel and
		// socket are still closed after a failure.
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

		// References are dropped after closing so no field keeps a closed channel.
		serverSocket = null;
		server = null;
		isWriteQueue = null;
		executionQueue = null;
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
				// When writes are waiting, the next select uses selectNow, which returns at once
				// instead of blocking until network activity.
				wakeupFlag = true;
			}

			// 書き込み待ちが存在した状態でのselect処理の場合.
			if (wakeupFlag) {
				wakeupFlag = false;
				counter = selector.selectNow();
			} else {
				wakeupFlag = false;
				// Blocks until a key is ready or a wakeup arrives; the for loop has no normal exit
				// and ends only on an exception.
				counter = selector.select();
			}

			// select対象を取得.
			if (counter > 0) {

				// 処理対象のSelectionKeyを取得.
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {

					// 念のため、書き込みお待ちの状態を取得.
					if (NioTcpUtil.isWrite(isWriteQueue)) {
						// Rechecked for each key so that writes queued during this batch turn the
						// next select into selectNow.
						wakeupFlag = true;
					}

					// キーを取得.
					SelectionKey key = itr.next();
					// Removing the key empties the selected set, which the selector would
					// otherwise keep reporting.
					itr.remove();

					// キーが生きているかチェック.
					if (key != null) {
						// An invalid key is destroyed and skipped so that no read or write touches
						// a closed channel.
						if (key.isValid() == false) {
							// 管理から削除.
							NioTcpUtil.destroyKey(key);
							// Skips to the next ready key.
							continue;
						}

						// TCP(HandSharke中)・到達.
						if (!NioTcpUtil.toAcceptBySingle(selector, key, isWriteQueue)) {

							// MEMO: ここまでいった場合は、実際に
							// Read系/Write系のどちらか処理.
							// Read系(SelectionKey, Buffer, 管理キュー)
							NioTcpUtil.isRead(selector, key, executionQueue, recvBuffer);
							// Write系(SelectionKey, Buffer, 管理キュー)
							NioTcpUtil.isWrite(selector, key, sendBuffer);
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
