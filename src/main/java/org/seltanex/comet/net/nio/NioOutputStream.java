/*
 * Gives a worker an OutputStream over a connection's SendBuffer, collecting bytes in a 1024-byte
 * array and moving them into the SendBuffer when it is full or on flush. Each flush re-queues the
 * element for writing and refreshes its time. close pushes any pending bytes, marks the
 * SendBuffer's last block and releases both references; create closes any earlier use first, so
 * one object can be bound to another element.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * NIOでのOutputStream.
 */
class NioOutputStream extends OutputStream {
	/** バッファ長. **/
	protected static final int BUFFER_LENGTH = 1024;

	/** 送信元要素. **/
	private NioElement element = null;

	/** 送信バッファ. **/
	private SendBuffer sendBuffer = null;

	/** テンポラリ. **/
	private final byte[] temp = new byte[BUFFER_LENGTH];

	/** テンポラリカウンタ. **/
	private int count = 0;

	/**
	 * コンストラクタ.
	 *
	 */
	public NioOutputStream() {
	}

	/**
	 * OutputStreamオブジェクトを生成.
	 * 
	 * @param element
	 *            対象のElementオブジェクトを設定します.
	 * @return OutputStream 対象のOutputStreamオブジェクトが取得されます.
	 * @throws Exception
	 */
	public NioOutputStream create(NioElement element) throws Exception {
		// A dead element is rejected before the previous binding is closed, leaving that binding
		// intact on this error.
		if (element == null || element.isUse() == false) {
			throw new IOException("コネクションは既に破棄されています");
		}
		// 前回データの破棄.
		close();
		// エレメントをセット.
		this.element = element;
		// 送信バッファを取得.
		this.sendBuffer = element.getSendBuffer();
		// socketの状態を更新.
		this.element.update();
		return this;
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * クローズ.
	 */
	protected void clear() {
		// 送信バッファがLast状態ではない場合.
		if (sendBuffer != null && sendBuffer.isUse() == true) {
			// Pending bytes go in before last() so the final block includes them; flushTo then
			// finds count at zero and only re-queues the element so the writer picks up the last
			// block. Exceptions are swallowed so the references are still cleared.
			if (!sendBuffer.isLast()) {
				// 送信.
				try {
					// 残りを書き込んでから最後のブロックとする.
					if (count > 0) {
						sendBuffer.write(temp, count);
						count = 0;
					}
					sendBuffer.last();
					flushTo();
				} catch (Exception e) {
				}
			}
		}
		// NioDataをnullに.
		this.element = null;
		// アウトプットを排出.
		this.sendBuffer = null;
		this.count = 0;
	}

	/**
	 * クローズ.
	 */
	@Override
	public void close() throws IOException {
		clear();
	}

	/**
	 * フラッシュ.
	 */
	@Override
	public void flush() throws IOException {
		// 送信バッファが存在しない場合は例外.
		if (sendBuffer == null || sendBuffer.isUse() == false) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// 送信バッファにデータ書き込み.
		flushTo();
	}

	/**
	 * フラッシュ.
	 * 
	 * @throws IOException
	 */
	private void flushTo() throws IOException {
		// 送信情報が存在する場合.
		if (count > 0) {
			// 対象のtempデータを送信バッファへ排出.
			sendBuffer.write(temp, count);
			// カウンタをリセット.
			count = 0;
		}
		// iswriteQueueへ再登録します(最後のブロックの通知も含む).
		element.restartWrite();
		// 時間を更新.
		element.update();
	}

	/**
	 * データを書き込み.
	 * 
	 * @param b
	 *            書き込みデータを設定します.
	 */
	@Override
	public void write(final int b) throws IOException {
		// 送信バッファが存在しない場合は例外.
		if (sendBuffer == null || sendBuffer.isUse() == false) {
			throw new IOException("オブジェクトは既にクローズしています");
		}

		// The array holds 1024 bytes; the 1025th write moves the first 1024 to the SendBuffer and
		// re-queues before storing the new byte. Array writes inherited from OutputStream come
		// through here one byte at a time.
		if (count >= BUFFER_LENGTH) {
			// テンポラリが一杯の場合は送信バッファへ排出.
			flush();
		}
		temp[count] = (byte) b;
		count++;
	}
}
