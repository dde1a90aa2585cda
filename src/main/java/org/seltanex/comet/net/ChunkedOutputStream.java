/*
 * Frames bytes in HTTP/1.1 chunked transfer coding. Writes collect in an 8192-byte buffer, and
 * each full buffer or flush sends one chunk: hex length, CRLF, data, CRLF. close sends whatever is
 * left, then the zero-length last chunk and empty trailer, and closes the underlying stream. After
 * close, every write or flush throws IOException, while a second close does nothing.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP/1.1 chunked形式で出力するOutputStream.
 * 
 * 書き込み内容をバッファし、flush/バッファ満杯毎に1チャンクとして出力します.
 * closeで終端チャンク[0]を出力し、出力先をクローズします.
 */
public class ChunkedOutputStream extends OutputStream {

	/** バッファ長. **/
	private static final int BUFFER_LENGTH = 8192;

	/** 改行. **/
	private static final byte[] ENTER = new byte[] { '\r', '\n' };

	/** 終端チャンク. **/
	private static final byte[] END = new byte[] { '0', '\r', '\n', '\r', '\n' };

	/** 出力先. **/
	private OutputStream out = null;

	/** バッファ. **/
	private final byte[] buffer = new byte[BUFFER_LENGTH];

	/** バッファ内のデータ長. **/
	private int count = 0;

	/**
	 * コンストラクタ.
	 * 
	 * @param out
	 *            出力先を設定します.
	 */
	public ChunkedOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * 1バイト書き込み.
	 * 
	 * @param b
	 *            書き込むバイトを設定します.
	 * @exception IOException
	 *                I/O例外.
	 */
	@Override
	public void write(int b) throws IOException {
		check();
		// A full buffer is sent only when the next byte arrives, so it waits for a later write,
		// flush or close.
		if (count >= BUFFER_LENGTH) {
			writeChunk();
		}
		buffer[count++] = (byte) b;
	}

	/**
	 * データ書き込み.
	 * 
	 * @param b
	 *            書き込むデータを設定します.
	 * @param off
	 *            開始位置を設定します.
	 * @param len
	 *            長さを設定します.
	 * @exception IOException
	 *                I/O例外.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		check();
		// (off | len) < 0 catches a negative off or len in one test; writing len > b.length - off
		// avoids the overflow that off + len could cause.
		if ((off | len) < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		while (len > 0) {
			if (count >= BUFFER_LENGTH) {
				writeChunk();
			}
			// Example: with 8000 bytes buffered, writing 500 copies 192, sends an 8192-byte chunk,
			// then copies the other 308.
			int n = Math.min(len, BUFFER_LENGTH - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * フラッシュ(空のチャンクは出力しない).
	 * 
	 * @exception IOException
	 *                I/O例外.
	 */
	@Override
	public void flush() throws IOException {
		check();
		// writeChunk skips an empty buffer, so flush never sends a zero-length chunk, which would
		// end the body.
		writeChunk();
		out.flush();
	}

	/**
	 * クローズ(終端チャンクを出力).
	 * 
	 * @exception IOException
	 *                I/O例外.
	 */
	@Override
	public void close() throws IOException {
		if (out == null) {
			return;
		}
		try {
			writeChunk();
			out.write(END);
			out.flush();
		} finally {
			// out is set to null before closing, even when writing failed, so later calls see a
			// closed stream.
			OutputStream o = out;
			out = null;
			o.close();
		}
	}

	/**
	 * バッファ内容を1チャンクとして出力.
	 */
	private void writeChunk() throws IOException {
		if (count > 0) {
			// The size is written as lowercase hex in ASCII, e.g. 8192 bytes gives "2000".
			out.write(Integer.toHexString(count).getBytes("ISO-8859-1"));
			out.write(ENTER);
			out.write(buffer, 0, count);
			out.write(ENTER);
			count = 0;
		}
	}

	/**
	 * クローズチェック.
	 */
	private void check() throws IOException {
		if (out == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
	}
}
