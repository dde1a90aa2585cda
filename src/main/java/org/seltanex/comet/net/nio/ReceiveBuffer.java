/*
 * A growable byte array that a network thread appends to with put and a reader thread takes from
 * with get, tracked by a write index (length) and a read index (position) held in atomic wrappers.
 * get polls with 1 ms sleeps until unread bytes appear, the buffer is destroyed or a timeout
 * passes; a negative timeout waits without limit. put grows the array as needed and refuses data
 * that would bring the write index to 32 MiB. reset reclaims consumed space between uses, and
 * destroy marks the buffer closed so waiting readers throw IOException.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * 受信バッファ.
 */
public class ReceiveBuffer {
	private static final Log LOG = LogFactory.getLog(ReceiveBuffer.class);

	// 受信バッファ長の最大値. 32Mbyte.
	protected static final int MAX_LENGTH = 1024 * 1024 * 32;

	// バイナリサイズ.
	private static final int BUFFER = 1024 * 8;

	// バイナリ.
	private final AtomicOBJECT<byte[]> binary = new AtomicOBJECT<byte[]>(
			new byte[BUFFER]);

	// バイナリ長.
	private final AtomicINT binaryLength = new AtomicINT(BUFFER);

	// 書き込み位置.
	private final AtomicINT length = new AtomicINT(0);

	// 読み取り位置.
	private final AtomicINT position = new AtomicINT(0);

	// 利用フラグ.
	private final AtomicBOOL useConnectFlag = new AtomicBOOL(true);

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクトの破棄.
	 */
	protected void destroy() {
		// The flag is cleared first; waiting get loops see it on their next pass and throw
		// IOException.
		useConnectFlag.set(false);
		binary.set(null);
	}

	/**
	 * 受信バッファをリセット. (再利用されるバッファのリセット).
	 */
	public void reset() {
		// If some bytes were consumed and some remain, compact keeps the unread bytes. Unread bytes
		// with nothing consumed stay as they are. Otherwise a grown array shrinks back to 8 KiB and
		// both positions return to zero.
		if (useConnectFlag.get() && !compact() && length.get() <= position.get()) {
			// A grown array is replaced only if its size differs from the 8 KiB default.
			if (binaryLength.get() != BUFFER) {
				binary.set(new byte[BUFFER]);
				binaryLength.set(BUFFER);
			}
			length.set(0);
			position.set(0);
		}
	}

	/**
	 * バッファの値を追加.
	 *
	 * @param buf
	 * @throws Exception
	 */
	public void put(ByteBuffer buf) throws Exception {
		if (buf.limit() < buf.position()) {
			buf.flip();
		}
		if (useConnectFlag.get() == false)
			throw new IOException("オブジェクトは既にクローズしています");
		// バッファの長さを取得.
		int len = buf.limit();
		// put copies limit() bytes, so the buffer must be flipped with position 0; recv does this
		// before calling.
		int binLength = length.get();
		// Example: 32 MiB minus 100 bytes stored and 200 incoming gives reset and an IOException;
		// the incoming bytes are not copied, while unread bytes are kept or compacted.
		if (binLength + len >= MAX_LENGTH) {
			reset();
			LOG.warn("## 受信データ長が最大値[" + MAX_LENGTH + "]を越した内容を確認しました");
			throw new IOException("受信データ長が最大値[" + MAX_LENGTH + "]を越しています");
		}
		// 空きサイズ分 昇順に大きくする.
		addLimit(len);
		// 受信バイナリをバッファにコピー.
		buf.get(binary.get(), binLength, len);
		// バッファの書き込み位置を設定.
		length.add(len);
		// byteBufferをクリア.
		buf.clear();
	}

	/**
	 * １バイト取得.
	 *
	 * @param timeout
	 * @return
	 * @throws IOException
	 */
	public byte get(long timeout) throws IOException {
		// Without a limit, an interrupt while sleeping ends the wait with InterruptedIOException.
		if (timeout <= -1) {
			while (true) {

				// 利用されていない場合.
				if (useConnectFlag.get() == false) {
					throw new IOException("オブジェクトは既にクローズしています");
				}

				// データ参照.
				int binLength = length.get();
				int binPosition = position.get();
				if (binLength > binPosition) {
					byte ret = binary.get()[binPosition];
					position.inc();
					return ret;
				}

				// 処理待機.
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("受信待機中に割り込みを検知");
				}
			}
		}

		// Absolute deadline in milliseconds, used by the timed loop.
		long t = System.currentTimeMillis() + timeout;
		for (int c = 0; true; c++) {

			// 利用されていない場合.
			if (useConnectFlag.get() == false) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// データ参照.
			int binLength = length.get();
			int binPosition = position.get();
			if (binLength > binPosition) {
				byte ret = binary.get()[binPosition];
				position.inc();
				return ret;
			}

			// 100回待っても処理が着てない場合、
			// タイムアウトチェックをおこなう.
			if (c > 100) {
				// The clock is read only once the counter passes 100, that is after about 101
				// sleeps, so the timeout can be overshot by roughly 100 ms or more; a 10 ms
				// timeout throws only after at least about 101 sleeps.
				if (System.currentTimeMillis() >= t) {
					throw new SocketTimeoutException("受信タイムアウトを検知");
				}
				// Set to -1 so the loop increment brings it back to 0.
				c = -1;
			}

			// 処理待機.
			try {
				// Interrupts are ignored here, so a timed wait ends only on data, close or
				// timeout.
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * データを取得.
	 *
	 * @param timeout
	 * @param out
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public int get(long timeout, byte[] out, int off, int len)
			throws IOException {
		if (timeout <= -1) {
			while (true) {
				// 利用されていない場合.
				if (useConnectFlag.get() == false) {
					throw new IOException("オブジェクトは既にクローズしています");
				}

				// データ参照.
				int binLength = length.get();
				int binPosition = position.get();
				if (binLength > binPosition) {

					// バイナリをコピー.
					int readLen = (binLength - binPosition);
					// Copies the smaller of unread and requested: with 500 bytes unread and len
					// 200, 200 are copied and position advances by 200.
					readLen = readLen > len ? len : readLen;
					System.arraycopy(binary.get(), binPosition, out, off,
							readLen);
					position.add(readLen);
					return readLen;
				}

				// 処理待機.
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("受信待機中に割り込みを検知");
				}
			}
		}

		long t = System.currentTimeMillis() + timeout;
		for (int c = 0; true; c++) {

			// 利用されていない場合.
			if (useConnectFlag.get() == false) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// データ参照.
			int binLength = length.get();
			int binPosition = position.get();
			if (binLength > binPosition) {

				// バイナリをコピー.
				int readLen = (binLength - binPosition);
				readLen = readLen > len ? len : readLen;
				System.arraycopy(binary.get(), binPosition, out, off, readLen);
				position.add(readLen);
				return readLen;
			}

			// 100回待っても処理が着てない場合、
			// タイムアウトチェックをおこなう.
			if (c > 100) {
				if (System.currentTimeMillis() >= t) {
					throw new SocketTimeoutException("受信タイムアウトを検知");
				}
				c = -1;
			}

			// 処理待機.
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 指定した長さを戻す.
	 *
	 * @param n
	 */
	public void reversePosition(int n) {
		int binPosition = position.get();
		// Lets a reader step back over bytes already read; for example, position 5 and n 3 gives
		// 2, while n 6 throws.
		if (binPosition < n) {
			throw new IllegalArgumentException("指定戻り位置は現在のポジション値を越しています");
		}
		position.remove(n);
	}

	/**
	 * 未読のデータが溜まっているかチェック.
	 *
	 * @return
	 */
	public boolean isData() {
		if (length.get() > position.get()) {
			return true;
		}
		return false;
	}

	/**
	 * 受信バッファの長さを取得.
	 *
	 * @return
	 */
	public int length() {
		int binLength = length.get();
		int binPosition = position.get();
		// Returns the count of unread bytes, never negative.
		if (binLength > binPosition) {
			return binLength - binPosition;
		}
		return 0;
	}

	/**
	 * 利用中かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		return useConnectFlag.get();
	}

	/**
	 * バイナリサイズを追加.
	 *
	 * @param len
	 */
	private void addLimit(int len) {
		int maxLength = binaryLength.get();
		int binLength = length.get();
		// Grows when the new data would reach or pass capacity, to twice the capacity plus len:
		// with 8192 capacity, 8000 stored and 500 incoming, the new size is 16884. The whole old
		// array is copied.
		if (maxLength <= binLength + len) {

			int iLen = (maxLength * 2) + len;
			byte[] newBinary = new byte[iLen];
			System.arraycopy(binary.get(), 0, newBinary, 0, maxLength);
			binary.set(newBinary);
			binaryLength.set(iLen);
			newBinary = null;
		}
	}

	/**
	 * バッファ整理.
	 *
	 * @return
	 */
	private boolean compact() {
		int binLength = length.get();
		int binPosition = position.get();
		// バイナリ運用中の場合.
		if (binPosition > 0 && binLength > binPosition) {
			int len = (binLength - binPosition);
			byte[] b = binary.get();
			for (int i = 0; i < len; i++) {
				b[i] = b[binPosition + i];
			}
			length.set(len);
			position.set(0);
			return true;
		}
		return false;
	}

}
