/*
 * Static cookie helpers. getCookie merges the request's Cookie headers into one string,
 * analysisCookie splits such a string into a name-to-value map, and createCookie builds a
 * Set-Cookie value.
 */
package org.seltanex.comet.httpd.engine;

import java.util.HashMap;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;

/**
 * クッキー処理.
 */
public class HttpdCookie {

	/**
	 * コンストラクタ.
	 */
	private HttpdCookie() {
	}

	/**
	 * リクエストのクッキー内容を取得.
	 * 
	 * @param request
	 *            対象のリクエストを設定します.
	 * @return String クッキー内容が返されます[存在しない場合はnull].
	 */
	public static final String getCookie(HttpdRequest request) {
		HttpdHeaders h = request.getHeader();
		int len = h.size("Cookie");
		if (len <= 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// Several Cookie headers are joined with "; ", so analysisCookie can parse them as a
		// single list.
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append("; ");
			}
			buf.append(h.getHeader("Cookie", i));
		}
		return buf.toString();
	}

	/**
	 * クッキー内容を解析.
	 * 
	 * @param cookie
	 *            「name=value; name2=value2」形式の内容を設定します.
	 * @return HashMap<String,String> 名前と値が返されます.
	 */
	public static final HashMap<String, String> analysisCookie(String cookie) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if (cookie == null) {
			return ret;
		}
		String[] list = cookie.split(";");
		for (int i = 0; i < list.length; i++) {
			String s = list[i].trim();
			int p = s.indexOf("=");
			// Parts without "=", or with an empty name such as "=x", are skipped.
			if (p <= 0) {
				continue;
			}
			String v = s.substring(p + 1).trim();
			// ダブルクォートで囲まれた値.
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1);
			}
			String k = s.substring(0, p).trim();
			// 同一名は最初の値を優先.
			if (!ret.containsKey(k)) {
				ret.put(k, v);
			}
		}
		return ret;
	}

	/**
	 * Set-Cookie内容を生成.
	 * 
	 * @param name
	 *            クッキー名を設定します.
	 * @param value
	 *            値を設定します.
	 * @param path
	 *            パスを設定します.
	 * @param expires
	 *            有効期限(ミリ秒の時刻)を設定します.
	 * @return String Set-Cookieの値が返されます.
	 */
	public static final String createCookie(String name, String value, String path, long expires) {
		// The value and path are inserted as given, without encoding. For example, ("sid", "abc",
		// "/", t) gives "sid=abc; expires=<timestamp of t>; path=/".
		return name + "=" + value + "; expires=" + HttpdTimestamp.getTimestamp(expires) + "; path=" + path;
	}
}
