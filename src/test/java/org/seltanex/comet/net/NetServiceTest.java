package org.seltanex.comet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.seltanex.comet.TestProject;
import org.seltanex.comet.TestProject.Res;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.comet.net.ssl.SslOption;
import org.seltanex.conf.ReadIni;
import org.seltanex.manager.GlobalManager;

/**
 * ネット層(NIO)のテスト: 127.0.0.1の空きポートでNetServiceを開き実際に送受信する.
 */
public class NetServiceTest {

	private NetService service = new NetService();

	/** テスト用コールバック: 「メソッド パス クエリx」を返す. HEADはヘッダのみで切断. **/
	private static final HttpReceiveCallback CALL = new HttpReceiveCallback() {
		public void execution(ConnectionInfo conn, int id, HttpdRequest req, HttpdResponse res)
				throws Exception {
			req.setGzip(true);
			HttpdResponse r = res.create(req, req.getUrlPath(), req.getKeepAliveTimeout(),
					req.getKeepAliveCount());
			r.getHeader().setHeader("Content-Type", "text/plain");
			if (!"HEAD".equals(req.getMethod())) {
				r.setHttpClose(false);
				PrintWriter w = r.getPrint();
				w.print(req.getMethod() + " " + req.getUrlPath() + " " + req.getQuery().getParam("x"));
			}
			r.flushAndClose();
		}
	};

	@After
	public void close() {
		service.close();
	}

	private static void config(String ini) throws Exception {
		MimeConfig mime = new MimeConfig();
		mime.open(System.getProperty("install.dir") + "/conf/mime.conf");
		GlobalManager.getInstance().put("MIME_TYPE", mime);
		IniFile conf = new IniFile();
		ReadIni.analisys(conf.getConfig(), new BufferedReader(new StringReader(ini)));
		GlobalManager.getInstance().put("CONFIG_MANAGER", conf);
	}

	@Test
	public void keepAliveHeadAndBadRequest() throws Exception {
		// io-thread 1: 1スレッドで受付と送受信, 2: 受付 + 受信スレッド2本.
		for (int io = 1; io <= 2; io++) {
			config("[net]\nio-thread=" + io + "\n");
			int port = TestProject.freePort();
			service.open(CALL, null, 10, 4, InetAddress.getByName("127.0.0.1"), port);
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			OutputStream o = s.getOutputStream();
			InputStream in = s.getInputStream();
			o.write("GET /a?x=%E5%80%A4 HTTP/1.1\r\nX-Name: 値\r\n\r\n".getBytes("UTF8"));
			Res r = TestProject.response(in, false);
			assertEquals("HTTP/1.1 200 OK", r.line.trim());
			assertEquals("Keep-Alive", r.header("connection"));
			assertEquals("text/plain", r.header("content-type"));
			assertEquals("GET /a 値", r.text());
			o.write(("POST /b HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: 3\r\n\r\nx=1").getBytes("UTF8"));
			assertEquals("POST /b 1", TestProject.response(in, false).text());
			// gzip: mime.conf の gzip.html=true とAccept-Encodingで圧縮.
			o.write("GET /g.html HTTP/1.1\r\nAccept-Encoding: gzip, deflate\r\n\r\n".getBytes("UTF8"));
			r = TestProject.response(in, false);
			assertEquals("gzip", r.header("content-encoding"));
			assertEquals("GET /g.html null", new String(new GZIPInputStream(new ByteArrayInputStream(
					r.body)).readAllBytes(), "UTF8"));
			o.write("HEAD /c HTTP/1.1\r\n\r\n".getBytes("UTF8"));
			r = TestProject.response(in, true);
			assertEquals("0", r.header("content-length"));
			assertEquals("close", r.header("connection"));
			assertNull(r.header("transfer-encoding"));
			assertEquals(-1, in.read());
			s.close();

			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / FOO\r\n\r\n".getBytes("UTF8"));
			assertEquals("HTTP/1.0 400 Bad Request", TestProject.response(s.getInputStream(), true).line
					.trim());
			assertEquals(-1, s.getInputStream().read());
			s.close();

			// HTTP/1.0 はgzip無し、切断で終了.
			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET /h.html HTTP/1.0\r\nAccept-Encoding: gzip\r\n\r\n"
					.getBytes("UTF8"));
			r = TestProject.response(s.getInputStream(), true);
			assertNull(r.header("content-encoding"));
			assertEquals("GET /h.html null", new String(s.getInputStream().readAllBytes(), "UTF8"));
			s.close();
			service.close();
		}
	}

	@Test
	public void ssl() throws Exception {
		File ks = File.createTempFile("keystore", ".p12");
		ks.delete();
		ks.deleteOnExit();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool")
				.getPath(), "-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, p.waitFor());
		int port = TestProject.freePort();
		int sslPort = TestProject.freePort();
		config("[net]\nio-thread=1\n[ssl]\nkeystore=" + ks.getPath()
				+ "\npassword=secret\naddress=127.0.0.1\nport=" + sslPort + "\n");
		SslOption opt = SslOption.create(((IniFile) GlobalManager.getInstance().get(
				"CONFIG_MANAGER")).getConfig());
		service.open(CALL, opt, 8, 4, InetAddress.getByName("127.0.0.1"), port);

		SSLContext ctx = TestProject.trustAll();
		for (int i = 0; i < 2; i++) {
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + sslPort
					+ "/s?x=" + i).openConnection();
			c.setSSLSocketFactory(ctx.getSocketFactory());
			c.setHostnameVerifier((h, s) -> true);
			c.setReadTimeout(5000);
			assertEquals(200, c.getResponseCode());
			assertEquals("GET /s " + i, new String(c.getInputStream().readAllBytes(), "UTF8"));
		}
	}
}
