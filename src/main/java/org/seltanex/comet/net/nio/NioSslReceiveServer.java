/*
 * Acts as one receive thread in multi-thread SSL mode and does reads and writes for connections it
 * did not accept itself. Another thread hands it accepted elements through setElement. That call
 * attaches this thread's write-wait queue, appends the element to the receive-watch queue and
 * wakes the selector. Each loop pass first runs NioTcpUtil.isSendOrWrite over both queues, then
 * selects and passes every ready key to the NioSslUtil read and write helpers, which fill the
 * shared execution queue. clear destroys every key and closes the selector.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.seltanex.util.thread.LoopThread;

/**
 * 実際のSSL受信＆送信処理.
 */
class NioSslReceiveServer extends LoopThread {

	/** サーバ接続用セレクタ. */
	private Selector selector = null;

	/** 受信処理の管理キュー. */
	private IsReadQueue isRecvQueue = null;

	/** 書き込み機能の管理処理. */
	private IsWriteQueue isWriteQueue = null;

	/** 実行側のキュー. */
	private ReceiveLinkQueue executionQueue = null;

	/** 送信用バッファ. */
	private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(1024);

	/** コンストラクタ. */
	@SuppressWarnings("unused")
	private NioSslReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param executionQueue
	 *            HTTPリクエスト受信後のデータを設定します.
	 * @throws Exception
	 */
	public NioSslReceiveServer(ReceiveLinkQueue executionQueue) throws Exception {
		// The execution queue is the only argument and is required, because every received request
		// is put on it.
		if (executionQueue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// セレクタオープン.
		selector = Selector.open();

		// 受信監視キューを生成.
		isRecvQueue = new IsReadQueue();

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
		// Stops the loop thread; closing keys and the selector is written in clear.
		super.stopThread();
	}

	/**
	 * ソケット要素を設定.
	 * 
	 * @param element
	 * @throws Exception
	 */
	public void setElement(NioElement element) throws Exception {

		// 書き込み待ちキューを設定.
		element.setIsWriteQueue(isWriteQueue);

		// 受信監視キューに追加.
		isRecvQueue.append(element);

		// セレクタを起こす.
		this.selector.wakeup();
	}

	/**
	 * クリア処理.
	 */
	@Override
	protected void clear() {
		// Each key is destroyed on its own and errors are ignored, so a failed key does not
		// prevent the selector from closing.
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
		try
		{
			selector.close();
		}catch(Exception e) {
		}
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

			// 受信監視された処理と書き込み待ち処理を実施.
			// ・MEMO: 処理対象があった場合は、wakeupFlagがtrue(１件もない場合はfalse).
			if (NioTcpUtil.isSendOrWrite(selector, isRecvQueue, isWriteQueue)) {
				// Handles elements that setElement appended from another thread; the wakeup in
				// setElement is what makes a blocked select() return so they are seen here.
				wakeupFlag = true;
			}

			// 読み込み / 書き込み待ちが存在した状態でのselect処理の場合.
			if (wakeupFlag) {
				// Pending receive or write entries make this select non-blocking so they are not
				// delayed.
				wakeupFlag = false;
				counter = selector.selectNow();
			} else {
				wakeupFlag = false;
				// With nothing pending it blocks until a key is ready or setElement calls wakeup.
				counter = selector.select();
			}

			// select対象を取得.
			if (counter > 0) {

				// 処理対象のSelectionKeyを取得.
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {

					// 念のため、読み込み / 書き込み待ちの状態を取得.
					if (NioTcpUtil.isSendOrWrite(selector, isRecvQueue, isWriteQueue)) {
						// Rechecked for each key so that elements handed over during this batch
						// switch the next select to selectNow.
						wakeupFlag = true;
					}

					// キーを取得.
					SelectionKey key = itr.next();
					// Removed from the selected set so that the key is not handled again on the
					// next pass.
					itr.remove();
					
					if(key != null) {
						if (key.isValid() == false) {
							// 管理から削除.
							NioTcpUtil.destroyKey(key);
							continue;
						}

						// MEMO: ここまでいった場合は、実際に
						// Read系/Write系のどちらか処理.
						NioSslUtil.isRead(selector, key, executionQueue);
						// Both read and write are tried on every valid key, and all connections on
						// this thread share one sendBuffer.
						NioSslUtil.isWrite(selector, key, executionQueue, sendBuffer);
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
