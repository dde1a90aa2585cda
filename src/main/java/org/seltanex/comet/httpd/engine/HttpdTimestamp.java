/*
 * Formats epoch-millisecond times as HTTP date strings in GMT, using one shared formatter with
 * English day and month names. The current-time method delegates to the general one.
 */
package org.seltanex.comet.httpd.engine;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * HTTP日付(RFC1123/GMT)形式.
 */
public class HttpdTimestamp {

	/** フォーマット. **/
	private static final DateTimeFormatter FORMAT = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	/**
	 * コンストラクタ.
	 */
	private HttpdTimestamp() {
	}

	/**
	 * 現在時刻のHTTP日付を取得.
	 * 
	 * @return String HTTP日付が返されます.
	 */
	public static final String getNowTimestamp() {
		return getTimestamp(System.currentTimeMillis());
	}

	/**
	 * 指定時刻のHTTP日付を取得.
	 * 
	 * @param time
	 *            ミリ秒の時刻を設定します.
	 * @return String HTTP日付が返されます.
	 */
	public static final String getTimestamp(long time) {
		// The formatter carries the UTC zone, so it can format an Instant directly: time 0 gives
		// "Thu, 01 Jan 1970 00:00:00 GMT".
		return FORMAT.format(Instant.ofEpochMilli(time));
	}
}
