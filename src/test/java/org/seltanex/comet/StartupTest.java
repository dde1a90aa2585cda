/*
 * Starts the server in a child JVM against a fresh generated project and speaks raw HTTP/1.x over
 * sockets. Before each test, server.conf is rewritten to use free ports, two io threads and the
 * slow startup script, which sleeps two seconds. startServer polls until a 200 arrives, so the
 * first reply it sees is the 503 sent while startup is still running. Replies are read one at a
 * time by TestProject.response, which leaves a kept-alive socket ready for the next request. stop
 * kills the child after each test whether the test passed or failed.
 */
package org.seltanex.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seltanex.comet.TestProject.Res;

/**
 * サーバ起動(Startup)のテスト. 子JVMでプロジェクトディレクトリをカレントに起動する.
 * 受信スレッドは複数(io-thread=2)、PagesServerTest は1つ.
 */
public class StartupTest {
	/**
	 * Set by project() before each test; server stays null until startServer launches the child,
	 * and stop checks for that.
	 */
	private File dir;
	private int port;
	private int shutdownPort;
	private int sslPort;
	private Process server;

	private void write(String name, String text) throws Exception {
		TestProject.write(dir, name, text);
	}

	private String read(String name) throws Exception {
		return TestProject.read(dir, name);
	}

	/**
	 * Runs an arbitrary command such as keytool in the project directory and appends stdout and
	 * stderr to the named log, so a failure can be read afterwards.
	 */
	private Process run(String log, String... cmd) throws Exception {
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, log))).start();
	}

	/** 生成したプロジェクトに公開ファイルと起動スクリプトを置く. **/
	@Before
	public void project() throws Exception {
		dir = TestProject.create("startup");
		port = TestProject.freePort();
		shutdownPort = TestProject.freePort();
		sslPort = TestProject.freePort();
		// Each replace targets the generated default text, and String.replace leaves the text
		// unchanged when there is no match. "port=3443" can only hit the SSL line, because the
		// server and shutdown lines were already rewritten. replaceFirst changes only the first
		// io-thread entry.
		write("conf/server.conf", read("conf/server.conf").replace("server-port=3333", "server-port=" + port)
				.replace("shutdown-port=3334", "shutdown-port=" + shutdownPort)
				.replace("port=3443", "port=" + sslPort).replace("script=\n", "script=slow\n")
				.replaceFirst("io-thread=1", "io-thread=2"));
		write("conf/access.conf", "[access]\nurl=/secret/\nmask=10.0.0.1/32\n");
		write("startup/slowStartup.ms", "java.lang.Thread.sleep(2000);");
		// Builds a 300-line page that the gzip and HTTP/1.0 checks use.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			big.append("<p>line ").append(i).append("</p>\n");
		}
		write("public/big.html", big.toString());
		write("public/secret/a.html", "secret");
	}

	@After
	public void stop() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	private Res get(Socket s, String url, String... headers) throws Exception {
		return send(s, "GET", url, String.join("", headers), "HTTP/1.1");
	}

	/**
	 * Writes the request line and Host header by hand and appends the blank line that ends the
	 * header block, so each caller header must already end in \r\n. The 10 second read timeout
	 * stops a silent server from hanging the test.
	 */
	private Res send(Socket s, String method, String url, String headers, String version) throws Exception {
		s.setSoTimeout(10000);
		OutputStream o = s.getOutputStream();
		o.write((method + " " + url + " " + version + "\r\nHost: 127.0.0.1\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
		o.flush();
		// Passing the HEAD flag tells the reader not to expect a body even when Content-Length is
		// present.
		return TestProject.response(s.getInputStream(), "HEAD".equals(method));
	}

	/**
	 * Opens a new connection per request and always closes it, so nothing is shared with
	 * keep-alive tests.
	 */
	private Res get(String url, String... headers) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			return get(s, url, headers);
		} finally {
			s.close();
		}
	}

	/** 起動完了(200)まで待ち(最大60秒), 最初の応答を返す. 起動中の応答は503. **/
	private int startServer() throws Exception {
		// Polls 1200 times with a 50 ms sleep, about 60 seconds in all. Connection errors while
		// the child is not yet listening are swallowed. first keeps the first status that actually
		// came back.
		server = TestProject.start(dir, "server.log", Startup.class.getName());
		int first = -1;
		for (int i = 0; i < 1200; i++) {
			try {
				int st = get("/index.html").status;
				if (first == -1) {
					first = st;
				}
				if (st == 200) {
					return first;
				}
			} catch (Exception e) {
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("server not started:\n" + read("server.log"));
	}

	/** 公開ファイル: index, Last-Modified, 304, HEAD, 404, 403, 400, keep-alive, gzip, 起動中の503. **/
	@Test
	public void publicFiles() throws Exception {
		// The first answered status must be 503, because the startup script is still sleeping.
		assertEquals(503, startServer());
		Res r = get("/");
		assertEquals(200, r.status);
		assertEquals(read("public/index.html"), r.text());
		Socket s = new Socket("127.0.0.1", port);
		try {
			Res css = get(s, "/style/base.css");
			assertEquals(200, css.status);
			assertEquals(read("public/style/base.css"), css.text());
			String last = css.header("Last-Modified");
			assertNotNull(last);
			// 同じ接続で2つ目のリクエスト.
			Res js = get(s, "/js/base.js");
			assertEquals(200, js.status);
			// セッションIDの環境変数を変換.
			assertTrue(js.text().contains("SELTANEX_SESSION = \"" + js.header("Set-Cookie").substring(17, 65) + "\""));
			assertNotNull(js.header("Last-Modified"));
			// Sends back the exact Last-Modified value on the same connection; the server must
			// answer 304 with an empty body.
			Res not = get(s, "/style/base.css", "If-Modified-Since: " + last + "\r\n");
			assertEquals(304, not.status);
			assertEquals(0, not.body.length);
		} finally {
			s.close();
		}
		s = new Socket("127.0.0.1", port);
		try {
			r = send(s, "HEAD", "/index.html", "", "HTTP/1.1");
			assertEquals(200, r.status);
			assertNotNull(r.header("Last-Modified"));
			// After this HEAD the server must close the connection, so the next read sees end of
			// stream.
			assertEquals(-1, s.getInputStream().read());
		} finally {
			s.close();
		}
		assertEquals(404, get("/none.html").status);
		// A path that climbs out of public with .. must be refused with 403, not served.
		assertEquals(403, get("/../conf/server.conf").status);
		assertEquals(403, get("/secret/a.html").status);
		// With gzip accepted on HTTP/1.1 the body is compressed; it is inflated here and compared
		// byte for byte with the file.
		r = get("/big.html", "Accept-Encoding: gzip\r\n");
		assertEquals("gzip", r.header("Content-Encoding"));
		assertEquals(read("public/big.html"),
				new String(new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes(), StandardCharsets.UTF_8));
		// HTTP/1.0 はgzip無し、切断で終了.
		s = new Socket("127.0.0.1", port);
		try {
			// The same request over HTTP/1.0 must come back uncompressed. The reader then falls
			// back to reading until the server closes.
			r = send(s, "GET", "/big.html", "Accept-Encoding: gzip\r\n", "HTTP/1.0");
			assertNull(r.header("Content-Encoding"));
			assertEquals(read("public/big.html"), r.text());
		} finally {
			s.close();
		}
		s = new Socket("127.0.0.1", port);
		try {
			// An unknown protocol version must produce 400 and then a closed connection.
			r = send(s, "GET", "/", "", "FOO");
			assertEquals(400, r.status);
			assertEquals(-1, s.getInputStream().read());
		} finally {
			s.close();
		}
	}

	/** keytoolのキーストアでSSLポートから同じファイル. **/
	@Test
	public void ssl() throws Exception {
		// Creates a PKCS12 keystore in conf with keytool from the running JDK, and requires exit
		// code 0 before server.conf points at it.
		assertEquals(0, TestProject.exit(run("keytool.log", System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"srv", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", "conf/server.p12", "-storetype",
				"PKCS12", "-storepass", "secret123", "-keypass", "secret123")));
		// Fills the empty keystore and password entries of the generated config.
		write("conf/server.conf", read("conf/server.conf").replace("keystore=\n", "keystore=conf/server.p12\n")
				.replace("password=\n", "password=secret123\n"));
		startServer();
		// trustAll accepts the self-signed certificate. The SSL port must serve the same files as
		// the plain port on one connection.
		Socket s = TestProject.trustAll().getSocketFactory().createSocket("127.0.0.1", sslPort);
		try {
			Res r = get(s, "/");
			assertEquals(200, r.status);
			assertEquals(read("public/index.html"), r.text());
			r = get(s, "/style/base.css");
			assertEquals(read("public/style/base.css"), r.text());
		} finally {
			s.close();
		}
	}
}
