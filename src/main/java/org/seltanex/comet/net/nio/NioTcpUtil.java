/*
 * Static helpers for plain TCP connections on a selector: accepting and configuring sockets,
 * reading into each connection's ReceiveBuffer, and writing from its SendBuffer. A selector loop
 * calls an accept method, isRead and isWrite for each ready key; each returns true when the key
 * was ready for that operation. isSendOrWrite and isWrite(IsWriteQueue) drain queues, registering
 * handed-over elements for reads and turning on OP_WRITE for elements with pending output.
 * getNioElement is the shared gate: a key whose attachment is missing or no longer in use is
 * closed and cancelled, and callers skip it. send is also used by the SSL helpers for raw
 * handshake bytes.
 */
package org.seltanex.comet.net.nio;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP用格納ユーティリティ.
 */
abstract class NioTcpUtil {
	/**
	 * With the private constructor and the abstract modifier, the class is used only through its
	 * static methods.
	 */
	private NioTcpUtil() {
	}

	private static final Log LOG = LogFactory.getLog(NioTcpUtil.class);

	/**
	 * 操作OPTION処理.
	 */
	// コネクションの送受信バッファサイズ.
	private static final int BUFFER = 1024 * 128;

	// LINGER(閉じる時間を遅らせるか？単位はCLOSE_WAITの単位なので秒単位)
	private static final int LINGER = 7;

	/**
	 * 受付要求を処理.
	 *
	 * @param selector
	 * @param key
	 * @param queue
	 * @return
	 * @throws Exception
	 */
	protected static boolean toAcceptBySingle(Selector selector,
			SelectionKey key, IsWriteQueue queue)
			throws Exception {
		// Unlike the SSL version, this returns true only when the accept path finishes without an
		// exception; after a failure the channel is closed and false is returned.
		if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
			SocketChannel sc = null;
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					setOption(sc);
					NioElement em = new NioElement(sc, queue);
					SelectionKey regKey = sc.register(selector,
							SelectionKey.OP_READ, em);
					if (regKey != null) {
						em.setKey(regKey);
					} else {
						em.destroy();
					}
				}
				return true;
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception ee) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * 受付要求を処理(受信を、複数で対応する).
	 *
	 * @param key
	 * @param recvServer
	 * @return
	 * @throws Exception
	 */
	protected static boolean toAcceptByPlural(SelectionKey key,
			NioReceiveServerArray recvServer) throws Exception {
		// Validity is checked before readyOps, which throws on a cancelled key.
		if (key.isValid()
				&& (key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
			SocketChannel sc = null;
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					setOption(sc);
					// The new element is not registered on this selector; it is handed to the
					// receive-server array.
					recvServer.setElement(new NioElement(sc));
				}
				return true;
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception ee) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * 読み込み処理をおこなう.
	 *
	 * @param selector
	 * @param key
	 * @param queue
	 * @param buffer
	 * @return
	 * @throws Exception
	 */
	protected static boolean isRead(Selector selector, SelectionKey key,
			ReceiveLinkQueue queue, ByteBuffer buffer) throws Exception {
		if (key.isValid() && (key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
			NioElement em;
			if ((em = getNioElement(key)) == null)
				return true;
			// recv returns false only at end of stream. A zero-byte read still returns true, so
			// the element may be queued with no new data.
			try {
				// 受信処理.
				if (!recv(em, buffer)) {
					// 開放.
					em.destroy();
				} else {
					if (!em.isExecutionFlag()) {
						em.setExecutionFlag(true);
						queue.append(em);
					}
				}
			} catch (Exception e) {
				// A failure destroys the element; the exception is not rethrown.
				if (em != null)
					em.destroy();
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
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	protected static boolean isWrite(Selector selector, SelectionKey key,
			ByteBuffer buf) throws Exception {
		if (key.isValid() && (key.readyOps() & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
			NioElement em;
			if ((em = getNioElement(key)) == null)
				return true;
			// While send keeps finding bytes, write interest stays on. Once it finds none, a
			// buffer marked last is reset and the connection is closed if flagged; otherwise
			// OP_WRITE is removed until a queue request sets it again.
			try {
				// 送信バッファを取得.
				SendBuffer sendBuffer = em.getSendBuffer();
				// 送信処理.
				if (!send(em, sendBuffer, buf)) {
					if (sendBuffer.isLast() && sendBuffer.length() <= 0) {
						sendBuffer.reset();
						if (em.isCloseFlag()) {
							// 切断.
							em.destroy();
							return true;
						}
					}
					// writeを解除.
					key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				}
			} catch (Exception e) {
				LOG.error("tcp@writeError", e);
				if (em != null)
					em.destroy();
			}
			return true;
		}
		return false;
	}

	/**
	 * ソケットの設定をおこなう.
	 *
	 * @param channel
	 * @throws Exception
	 */
	protected static void setOption(SocketChannel channel) throws Exception {
		// The channel must be non-blocking before it is registered with a selector; otherwise
		// register throws IllegalBlockingModeException.
		channel.configureBlocking(false);
		Socket soc = channel.socket();
		soc.setSendBufferSize(BUFFER);
		soc.setReceiveBufferSize(BUFFER);
		soc.setKeepAlive(true);
		// Disabling Nagle's algorithm sends small writes at once rather than holding them to be
		// combined.
		soc.setTcpNoDelay(true);
		soc.setReuseAddress(true);
		soc.setSoLinger(true, LINGER);
	}

	/**
	 * Queue内の送受信チェック.
	 *
	 * @param selector
	 * @param read
	 * @param write
	 * @return
	 * @throws Exception
	 */
	protected static boolean isSendOrWrite(Selector selector, IsReadQueue read,
			IsWriteQueue write) throws Exception {
		// Returns true if at least one element was registered for reads or given write interest.
		// Each queue is emptied completely, and read-queue elements that are not in use are
		// dropped without being registered.
		boolean ret = false;
		NioElement element = null;

		// 接続中の情報を登録.
		if ((element = read.getQueue()) != null) {
			do {
				if (element.isUse()) {
					SelectionKey key = element.getChannel().register(selector,
							SelectionKey.OP_READ, element);
					if (key != null) {
						element.setKey(key);
						ret = true;
					} else {
						element.destroy();
					}
				}
			} while ((element = read.getQueue()) != null);
		}

		// 書き込み要求のある要素にwriteを設定.
		if ((element = write.getQueue()) != null) {
			do {
				// Elements not in use or not yet registered (no key) are skipped, and their write
				// request is lost because it has already been taken from the queue.
				if (element.isUse() && element.getKey() != null) {
					element.getKey().interestOps(
							element.getKey().interestOps()
									| SelectionKey.OP_WRITE);
					ret = true;
				}
			} while ((element = write.getQueue()) != null);
		}
		return ret;
	}

	/**
	 * Queue内の書き込みチェック.
	 *
	 * @param queue
	 * @return
	 * @throws Exception
	 */
	protected static boolean isWrite(IsWriteQueue queue) throws Exception {
		// Same write-interest pass as the second half of isSendOrWrite, for callers with no read
		// queue.
		boolean ret = false;
		NioElement element = null;
		// 書き込み要求のある要素にwriteを設定.
		if ((element = queue.getQueue()) != null) {
			do {
				if (element.isUse() && element.getKey() != null) {
					element.getKey().interestOps(
							element.getKey().interestOps()
									| SelectionKey.OP_WRITE);
					ret = true;
				}
			} while ((element = queue.getQueue()) != null);
		}
		return ret;
	}

	/**
	 * オブジェクトの破棄.
	 *
	 * @param key
	 */
	protected static void destroyKey(SelectionKey key) {
		NioElement em;
		// With no attached element, the channel is closed directly; otherwise the element's
		// destroy is used. The key is cancelled in both cases.
		if ((em = (NioElement) key.attachment()) == null) {
			// クローズ.
			try {
				key.channel().close();
			} catch (Exception e) {
			}
		} else {
			// 破棄.
			em.destroy();
		}
		key.cancel();
	}

	/**
	 * NIO要素を取得します.
	 *
	 * @param key
	 * @return
	 * @throws Exception
	 */
	protected static NioElement getNioElement(SelectionKey key)
			throws Exception {
		NioElement ret = null;

		// 正常的な接続の場合.
		if ((ret = (NioElement) key.attachment()) != null && ret.isUse()) {
			return ret;
		}

		// 無効なchannel.
		if (key.channel() != null) {
			// クローズ.
			try {
				key.channel().close();
			} catch (Exception e) {
			}
		}
		// Detaching keeps the stale element from being reached through this key again.
		key.attach(null);
		key.cancel();

		// 通常は発生しない.
		return null;
	}

	/**
	 * 送信処理.
	 *
	 * @param emt
	 * @param sendBuffer
	 * @param buffer
	 * @return
	 * @throws Exception
	 */
	protected static boolean send(NioElement emt, SendBuffer sendBuffer,
			ByteBuffer buffer) throws Exception {
		SocketChannel channel = emt.getChannel();

		// 送信バイナリを書き込み.
		if (sendBuffer.read(buffer)) {
			// On a non-blocking channel, write may send only part of the buffer, or nothing at
			// all.
			channel.write(buffer);
			// 送信できなかった残りは送信バッファの先頭に戻す.
			if (buffer.hasRemaining()) {
				// Example: of 100 bytes, 60 are written. compact moves the 40 unsent bytes to
				// index 0 with position 40; flip sets position 0 and limit 40; writeHead puts
				// those 40 bytes back at the front of the send buffer.
				buffer.compact();
				buffer.flip();
				sendBuffer.writeHead(buffer);
			}
			// True means bytes were taken from the send buffer, even if the channel accepted none
			// of them.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 受信処理.
	 *
	 * @param emt
	 * @param buffer
	 * @return
	 * @throws Exception
	 */
	protected static boolean recv(NioElement emt, ByteBuffer buffer)
			throws Exception {
		ReceiveBuffer emtBuf = emt.getReceiveBuffer();
		SocketChannel channel = emt.getChannel();
		// The ByteBuffer is shared, so it is cleared before each read.
		buffer.clear();
		int len = channel.read(buffer);
		// Zero bytes read returns true without touching the timeout time; -1 means the peer
		// closed.
		if (len <= 0) {
			// 接続が切断された.
			if (len <= -1) {
				return false;
			}
		} else {
			// 受信データのバッファをセット.
			buffer.flip();
			emtBuf.put(buffer);
			// タイムアウトに必要な最新更新時間をセット.
			emt.update();
		}
		return true;
	}
}
