/*
 * Covers the NIO buffers: ReceiveBuffer's reset, and NioTcpUtil.send pushing a large queued
 * payload through a real loopback socket whose send buffer is kept small.
 */
package org.seltanex.comet.net.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.junit.Test;

/**
 * 受信バッファ・送信処理のテスト.
 */
public class NioBufferTest {

	/** 未読データはresetで消えない. **/
	@Test
	public void resetKeepsUnread() throws Exception {
		// Three bytes are put, and a reset with nothing read keeps all 3. After get(0) reads one
		// byte, reset leaves 2, and after a bulk get of both, reset leaves 0, so reset drops only
		// consumed bytes.
		ReceiveBuffer b = new ReceiveBuffer();
		b.put(ByteBuffer.wrap("abc".getBytes("UTF8")));
		b.reset();
		assertEquals(3, b.length());
		assertEquals('a', b.get(0));
		b.reset();
		assertEquals(2, b.length());
		b.get(0, new byte[2], 0, 2);
		b.reset();
		assertEquals(0, b.length());
	}

	/** 一部しか書き込めなかった残りも送信される. **/
	@Test
	public void partialWrite() throws Exception {
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel client = SocketChannel.open(ss.getLocalAddress());
		SocketChannel sc = ss.accept();
		try {
			// A non-blocking channel with a 4096-byte send buffer cannot take the 1 MiB payload in
			// one write, which forces partial writes.
			sc.configureBlocking(false);
			sc.socket().setSendBufferSize(4096);
			client.configureBlocking(false);
			NioElement em = new NioElement(sc);
			byte[] data = new byte[1024 * 1024];
			new Random(1).nextBytes(data);
			em.getSendBuffer().write(data);
			ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
			ByteBuffer in = ByteBuffer.allocate(8 * 1024);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			// Each round drains what the client can read so the server side can keep writing. The
			// loop ends when send returns false, after which no queued data remains to be sent.
			while (NioTcpUtil.send(em, em.getSendBuffer(), buf)) {
				in.clear();
				client.read(in);
				got.write(in.array(), 0, in.position());
			}
			sc.close();
			// Closing the server side gives the client end-of-stream, so the blocking loop below
			// reads the leftover bytes and stops at -1.
			client.configureBlocking(true);
			in.clear();
			while (client.read(in) > 0) {
				got.write(in.array(), 0, in.position());
				in.clear();
			}
			assertArrayEquals(data, got.toByteArray());
		} finally {
			sc.close();
			client.close();
			ss.close();
		}
	}
}
