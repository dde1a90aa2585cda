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

	public String getCsv() {
		return csv;
	}

	public void setCsv(String csv) {
		this.csv = csv;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getKeyHead() {
		return keyHead;
	}

	public void setKeyHead(String keyHead) {
		this.keyHead = keyHead;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String[] getHeaderData() {
		return headerData;
	}

	public void setHeaderData(String[] headerData) {
		this.headerData = headerData;
	}
}
