/*
 * Stores binary data as chains of fixed-size sectors spread over numbered sector files in one
 * directory. The usable bytes per sector (blockLength) are fixed once in the constructor. writeAll
 * cuts a binary into blockLength pieces. Each piece's header holds its length and the next piece's
 * sector and file number, and the start is returned packed into a long. readAll and removeAll
 * follow those links until a negative link ends the chain. File allocation runs under this
 * object's monitor, and destroy must be the last call because every other method uses manager.
 */
package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.rawio.RawioInstance;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.FileUtil;

/**
 * 指定ディレクトリ管理のセクター管理.
 *
 */
public class M2Sector {
	/** １ファイル内でのセクター数. **/
	public static final int SECTOR_LENGTH = MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE;

	/** ファイルセクター管理. **/
	private M2SectorList manager = null;

	/** セクター存在ディレクトリ. **/
	private String dir = null;

	/** ブロックバイト数. **/
	private int blockLength = -1;

	// コンストラクタ.
	private M2Sector() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public M2Sector(String dir) throws Exception {
		// The directory name is trimmed before both checks, so a blank name is rejected with
		// IllegalArgumentException and a missing directory with IOException.
		if (dir == null || (dir = dir.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (!FileUtil.isDirExists(dir)) {
			throw new IOException("指定ディレクトリ(" + dir + ")は存在しません");
		}
		// The MDbmDefine.SECTOR_HEADER (16) bytes subtracted are kept for the header, so
		// only the rest carries data. If getSector returns 512, each block holds 496 bytes.
		this.blockLength = RawioInstance.getSector(dir) - MDbmDefine.SECTOR_HEADER;
		this.dir = dir;

		// セクターの読み込み.
		manager = load(dir);
	}

	/** ガーベージコレクション. **/
	@Override
	protected void finalize() throws Exception {
		// destroy checks manager for null, so finalizing after an explicit destroy does no extra
		// work.
		destroy();
	}

	/**
	 * 強制破棄.
	 */
	public void destroy() {
		// After this, manager is null, so any later read, write, remove or getSize call fails with
		// NullPointerException.
		if (manager != null) {
			manager.destroy();
		}
		manager = null;
		dir = null;
	}

	/**
	 * １つだけ読み込み.
	 *
	 * @param out
	 *            データが設定されます.
	 * @param no
	 *            読み込み対象の位置番号を設定します.
	 * @param fileNo
	 *            読み込み対象のファイル位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void readOne(M2SectorData out, int no, int fileNo) throws Exception {
		// out is cleared first, so with no files loaded the caller gets an empty object rather
		// than stale data.
		out.clear();
		if (manager.size() <= 0) {
			return;
		}
		byte[] tmp = new byte[blockLength];

		// 読み取り.
		M2OneFileSector one = manager.get(fileNo);
		if (one == null) {
			throw new IOException("指定ファイルNo(" + fileNo + ")は存在しません");
		}
		// one.read fills out's header fields and copies the payload into tmp.
		one.read(out, tmp, no);

		// バイナリを設定.
		if (out.getLength() <= -1) {
			out.clear();
		} else {
			out.setData(tmp);
		}
	}

	/**
	 * セクター情報を連結して取得.
	 *
	 * @param no
	 *            読み込み対象の位置番号を設定します.
	 * @param fileNo
	 *            読み込み対象のファイル位置を設定します.
	 * @return byte[] データが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] readAll(int no, int fileNo) throws Exception {
		// Returns null when no files are loaded, and at the end when the chain yields no bytes.
		if (manager.size() <= 0) {
			return null;
		}

		// 作業用セクターデータだったり、取得用のバイナリだったりなど。
		// 準備...
		byte[] tmp = new byte[blockLength];
		M2SectorHeader header = new M2SectorHeader();
		// The buffer starts at one block's capacity and grows as pieces are appended.
		ArrayBinary buf = new ArrayBinary(blockLength);

		// 連結する情報がなくなるまで無限ループ.
		while (no > -1 && fileNo > -1) {

			// 指定ファイルNo、および位置番号から対象となるセクター内容を取得.
			M2OneFileSector one = manager.get(fileNo);
			if (one == null) {
				throw new IOException("指定ファイルNo(" + fileNo + ")は存在しません");
			}
			// header and tmp are reused on every pass; only the first getLength bytes of tmp are
			// appended, so leftovers from an earlier, longer sector are never included.
			one.read(header, tmp, no);

			// 取得に失敗した場合や、このセクターで終端の場合はループ抜ける.
			if (header.getLength() <= -1) {
				break;
			}

			// セクター内容を連結.
			// 連結は、そのセクターに登録されたデータの長さまで.
			buf.write(tmp, header.getLength());

			// 連結情報を更新.
			no = header.getNextNo();
			fileNo = header.getNextFileNo();
		}

		if (buf.length() <= 0) {
			return null;
		}
		return buf.getBinary();
	}

	/**
	 * 指定データを登録.
	 *
	 * @param data
	 *            データを設定します.
	 * @param no
	 *            読み込み対象の位置番号を設定します.
	 * @param fileNo
	 *            読み込み対象のファイル位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void writeOne(M2SectorData data, int no, int fileNo) throws Exception {
		// Zero-length data writes nothing.
		if (data.getLength() <= 0) {
			return;
		}
		// If either link is negative, both are set to -1 so the sector reads consistently as a
		// chain end in readAll and removeAll.
		if (data.getNextNo() <= -1 || data.getNextFileNo() <= -1) {
			data.setNextNo(-1);
			data.setNextFileNo(-1);
		}

		// 登録実行.
		M2OneFileSector one = manager.get(fileNo);
		if (one == null) {
			throw new IOException("指定ファイルNo(" + fileNo + ")は存在しません");
		}
		one.write(data, data.getData(), no);
	}

	/**
	 * バイナリを連結登録.
	 *
	 * @param sectorType
	 *            セクタータイプを設定します.
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @param offset
	 *            対象のbinary開始位置を設定します.
	 * @param length
	 *            対象のbinary長を設定します.
	 * @return long [32 - 63bit = ファイルNo] [0 - 31bit = セクター位置] が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long writeAll(int sectorType, byte[] binary, int offset, int length) throws Exception {
		// An offset of 0 or less becomes 0, and a length of 0 or less means up to the end of
		// binary. For example, 1000 bytes with offset 100 and length 0 gives length 900.
		if (offset <= 0) {
			offset = 0;
			if (length <= 0) {
				length = binary.length;
			}
		} else {
			if (length <= 0) {
				length = binary.length - offset;
			}
		}

		// 実行.
		M2SectorHeader header = new M2SectorHeader();
		header.setSectorType(sectorType);
		int p = -1;
		M2OneFileSector one = null;
		int len;
		long ret = -1L;
		int addLen = 0;
		int cnt = 0;
		while (true) {

			// Each piece is a full block while enough remains, otherwise the remainder. For
			// example, blockLength 496 and length 1200 give 496, 496 and 208.
			len = length >= blockLength + addLen ? blockLength : length - addLen;

			if (cnt == 0) {
				// 最初の書き込み情報を登録.
				// 最初のセクター情報を取得.
				synchronized (this) {
					one = getFileSector(one);
					p = one.getPos();
				}

				// File number goes in the high 32 bits and position in the low 32. For example,
				// file 3 at position 7 gives 12884901895.
				ret = (p & 0xffffffffL);
				ret |= ((one.getFileNo() & 0xffffffffL) << 32);

				if (len >= length) {
					header.setNextNo(-1);
					header.setNextFileNo(-1);
					header.setLength(len);
					one.write(header, binary, p, offset);
					return ret;
				} else {
					// 次のファイル位置.
					M2OneFileSector next;
					int pp;
					synchronized (this) {
						// The next location is obtained before this piece is written so its header
						// can carry the link.
						next = getFileSector(one);
						pp = next.getPos();
					}
					header.setNextNo(pp);
					header.setNextFileNo(next.getFileNo());
					header.setLength(len);
					one.write(header, binary, p, offset);
					addLen += len;
					one = next;
					p = pp;
				}
			} else {
				// ２番目以降のファイル書き込み:

				if (len + addLen >= length) {
					header.setNextNo(-1);
					header.setNextFileNo(-1);
					header.setLength(len);
					// addLen + offset is where this piece starts inside binary.
					one.write(header, binary, p, addLen + offset);

					return ret;
				} else {
					// 次のファイル位置.
					M2OneFileSector next;
					int pp;
					synchronized (this) {
						next = getFileSector(one);
						pp = next.getPos();
					}
					header.setNextNo(pp);
					header.setNextFileNo(next.getFileNo());
					header.setLength(len);
					one.write(header, binary, p, addLen + offset);
					addLen += len;
					one = next;
					p = pp;
				}
			}

			// cnt only separates the first pass, which computes the returned position.
			cnt++;
		}
	}

	/**
	 * 指定セクターを削除.
	 *
	 * @param no
	 *            読み込み対象の位置番号を設定します.
	 * @param fileNo
	 *            読み込み対象のファイル位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void removeAll(int no, int fileNo) throws Exception {
		// With no files loaded there is nothing to remove.
		if (manager.size() <= 0) {
			return;
		}
		byte[] tmp = new byte[blockLength];
		M2SectorHeader header = new M2SectorHeader();

		// 逐次削除を実行.
		while (true) {

			M2OneFileSector one = manager.get(fileNo);
			if (one == null) {
				throw new IOException("指定ファイルNo(" + fileNo + ")は存在しません");
			}
			// The header is read before removal so the link to the next sector is still available.
			one.read(header, tmp, no);
			one.removePos(no);

			// 連結情報が存在しない場合は、終了.
			if (header.getNextNo() <= -1 || header.getNextFileNo() <= -1) {
				break;
			}

			// 次のシーク位置を指定.
			no = header.getNextNo();
			fileNo = header.getNextFileNo();
		}

	}

	/**
	 * ファイル数を取得.
	 *
	 * @return int ファイル数が返されます(0=ファイルなし).
	 */
	public synchronized int getSize() {
		// Returns the number of files in the list, not the number of sectors.
		return manager.size();
	}

	/**
	 * １つの区分サイズが返されます.
	 *
	 * @return int １つの区分サイズが返されます.
	 */
	public synchronized int getBlockSize() {
		return blockLength;
	}

	// 当該ディレクトリ以下のセクターファイルを読み込み.
	private static final M2SectorList load(String dir) throws Exception {
		String[] lst = FileUtil.getFileList(dir);
		final int len = lst.length;
		M2SectorList ret = new M2SectorList();
		for (int i = 0; i < len; i++) {

			// Only names ending in SECTOR_PLUS count; the rest of the name must parse as an int
			// file number.
			if (lst[i] == null || !lst[i].endsWith(M2OneFileSector.SECTOR_PLUS)) {
				continue;
			}
			int fileNo = -1;
			try {
				fileNo = Integer.parseInt(lst[i].substring(0, lst[i].length() - M2OneFileSector.SECTOR_PLUS.length()).trim());
			} catch (Exception e) {
				fileNo = -1;
			}
			// Names whose prefix does not parse become -1 and are skipped.
			if (fileNo != -1) {
				M2OneFileSector one = new M2OneFileSector(fileNo, dir, SECTOR_LENGTH);
				ret.put(fileNo, one);
			}
		}
		return ret;
	}

	// 未使用ファイルセクター(ファイル追加等も含め)を取得.
	private synchronized M2OneFileSector getFileSector(M2OneFileSector o) throws Exception {
		// When o still has room, the first file with room found by getUseFileSector replaces it,
		// and o is kept only if none is found. When o is null or full, a new file is created if no
		// file has room.
		if (o != null && o.getMax() > o.getSize()) {
			// 他に使用可能なファイルが無い場合は、現在のファイルを使う.
			M2OneFileSector use = getUseFileSector();
			if (use != null) {
				o = use;
			}
		} else if ((o = getUseFileSector()) == null) {
			o = newUseFileSector();
		}
		return o;
	}

	// 使用可能なファイルを取得.
	private M2OneFileSector getUseFileSector() throws Exception {
		final int len = manager.size();
		M2OneFileSector m;
		// Only numbers 1 to size are checked, so a file numbered above the count is not visited
		// here.
		for (int i = 1; i <= len; i++) {
			m = manager.get(i);
			if (m != null && m.getMax() > m.getSize()) {
				return m;
			}
		}
		return null;
	}

	// 未使用ファイルセクターを生成して取得.
	private M2OneFileSector newUseFileSector() throws Exception {
		// The search starts at size + 1 and moves past taken numbers. For example, with files 1, 2
		// and 5 the count is 3, so number 4 is used.
		int no = manager.size() + 1;
		while (manager.get(no) != null) {
			no++;
		}
		M2OneFileSector one = new M2OneFileSector(no, dir, SECTOR_LENGTH);
		manager.put(no, one);
		return one;
	}

}
