package org.seltanex.comet.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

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
}
