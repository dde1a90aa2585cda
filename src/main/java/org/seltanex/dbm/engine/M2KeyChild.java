package org.seltanex.dbm.engine;

import org.seltanex.util.ConvertParam;

/**
 * キーの子要素.
 * 
 * [hash][hash2][befPos][befFileNo][nextPos][nextFileNo][elementPos][elementFileNo][キー長][キー]
 * の形式でセクター(タイプ:1255)に連結して格納されます. ヘッダ部は必ず先頭セクターに収まります.
 */
class M2KeyChild {

	/** ヘッダ長. **/
	private static final int HEADER_LENGTH = 36;

	/** ハッシュコード. **/
	private int hashCode = 0;

	/** ２重ハッシュコード. **/
	private int hashCode2 = 0;

	/** 前の子要素のセクター位置. **/
	private int befPos = -1;

	/** 前の子要素のファイルNo. **/
	private int befFileNo = -1;

	/** 次の子要素のセクター位置. **/
	private int nextPos = -1;

	/** 次の子要素のファイルNo. **/
	private int nextFileNo = -1;

	/** 要素値のセクター位置. **/
	private int elementPos = -1;

	/** 要素値のファイルNo. **/
	private int elementFileNo = -1;

	/** キー長. **/
	private int length = 0;

	/** キー(読み込み済みの部分). **/
	private byte[] data = null;

	/** この子要素のセクター位置. **/
	private int startPos = -1;

	/** この子要素のファイルNo. **/
	private int startFileNo = -1;

	/** 先頭セクターに続くセクター位置. **/
	private int sectorNextNo = -1;

	/** 先頭セクターに続くファイルNo. **/
	private int sectorNextFileNo = -1;

	/**
	 * コンストラクタ.
	 */
	public M2KeyChild() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param record
	 *            連結済みの子要素バイナリを設定します.
	 * @param pos
	 *            この子要素のセクター位置を設定します.
	 * @param fileNo
	 *            この子要素のファイルNoを設定します.
	 * @param sectorNextNo
	 *            先頭セクターに続くセクター位置を設定します.
	 * @param sectorNextFileNo
	 *            先頭セクターに続くファイルNoを設定します.
	 */
	public M2KeyChild(byte[] record, int pos, int fileNo, int sectorNextNo, int sectorNextFileNo) {
		parse(record, record.length);
		this.startPos = pos;
		this.startFileNo = fileNo;
		this.sectorNextNo = sectorNextNo;
		this.sectorNextFileNo = sectorNextFileNo;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		hashCode = 0;
		hashCode2 = 0;
		befPos = -1;
		befFileNo = -1;
		nextPos = -1;
		nextFileNo = -1;
		elementPos = -1;
		elementFileNo = -1;
		length = 0;
		data = null;
		startPos = -1;
		startFileNo = -1;
		sectorNextNo = -1;
		sectorNextFileNo = -1;
	}

	/**
	 * 先頭セクターから子要素を構築.
	 * 
	 * キーは先頭セクターに含まれる部分のみ設定されます.
	 * 
	 * @param first
	 *            先頭セクターを設定します.
	 * @param pos
	 *            先頭セクターの位置を設定します.
	 * @param fileNo
	 *            先頭セクターのファイルNoを設定します.
	 */
	public void create(M2SectorData first, int pos, int fileNo) {
		parse(first.getData(), first.getLength());
		this.startPos = pos;
		this.startFileNo = fileNo;
		this.sectorNextNo = first.getNextNo();
		this.sectorNextFileNo = first.getNextFileNo();
	}

	/**
	 * 続きのセクターのキーを連結.
	 * 
	 * @param next
	 *            続きのセクターを設定します.
	 */
	public void addData(M2SectorData next) {
		int len = next.getLength();
		if (len <= 0) {
			return;
		}
		byte[] b = new byte[data.length + len];
		System.arraycopy(data, 0, b, 0, data.length);
		System.arraycopy(next.getData(), 0, b, data.length, len);
		data = b;
	}

	/**
	 * 子要素をバイナリ化.
	 * 
	 * @return byte[] 子要素全体のバイナリが返されます.
	 */
	public byte[] save() {
		byte[] ret = new byte[HEADER_LENGTH + data.length];
		writeHeader(ret);
		System.arraycopy(data, 0, ret, HEADER_LENGTH, data.length);
		return ret;
	}

	/**
	 * 先頭セクターを再構築.
	 * 
	 * @param blockSize
	 *            １セクターのデータ長を設定します.
	 * @return M2SectorData 先頭セクターが返されます.
	 */
	public M2SectorData header(int blockSize) {
		byte[] b = save();
		int len = Math.min(b.length, blockSize);
		byte[] s = new byte[blockSize];
		System.arraycopy(b, 0, s, 0, len);
		M2SectorData ret = new M2SectorData();
		ret.setSectorType(MDbmDefine.SECTOR_TYPE_KEY);
		ret.setNextNo(sectorNextNo);
		ret.setNextFileNo(sectorNextFileNo);
		ret.setLength(len);
		ret.setData(s);
		return ret;
	}

	/**
	 * 先頭セクターのヘッダ部を更新.
	 * 
	 * @param blockSize
	 *            １セクターのデータ長を設定します.
	 * @param data
	 *            対象の先頭セクターを設定します.
	 */
	public void header(int blockSize, M2SectorData data) {
		writeHeader(data.getData());
	}

	/** バイナリを解析. **/
	private void parse(byte[] b, int len) {
		hashCode = ConvertParam.convertInt(0, b);
		hashCode2 = ConvertParam.convertInt(4, b);
		befPos = ConvertParam.convertInt(8, b);
		befFileNo = ConvertParam.convertInt(12, b);
		nextPos = ConvertParam.convertInt(16, b);
		nextFileNo = ConvertParam.convertInt(20, b);
		elementPos = ConvertParam.convertInt(24, b);
		elementFileNo = ConvertParam.convertInt(28, b);
		length = ConvertParam.convertInt(32, b);
		data = new byte[Math.min(length, len - HEADER_LENGTH)];
		System.arraycopy(b, HEADER_LENGTH, data, 0, data.length);
	}

	/** ヘッダ部を書き込み. **/
	private void writeHeader(byte[] b) {
		ConvertParam.convertInt(b, 0, hashCode);
		ConvertParam.convertInt(b, 4, hashCode2);
		ConvertParam.convertInt(b, 8, befPos);
		ConvertParam.convertInt(b, 12, befFileNo);
		ConvertParam.convertInt(b, 16, nextPos);
		ConvertParam.convertInt(b, 20, nextFileNo);
		ConvertParam.convertInt(b, 24, elementPos);
		ConvertParam.convertInt(b, 28, elementFileNo);
		ConvertParam.convertInt(b, 32, length);
	}

	/**
	 * ハッシュコードを取得.
	 * 
	 * @return int ハッシュコードが返されます.
	 */
	public int getHashCode() {
		return hashCode;
	}

	/**
	 * ハッシュコードを設定.
	 * 
	 * @param hashCode
	 *            ハッシュコードを設定します.
	 */
	public void setHashCode(int hashCode) {
		this.hashCode = hashCode;
	}

	/**
	 * ２重ハッシュコードを取得.
	 * 
	 * @return int ２重ハッシュコードが返されます.
	 */
	public int getHashCode2() {
		return hashCode2;
	}

	/**
	 * ２重ハッシュコードを設定.
	 * 
	 * @param hashCode2
	 *            ２重ハッシュコードを設定します.
	 */
	public void setHashCode2(int hashCode2) {
		this.hashCode2 = hashCode2;
	}

	/**
	 * 前の子要素のセクター位置を取得.
	 * 
	 * @return int 前の子要素のセクター位置が返されます.
	 */
	public int getBefPos() {
		return befPos;
	}

	/**
	 * 前の子要素のセクター位置を設定.
	 * 
	 * @param befPos
	 *            前の子要素のセクター位置を設定します.
	 */
	public void setBefPos(int befPos) {
		this.befPos = befPos;
	}

	/**
	 * 前の子要素のファイルNoを取得.
	 * 
	 * @return int 前の子要素のファイルNoが返されます.
	 */
	public int getBefFileNo() {
		return befFileNo;
	}

	/**
	 * 前の子要素のファイルNoを設定.
	 * 
	 * @param befFileNo
	 *            前の子要素のファイルNoを設定します.
	 */
	public void setBefFileNo(int befFileNo) {
		this.befFileNo = befFileNo;
	}

	/**
	 * 次の子要素のセクター位置を取得.
	 * 
	 * @return int 次の子要素のセクター位置が返されます.
	 */
	public int getNextPos() {
		return nextPos;
	}

	/**
	 * 次の子要素のセクター位置を設定.
	 * 
	 * @param nextPos
	 *            次の子要素のセクター位置を設定します.
	 */
	public void setNextPos(int nextPos) {
		this.nextPos = nextPos;
	}

	/**
	 * 次の子要素のファイルNoを取得.
	 * 
	 * @return int 次の子要素のファイルNoが返されます.
	 */
	public int getNextFileNo() {
		return nextFileNo;
	}

	/**
	 * 次の子要素のファイルNoを設定.
	 * 
	 * @param nextFileNo
	 *            次の子要素のファイルNoを設定します.
	 */
	public void setNextFileNo(int nextFileNo) {
		this.nextFileNo = nextFileNo;
	}

	/**
	 * 要素値のセクター位置を取得.
	 * 
	 * @return int 要素値のセクター位置が返されます.
	 */
	public int getElementPos() {
		return elementPos;
	}

	/**
	 * 要素値のセクター位置を設定.
	 * 
	 * @param elementPos
	 *            要素値のセクター位置を設定します.
	 */
	public void setElementPos(int elementPos) {
		this.elementPos = elementPos;
	}

	/**
	 * 要素値のファイルNoを取得.
	 * 
	 * @return int 要素値のファイルNoが返されます.
	 */
	public int getElementFileNo() {
		return elementFileNo;
	}

	/**
	 * 要素値のファイルNoを設定.
	 * 
	 * @param elementFileNo
	 *            要素値のファイルNoを設定します.
	 */
	public void setElementFileNo(int elementFileNo) {
		this.elementFileNo = elementFileNo;
	}

	/**
	 * この子要素のセクター位置を取得.
	 * 
	 * @return int この子要素のセクター位置が返されます.
	 */
	public int getStartPos() {
		return startPos;
	}

	/**
	 * この子要素のファイルNoを取得.
	 * 
	 * @return int この子要素のファイルNoが返されます.
	 */
	public int getStartFileNo() {
		return startFileNo;
	}

	/**
	 * キー長を取得.
	 * 
	 * @return int 格納されているキー長が返されます.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * キーを取得.
	 * 
	 * @return byte[] キーが返されます.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * キーを設定.
	 * 
	 * @param data
	 *            キーを設定します.
	 */
	public void setData(byte[] data) {
		this.data = data;
		this.length = data.length;
	}
}
