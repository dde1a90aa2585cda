/*
 * Runs TLS over an NioElement's socket channel with an SSLEngine. The constructor sizes the
 * buffers and begins the handshake. handShake is then fed received bytes: it unwraps them, runs
 * delegated tasks and queues wrapped handshake records into the element's send buffer until the
 * engine reports FINISHED. Once the caller confirms through sendEndHandShake that those last
 * records went out, read decrypts channel data into the element's ReceiveBuffer and write encrypts
 * straight onto the channel. handShakeState and underflowPosition are shared between handShake and
 * isUseReadData to decide when enough input is present to unwrap again.
 */
package org.seltanex.comet.net.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

import org.seltanex.comet.net.nio.NioElement;
import org.seltanex.comet.net.nio.ReceiveBuffer;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicOBJECT;

//
// SSLエレメント.
// 
public class SslElement {
	
	/** NioElement. **/
	private final AtomicOBJECT<NioElement> element = new AtomicOBJECT<NioElement>();
	
	/** SSLEngine. **/
	private final AtomicOBJECT<SSLEngine> sslEngine = new AtomicOBJECT<SSLEngine>();
	
	/** ネットワークデータ復号バッファ. **/
	private final AtomicOBJECT<ByteBuffer> netInBuffer = new AtomicOBJECT<ByteBuffer>();
	
	/** ネットワークデータ暗号バッファ. **/
	private final AtomicOBJECT<ByteBuffer> netOutBuffer = new AtomicOBJECT<ByteBuffer>();
	
	/** 受信バッファ. **/
	private final AtomicOBJECT<ByteBuffer> recvBuffer = new AtomicOBJECT<ByteBuffer>();
	
	/** 現在のハンドシェイクステータス. **/
	private final AtomicOBJECT<HandshakeStatus> handShakeState = new AtomicOBJECT<HandshakeStatus>();
	
	/** ハンドシェイク終了フラグ. **/
	private final AtomicBOOL isHandShakeFinish = new AtomicBOOL(false);
	
	/** クローズチェック. **/
	private final AtomicBOOL isClose = new AtomicBOOL(false);
	
	/** Handshake情報送信フラグ. **/
	private final AtomicBOOL isExitHandShakeSend = new AtomicBOOL(false);
	
	/** 復号化バッファサイズ. **/
	private int recvBufferSize = -1;
	
	/** 通常の暗号化バッファサイズ. **/
	private int defaultSize = -1;
	
	/** データ不足(BUFFER_UNDERFLOW)を検知した時の受信位置(-1は未検知). **/
	private int underflowPosition = -1;
	
	/**
	 * コンストラクタ.
	 */
	private SslElement() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param element
	 * @param engine
	 */
	public SslElement(NioElement element, SSLEngine engine) throws Exception {
		// Rejects missing arguments before any buffer is allocated, so a failed construction
		// leaves nothing half built.
		if(element == null || engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// 復号化バッファサイズ / 暗号化バッファサイズのサイズ設定.
		this.recvBufferSize = engine.getSession().getApplicationBufferSize();
		// The two network buffers are sized at twice the session's packet buffer size, while
		// recvBuffer uses the application buffer size.
		this.defaultSize = engine.getSession().getPacketBufferSize()*2;
		
		// バッファ作成.
		this.recvBuffer.set(ByteBuffer.allocate(this.recvBufferSize));
		this.netInBuffer.set(ByteBuffer.allocate(this.defaultSize));
		this.netOutBuffer.set(ByteBuffer.allocate(this.defaultSize));
		// A limit of 0 makes the fresh output buffer hold no bytes to send until a wrap writes
		// into it.
		this.netOutBuffer.get().limit(0);
		
		// オブジェクトを設定.
		this.sslEngine.set(engine);
		this.element.set(element);
		
		// ハンドシェイク状態を未設定.
		this.isHandShakeFinish.set(false);
		this.isExitHandShakeSend.set(false);
		this.isClose.set(false);
		
		// ハンドシェイクを開始.
		engine.beginHandshake();
		
	}
	
	/**
	 * ファイナライズする.
	 */
	@Override
	protected void finalize() throws Exception {
		// Finalization just runs destroy, which tolerates an engine that is already gone.
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		// Both directions of the engine are closed, and any failure is ignored so the references
		// below are still released.
		if(this.sslEngine.get() != null) {
			try { this.sslEngine.get().closeInbound(); } catch(Exception e) {}
			try { this.sslEngine.get().closeOutbound(); } catch(Exception e) {}
		}
		this.sslEngine.set(null);
		this.netInBuffer.set(null);
		this.netOutBuffer.set(null);
		this.element.set(null);
		this.recvBuffer.set(null);
		// Once set, handShake, read and write all throw IOException, read and write through
		// checkExitHandShake.
		this.isClose.set(true);
	}
	
	/**
	 * クローズ.
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception {
		// After destroy, element and engine are null, so close becomes a no-op.
		if(this.element.get() == null || this.sslEngine.get() == null) {
			return;
		}
		// 再試行機能を設定します.
		this.element.get().restartWrite();
		
		// ssl(tls) closeデータを送信します(相手のclose_notify未受信の例外は無視).
		try {
			// closeInbound throws when the peer's close_notify has not arrived; that is expected
			// on a local close.
			this.sslEngine.get().closeInbound();
		} catch(IOException e) {}
		this.sslEngine.get().closeOutbound();
		
		// clientに対して、closeデータを送信します.
		SSLEngineResult res;
		// After closeOutbound, wrapping an empty buffer makes the engine emit its close_notify
		// record with status CLOSED.
		res = SslUtil.wrap(this.sslEngine.get(), SslUtil.EMPTY_BUFFER, this.netOutBuffer.get());
		// Only a CLOSED result is queued; any other status sends nothing.
		if(res.getStatus() != Status.CLOSED) {
			return;
		}

		// キューイング処理.
		writeQueue(this.netOutBuffer.get());
	}
	
	/**
	 * バッファをクリア.
	 */
	public void clearBuffer() {
		// While an element is attached the buffers are rebuilt at their original sizes, undoing
		// any growth from reallocate; otherwise they are dropped, as destroy does.
		if(this.element.get() != null) {
			this.recvBuffer.set(ByteBuffer.allocate(this.recvBufferSize));
			this.netInBuffer.set(ByteBuffer.allocate(this.defaultSize));
			this.netOutBuffer.set(ByteBuffer.allocate(this.defaultSize));
			this.netOutBuffer.get().limit(0);
		} else {
			this.recvBuffer.set(null);
			this.netInBuffer.set(null);
			this.netOutBuffer.set(null);
		}
	}

	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isClosed() {
		return this.isClose.get();
	}
	
	/**
	 * ハンドシェイク情報を取得.
	 * 
	 * @return boolean [true]の場合、ハンドシェイク済みです.
	 */
	public boolean isHandShake() {
		return this.isHandShakeFinish.get();
	}
	
	/**
	 * Handshake終了の最後の情報を送信した場合の処理.
	 */
	public void sendEndHandShake() {
		// Acts only after handShake has seen FINISHED. Setting isExitHandShakeSend is what lets
		// checkExitHandShake allow read and write, and the network buffers are rebuilt so grown or
		// partly used handshake buffers are not reused.
		if(this.isHandShakeFinish.get()) {
			// {@link SSLEngineResult.HandshakeStatus#FINISHED} を送信した後の処理.
			this.isExitHandShakeSend.set(true);
			
			// 暗号化復号領域のバッファを作り直す.
			this.netInBuffer.set(ByteBuffer.allocate(this.defaultSize));
			this.netOutBuffer.set(ByteBuffer.allocate(this.defaultSize));
			this.netOutBuffer.get().limit(0);
		}
	}
	
	/**
	 * Handshake終了の最後の情報を送信した場合の処理.
	 * 
	 * @return boolean [true]の場合、処理終了しています.
	 */
	public boolean isSendEndHandShake() {
		return this.isExitHandShakeSend.get();
	}
	
	/**
	 * 受信バッファを取得.
	 * 
	 * @return
	 */
	public ByteBuffer getRecvBuffer() {
		return this.recvBuffer.get();
	}
	
	/**
	 * ハンドシェイク処理.
	 * 
	 * @param recvBuf
	 * @throws Exception
	 */
	public void handShake(ByteBuffer recvBuf) throws Exception {
		// 既に解放されている場合は例外.
		if(this.isClose.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		SSLEngineResult result = null;
		// ハンドシェイクの最初の状態を取得.
		if(this.handShakeState.get() == null) {
			// On the first call the initial status is recorded, and isUseReadData depends on it
			// being NEED_UNWRAP.
			this.sslEngine.get().beginHandshake();
			this.handShakeState.set(this.sslEngine.get().getHandshakeStatus());
		}
		
		// 上位処理が残っているかチェック.
		if(isUseReadData(recvBuf)) {
			
			// ループは最後まで処理.
			boolean loop = true;
			
			// すでにfinishedの場合.
			if(this.isHandShakeFinish.get()) {
				// New input after FINISHED is an error, because these bytes belong to application
				// data that read must handle.
				throw new IOException("ハンドシェイク処理は完了しています");
			}
			
			// 復号化.
			// recvBufを復号領域(netInBuffer)に復号.
			result = SslUtil.unwrap(this.sslEngine.get(), recvBuf, this.netInBuffer.get());
			// Recording recvBuf's position on underflow blocks isUseReadData until it moves. For
			// example, an underflow at position 300 makes the check false until the channel reads
			// more bytes.
			this.underflowPosition = (result.getStatus() == Status.BUFFER_UNDERFLOW) ? recvBuf.position() : -1;

			// ハンドシェイクのステート情報を取得.
			this.handShakeState.set(result.getHandshakeStatus());
			
			// recvBufから情報を展開させたが、OK以外は問題あり.
			while(result.getStatus() != Status.OK) {
				// BUFFER_OVERFLOW is retried after growing netInBuffer. BUFFER_UNDERFLOW waits for
				// the rest of the record; CLOSED throws.
				if(result.getStatus() == Status.BUFFER_OVERFLOW) {
					// サイズをUPさせて、再度展開させる.
					this.netInBuffer.set(SslUtil.reallocate(this.netInBuffer.get()));
					// The unwrap is retried into the replaced buffer. The loop ends on OK, returns
					// on underflow or throws on any other status.
					result = SslUtil.unwrap(this.sslEngine.get(), recvBuf, this.netInBuffer.get());
					this.handShakeState.set(result.getHandshakeStatus());
				} else if(result.getStatus() == Status.BUFFER_UNDERFLOW) {
					// レコードの途中までしか受信していないので、続きの受信を待つ.
					return;
				} else {
					// それ以上は問題. 例外.
					throw new IOException("不明なステータス["+this.handShakeState.get()+"/"+result.getStatus()+"]が返されました");
				}
			}
			// OKとなった...
			
			// ハンドシェイクステータスに応じて処理.
			while(loop) {
				// FINISHED ends the loop, NEED_TASK runs tasks, NEED_WRAP queues output and
				// NEED_UNWRAP consumes more input; any other status, such as NOT_HANDSHAKING,
				// throws.
				switch(this.handShakeState.get()) {
					// 暗号化: 通信相手との疎通ができた.
					case FINISHED:
						this.isHandShakeFinish.set(true);
						// ループを抜ける.
						loop = false;
						break;
					// 委譲タスクを実行する.
					case NEED_TASK:
						this.handShakeState.set(tasks());
						break;
					// ハンドシェイクデータを暗号化して送信する.
					case NEED_WRAP:
						// Handshake records come from the engine, not from application data, so an
						// empty source is wrapped.
						result = SslUtil.wrap(this.sslEngine.get(), SslUtil.EMPTY_BUFFER, this.netOutBuffer.get());
						this.handShakeState.set(result.getHandshakeStatus());
						
						if(result.getStatus() == Status.OK) {
							// The records go through the element's SendBuffer rather than straight
							// to the channel, so the selector loop sends them.
							writeQueue(this.netOutBuffer.get());
							
							// 次に入力待ちがある場合は
							// whileでの処理を抜けます.
							if(this.handShakeState.get() == HandshakeStatus.NEED_UNWRAP) {
								// The peer must answer before the handshake can go on, so control
								// returns until more bytes arrive.
								loop = false;
							}
						} else {
							throw new IOException("不明なステータス["+this.handShakeState.get()+"/"+result.getStatus()+"]が返されました");
						}
						break;
					// 復号化: 上記で入力が必要になってるので、分析しながらデータ復元.
					case NEED_UNWRAP:
						// recvBufにまだ、読み込み情報がある場合のみ処理.
						if(isUseReadData(recvBuf)) {
							// 復号化.
							// recvBufを復号領域(netInBuffer)に復号.
							while(true) {
								// Unlike the first unwrap, a non-OK status here does not throw;
								// the new state is handled on the next switch pass.
								result = SslUtil.unwrap(this.sslEngine.get(), recvBuf, this.netInBuffer.get());
								this.underflowPosition = (result.getStatus() == Status.BUFFER_UNDERFLOW) ? recvBuf.position() : -1;
								this.handShakeState.set(result.getHandshakeStatus());
								// netInBuffer grows until the unwrap fits. Other statuses leave
								// the new state for the next pass; after BUFFER_UNDERFLOW the
								// data check stays false until more bytes arrive.
								if(result.getStatus() == Status.BUFFER_OVERFLOW) {
									this.netInBuffer.set(SslUtil.reallocate(this.netInBuffer.get()));
									continue;
								}
								break;
							}
						} else if(this.handShakeState.get() == HandshakeStatus.NEED_UNWRAP && !isUseReadData(recvBuf)) {
							// NEED_UNWRAPで残りデータが無い場合は
							// 処理ループを抜ける.
							loop = false;
						}
						break;
					// 既存以外は以降の状態は発行されない.
					default:
						// Reached, for example, by NOT_HANDSHAKING.
						throw new IOException("不明なステータス["+this.handShakeState.get()+"]が返されました");
				}
			}
		}
	}
	
	/**
	 * 残りのデータ利用チェック.
	 * 
	 * @param recvBuf
	 * @return
	 */
	public boolean isUseReadData(ByteBuffer recvBuf) {
		// True when recvBuf has position above 0, data remaining and state NEED_UNWRAP. Otherwise
		// it is true only when recvBuf is filled to capacity. Either way it is false while no
		// byte has arrived since an unwrap reported BUFFER_UNDERFLOW.
		boolean ret = !(recvBuf.position() == 0 || recvBuf.hasRemaining() == false || this.handShakeState.get() != HandshakeStatus.NEED_UNWRAP);
		// Example: state NEED_UNWRAP, position 120 and remaining space gives true. In another
		// state, only a buffer filled to capacity counts.
		if(!ret) {
			ret = (recvBuf.position() == recvBuf.capacity());
		}
		// If an earlier unwrap underflowed at this same position, no new byte has arrived, so it
		// reports false.
		return ret && recvBuf.position() != this.underflowPosition;
	}
	
	/**
	 * 読み込み.
	 * 
	 * @param recvBuf
	 * @return boolean [true]の場合、recvBufに読み込みデータがあります.
	 * @throws Exception
	 */
	public boolean read(ByteBuffer recvBuf) throws Exception {
		
		// ハンドシェイク終了チェック.
		checkExitHandShake();
		
		// Throws before touching the channel unless the handshake has finished and the object is
		// not closed.
		SocketChannel sc;
		int len;
		boolean ret = false;
		
		// チャネルから読み込み.
		sc = this.element.get().getChannel();
		// End of stream (-1) closes the inbound side and returns false; zero bytes read counts as
		// alive.
		len = sc.read(recvBuf);
		
		// コネクションがクローズされた場合.
		if(len < 0) {
			// クローズ処理.
			try {
				// End of stream closes the inbound side; the close_notify error is ignored and
				// false is returned.
				this.sslEngine.get().closeInbound();
			} catch(IOException e) {}
		} else {
			// 復号化.
			readToSslConvert(
				this.element.get().getReceiveBuffer(), recvBuf);
			
			// Selectorの条件を再設定します.
			this.element.get().update();
			// True even when zero bytes were read; recvBuf may still hold earlier undecoded data.
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * recvBuf全てを読み込みます.
	 * 
	 * @param recvBuf
	 * @return
	 * @throws Exception
	 */
	public boolean readTo(ByteBuffer recvBuf) throws Exception {
		// Decrypts whatever already sits in recvBuf without reading the channel. It repeats while
		// recvBuf keeps position above 0 and space remaining, and stops when a pass yields no
		// plaintext.
		boolean ret = false;
		if(recvBuf.position() != 0 && recvBuf.hasRemaining() != false) {
			int ln;
			do {
				if(recvBuf.position() != 0 && recvBuf.hasRemaining() != false) {
					// 復元したデータが無くなるまで繰り返す.
					ln = readToSslConvert(
						this.element.get().getReceiveBuffer(), recvBuf);
					ret = true;
				} else {
					break;
				}
			} while(ln > 0);
		}
		return ret;
	}
	
	/**
	 * 書き込み.
	 * 
	 * @param buf
	 * @throws Exception
	 */
	public void write(ByteBuffer buf) throws Exception {
		// ハンドシェイク終了チェック.
		checkExitHandShake();
		
		int written = 0;
		
		// Encrypts as much of buf as the engine accepts into netOutBuffer; bytesConsumed tells how
		// much plaintext was taken.
		SSLEngineResult result = SslUtil.wrap(this.sslEngine.get(), buf, this.netOutBuffer.get());
		written = result.bytesConsumed();
		
		if(result.getStatus() == Status.OK) {
			if(result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
				// Runs delegated tasks; their resulting status is not used.
				tasks();
			}
			// まずここで暗号化したデータを送信する....
			SocketChannel sc = this.element.get().getChannel();
			// Encrypted data goes straight to the channel here, not through the SendBuffer.
			sc.write(this.netOutBuffer.get());
			
			// 暗号化されなかった残りは送信バッファの先頭に書き込む....
			if(buf.limit() != written) {
				buf.position(written);
				buf.compact();
				buf.flip();
				this.element.get().getSendBuffer().writeHead(buf);
			}
		} else if(result.getStatus() == Status.CLOSED) {
			// エクセプション発行.
			throw new CloseSslException("SSLコネクションクローズ");
		} else {
			// 未定義のステータス..
			throw new IOException("不正なステータス["+result.getStatus()+"]を検知しました");
		}
	}
	
	/**
	 * ハンドシェイク処理が正常に完了しているかチェック.
	 */
	private void checkExitHandShake() throws Exception {
		// Shared guard for read and write: the object must not be destroyed and sendEndHandShake
		// must have run after FINISHED.
		if(this.isClose.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// ハンドシェイク処理が終わっていない.
		if(!this.isExitHandShakeSend.get()) {
			throw new IOException("ハンドシェイク処理が終了していません");
		}
	}
	
	/**
	 * special HandshakeStatus(Status.NEED_TASK).
	 */
	private HandshakeStatus tasks() {
			// Runs every delegated task on the calling thread, then returns the engine's status
			// for the next step.
			Runnable r = null;
			while((r = this.sslEngine.get().getDelegatedTask()) != null){
					r.run();
			}
			return this.sslEngine.get().getHandshakeStatus();
    }
	
    /**
     * writeQueue処理.
     */
    private void writeQueue(ByteBuffer buf) throws Exception {
		// Output is dropped without error once the element is gone or no longer in use.
		if(this.element.get() != null && this.element.get().isUse()) {
			// 送信バッファに書き込み.
			this.element.get().getSendBuffer().write(buf);
		}
    }

	/**
	 * 受信データの暗号の復元を行います.
	 * 
	 * @param receiveBuffer
	 * @param recvBuf
	 * @return int 復元した情報数が設定されます.
	 * @throws Exception
	 */
	private int readToSslConvert(ReceiveBuffer receiveBuffer, ByteBuffer recvBuf) throws Exception {
		SSLEngineResult unwrap;
		// Starting each call from an empty output buffer means only plaintext from this call is
		// passed on.
		this.netInBuffer.get().clear();
		int recv = 0;
		do{
			unwrap = SslUtil.unwrap(this.sslEngine.get(), recvBuf, this.netInBuffer.get());
			
			// OK passes the plaintext on; BUFFER_UNDERFLOW means a partial record and ends the
			// loop through its condition.
			if(unwrap.getStatus() == Status.OK || unwrap.getStatus() == Status.BUFFER_UNDERFLOW){
				recv += unwrap.bytesProduced();
				if(unwrap.getStatus() == Status.OK) {
					this.netInBuffer.get().flip();
					// Decrypted bytes are handed to the element's ReceiveBuffer, and the buffer is
					// cleared for the next record.
					receiveBuffer.put(this.netInBuffer.get());
					this.netInBuffer.get().clear();
				}
				if(unwrap.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
					tasks();
				}
			}else{
				// BUFFER_OVERFLOW after some output ends the call with what was decoded; with
				// nothing decoded it falls to the exception below.
				if(unwrap.getStatus() == Status.BUFFER_OVERFLOW && recv > 0) {
					break;
				} else if(unwrap.getStatus() == Status.CLOSED){
					// クローズされている.
					break;
				} else {
					// 未定義のステータス..
					throw new IOException("不正なステータス["+unwrap.getStatus()+"]を検知しました");
				}
			}
		}while(unwrap.getStatus() != Status.BUFFER_UNDERFLOW && recv != 0);
		// Total plaintext bytes. Example: records giving 500 and 300 bytes and then an underflow
		// return 800. An OK record giving 0 bytes stops the loop at once, and readTo then stops
		// too.
		return recv;
	}

}
