package org.seltanex.dbm.engine;

/**
 * セクターデータ(ヘッダ + データ).
 */
class M2SectorData extends M2SectorHeader {

	/** データ. **/
	private byte[] data = null;

	/**
	 * クリア.
	 */
	@Override
	public void clear() {
		super.clear();
		data = null;
	}

	/**
	 * データを取得.
	 * 
	 * @return byte[] 設定されているデータ(コピーではありません)が返されます.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * データを設定.
	 * 
	 * @param data
	 *            データを設定します.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
