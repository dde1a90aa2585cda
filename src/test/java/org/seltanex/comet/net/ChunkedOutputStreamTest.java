package org.seltanex.comet.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * chunked出力のテスト.
 */
public class ChunkedOutputStreamTest {

	@Test
	public void chunks() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ChunkedOutputStream c = new ChunkedOutputStream(out);
		c.flush();
		c.write("hello".getBytes("UTF8"));
		c.write(' ');
		c.flush();
		c.flush();
		c.write(new byte[20000]);
		c.close();
		c.close();
		String s = new String(out.toByteArray(), "ISO-8859-1");
		assertEquals("6\r\nhello \r\n2000\r\n", s.substring(0, 17));
		assertEquals("\r\n0\r\n\r\n", s.substring(s.length() - 7));
		assertEquals(17 + 8192 + 2 + 6 + 8192 + 2 + 5 + 3616 + 2 + 5, s.length());
	}

	@Test
	public void gzipInChunks() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream g = new GZIPOutputStream(new ChunkedOutputStream(out));
		g.write("compressed text".getBytes("UTF8"));
		g.finish();
		g.close();
		// チャンクを外して展開.
		byte[] b = out.toByteArray();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int p = 0;
		while (true) {
			int e = p;
			while (b[e] != '\r') {
				e++;
			}
			int len = Integer.parseInt(new String(b, p, e - p, "ISO-8859-1"), 16);
			if (len == 0) {
				break;
			}
			body.write(b, e + 2, len);
			p = e + 2 + len + 2;
		}
		byte[] r = new GZIPInputStream(new ByteArrayInputStream(body.toByteArray())).readAllBytes();
		assertEquals("compressed text", new String(r, "UTF8"));
	}
}
