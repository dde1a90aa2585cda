package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicOBJECT;

//
// 送信バッファ.
// 
public class SendBuffer{
	/** デフォルトサイズ. **/
	private static final int DEFAULT_SIZE = 32767;
	
	/** バッファ. **/
	private final AtomicOBJECT<byte[]> buffer = new AtomicOBJECT<byte[]>();
	
	/** ベースサイズ. **/
	private int baseLength = 0;
	
	/** バッファサイズ. */
	private final AtomicINT bufferLength = new AtomicINT(0);
	
	/** データサイズ. **/
	private final AtomicINT dataLength = new AtomicINT(0);
	
	/** 読み込み位置. **/
	private final AtomicINT readPosition = new AtomicINT(0);
	
	/** 最後フラグ. **/
	private final AtomicBOOL lastFlag = new AtomicBOOL(false);

	/** 使用中チェック. **/
	private final AtomicBOOL useFlag = new AtomicBOOL(true);
	
	/**
	 * コンストラクタ.
	 */
	public SendBuffer() {
		// A non-positive size selects DEFAULT_SIZE, so -1 gives a 32767-byte buffer.
		this(-1);
	}
	
	/**
	 * コンストラクタ.
	 * @param size
	 */
	public SendBuffer(int size) {
		if(size <= 0) {
			size = SendBuffer.DEFAULT_SIZE;
		}
		// baseLength is the size reset() shrinks back to after the buffer has grown.
		this.baseLength = size;
		bufferLength.set(size);
		buffer.set(new byte[size]);
	}
	
	/**
	 * ファイナライズ処理.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		// Cleared first, so every later read or write throws IOException and reset() does nothing.
		useFlag.set(false);
		buffer.set(null);
		bufferLength.set(0);
	}
	
	/**
	 * リセット.
	 */
	public void reset() {
		if(useFlag.get()) {
			// Only a grown buffer is replaced. Stored bytes are discarded either way, and data
			// length and read position return to zero.
			if(bufferLength.get() > baseLength) {
				// 拡張されたので元のバッファになおす.
				buffer.set(new byte[baseLength]);
				bufferLength.set(baseLength);
			}
			dataLength.set(0);
			readPosition.set(0);
			lastFlag.set(false);
		}
	}
	
	/**
	 * 読み込み.
	 * 
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	public boolean read(ByteBuffer buf) throws Exception {
		// 呼び出し元が不正な場合は処理しない.
		if(buf == null) {
			// A null destination reports no data instead of throwing.
			return false;
		}
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// 出力先バッファをクリア.
		buf.clear();
		
		// 最大の読み込み可能サイズを取得.
		int len = buf.limit();
		
		// 読み込み位置を取得.
		int binPosition = this.readPosition.get();
		
		// 残りがある場合は読み込み処理.
		int nowLen = dataLength.get() - binPosition;
		// Copies at most the destination's capacity. Bytes are not removed; readPosition moves
		// forward and length() reports dataLength minus readPosition.
		if(nowLen > 0 && bufferLength.get() > 0) {
			// 読み込めるサイズで処理.
			len = (nowLen > len) ? len : nowLen;
			// 取得された情報をバッファへ書き込み.
			buf.put(buffer.get(), binPosition, len);
			readPosition.add(len);
			// 位置リセット.
			// flipしてbuffer内の position=0, limit=position にします.
			buf.flip();
			// Flip leaves the copied bytes ready to drain from position 0.
			return true;
		}
		return false;
	}
	
	/**
	 * 送信情報を書き込み.
	 * 
	 * @param b
	 * @throws IOException
	 */
	public void write(int b) throws IOException {
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		
		// 追加処理.
		addLimit(1);
		
		// 保存情報更新.
		int binLength = dataLength.get();
		// Keeps only the low 8 bits, so 0x1FF is stored as 0xFF.
		buffer.get()[binLength] = (byte) (b & 0x000000ff);
		dataLength.inc();
	}
	
	/**
	 * 送信情報を書き込み.
	 * 
	 * @param bin
	 * @throws IOException
	 */
	public void write(byte[] bin) throws IOException {
		write(bin, -1);
	}
	
	/**
	 * 送信情報を書き込み.
	 * 
	 * @param bin
	 * @param len
	 * @throws IOException
	 */
	public void write(byte[] bin, int len) throws IOException {
		// Null or empty input is a no-op, checked before the closed test, so it never throws.
		if(bin == null || bin.length <= 0) {
			return;
		} else if(len <= 0 || bin.length <= len) {
			len = bin.length;
		}
		
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		
		// 追加処理.
		addLimit(len);
		
		// データを登録.
		int binLength = dataLength.get();
		System.arraycopy(bin, 0, buffer.get(), binLength, len);
		dataLength.add(len);
	}
	
	/**
	 * ヘッダ情報として送信内容を書き込み.
	 * 
	 * @param bin
	 * @throws IOException
	 */
	public void writeHead(byte[] bin) throws IOException {
		writeHead(bin, -1);
	}
	
	/**
	 * ヘッダ情報として送信内容を書き込み.
	 * 
	 * @param bin
	 * @param len
	 * @throws IOException
	 */
	public void writeHead(byte[] bin, int len) throws IOException {
		if(bin == null || bin.length <= 0) {
			return;
		} else if(len <= 0 || bin.length <= len) {
			len = bin.length;
		}
		
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		
		// 追加処理.
		addLimit(len);
		
		// データを登録.
		int binLength = dataLength.get();
		// Shifts all stored bytes right by len, then the new bytes fill index 0 so they go out
		// before everything already queued. readPosition is not moved.
		move(buffer.get(), 0, binLength, len);
		System.arraycopy(bin, 0, buffer.get(), 0, len);
		dataLength.add(len);
	}
	
	/**
	 * 送信情報を書き込み.
	 * 
	 * @param buf
	 * @throws Exception
	 */
	public void write(ByteBuffer buf) throws Exception {
		if(buf.limit() < buf.position()) {
			buf.flip();
		}
		// 最大の書き込みサイズを取得.
		int len = buf.limit();
		
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		
		// 追加処理.
		addLimit(len);
		
		// データを登録.
		int binLength = dataLength.get();
		// Copies buf.limit() bytes from buf's current position, so buf must sit at position 0 with
		// limit at the data end. It is cleared afterwards.
		buf.get(buffer.get(), binLength, len);
		dataLength.add(len);
		buf.clear();
	}
	
	/**
	 * ヘッダ情報として送信内容を書き込み.
	 * 
	 * @param buf
	 * @throws Exception
	 */
	public void writeHead(ByteBuffer buf) throws Exception {
		if(buf.limit() < buf.position()) {
			buf.flip();
		}
		// 最大の書き込みサイズを取得.
		int len = buf.limit();
		
		// 既に解放されている場合は例外.
		if(!useFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		
		// 追加処理.
		addLimit(len);
		
		// データを登録.
		int binLength = dataLength.get();
		move(buffer.get(), 0, binLength, len);
		buf.get(buffer.get(), 0, len);
		dataLength.add(len);
		buf.clear();
	}
	
	/**
	 * 最後の送信データであるフラグを設定.
	 */
	public void last() {
		lastFlag.set(true);
	}
	
	/**
	 * 最後の送信のフラグ情報を取得.
	 * 
	 * @return boolean [true]の場合、最後の送信データ.
	 */
	public boolean isLast() {
		return lastFlag.get();
	}
	
	/**
	 * 送信対象のデータ長を取得.
	 * 
	 * @return int データ長が返されます.
	 */
	public int length() {
		return dataLength.get() - readPosition.get();
	}
	
	/**
	 * 使用可能かチェック.
	 * 
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse() {
		return useFlag.get();
	}
	
	/**
	 * データを拡張.
	 * 
	 * @param len
	 */
	private void addLimit(int len) {
		int maxLength = bufferLength.get();
		int binLength = dataLength.get();
		byte[] newBin;
		// 拡張サイズの新しいバッファを作成.
		if(maxLength <= binLength + len) {
			// Grows when the data would reach or pass the current size, to twice the size plus
			// len. For example, 32767 bytes holding 32760 plus 10 more gives 65544. The whole old
			// array is copied.
			int iLen = maxLength * 2 + len;
			newBin = new byte[iLen];
			System.arraycopy(buffer.get(), 0, newBin, 0, maxLength);
			buffer.set(newBin);
			bufferLength.set(iLen);
			newBin = null;
		}
	}
	
	/**
	 * 情報を指定バイト空けて移動.
	 * 
	 * @param bin
	 * @param pos
	 * @param len
	 * @param moveStart
	 * @throws IOException
	 */
	private static void move(byte[] bin, int pos, int len, int moveStart)
		throws IOException {
		// Copies from the last index down so overlapping source bytes are read before being
		// overwritten. Moving 3 bytes to moveStart 2 turns ABC into ABABC.
		for(int i = len - 1;i >= 0; i --){
			bin[moveStart + i] = bin[pos + i];
		}
	}
	
}
