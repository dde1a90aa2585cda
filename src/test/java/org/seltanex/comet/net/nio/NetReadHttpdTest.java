/*
 * Feeds raw HTTP text to NetReadHttpd.read through an in-memory stream and checks what lands in
 * HttpdRequestImpl: request line, headers, URL path, query and form parameters, and multipart
 * parts. It also checks that malformed input raises IOException.
 */
package org.seltanex.comet.net.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.seltanex.comet.httpd.HttpdBinary;
import org.seltanex.comet.net.HttpdRequestImpl;

/**
 * リクエスト解析のテスト.
 */
public class NetReadHttpdTest {

	/**
	 * Each call gets a fresh request, initialised with create before parsing.
	 */
	private static HttpdRequestImpl read(String s) throws Exception {
		HttpdRequestImpl req = new HttpdRequestImpl();
		req.create();
		NetReadHttpd.read(req, new ByteArrayInputStream(s.getBytes("UTF8")));
		return req;
	}

	@Test
	public void requestLineHeadersAndQuery() throws Exception {
		// The leading blank line is skipped, and the path is percent-decoded but keeps its plus
		// sign. In the query, + becomes a space, a repeated key keeps its values in order, and a
		// key without = yields an empty string. Header lookup ignores case, HTTP/1.1 defaults to
		// keep-alive, and a request without a body has no binary body.
		HttpdRequestImpl req = read("\r\nGET /a%20b/c+d.html?x=1&x=%E3%81%82&y=a+b&z HTTP/1.1\r\n"
				+ "host: localhost\r\nACCEPT-ENCODING: gzip\r\n\r\n");
		assertEquals("GET", req.getMethod());
		assertEquals("1.1", req.getVersion());
		assertEquals("/a b/c+d.html", req.getUrlPath());
		assertEquals(2, req.getQuery().size("x"));
		assertEquals("1", req.getQuery().getParam("x", 0));
		assertEquals("あ", req.getQuery().getParam("x", 1));
		assertEquals("a b", req.getQuery().getParam("y"));
		assertEquals("", req.getQuery().getParam("z"));
		assertEquals("gzip", req.getHeader().getHeader("Accept-Encoding"));
		assertTrue(req.getHeader().isKeepAlive());
		assertNull(req.getBodyByBinary());
	}

	@Test
	public void formBody() throws Exception {
		// Content-Length 18 is the exact byte count of name=%E5%80%A4&b=2 (5 + 9 + 4). Body fields
		// join the query fields, and Connection: close turns keep-alive off.
		HttpdRequestImpl req = read("POST /f?q=1 HTTP/1.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 18\r\n"
				+ "Connection: close\r\n\r\nname=%E5%80%A4&b=2");
		assertEquals("/f", req.getUrlPath());
		assertEquals("1", req.getQuery().getParam("q"));
		assertEquals("値", req.getQuery().getParam("name"));
		assertEquals("2", req.getQuery().getParam("b"));
		assertFalse(req.getHeader().isKeepAlive());
	}

	@Test
	public void multipartBody() throws Exception {
		// The quoted boundary must be unquoted, and the semicolon inside the quoted filename must
		// not split the header. The CRLF before the next boundary is not part of the file content.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nこんにちは\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a;b.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n";
		// Content-Length counts UTF-8 bytes, which differ from the char count for the Japanese
		// text.
		int len = body.getBytes("UTF8").length;
		HttpdRequestImpl req = read("POST /up HTTP/1.1\r\n"
				+ "Content-Type: multipart/form-data; boundary=\"XyZ\"\r\nContent-Length: " + len
				+ "\r\n\r\n" + body);
		assertEquals("こんにちは", req.getQuery().getParam("title"));
		assertTrue(req.getQuery().getParamType("file"));
		HttpdBinary b = req.getQuery().getParamByBinary("file");
		assertEquals("a;b.txt", b.getOriginalName());
		assertEquals("text/plain", b.getContentType());
		assertEquals("line1\r\nline2", new String(b.getBinary(), "UTF8"));
	}

	@Test
	public void badRequests() throws Exception {
		// The cases, in order: no version, lower-case method, unknown protocol, path without a
		// leading slash, bad percent escape, header line with no colon, body shorter than
		// Content-Length, negative length, and a multipart body without its boundary.
		String[] bad = new String[] { "GET /\r\n\r\n", "get / HTTP/1.1\r\n\r\n", "GET / FOO/1.1\r\n\r\n",
				"GET x HTTP/1.1\r\n\r\n", "GET /%zz HTTP/1.1\r\n\r\n", "GET / HTTP/1.1\r\nNoColon\r\n\r\n",
				"POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc",
				"POST / HTTP/1.1\r\nContent-Length: -1\r\n\r\n",
				"POST / HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=q\r\n"
						+ "Content-Length: 3\r\n\r\nabc" };
		for (int i = 0; i < bad.length; i++) {
			try {
				read(bad[i]);
				// fail throws an AssertionError, which is not an IOException, so it escapes the
				// empty catch and fails the test.
				fail(bad[i]);
			} catch (IOException e) {
			}
		}
	}
}
