/*
 * Checks that getCookie returns null with no Cookie header. It then adds two Cookie headers whose
 * names differ only in case and parses their combined values. The first a wins, the quotes are
 * stripped, spaces around = are trimmed and empty or bare tokens are dropped, leaving three
 * entries. An expiry of 1000 ms is written as one second after the epoch.
 */
package org.seltanex.comet.httpd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.seltanex.comet.net.HttpdRequestImpl;

/**
 * クッキー解析のテスト.
 */
public class HttpdCookieTest {

	@Test
	public void parseAndCreate() throws Exception {
		HttpdRequestImpl req = new HttpdRequestImpl();
		req.create();
		assertNull(HttpdCookie.getCookie(req));
		req.getHeader().addHeader("cookie", "a=1; seltanex-session=\"xyz\"");
		req.getHeader().addHeader("Cookie", "b = 2;a=3;;bad");
		HashMap<String, String> m = HttpdCookie.analysisCookie(HttpdCookie.getCookie(req));
		assertEquals("1", m.get("a"));
		assertEquals("xyz", m.get("seltanex-session"));
		assertEquals("2", m.get("b"));
		assertEquals(3, m.size());
		assertEquals("s=v; expires=Thu, 01 Jan 1970 00:00:01 GMT; path=/",
				HttpdCookie.createCookie("s", "v", "/", 1000L));
	}
}
