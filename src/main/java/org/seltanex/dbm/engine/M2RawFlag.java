package org.seltanex.dbm.engine;

import org.seltanex.rawio.Baseio;

/**
 * セクターの使用フラグ管理.
 * 
 * ファイル先頭のセクター群に、１セクター１ビットで使用状態を保持します.
 */
class M2RawFlag {

	/** 対象I/O. **/
	private Baseio io = null;

	/** フラグ開始セクター. **/
	private int startSector = 0;

	/** 管理数. **/
	private int count = 0;

	/** フラグ情報(フラグ領域全体). **/
	private byte[] flags = null;

	/** 使用数. **/
	private int useSize = 0;

	/** 空き検索の開始位置(これより前に空きはありません). **/
	private int freeHint = 0;

	/**
	 * フラグ領域のセクター数を取得.
	 * 
	 * @param sectorSize
	 *            セクターサイズを設定します.
	 * @param count
	 *            管理数を設定します.
	 * @return int フラグ領域のセクター数が返されます.
	 */
	public static final int convertRect(int sectorSize, int count) {
		int bytes = (count + 7) / 8;
		return (bytes + sectorSize - 1) / sectorSize;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param newFile
	 *            [true]の場合、新規ファイルです.
	 * @param io
	 *            対象のI/Oを設定します.
	 * @param startSector
	 *            フラグ開始セクターを設定します.
	 * @param count
	 *            管理数を設定します.
	 * @param rect
	 *            フラグ領域のセクター数を設定します.
	 * @exception Exception IO例外.
	 */
	public M2RawFlag(boolean newFile, Baseio io, int startSector, int count, int rect) throws Exception {
		int sector = io.getSector();
		byte[] b = new byte[rect * sector];
		if (!newFile) {
			for (int i = 0; i < rect; i++) {
				System.arraycopy(io.read(startSector + i), 0, b, i * sector, sector);
			}
			for (int i = 0; i < count; i++) {
				if ((b[i >> 3] & (1 << (i & 7))) != 0) {
					useSize++;
				}
			}
		}
		this.io = io;
		this.startSector = startSector;
		this.count = count;
		this.flags = b;
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		io = null;
		flags = null;
	}

	/**
	 * 空きポジションを使用状態にして取得.
	 * 
	 * @param from
	 *            検索開始位置を設定します.
	 * @return int 使用状態にしたポジションが返されます(空きが無い場合は-1).
	 * @exception Exception IO例外.
	 */
	public synchronized int usePosBySet(int from) throws Exception {
		if (from < freeHint) {
			from = freeHint;
		}
		for (int i = from; i < count; i++) {
			// 8ビット全て使用中のバイトは読み飛ばす.
			if ((i & 7) == 0 && flags[i >> 3] == (byte) 0xff) {
				i += 7;
				continue;
			}
			if ((flags[i >> 3] & (1 << (i & 7))) == 0) {
				flags[i >> 3] |= (1 << (i & 7));
				useSize++;
				if (from == freeHint) {
					freeHint = i + 1;
				}
				save(i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * 指定ポジションを空き状態にする.
	 * 
	 * @param no
	 *            対象のポジションを設定します.
	 * @exception Exception IO例外.
	 */
	public synchronized void removePos(int no) throws Exception {
		if (no < 0 || no >= count || (flags[no >> 3] & (1 << (no & 7))) == 0) {
			return;
		}
		flags[no >> 3] &= ~(1 << (no & 7));
		useSize--;
		if (no < freeHint) {
			freeHint = no;
		}
		save(no);
	}

	/**
	 * 使用数を取得.
	 * 
	 * @return int 使用数が返されます.
	 */
	public synchronized int size() {
		return useSize;
	}

	/**
	 * 管理数を取得.
	 * 
	 * @return int 管理数が返されます.
	 */
	public int maxSize() {
		return count;
	}

	/** 指定ポジションのフラグを含むセクターを書き込み. **/
	private void save(int no) throws Exception {
		int sector = io.getSector();
		int s = (no >> 3) / sector;
		byte[] b = new byte[sector];
		System.arraycopy(flags, s * sector, b, 0, sector);
		io.write(true, b, startSector + s);
	}
}
