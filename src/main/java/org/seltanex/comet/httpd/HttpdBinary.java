package org.seltanex.comet.httpd;

/**
 * Httpdバイナリパラメータ(アップロードファイル等).
 */
public class HttpdBinary {

	/** 元のファイル名. **/
	private final String originalName;

	/** コンテンツタイプ. **/
	private final String contentType;

	/** バイナリ. **/
	private final byte[] binary;

	/**
	 * コンストラクタ.
	 * 
	 * @param originalName
	 *            元のファイル名を設定します.
	 * @param contentType
	 *            コンテンツタイプを設定します.
	 * @param binary
	 *            バイナリを設定します.
	 */
	public HttpdBinary(String originalName, String contentType, byte[] binary) {
		this.originalName = originalName;
		this.contentType = contentType;
		this.binary = (binary == null) ? new byte[0] : binary;
	}

	/**
	 * 元のファイル名を取得.
	 * 
	 * @return String 元のファイル名が返されます.
	 */
	public String getOriginalName() {
		return originalName;
	}

	/**
	 * コンテンツタイプを取得.
	 * 
	 * @return String コンテンツタイプが返されます.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * バイナリを取得.
	 * 
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] getBinary() {
		return binary;
	}

	/**
	 * バイナリ長を取得.
	 * 
	 * @return int バイナリ長が返されます.
	 */
	public int getLength() {
		return binary.length;
	}
}
