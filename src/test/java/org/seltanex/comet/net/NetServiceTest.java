package org.seltanex.comet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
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

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int ret = s.getLocalPort();
		s.close();
		return ret;
	}

	private static void config(String ini) throws Exception {
		MimeConfig mime = new MimeConfig();
		mime.open(System.getProperty("install.dir") + "/conf/mime.conf");
		GlobalManager.getInstance().put("MIME_TYPE", mime);
		IniFile conf = new IniFile();
		ReadIni.analisys(conf.getConfig(), new BufferedReader(new StringReader(ini)));
		GlobalManager.getInstance().put("CONFIG_MANAGER", conf);
	}

	/** レスポンスを読み込み: ヘッダ(小文字キー)と、本文をキー""で返す. **/
	private static HashMap<String, String> read(InputStream in, boolean body) throws Exception {
		HashMap<String, String> ret = new HashMap<String, String>();
		String line = line(in);
		ret.put("status", line);
		while ((line = line(in)).length() > 0) {
			int p = line.indexOf(":");
			ret.put(line.substring(0, p).toLowerCase(), line.substring(p + 1).trim());
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (body && "chunked".equals(ret.get("transfer-encoding"))) {
			int len;
			while ((len = Integer.parseInt(line(in), 16)) > 0) {
				b.write(in.readNBytes(len));
				line(in);
			}
			line(in);
		} else if (body && ret.get("content-length") != null) {
			b.write(in.readNBytes(Integer.parseInt(ret.get("content-length"))));
		}
		ret.put("", b.toString("ISO-8859-1"));
		return ret;
	}

	private static String line(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new java.io.EOFException(b.toString());
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	@Test
	public void keepAliveHeadAndBadRequest() throws Exception {
		// io-thread 1: 1スレッドで受付と送受信, 2: 受付 + 受信スレッド2本.
		for (int io = 1; io <= 2; io++) {
			config("[net]\nio-thread=" + io + "\n");
			int port = freePort();
			service.open(CALL, null, 10, 4, InetAddress.getByName("127.0.0.1"), port);
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			OutputStream o = s.getOutputStream();
			InputStream in = s.getInputStream();
			o.write("GET /a?x=%E5%80%A4 HTTP/1.1\r\nX-Name: 値\r\n\r\n".getBytes("UTF8"));
			HashMap<String, String> r = read(in, true);
			assertEquals("HTTP/1.1 200 OK", r.get("status").trim());
			assertEquals("Keep-Alive", r.get("connection"));
			assertEquals("text/plain", r.get("content-type"));
			assertEquals("GET /a 値", new String(r.get("").getBytes("ISO-8859-1"), "UTF8"));
			o.write(("POST /b HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: 3\r\n\r\nx=1").getBytes("UTF8"));
			assertEquals("POST /b 1", read(in, true).get(""));
			// gzip: mime.conf の gzip.html=true とAccept-Encodingで圧縮.
			o.write("GET /g.html HTTP/1.1\r\nAccept-Encoding: gzip, deflate\r\n\r\n".getBytes("UTF8"));
			r = read(in, true);
			assertEquals("gzip", r.get("content-encoding"));
			assertEquals("GET /g.html null", new String(new GZIPInputStream(new ByteArrayInputStream(
					r.get("").getBytes("ISO-8859-1"))).readAllBytes(), "UTF8"));
			o.write("HEAD /c HTTP/1.1\r\n\r\n".getBytes("UTF8"));
			r = read(in, false);
			assertEquals("0", r.get("content-length"));
			assertEquals("close", r.get("connection"));
			assertNull(r.get("transfer-encoding"));
			assertEquals(-1, in.read());
			s.close();

			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / FOO\r\n\r\n".getBytes("UTF8"));
			assertEquals("HTTP/1.0 400 Bad Request", read(s.getInputStream(), false).get("status")
					.trim());
			assertEquals(-1, s.getInputStream().read());
			s.close();

			// HTTP/1.0 はgzip無し、切断で終了.
			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET /h.html HTTP/1.0\r\nAccept-Encoding: gzip\r\n\r\n"
					.getBytes("UTF8"));
			r = read(s.getInputStream(), false);
			assertNull(r.get("content-encoding"));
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
		int port = freePort();
		int sslPort = freePort();
		config("[net]\nio-thread=1\n[ssl]\nkeystore=" + ks.getPath()
				+ "\npassword=secret\naddress=127.0.0.1\nport=" + sslPort + "\n");
		SslOption opt = SslOption.create(((IniFile) GlobalManager.getInstance().get(
				"CONFIG_MANAGER")).getConfig());
		service.open(CALL, opt, 8, 4, InetAddress.getByName("127.0.0.1"), port);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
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
