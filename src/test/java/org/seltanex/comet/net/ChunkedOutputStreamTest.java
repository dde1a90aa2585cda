/*
 * Checks ChunkedOutputStream by writing a status line and headers straight to a byte buffer, then
 * sending the body through the stream with extra flushes and closes. The whole reply is decoded
 * with TestProject.response and its body compared.
 */
package org.seltanex.comet.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.seltanex.comet.TestProject;

/**
 * chunked出力のテスト: 受信側で復元した本文.
 */
public class ChunkedOutputStreamTest {

	@Test
	public void chunks() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes("UTF8"));
		ChunkedOutputStream c = new ChunkedOutputStream(out);
		byte[] big = new byte[20000];
		new Random(1).nextBytes(big);
		// Flushing with nothing buffered must write no chunk, since a zero-length chunk would end
		// the body early.
		c.flush();
		c.write("hello".getBytes("UTF8"));
		c.write(' ');
		c.flush();
		c.flush();
		c.write(big);
		c.close();
		// A second close must add nothing, which the read of -1 below checks.
		c.close();
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		byte[] body = TestProject.response(in, false).body;
		assertEquals("hello ", new String(body, 0, 6, "UTF8"));
		assertArrayEquals(big, Arrays.copyOfRange(body, 6, body.length));
		// 終端の後には何も無い.
		assertEquals(-1, in.read());
	}
}
