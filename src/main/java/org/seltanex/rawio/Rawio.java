/*
 * Reads and writes fixed-size sectors of one file through positional FileChannel calls, turning a
 * sector number into a byte offset by multiplying by the sector size. The file stays open until
 * destroy, after which every channel access fails with an IOException. Writes and growth
 * synchronize on the instance; reads and length do not.
 */
package org.seltanex.rawio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * ファイルチャネルによるセクターI/O.
 * 
 * 位置はlongで計算するため、2GBを超えるファイルも扱えます.
 */
public class Rawio implements Baseio {

	/** ファイル. **/
	private RandomAccessFile file = null;

	/** チャネル. **/
	private FileChannel channel = null;

	/** ファイル名. **/
	private String name = null;

	/** セクターサイズ. **/
	private int sector = -1;

	/**
	 * コンストラクタ.
	 * 
	 * @param write
	 *            [true]の場合、読み書きでオープンします(ファイルが無い場合は生成).
	 * @param name
	 *            対象のファイル名を設定します.
	 * @param sector
	 *            セクターサイズを設定します.
	 * @exception Exception IO例外.
	 */
	public Rawio(boolean write, String name, int sector) throws Exception {
		this.file = new RandomAccessFile(name, write ? "rw" : "r");
		this.channel = file.getChannel();
		this.name = name;
		this.sector = sector;
	}

	/**
	 * オブジェクトの破棄.
	 */
	public synchronized void destroy() {
		if (file != null) {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		file = null;
		channel = null;
	}

	/**
	 * ディスクに同期.
	 * 
	 * @exception Exception IO例外.
	 */
	public void flush() throws Exception {
		channel().force(false);
	}

	/** セクターサイズを取得. **/
	@Override
	public int getSector() {
		return sector;
	}

	/** ファイル長を取得. **/
	@Override
	public int length() throws Exception {
		return (int) (channel().size() / sector);
	}

	/** ファイルを拡張. **/
	@Override
	public synchronized void expansion(int size) throws Exception {
		if (size > 0) {
			// The current size is first rounded down to whole sectors: a 1300-byte file with
			// 512-byte sectors and size 1 becomes 3 sectors, 1536 bytes.
			file.setLength((channel().size() / sector + size) * sector);
		}
	}

	/** １セクター読み込み. **/
	@Override
	public byte[] read(int no) throws Exception {
		byte[] ret = new byte[sector];
		ByteBuffer buf = ByteBuffer.wrap(ret);
		// The long cast keeps large offsets from overflowing: sector 5,000,000 of 512 bytes starts
		// at byte 2,560,000,000, beyond int range.
		long pos = (long) no * sector;
		FileChannel ch = channel();
		while (buf.hasRemaining()) {
			// ファイル終端以降は0のまま.
			if (ch.read(buf, pos + buf.position()) <= -1) {
				break;
			}
		}
		return ret;
	}

	/** １セクター書き込み(常に同期して書き込みます). **/
	@Override
	public synchronized void write(boolean lock, byte[] binary, int no) throws Exception {
		// binary must hold at least one sector of bytes, and only the first sector bytes are
		// written.
		ByteBuffer buf = ByteBuffer.wrap(binary, 0, sector);
		long pos = (long) no * sector;
		FileChannel ch = channel();
		while (buf.hasRemaining()) {
			// A positional write may take fewer bytes than asked, so the loop repeats until the
			// buffer is empty.
			ch.write(buf, pos + buf.position());
		}
	}

	/** ファイル名を取得. **/
	@Override
	public String getName() {
		return name;
	}

	/** チャネルを取得. **/
	private FileChannel channel() throws IOException {
		FileChannel ret = channel;
		if (ret == null) {
			throw new IOException("ファイル(" + name + ")は既にクローズされています");
		}
		return ret;
	}
}
