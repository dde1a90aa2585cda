/*
 * Holds the per-connection state of a non-blocking socket: its channel, selection key, receive and
 * send buffers, optional SSL objects, a last-activity time and flags, each kept in an atomic
 * wrapper so several threads can read and replace them. A worker fills the send buffer and calls
 * restartWrite, which queues this element on the IsWriteQueue and wakes the key's selector; update
 * and setExecutionFlag(false) refresh the activity time. destroy, also run from finalize, releases
 * SSL, cancels the key, closes socket and channel and empties both buffers; isUse performs the SSL
 * and buffer part of that teardown when the channel or socket is gone.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.seltanex.comet.net.ssl.SslElement;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * NioElement.
 */
public class NioElement {
	/** SelectionKey情報. **/
	private final AtomicOBJECT<SelectionKey> key = new AtomicOBJECT<SelectionKey>();

	/** SocketChannel. **/
	private final AtomicOBJECT<SocketChannel> channel = new AtomicOBJECT<SocketChannel>();
	
	/** 書き込み優先Queue. **/
	private final AtomicOBJECT<IsWriteQueue> isWriteQueue = new AtomicOBJECT<IsWriteQueue>();

	/** チャネルの使用時間. **/
	private final AtomicLONG time = new AtomicLONG(-1L);
	
	/** 実行フラグ. **/
	private final AtomicBOOL executionFlag = new AtomicBOOL(false);

	/** クローズフラグ(SendBufferのすべての内容が送信するまで実際にはNIO接続が切れません). **/
	private final AtomicBOOL closeFlag = new AtomicBOOL(false);

	/** オブジェクト情報. **/
	private final AtomicOBJECT<Object> object = new AtomicOBJECT<Object>();
	
	/** SSL情報. **/
	private final AtomicOBJECT<SslElement> sslElement = new AtomicOBJECT<SslElement>();
	
	/** SSLオプション情報. **/
	private final AtomicOBJECT<SslOption> sslOption = new AtomicOBJECT<SslOption>();
	
	/** 受信バッファ. **/
	private final ReceiveBuffer recvBuffer = new ReceiveBuffer();

	/** 送信バッファ. **/
	private final SendBuffer sendBuffer = new SendBuffer();

	/**
	 * コンストラクタ.
	 */
	private NioElement() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 *            対象のSocketChannelを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NioElement(SocketChannel channel) throws Exception {
		this(channel, null);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 *            対象のSocketChannelを設定します.
	 * @param queue
	 *            対象のIsWriteQueueを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NioElement(SocketChannel channel, IsWriteQueue queue) throws Exception {
		// A null channel is rejected, but the queue may be null; restartWrite then does nothing
		// until setIsWriteQueue supplies one.
		if (channel == null) {
			throw new IOException("ソケットチャネルは不正です");
		}
		this.channel.set(channel);

		// iswriteQueueを設定.
		isWriteQueue.set(queue);
		
		// 時間初期化.
		time.set(System.currentTimeMillis());
		
		// 実行フラグOFF.
		this.executionFlag.set(false);
		
		// クローズフラグOFF.
		this.closeFlag.set(false);
		
		// オブジェクトを削除.
		object.set(null);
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
	 * 削除.
	 */
	protected void destroy() {
		// SSLエンジン情報が存在する場合は破棄.
		if(sslElement.get() != null) {
			// Teardown order is SSL, then key, then socket and channel, with each close failure
			// ignored so the remaining steps and buffer cleanup still run.
			sslElement.get().destroy();
		}
		sslElement.set(null);
		if (key.get() != null) {
			// The attachment is removed before cancel so the key no longer refers to whatever
			// object was attached to it.
			key.get().attach(null);
			try {
				key.get().cancel();
			} catch (Exception e) {
			}
		}
		key.set(null);
		if (channel.get() != null) {
			try {
				channel.get().socket().close();
			} catch (Exception e) {
			}
			try {
				channel.get().close();
			} catch (Exception e) {
			}
		}
		channel.set(null);
		isWriteQueue.set(null);
		object.set(null);
		executionFlag.set(false);
		closeFlag.set(false);
		
		sslOption.set(null);
		
		// 受信バッファの削除.
		recvBuffer.destroy();

		// 送信バッファの削除.
		sendBuffer.destroy();

	}
	
	/**
	 * IsWriteQueueを設定.
	 * 
	 * @param queue
	 */
	protected void setIsWriteQueue(IsWriteQueue queue) {
		this.isWriteQueue.set(queue);
	}
	
	/**
	 * SSLをセット.
	 * @param option
	 */
	protected void setSsl(SslOption option) {
		// A new option drops any existing SslElement so createSsl builds a fresh one from it; the
		// old element is not destroyed here.
		sslOption.set(option);
		sslElement.set(null);
	}
	
	/**
	 * SSL情報を取得.
	 * @return
	 */
	public SslElement getSslElement() {
		return sslElement.get();
	}

	/**
	 * SSLオプション情報を取得.
	 * @return
	 */
	public SslOption getSslOption() {
		return sslOption.get();
	}
	
	/**
	 * SSLを生成.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	public void createSsl() throws Exception {
		// SSLオプションが存在する場合.
		if(sslOption.get() != null) {
			// An engine is created only when an option is set and no element exists, so repeated
			// createSsl calls reuse the first SslElement.
			if(sslElement.get() == null) {
				sslElement.set(new SslElement(this, sslOption.get().getSSLEngine()));
			}
		}
	}
	
	/**
	 * SSLクリア.
	 */
	public void clearSsl() {
		// Only the reference is dropped; unlike destroy and isUse, the element's own destroy is
		// not called.
		sslElement.set(null);
	}

	/**
	 * SelectionKeyをセット.
	 * 
	 * @param key
	 *            対象のセット対象のSelectionKeyを設定します.
	 */
	public void setKey(SelectionKey key) {
		this.key.set(key);
	}

	/**
	 * SelectionKeyを取得.
	 * 
	 * @return SelectionKey SelectionKeyを取得します.
	 */
	public SelectionKey getKey() {
		return key.get();
	}

	/**
	 * SocketChannelを取得.
	 * 
	 * @return SocketChannel SocketChannelを取得します.
	 */
	public SocketChannel getChannel() {
		return channel.get();
	}

	/**
	 * 受信Bufferを取得.
	 * 
	 * @return ReceiveBuffer ReceiveBufferを取得します.
	 */
	public ReceiveBuffer getReceiveBuffer() {
		return recvBuffer;
	}
	
	/**
	 * ReceiveBufferの内容が存在するかチェック.
	 * 
	 * @return
	 */
	public boolean isReceiveBuffer() {
		return recvBuffer.isData();
	}

	/**
	 * iswriteQueueへ送信情報を再登録します.
	 * 
	 */
	public void restartWrite() {
		// iswriteQueueが存在する場合は、再登録し
		// IsReadを待っている場合は先にIsWriteを実行させる.
		if (isWriteQueue.get() != null && key.get() != null) {
			// OP_WRITEが設定済みでも、送信側で解除される前後の取りこぼしを防ぐため毎回登録.
			// 送信待ちQueueに付加.
			isWriteQueue.get().append(this);
			// イベント待っている場合は起動して、送信情報を優先させる.
			key.get().selector().wakeup();
		}
	}

	/**
	 * 送信Bufferを取得.
	 * 
	 * @return SendBuffer SendBufferを取得します.
	 */
	public SendBuffer getSendBuffer() {
		return sendBuffer;
	}

	/**
	 * closeFlagを設定します.
	 * 
	 * @param mode
	 *            closeFlagを設定します.
	 */
	public void setCloseFlag(boolean mode) {
		closeFlag.set(mode);
	}

	/**
	 * closeFlagの状態を取得します.
	 * 
	 * @return boolean [true]の場合、クローズチェックがONです.
	 */
	public boolean isCloseFlag() {
		return closeFlag.get();
	}

	/**
	 * 時間を現在時刻に更新.
	 */
	public void update() {
		time.set(System.currentTimeMillis());
	}

	/**
	 * 時間を取得.
	 * 
	 * @return 前回動いている時間を取得します.
	 */
	public long getTime() {
		return time.get();
	}
	
	/**
	 * ワーカーに回っているかを設定.
	 *
	 * @param flag
	 */
	protected void setExecutionFlag(boolean flag) {
		executionFlag.set(flag);
		// Ending worker use refreshes the time, so getTime reports when the worker finished rather
		// than when the element last had I/O.
		if(!flag) {
			update();
		}
	}
	
	/**
	 * ワーカーに回っているかチェック.
	 *
	 * @return
	 */
	protected boolean isExecutionFlag() {
		return executionFlag.get();
	}

	/**
	 * オブジェクト情報を設定.
	 * 
	 * @param o
	 *            対象のオブジェクトを設定します.
	 */
	public void setObject(Object o) {
		object.set(o);
	}

	/**
	 * オブジェクト情報を取得.
	 * 
	 * @return
	 */
	public Object getObject() {
		return object.get();
	}

	/**
	 * 有効チェック.
	 * 
	 * @return
	 */
	public boolean isUse() {
		// ソケット情報がない場合.
		boolean ret = channel.get() != null && channel.get().socket() != null;
		// A missing channel or socket destroys the SSL element and both buffers, while the key and
		// channel references are left as they are.
		if (!ret) {
			// ソケット情報がない場合は、
			// ssl,受信情報,送信情報も破棄しておく.
			if(sslElement.get() != null) {
				sslElement.get().destroy();
			}
			sslElement.set(null);
			recvBuffer.destroy();
			sendBuffer.destroy();
		}
		return ret;
	}
}
