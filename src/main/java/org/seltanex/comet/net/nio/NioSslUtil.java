/*
 * Static helpers that a selector loop calls for each ready key to accept, read and write TLS
 * connections on non-blocking channels. Accepting wraps each new channel in an NioElement whose
 * SSL element is built from the given option, then either registers it for reads on the caller's
 * selector or passes it to a receive-server array. Reads feed incoming bytes to the handshake and
 * turn on write interest so the reply can go out; after the handshake send has finished, data goes
 * through ssl.read and the element is queued for processing. Writes send handshake bytes raw, then
 * application data through ssl.write, and drop write interest once the send buffer is drained.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.ssl.CloseSslException;
import org.seltanex.comet.net.ssl.SslElement;
import org.seltanex.comet.net.ssl.SslOption;

/**
 * ssl用格納ユーティリティ.
 */
abstract class NioSslUtil {
	/**
	 * The logger uses NioSslServer's category, so write errors from these helpers are logged under
	 * that name.
	 */
	private static final Log LOG = LogFactory
			.getLog(NioSslServer.class);

	/**
	 * 受付要求を処理.
	 *
	 * @param selector
	 * @param key
	 * @param queue
	 * @param option
	 * @return
	 * @throws Exception
	 */
	protected static final boolean toAcceptBySingle(Selector selector,
			SelectionKey key, IsWriteQueue queue, SslOption option)
			throws Exception {
		// Returns true for any accept-ready key, even when setting up the connection failed, so
		// the caller treats the key as handled; a failure closes the accepted channel and the
		// exception is not rethrown.
		if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
			SocketChannel sc = null;
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					// クライアントのソケット設定.
					NioTcpUtil.setOption(sc);
					NioElement em = new NioElement(sc, queue);
					em.setSsl(option);
					em.createSsl();
					// The element is attached to the key, so later read and write calls reach it
					// through getNioElement; if registration gives no key, the element is
					// destroyed.
					SelectionKey regKey = sc.register(selector,
							SelectionKey.OP_READ, em);
					if (regKey != null) {
						em.setKey(regKey);
					} else {
						em.destroy();
					}
				}
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception ee) {
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 受付要求を処理(受信を、複数で対応する).
	 *
	 * @param key
	 * @param recvServer
	 * @param option
	 * @return
	 * @throws Exception
	 */
	protected static boolean toAcceptByPlural(SelectionKey key,
			NioSslReceiveServerArray recvServer, SslOption option)
			throws Exception {
		if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
			SocketChannel sc = null;
			try {

				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					// クライアントのソケット設定.
					NioTcpUtil.setOption(sc);
					// This element gets no write queue and is not registered on a selector here;
					// the receive-server array takes it over through setElement.
					NioElement em = new NioElement(sc);
					em.setSsl(option);
					em.createSsl();
					recvServer.setElement(em);
				}
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception ee) {
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 読み込み処理をおこなう.
	 *
	 * @param selector
	 * @param key
	 * @param queue
	 * @return
	 * @throws Exception
	 */
	protected static boolean isRead(Selector selector, SelectionKey key,
			ReceiveLinkQueue queue) throws Exception {
		if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
			NioElement em;
			// getNioElement has already closed the channel and cancelled the key when it returns
			// null, so the key only needs to be reported as handled.
			if ((em = NioTcpUtil.getNioElement(key)) == null)
				return true;
			SslElement ssl = em.getSslElement();
			// try単位内でbufferを確保する方法.
			ByteBuffer buffer = null;
			try {
				// 受信バッファを取得.
				buffer = ssl.getRecvBuffer();

				// ハンドシェイクの送信が終了していない場合.
				if (!ssl.isSendEndHandShake()) {
					// While the handshake send is unfinished, raw bytes go straight into the SSL
					// receive buffer. A zero-length read does nothing, and end of stream (-1)
					// destroys the element. handShake is repeated while isUseReadData returns
					// true, so several handshake records arriving in one read are all processed.
					int len = em.getChannel().read(buffer);
					// 受信処理.
					if (len > 0) {
						// ハンドシェイク処理.
						ssl.handShake(buffer);
						// ２重処理チェック.
						while (ssl.isUseReadData(buffer)) {
							// ハンドシェイク処理.
							ssl.handShake(buffer);
						}
						// writeを設定します.
						key.interestOps(key.interestOps()
								| SelectionKey.OP_WRITE);
					} else if (len <= -1) {
						// 開放.
						em.destroy();
					}
				} else {
					// 受信処理
					if (!ssl.read(buffer)) {
						// 開放.
						em.destroy();
					} else {
						// The execution flag keeps an element that is already queued from being
						// appended again on later reads.
						if (!em.isExecutionFlag()) {
							em.setExecutionFlag(true);
							queue.append(em);
						}
						// writeを解除.
						key.interestOps(key.interestOps()
								& ~SelectionKey.OP_WRITE);
					}
				}
			} catch (Exception e) {
				// Any failure destroys the element and clears the receive buffer; the exception is
				// not rethrown, so one connection's error does not stop the loop.
				if (em != null)
					em.destroy();
				if (buffer != null)
					buffer.clear();
			}
			return true;
		}
		return false;
	}

	/**
	 * 書き込み処理をおこなう.
	 *
	 * @param selector
	 * @param key
	 * @param queue
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	protected static boolean isWrite(Selector selector, SelectionKey key,
			ReceiveLinkQueue queue, ByteBuffer buf) throws Exception {
		// Validity is checked first because readyOps on a cancelled key throws
		// CancelledKeyException.
		if (key.isValid()
				&& (key.readyOps() & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
			NioElement em;
			if ((em = NioTcpUtil.getNioElement(key)) == null)
				return true;
			SslElement ssl = em.getSslElement();
			ByteBuffer buffer = null;
			try {

				// The receive buffer is taken here for readTo after the handshake and for clearing
				// on failure.
				buffer = ssl.getRecvBuffer();

				// 送信バッファを取得.
				SendBuffer sendBuffer = em.getSendBuffer();

				// 送信処理?(ハンドシェイク).
				if (!ssl.isSendEndHandShake()) {
					// Handshake bytes in the send buffer are written to the channel as they are,
					// not through ssl.write; the unsent rest goes back to the send buffer.
					NioTcpUtil.send(em, sendBuffer, buf);
					// The handshake counts as sent only after the send buffer is fully drained and
					// isHandShake is true; until then write interest stays on and the next
					// write-ready call continues sending.
					if (sendBuffer.length() <= 0 && ssl.isHandShake()) {
						// 送信完了通知.
						ssl.sendEndHandShake();
						// writeを解除.
						key.interestOps(key.interestOps()
								& ~SelectionKey.OP_WRITE);

						// 受信したデータがある場合は２重処理をおこなう.
						if (ssl.readTo(buffer)) {
							// If readTo finds bytes that arrived during the handshake, the element
							// is queued just as isRead would queue it.
							if (!em.isExecutionFlag()) {
								em.setExecutionFlag(true);
								queue.append(em);
							}
						}
					}
					return true;
				}
				// 利用送信処理.
				else {
					// 送信バッファから読み込めるデータがある場合.
					if (sendBuffer.read(buf)) {
						// While the send buffer yields bytes, write interest stays on, so each
						// write-ready call passes one more chunk to ssl.write.
						ssl.write(buf);
					} else if (sendBuffer.isLast() && sendBuffer.length() <= 0) {
						// A drained send buffer marked last is reset; with the close flag set, the
						// SSL session is closed before the element is destroyed.
						sendBuffer.reset();
						if (em.isCloseFlag()) {
							// 切断.
							ssl.close();
							em.destroy();
							return true;
						}
						// writeを解除.
						key.interestOps(key.interestOps()
								& ~SelectionKey.OP_WRITE);
					} else {
						// writeを解除.
						key.interestOps(key.interestOps()
								& ~SelectionKey.OP_WRITE);
					}
				}
			} catch (CloseSslException cs) {
				// A CloseSslException ends the connection without logging, while any other
				// exception is logged first.
				if (em != null)
					em.destroy();
				if (buffer != null)
					buffer.clear();
			} catch (Exception e) {
				LOG.error("ssl@writeError", e);
				if (em != null)
					em.destroy();
				if (buffer != null)
					buffer.clear();
			}
			return true;
		}
		return false;
	}
}
