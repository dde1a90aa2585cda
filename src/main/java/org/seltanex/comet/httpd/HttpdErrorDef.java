/*
 * Maps HTTP status codes to their standard reason phrases. A static initialiser fills the map
 * once, when the class loads, from a flat array of pairs, and convertErrorMessage looks codes up
 * in it. Because the map is never changed after loading, lookups need no locking.
 */
package org.seltanex.comet.httpd;

import java.util.HashMap;

/**
 * HTTPステータスの説明文定義.
 */
public class HttpdErrorDef {

	/** ステータス -> 説明文. **/
	private static final HashMap<Integer, String> MESSAGE = new HashMap<Integer, String>();

	static {
		// The entries alternate between a status code and its phrase, so the array length must
		// stay even.
		String[] list = new String[] { "100", "Continue", "101", "Switching Protocols", "200", "OK",
				"201", "Created", "202", "Accepted", "203", "Non-Authoritative Information", "204",
				"No Content", "205", "Reset Content", "206", "Partial Content", "300",
				"Multiple Choices", "301", "Moved Permanently", "302", "Found", "303", "See Other",
				"304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect", "400",
				"Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden",
				"404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable", "407",
				"Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict", "410",
				"Gone", "411", "Length Required", "412", "Precondition Failed", "413",
				"Request Entity Too Large", "414", "Request-URI Too Long", "415",
				"Unsupported Media Type", "416", "Requested Range Not Satisfiable", "417",
				"Expectation Failed", "500", "Internal Server Error", "501", "Not Implemented",
				"502", "Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout", "505",
				"HTTP Version Not Supported" };
		for (int i = 0; i < list.length; i += 2) {
			// Each code string is parsed into an Integer key. The phrase that follows it becomes
			// the value.
			MESSAGE.put(Integer.valueOf(list[i]), list[i + 1]);
		}
	}

	/**
	 * コンストラクタ.
	 */
	private HttpdErrorDef() {
	}

	/**
	 * ステータスの説明文を取得.
	 * 
	 * @param state
	 *            HTTPステータスを設定します.
	 * @return String 説明文が返されます[未定義の場合は"Unknown"].
	 */
	public static final String convertErrorMessage(int state) {
		String ret = MESSAGE.get(state);
		// Codes missing from the table, such as 418, return "Unknown" rather than null.
		return (ret == null) ? "Unknown" : ret;
	}
}
