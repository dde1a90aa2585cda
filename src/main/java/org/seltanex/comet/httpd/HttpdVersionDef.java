package org.seltanex.comet.httpd;

/**
 * バージョン定義.
 *
 *
 */
public class HttpdVersionDef {
	/**
	 * Private so that this static-only holder is never instantiated.
	 */
	private HttpdVersionDef() {
	}

	/**
	 * 名前を取得します.
	 *
	 * @return String 名前
	 */
	public static final String getName() {
		return "SeltanexComet";
	}

	/**
	 * バージョンを取得します.
	 *
	 * @return String バージョン
	 */
	public static final String getVersion() {
		return "b1.2A";
	}

	/**
	 * 日付を取得します.
	 *
	 * @return String 日付
	 */
	public static final String getDate() {
		return "2008/11/26";
	}

	/**
	 * 著作権を取得します.
	 *
	 * @return String 著作権
	 */
	public static final String getCopyright() {
		return "Copyright (c) 2007-2008 Example Author, Inc. All Rights Reserved.";
	}

	/**
	 * サーバ名を取得.
	 *
	 * @return
	 */
	public static final String getServerName() {
		return getName() + "-" + getVersion();
	}

	/**
	 * サーバ情報を取得.
	 *
	 * @return
	 */
	public static final String getPrintServerName() {
		// The version appears twice, as in "SeltanexComet-b1.2A[ver.b1.2A " followed by the date
		// and "]".
		return getName() + "-" + getVersion() + "[ver." + getVersion() + " " + getDate()
				+ "]";
	}

}
