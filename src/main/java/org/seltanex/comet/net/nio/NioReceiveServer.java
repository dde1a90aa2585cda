/*
 * Runs one selector loop on its own thread, started by the constructor at one above normal
 * priority. setElement gives an element the shared IsWriteQueue, queues it on the IsReadQueue and
 * wakes the selector. Each pass hands both queues to NioTcpUtil.isSendOrWrite, then polls with
 * selectNow when that reports work or blocks in select otherwise. Each selected key is removed
 * from the set; an invalid one is destroyed, a valid one is passed to isRead with the execution
 * queue and the 512-byte receive buffer and to isWrite with the 1024-byte send buffer. clear
 * destroys all registered keys and closes the selector.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.seltanex.util.thread.LoopThread;

/**
 * NioReceiveServerクラス.
 *
 */
class NioReceiveServer extends LoopThread {

	/** データ受信バッファ長. **/
	private static final int BUFFER_LENGTH = 512;

	/** セレクター情報. **/
	private Selector selector = null;

	/** 受信情報Queue. **/
	private IsReadQueue isRecvQueue = null;
	
	/** 送信情報Queue. **/
	private IsWriteQueue isWriteQueue = null;
	
	/** 実行QUEUE. **/
	private ReceiveLinkQueue executionQueue = null;

	/** Data送信用バッファ. **/
	private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_LENGTH * 2);

	/** Data受信用バッファ. **/
	private final ByteBuffer recvBuffer = ByteBuffer.allocateDirect(BUFFER_LENGTH);
	
	/**
	 * コンストラクタ.
	 */
	private NioReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param executionQueue
	 *            対象の実行Queueを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NioReceiveServer(ReceiveLinkQueue executionQueue) throws Exception {
		// The argument is checked before Selector.open, so this error path opens no selector.
		if(executionQueue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// セレクターを生成.
		selector = Selector.open();

		// 受信Queueを生成.
		isRecvQueue = new IsReadQueue();
		
		// 送信Queueを生成.
		isWriteQueue = new IsWriteQueue();
		
		// 実行QUEUEを設定.
		this.executionQueue = executionQueue;

		// 割り込みプライオリティをセット.
		super.setPriority(Thread.NORM_PRIORITY+1);

		// スレッド開始.
		startThread();
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 削除
	 */
	public void destroy() {
		// スレッド停止.
		stopThread();
	}
	
	/**
	 * Elementの設定.
	 * 
	 * @param element
	 *            対象のNioElementを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void setElement(NioElement element) throws Exception {
		// 書き込みQueueをセット.
		element.setIsWriteQueue(isWriteQueue);
		
		// 受信のkeyをQueueで処理.
		isRecvQueue.append(element);

		// 待機wakeup.
		selector.wakeup();
	}
	
	/**
	 * クリア作業.
	 */
	protected void clear() {
		try {
			Iterator<SelectionKey> itr = selector.keys().iterator();
			while (itr.hasNext()) {
				try {
					NioTcpUtil.destroyKey(itr.next());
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

	/**
	 * 実行.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected boolean execution() throws Exception {
		boolean wakeupFlag = false;
		int counter = 0;
		// The loop has no exit; it runs until an exception leaves execution.
		for (;;) {
			// 送信バッファが存在する場合.
			if (NioTcpUtil.isSendOrWrite(selector, isRecvQueue, isWriteQueue)) {
				wakeupFlag = true;
			}
			// セレクタのチェック間隔は、送信バッファがある場合は即時取得し、
			// 無ければロングポーリング.
			if (wakeupFlag){
				wakeupFlag = false;
				counter = selector.selectNow();
			} else {
				wakeupFlag = false;
				counter = selector.select(); // long polling.
			}
			if (counter > 0) {
				SelectionKey key;
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					// 送信バッファが存在する場合.
					if (NioTcpUtil.isSendOrWrite(selector, isRecvQueue, isWriteQueue)) {
						wakeupFlag = true;
					}
					key = itr.next();
					// The selector never clears its selected-key set itself, so without this
					// removal the same key would be processed again on the next pass.
					itr.remove();
					if (key != null) {
						// もしソケットが閉じていた場合は、エラーの前にソケット削除.
						if (!key.isValid()) {
							// ソケットを閉じる.
							NioTcpUtil.destroyKey(key);
							
						} else {
							// 接続・受信用イベントの場合.
							NioTcpUtil.isRead(selector, key, executionQueue, recvBuffer);
	
							// 送信イベントの場合.
							NioTcpUtil.isWrite(selector, key, sendBuffer);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 例外処理.
	 * 
	 * @param t
	 */
	protected void toException(Throwable t) {
		// [run]処理内で例外が発生した場合は起こる処理.
		
	}
}
