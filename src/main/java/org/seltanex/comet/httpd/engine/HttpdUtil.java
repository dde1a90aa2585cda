/*
 * Decides whether a client's cached copy is still current. It parses the If-Modified-Since request
 * header as an RFC 1123 date and compares it with a last-modified time at whole-second precision.
 */
package org.seltanex.comet.httpd.engine;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.seltanex.comet.httpd.HttpdHeaders;

/**
 * Httpdユーティリティ.
 */
public class HttpdUtil {

	/**
	 * コンストラクタ.
	 */
	private HttpdUtil() {}

	/**
	 * クライアントキャッシュが有効かチェック.
	 * リクエストの[If-Modified-Since]が最終更新日(秒単位)以降の場合に有効.
	 *
	 * @param header
	 *            リクエストヘッダを設定します.
	 * @param lastTime
	 *            対象の最終更新日を設定します.
	 * @return boolean [true]の場合、クライアントキャッシュは有効です.
	 */
	public static final boolean isClientCache(HttpdHeaders header, long lastTime) {
		if (header == null || lastTime < 0L) {
			return false;
		}
		String since = header.getHeader("If-Modified-Since");
		if (since == null) {
			return false;
		}
		// [; length=xxx]などの付加情報は除外.
		int p = since.indexOf(";");
		if (p != -1) {
			since = since.substring(0, p);
		}
		long time;
		try {
			// Any unparsable or unsupported date counts as no valid cache, not as an error.
			time = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
				.toInstant().toEpochMilli();
		} catch (Exception e) {
			return false;
		}
		// Both sides are cut to whole seconds because HTTP dates carry no milliseconds. A file
		// modified at 1500 ms against a header for 1000 ms compares as 1 >= 1, so the cache is
		// valid.
		return (time / 1000L) >= (lastTime / 1000L);
	}
}
