package org.seltanex.dbm.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * キーのハッシュテーブル(永続化).
 * 
 * ファイル[dir/hash.m2h]に [要素数(8)][sequenceId(8 * 64)][ハッシュ毎の先頭子要素位置(8 * HASH)] を保持します.
 * 先頭子要素位置は [上位32bit = ファイルNo][下位32bit = セクター位置] + 1 で、0は未使用です.
 */
public class M2RawHash {

	/** ハッシュのマスク値. **/
	public static final int MASK_HASH = MDbmEnv.HASH - 1;

	/** ファイル名. **/
	public static final String FILE_NAME = "hash.m2h";

	/** sequenceIdの開始位置. **/
	private static final int SEQUENCE_OFFSET = 8;

	/** ハッシュの開始位置. **/
	private static final int HASH_OFFSET = SEQUENCE_OFFSET + (MDbmDefine.MAX_SEQUENCE_ID * 8);

	/** ファイル. **/
	private RandomAccessFile file = null;

	/** マッピング. **/
	private MappedByteBuffer buf = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @exception Exception IO例外.
	 */
	public M2RawHash(String dir) throws Exception {
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += "/";
		}
		long len = HASH_OFFSET + ((long) MDbmEnv.HASH * 8L);
		file = new RandomAccessFile(dir + FILE_NAME, "rw");
		if (file.length() < len) {
			file.setLength(len);
		}
		buf = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, len);
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (buf != null) {
			buf.force();
		}
		if (file != null) {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		buf = null;
		file = null;
	}

	/**
	 * 先頭子要素位置を設定.
	 * 
	 * @param no
	 *            ハッシュ位置を設定します.
	 * @param pos
	 *            セクター位置を設定します.
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @exception Exception IO例外.
	 */
	public void put(int no, int pos, int fileNo) throws Exception {
		buffer().putLong(HASH_OFFSET + (no * 8), ((pos & 0xffffffffL) | ((fileNo & 0xffffffffL) << 32)) + 1L);
	}

	/**
	 * 先頭子要素位置を取得.
	 * 
	 * @param no
	 *            ハッシュ位置を設定します.
	 * @return long [上位32bit = ファイルNo][下位32bit = セクター位置] が返されます(未使用の場合は-1).
	 * @exception Exception IO例外.
	 */
	public long get(int no) throws Exception {
		long ret = buffer().getLong(HASH_OFFSET + (no * 8));
		return ret == 0L ? -1L : ret - 1L;
	}

	/**
	 * 先頭子要素位置を削除.
	 * 
	 * @param no
	 *            ハッシュ位置を設定します.
	 * @exception Exception IO例外.
	 */
	public void remove(int no) throws Exception {
		buffer().putLong(HASH_OFFSET + (no * 8), 0L);
	}

	/**
	 * 指定位置より後の使用中ハッシュ位置を取得.
	 * 
	 * @param after
	 *            対象の位置を設定します.
	 * @return int 使用中のハッシュ位置が返されます(存在しない場合は-1).
	 * @exception Exception IO例外.
	 */
	public int useHash(int after) throws Exception {
		MappedByteBuffer b = buffer();
		for (int i = after + 1; i < MDbmEnv.HASH; i++) {
			if (b.getLong(HASH_OFFSET + (i * 8)) != 0L) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 要素数を１つ加算.
	 * 
	 * @exception Exception IO例外.
	 */
	public synchronized void addOne() throws Exception {
		buffer().putLong(0, buffer().getLong(0) + 1L);
	}

	/**
	 * 要素数を１つ減算.
	 * 
	 * @exception Exception IO例外.
	 */
	public synchronized void deleteOne() throws Exception {
		buffer().putLong(0, buffer().getLong(0) - 1L);
	}

	/**
	 * 要素数を取得.
	 * 
	 * @return int 要素数が返されます.
	 * @exception Exception IO例外.
	 */
	public synchronized int getSize() throws Exception {
		return (int) buffer().getLong(0);
	}

	/**
	 * sequenceIdを取得.
	 * 
	 * @param no
	 *            対象のsequenceIdの番号(0 - 63)を設定します.
	 * @return long 加算されたsequenceIdが返されます.
	 * @exception Exception IO例外.
	 */
	public synchronized long sequenceId(int no) throws Exception {
		if (no < 0 || no >= MDbmDefine.MAX_SEQUENCE_ID) {
			throw new IllegalArgumentException("sequenceId番号(" + no + ")は範囲外です");
		}
		long ret = buffer().getLong(SEQUENCE_OFFSET + (no * 8)) + 1L;
		buffer().putLong(SEQUENCE_OFFSET + (no * 8), ret);
		return ret;
	}

	/** マッピングを取得. **/
	private MappedByteBuffer buffer() throws IOException {
		MappedByteBuffer ret = buf;
		if (ret == null) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return ret;
	}
}
