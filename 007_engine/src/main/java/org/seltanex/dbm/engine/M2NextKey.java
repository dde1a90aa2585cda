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
	 * コンストラクタ.
	 */
	public M2NextKey() {
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getFileNo() {
		return fileNo;
	}

	public void setFileNo(int fileNo) {
		this.fileNo = fileNo;
	}

	public int getHashNo() {
		return hashNo;
	}

	public void setHashNo(int hashNo) {
		this.hashNo = hashNo;
	}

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

	public void setKey(byte[] key) {
		this.key = key;
	}
}
