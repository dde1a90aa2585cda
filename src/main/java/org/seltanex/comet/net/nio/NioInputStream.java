package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.InputStream;

/**
 * NIOでのInputStream.
 */
class NioInputStream extends InputStream {
	/** デフォルトタイムアウト時間. **/
	private static final long TIMEOUT = 5000;

	/** 最小タイムアウト時間. **/
	private static final long MIN_TIMEOUT = 500;

	/** 受信バッファ. **/
	private ReceiveBuffer recvBuffer = null;

	/** タイムアウト設定. **/
	private long timeout = -1;

	/**
	 * コンストラクタ.
	 *
	 */
	public NioInputStream() {
	}

	/**
	 * InputStreamオブジェクトを生成.
	 * 
	 * @param element
	 *            対象のElementオブジェクトを設定します.
	 * @return InputStream 対象のInputStreamオブジェクトが取得されます.
	 * @throws Exception
	 */
	public InputStream create(NioElement element) throws Exception {
		// The default wait is 5000 ms. create() raises any timeout at or below 500 ms to 500, so 0
		// or -1 becomes 500.
		return create(element, TIMEOUT);
	}

	/**
	 * InputStreamオブジェクトを生成.
	 * 
	 * @param element
	 *            対象のElementオブジェクトを設定します.
	 * @param timeout
	 *            対象のタイムアウト時間を設定します.
	 * @return InputStream 対象のInputStreamオブジェクトが取得されます.
	 * @throws Exception
	 */
	public InputStream create(NioElement element, long timeout)
		throws Exception {
		// The instance is reusable. close() resets the previous receive buffer before the new one
		// is attached.
		if (element == null || element.isUse() == false) {
			throw new IOException("コネクションは既に破棄されています");
		}

		// 前回オブジェクトの破棄.
		close();

		// 受信バッファオブジェクトを取得.
		this.recvBuffer = element.getReceiveBuffer();

		// タイムアウトを設定.
		this.timeout = (timeout <= MIN_TIMEOUT) ? MIN_TIMEOUT : timeout;

		return this;
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * クローズ.
	 */
	@Override
	public void close() {
		if (recvBuffer != null) {
			// Closing resets the element's own receive buffer, not just this stream's view of it.
			recvBuffer.reset();
		}
		recvBuffer = null;
	}

	/**
	 * 読み込み可能なバイト数を取得.
	 * 
	 * @return int 読み込み可能なバイト数が取得されます.
	 * @throws IOException
	 *             例外.
	 */
	@Override
	public int available() throws IOException {
		// 未使用の場合.
		if (isUse() == false) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return recvBuffer.length();
	}

	/**
	 * １Byteのデータを取得.
	 * 
	 * @return int １Byteのデータが取得されます.
	 * @throws IOException
	 *             例外.
	 */
	@Override
	public int read() throws IOException {
		// 未使用の場合.
		if (isUse() == false) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// 対象データを取得.
		return recvBuffer.get(timeout) & 0xff;
	}

	/**
	 * データを読み込み.
	 * 
	 * @param b
	 *            読み込み対象のバッファを設定します.
	 * @param off
	 *            読み込み対象のオフセットを設定します.
	 * @param len
	 *            読み込み対象のレングスを設定します.
	 * @return int 読み込まれたバイト数が取得されます.
	 * @throws IOException
	 *             例外.
	 */
	@Override
	public int read(final byte[] b, final int off, final int len)
		throws IOException {
		if (b == null) {
			throw new NullPointerException("引数は不正です");
		} else if ((off < 0) || (len < 0) || (len > b.length - off)) {
			throw new IndexOutOfBoundsException("範囲指定が不正です");
		} else if (len == 0) {
			return 0;
		}
		// A zero length returns 0 without touching the buffer.
		if (isUse() == false) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return recvBuffer.get(timeout, b, off, len);
	}

	/**
	 * マークのサポートなし.
	 * 
	 * @return boolean false 設定.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * 使用フラグを取得.
	 * 
	 * @return boolean [true]の場合、オブジェクトは使用可能です.
	 */
	private boolean isUse() {
		// The stream is usable only while attached and while the receive buffer reports itself in
		// use.
		if (recvBuffer == null || recvBuffer.isUse() == false) {
			return false;
		}
		return true;
	}
}
