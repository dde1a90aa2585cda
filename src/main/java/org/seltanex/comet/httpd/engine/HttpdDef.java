/*
 * Holds the index file names and a check that decides whether a URL path may be served.
 */
package org.seltanex.comet.httpd.engine;

/**
 * Httpd定義.
 */
public class HttpdDef {

	/** インデックスファイル名(優先順). **/
	public static final String[] INDEX_HTML = new String[] {
		"index.html", "index.htm"
	};

	/**
	 * コンストラクタ.
	 */
	private HttpdDef() {}

	/**
	 * URLパスが参照可能かチェック.
	 * 区切り文字[/]の後が[.]で始まる([..] [.xxx])、または[\]や制御文字を含む場合は不可.
	 *
	 * @param path
	 *            対象のURLパスを設定します.
	 * @return boolean [true]の場合、参照可能です.
	 */
	public static final boolean isSeePath(String path) {
		if (path == null || !path.startsWith("/")) {
			return false;
		}
		int len = path.length();
		for (int i = 0; i < len; i++) {
			char c = path.charAt(i);
			if (c < 0x20 || c == 0x7f || c == '\\') {
				return false;
			}
			// [/]の直後が[.]の場合.
			if (c == '/' && i + 1 < len && path.charAt(i + 1) == '.') {
				return false;
			}
		}
		return true;
	}
}
