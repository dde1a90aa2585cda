package org.seltanex.dbm.engine;

/**
 * セクターヘッダ.
 *
 */
class M2SectorHeader {

	/** セクタータイプ. **/
	protected int sectorType = -1;

	/** 次のセクター番号. **/
	protected int nextNo = -1;

	/** 次のファイルNO. **/
	protected int nextFileNo = -1;

	/** データ長. **/
	protected int length = -1;

	/**
	 * コンストラクタ.
	 *
	 */
	public M2SectorHeader() {
		// A new header starts as SECTOR_TYPE_NORMAL, but clear() sets the type to -1 instead.
		this.sectorType = MDbmDefine.SECTOR_TYPE_NORMAL;
	}

	/**
	 * クリア.
	 *
	 */
	public void clear() {
		// In M2Sector, -1 in nextNo and nextFileNo marks the end of a chain, and -1 in length
		// marks a sector with no data read.
		sectorType = -1;
		nextNo = -1;
		nextFileNo = -1;
		length = -1;
	}

	/**
	 * データ長を取得.
	 *
	 * @return int データ長が返されます.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * データ長を設定.
	 *
	 * @param length
	 *            データ長を設定します.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * 次のファイルNoを取得.
	 *
	 * @return int ファイルNoが返されます.
	 */
	public int getNextFileNo() {
		return nextFileNo;
	}

	/**
	 * 次のファイルNoを設定.
	 *
	 * @param nextFileNo
	 *            ファイルNoを設定します.
	 */
	public void setNextFileNo(int nextFileNo) {
		this.nextFileNo = nextFileNo;
	}

	/**
	 * 次のセクター位置を取得.
	 *
	 * @return int 次のセクター位置が返されます.
	 */
	public int getNextNo() {
		return nextNo;
	}

	/**
	 * セクター位置を設定.
	 *
	 * @param nextNo
	 *            次のセクター位置を設定します.
	 */
	public void setNextNo(int nextNo) {
		this.nextNo = nextNo;
	}

	/**
	 * セクタータイプを取得.
	 *
	 * @return int セクタータイプが返されます.
	 */
	public int getSectorType() {
		return sectorType;
	}

	/**
	 * セクタータイプを設定.
	 *
	 * @param sectorType
	 *            セクタータイプを設定します.
	 */
	public void setSectorType(int sectorType) {
		this.sectorType = sectorType;
	}

	/**
	 * オブジェクトコピー.
	 *
	 * @param object
	 *            対象のオブジェクトを設定します.
	 */
	public void copyObject(M2SectorHeader object) {
		// This copies from this header into the argument, not the other way.
		object.sectorType = this.sectorType;
		object.nextNo = this.nextNo;
		object.nextFileNo = this.nextFileNo;
		object.length = this.length;
	}

	/**
	 * 文字変換.
	 *
	 * @return String 文字が返されます.
	 */
	@Override
	public String toString() {
		return " sectorType:" + sectorType + " nextNo:" + nextNo + " nextFileNo:" + nextFileNo + " length:" + length;
	}
}
