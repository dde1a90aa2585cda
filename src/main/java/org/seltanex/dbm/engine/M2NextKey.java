package org.seltanex.dbm.engine;

/**
 * 次のキー検索情報.
 */
public class M2NextKey {

	/** 次の子要素のセクター位置. **/
	private int pos = -1;

	/** 次の子要素のファイルNo. **/
	private int fileNo = -1;

	/** 現在のハッシュ位置. **/
	private int hashNo = -1;

	/** 取得件数. **/
	private int count = 0;

	/** 取得したキー. **/
	private byte[] key = null;

	/**
	 * 次の子要素のセクター位置を取得.
	 * 
	 * @return int 次の子要素のセクター位置が返されます.
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * 次の子要素のセクター位置を設定.
	 * 
	 * @param pos
	 *            次の子要素のセクター位置を設定します.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	/**
	 * 次の子要素のファイルNoを取得.
	 * 
	 * @return int 次の子要素のファイルNoが返されます.
	 */
	public int getFileNo() {
		return fileNo;
	}

	/**
	 * 次の子要素のファイルNoを設定.
	 * 
	 * @param fileNo
	 *            次の子要素のファイルNoを設定します.
	 */
	public void setFileNo(int fileNo) {
		this.fileNo = fileNo;
	}

	/**
	 * 現在のハッシュ位置を取得.
	 * 
	 * @return int 現在のハッシュ位置が返されます.
	 */
	public int getHashNo() {
		return hashNo;
	}

	/**
	 * 現在のハッシュ位置を設定.
	 * 
	 * @param hashNo
	 *            現在のハッシュ位置を設定します.
	 */
	public void setHashNo(int hashNo) {
		this.hashNo = hashNo;
	}

	/**
	 * 取得件数を取得.
	 * 
	 * @return int 取得件数が返されます.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * 取得件数を１つ加算.
	 */
	public void addCount() {
		count++;
	}

	/**
	 * 取得したキーを取得.
	 * 
	 * @return byte[] キーが返されます.
	 */
	public byte[] getKey() {
		return key;
	}

	/**
	 * 取得したキーを設定.
	 * 
	 * @param key
	 *            取得したキーを設定します.
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}
}
