package org.seltanex.comet.net.ssl;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * SSLEngine用ユーティリティ.
 */
public class SslUtil {

	/** 空のバッファ. **/
	public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	/**
	 * コンストラクタ.
	 */
	private SslUtil() {
	}

	/**
	 * 暗号化.
	 * 
	 * @param engine
	 *            対象のSSLEngineを設定します.
	 * @param src
	 *            読み込み状態の平文を設定します.
	 * @param dst
	 *            暗号データの出力先を設定します[処理後は読み込み状態(flip済み)].
	 * @return SSLEngineResult 結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final SSLEngineResult wrap(SSLEngine engine, ByteBuffer src, ByteBuffer dst)
			throws Exception {
		dst.clear();
		SSLEngineResult ret = engine.wrap(src, dst);
		dst.flip();
		return ret;
	}

	/**
	 * 復号化.
	 * 
	 * @param engine
	 *            対象のSSLEngineを設定します.
	 * @param src
	 *            書き込み状態の受信データを設定します[処理後は残りを先頭に詰めた書き込み状態].
	 * @param dst
	 *            平文の出力先(書き込み状態)を設定します.
	 * @return SSLEngineResult 結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final SSLEngineResult unwrap(SSLEngine engine, ByteBuffer src, ByteBuffer dst)
			throws Exception {
		src.flip();
		try {
			return engine.unwrap(src, dst);
		} finally {
			src.compact();
		}
	}

	/**
	 * バッファを倍の大きさで作り直す(内容は保持).
	 * 
	 * @param buf
	 *            書き込み状態のバッファを設定します.
	 * @return ByteBuffer 新しいバッファが返されます.
	 */
	public static final ByteBuffer reallocate(ByteBuffer buf) {
		ByteBuffer ret = ByteBuffer.allocate(buf.capacity() * 2);
		buf.flip();
		ret.put(buf);
		return ret;
	}
}
