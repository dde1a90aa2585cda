/*
 * Checks that SslElement finishes a server-side TLS handshake when records arrive split across
 * reads. A client SSLEngine is driven by hand and its output fed to the server in chosen slices.
 * The server's output is collected from the NioElement send buffer, and no socket traffic takes
 * place.
 */
package org.seltanex.comet.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

import org.junit.Test;
import org.seltanex.comet.TestProject;
import org.seltanex.comet.net.nio.NioElement;

/**
 * SSLハンドシェイクのテスト.
 */
public class SslElementTest {

	/** クライアント側のハンドシェイクを進め、送信データを返す. **/
	private static ByteBuffer client(SSLEngine c, ByteBuffer in) throws Exception {
		// Loops on the handshake status, running delegated tasks and wrapping handshake data into
		// out with an empty source. It unwraps from in while input remains and the result is OK;
		// any other status, such as needing more input or a finished handshake, ends the loop. The
		// output is flipped for reading.
		ByteBuffer out = ByteBuffer.allocate(1 << 16);
		for (;;) {
			HandshakeStatus hs = c.getHandshakeStatus();
			if (hs == HandshakeStatus.NEED_TASK) {
				c.getDelegatedTask().run();
			} else if (hs == HandshakeStatus.NEED_WRAP) {
				c.wrap(ByteBuffer.allocate(0), out);
			} else if (hs != HandshakeStatus.NEED_UNWRAP || !in.hasRemaining()
					|| c.unwrap(in, ByteBuffer.allocate(1 << 16)).getStatus() != Status.OK) {
				break;
			}
		}
		out.flip();
		return out;
	}

	/** 受信したlen分をサーバ側に渡す(NioSslUtil.isReadと同じ呼び出し). **/
	private static void recv(SslElement ssl, ByteBuffer in, int len) throws Exception {
		// Copies len bytes from in into the server's receive buffer and advances in. It then calls
		// handShake again for as long as isUseReadData reports unread data, so several records in
		// one slice are all handled.
		ByteBuffer buf = ssl.getRecvBuffer();
		buf.put(in.array(), in.position(), len);
		in.position(in.position() + len);
		ssl.handShake(buf);
		while (ssl.isUseReadData(buf)) {
			ssl.handShake(buf);
		}
	}

	/** TLSレコードが受信の途中で分かれても、続きを待ってハンドシェイクが終わる. **/
	@Test(timeout = 20000)
	public void splitRecords() throws Exception {
		// The empty temp file is deleted so keytool creates the PKCS12 store at that path itself;
		// only the unique name is kept.
		File ks = File.createTempFile("ssl", ".p12");
		ks.delete();
		ks.deleteOnExit();
		// Uses keytool from the running JDK to make a self-signed RSA key pair; a non-zero exit
		// fails the test.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"srv", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret123", "-keypass", "secret123").inheritIO().start().waitFor());
		KeyStore k = KeyStore.getInstance("PKCS12");
		FileInputStream fi = new FileInputStream(ks);
		try {
			k.load(fi, "secret123".toCharArray());
		} finally {
			fi.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "secret123".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source leave the defaults in place.
		ctx.init(kmf.getKeyManagers(), null, null);
		SSLEngine server = ctx.createSSLEngine();
		server.setUseClientMode(false);
		// Host and port only label the client engine; no connection is made.
		SSLEngine c = TestProject.trustAll().createSSLEngine("localhost", 443);
		c.setUseClientMode(true);
		c.beginHandshake();
		// The unconnected channel is only needed to build the NioElement.
		SocketChannel ch = SocketChannel.open();
		try {
			NioElement em = new NioElement(ch);
			SslElement ssl = new SslElement(em, server);
			// ClientHelloを2回に分けて受信.
			ByteBuffer in = client(c, ByteBuffer.allocate(0));
			// A 20-byte slice ends inside the ClientHello record, so the server must keep the
			// partial record and wait for the rest.
			recv(ssl, in, 20);
			recv(ssl, in, in.remaining());
			ByteBuffer reply = ByteBuffer.allocate(1 << 16);
			ByteBuffer b = ByteBuffer.allocate(1 << 16);
			// Collects the server's reply flight from the send buffer into one buffer.
			while (em.getSendBuffer().read(b)) {
				reply.put(b);
			}
			reply.flip();
			// クライアントの最後の送信を、最後のレコードの途中で分けて受信.
			in = client(c, reply);
			// Holding back the last 10 bytes leaves the final record incomplete, so the handshake
			// must not count as done until they arrive.
			recv(ssl, in, in.remaining() - 10);
			assertFalse(ssl.isHandShake());
			recv(ssl, in, 10);
			assertTrue(ssl.isHandShake());
		} finally {
			ch.close();
		}
	}
}
