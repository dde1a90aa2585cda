/*
 * Checks isClientCache against a fixed last-modified time in milliseconds, using headers built by
 * since with or without If-Modified-Since. A date one second later counts as cached even with a
 * trailing length parameter. Earlier dates, a missing header, an unparsable value or a
 * last-modified of -1 do not count.
 */
package org.seltanex.comet.httpd.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.seltanex.comet.net.HttpdHeadersImpl;

/**
 * If-Modified-Sinceの判定.
 */
public class HttpdUtilTest {

	private static HttpdHeadersImpl since(String value) {
		HttpdHeadersImpl h = new HttpdHeadersImpl();
		if (value != null) {
			h.addHeader("If-Modified-Since", value);
		}
		return h;
	}

	@Test
	public void isClientCache() {
		// 1994-11-06 08:49:37 GMT.
		long last = 784111777000L;
		// より後の日時は有効(同じ秒はサーバのテストの304).
		assertTrue(HttpdUtil.isClientCache(since("Sun, 06 Nov 1994 08:49:38 GMT; length=10"), last));
		// より前、ヘッダ無し、不正な日付、更新日無し(-1)は無効.
		assertFalse(HttpdUtil.isClientCache(since("Sun, 06 Nov 1994 08:49:36 GMT"), last));
		assertFalse(HttpdUtil.isClientCache(since(null), last));
		assertFalse(HttpdUtil.isClientCache(since("yesterday"), last));
		assertFalse(HttpdUtil.isClientCache(since("Sun, 06 Nov 1994 08:49:37 GMT"), -1L));
	}
}
