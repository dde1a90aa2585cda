package org.seltanex.comet;

/**
 * CsvToIndexMdbmの起動パラメータ.
 */
class CsvToIndexMdbmBean {

	/** CSVファイル名. **/
	private String csv = null;

	/** ヘッダCSVファイル名. **/
	private String head = null;

	/** キーとするIndex項番. **/
	private int index = -1;

	/** キーに付加するヘッダ名. **/
	private String keyHead = null;

	/** 接続モード. **/
	private String mode = null;

	/** キャラクタセット. **/
	private String charset = null;

	/** ヘッダ情報. **/
	private String[] headerData = null;

	/**
	 * CSVファイル名を取得.
	 *
	 * @return String CSVファイル名が返されます.
	 */
	public String getCsv() {
		return csv;
	}

	/**
	 * CSVファイル名を設定.
	 *
	 * @param csv
	 *            CSVファイル名を設定します.
	 */
	public void setCsv(String csv) {
		this.csv = csv;
	}

	/**
	 * ヘッダCSVファイル名を取得.
	 *
	 * @return String ヘッダCSVファイル名が返されます.
	 */
	public String getHead() {
		return head;
	}

	/**
	 * ヘッダCSVファイル名を設定.
	 *
	 * @param head
	 *            ヘッダCSVファイル名を設定します.
	 */
	public void setHead(String head) {
		this.head = head;
	}

	/**
	 * キーとするIndex項番を取得.
	 *
	 * @return int キーとするIndex項番が返されます.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * キーとするIndex項番を設定.
	 *
	 * @param index
	 *            キーとするIndex項番を設定します.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * キーに付加するヘッダ名を取得.
	 *
	 * @return String キーに付加するヘッダ名が返されます.
	 */
	public String getKeyHead() {
		return keyHead;
	}

	/**
	 * キーに付加するヘッダ名を設定.
	 *
	 * @param keyHead
	 *            キーに付加するヘッダ名を設定します.
	 */
	public void setKeyHead(String keyHead) {
		this.keyHead = keyHead;
	}

	/**
	 * 接続モードを取得.
	 *
	 * @return String 接続モードが返されます.
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * 接続モードを設定.
	 *
	 * @param mode
	 *            接続モードを設定します.
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * キャラクタセットを取得.
	 *
	 * @return String キャラクタセットが返されます.
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * キャラクタセットを設定.
	 *
	 * @param charset
	 *            キャラクタセットを設定します.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * ヘッダ情報を取得.
	 *
	 * @return String[] ヘッダ情報が返されます.
	 */
	public String[] getHeaderData() {
		return headerData;
	}

	/**
	 * ヘッダ情報を設定.
	 *
	 * @param headerData
	 *            ヘッダ情報を設定します.
	 */
	public void setHeaderData(String[] headerData) {
		this.headerData = headerData;
	}
}
