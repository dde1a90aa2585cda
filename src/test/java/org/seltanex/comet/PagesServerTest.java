package org.seltanex.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.seltanex.comet.TestProject.Res;

/**
 * 起動したサーバでのスクリプトページ、Comet、認証、エラーページ、CRON、起動・停止スクリプト.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesServerTest {
	private static File dir;
	private static int port;
	private static int shutdownPort;
	private static Process server;

	private static void write(String name, String text) throws Exception {
		TestProject.write(dir, name, text);
	}

	private static String read(String name) throws Exception {
		return TestProject.read(dir, name);
	}

	// JSで対象ファイルに1行追記するスクリプト.
	private static String append(String file, String text) {
		return "var w = new java.io.FileWriter(\"" + file + "\", true); w.write(" + text + " + \"\\n\"); w.close();\n";
	}

	private static void startServer() throws Exception {
		server = TestProject.start(dir, "server.log", Startup.class.getName());
		for (int i = 0; i < 300; i++) {
			try {
				if (http("GET /nothing.ms HTTP/1.0\r\n\r\n").status == 404) {
					return;
				}
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("server not started:\n" + read("server.log"));
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = TestProject.create("pages", "postgre");
		port = TestProject.freePort();
		shutdownPort = TestProject.freePort();
		String conf = read("conf/server.conf").replace("server-port=3333", "server-port=" + port)
				.replace("shutdown-port=3334", "shutdown-port=" + shutdownPort).replace("comet-timeout=30", "comet-timeout=2")
				.replace("max-pool=500", "max-pool=7").replace("script=\n", "script=a\nscript=b\n");
		write("conf/server.conf", conf);
		write("conf/record.conf", read("conf/record.conf").replace("pool=10", "pool=4"));
		write("conf/auth.conf", "[auth]\nurl=/sec/\ntype=basic\nrealm=sec\nurl=/dig/\ntype=digest\nrealm=dig\n[users]\nuser=bob:pw\n");
		write("conf/cron.conf", "[cron]\njob=0 0 31 2 * never\n");
		write("startup/aStartup.ms", append("order.out", "\"startA\""));
		write("startup/bStartup.ms", append("order.out", "\"startB\""));
		write("startup/aShutdown.ms", append("order.out", "\"stopA\""));
		write("startup/bShutdown.ms", append("order.out", "\"stopB\""));
		write("cron/neverCron.ms", append("never.out", "\"x\""));
		write("cron/tickCron.ms", append("tick.out", "\"x\"") + "PageItem.save({name: \"cron\"});");
		String q = "_$script$query.get(\"v\")";
		write("application/k/helloAjax.ms", "setContentType(\"text/plain\"); httpPrint(\"ajax:\" + " + q + ");");
		write("application/k/userController.ms", "setContentType(\"text/x-c\"); httpPrint(\"ctl:\" + " + q + ");");
		write("application/k/callRpc.ms", "setContentType(\"application/json\"); httpPrint(\"{\\\"rpc\\\":1}\");");
		write("application/k/sumReport.ms", "setContentType(\"text/csv\"); httpPrint(\"a,b\");");
		write("application/k/partInner.ms", "httpPrint(\"inner\");");
		write("application/k/checkFilter.ms", "httpPrint(\"f\");");
		write("application/k/plain.ms", "httpPrint(\"plain\");");
		write("application/k/failAjax.ms", "var a = 1;\nthrow new Error(\"boom\");");
		// catch で握りつぶしても _exit は終了する.
		write("application/k/codeAjax.ms", "try { _exit(\"error409\"); } catch (e) { httpPrint(\"caught\"); }");
		write("application/f/filter.ms", "if (" + q + " == \"no\") { httpPrint(\"denied\"); }\nif (" + q + " == \"fw\") { _exit(\"forward\"); }\nif (" + q + " == \"ng\") { _exit(\"error403\"); }");
		write("application/f/sub/pageAjax.ms", "httpPrint(\"page\");");
		write("application/m/index.mhtml", "<p><%= 1 + 2 %>\"q\"</p><% @include(\"m/incInner\"); %><% // c %>!");
		write("application/m/incInner.ms", "httpPrint(\"inc\");");
		write("application/pc/index.mhtml", "@cache@=60\n<%= java.lang.System.nanoTime() %>");
		write("application/pc/otherAjax.ms", "httpPrint(\"other\");");
		write("template/t/list.mttml", "<ul><%= \"li\" %></ul>");
		write("template/t/empty.mttml", "");
		write("application/m/ln.mhtml", "<% var a = 1; %><% var b = 2; %><% nope(); %>");
		write("application/s/setAjax.ms", "_$script$session.put(\"v\", " + q + "); httpPrint(\"set\");");
		write("application/s/getAjax.ms", "httpPrint(\"got:\" + _$script$session.get(\"v\"));");
		write("application/c/waitComet.ms", "httpPrint(\"woke:\" + " + "_$script$query.get(\"groupId\"));");
		write("application/c/goTrigger.ms", "");
		write("application/sec/xAjax.ms", "httpPrint(\"secret\");");
		write("application/dig/xAjax.ms", "httpPrint(\"digest\");");
		write("application/open/xAjax.ms", "httpPrint(\"open\");");
		TestProject.postgreTable("page_item", "id bigint primary key, name varchar(255)");
		write("model/PageItemModel.ms", "PageItem.byName = function(n) { return this.first(\"$name = ?\", [n]); };\n");
		write("lib/pageLib.ms", "function pageLibValue() { return 1; }\n");
		write("application/db/saveAjax.ms", "PageItem.save({name: " + q + "}); httpPrint(\"saved\");");
		write("application/db/failAjax.ms", "PageItem.save({name: " + q + "}); throw new Error(\"after save\");");
		write("application/db/findAjax.ms", "var r = PageItem.byName(" + q + "); httpPrint(r == null ? \"none\" : r.name);");
		write("application/db/libAjax.ms", "httpPrint(pageLibValue() + (PageItem.hello ? PageItem.hello() : \"\"));");
		write("application/db/sysAjax.ms", "var s = Packages.org.seltanex.comet.MSystem; httpPrint(s.getProcessId() + \",\" + s.getDbMax() + \",\" + s.getNetUsePooling() + \",\" + s.getNetActivePooling());");
		write("application/mc/putAjax.ms", "masterCache.put(\"k\", " + q + "); sharedMemory.put(\"s\", " + q + ");");
		write("application/mc/getAjax.ms", "httpPrint(masterCache.get(\"k\") + \",\" + sharedMemory.get(\"s\"));");
		write("error/404.html", "<h1>custom not found</h1>");
		startServer();
		// 起動スクリプトは応答前に実行済み.
		assertEquals("startA\nstartB\n", read("order.out"));
		// 設定の変更は再読込される.
		write("conf/cron.conf", "[cron]\njob=0 0 31 2 * never\njob=*/1 * * * * tick\n");
	}

	@AfterClass
	public static void stop() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	static Res http(String req) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write(req.getBytes(StandardCharsets.UTF_8));
			return TestProject.response(s.getInputStream(), false);
		} finally {
			s.close();
		}
	}

	static Res get(String url, String... headers) throws Exception {
		return http("GET " + url + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n");
	}

	@Test
	public void a1Kinds() throws Exception {
		Res r = get("/k/helloAjax?v=1");
		assertEquals(200, r.status);
		assertEquals("ajax:1", r.text());
		assertTrue(r.header("Content-Type").startsWith("text/plain"));
		r = http("POST /k/helloAjax.ms HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 5\r\n\r\nv=abc");
		assertEquals("ajax:abc", r.text());
		r = get("/k/user?v=2");
		assertEquals("ctl:2", r.text());
		assertTrue(r.header("Content-Type").startsWith("text/x-c"));
		assertEquals("ctl:3", get("/k/userController?v=3").text());
		assertEquals("{\"rpc\":1}", get("/k/callRpc").text());
		r = get("/k/sumReport");
		assertEquals("a,b", r.text());
		assertTrue(r.header("Content-Type").startsWith("text/csv"));
		r = get("/c/goTrigger?groupId=none");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/javascript"));
		assertEquals(403, get("/k/partInner").status);
		assertEquals(403, get("/k/checkFilter.ms").status);
		assertEquals(404, get("/k/plain").status);
	}

	@Test
	public void a2FilterUpTheTree() throws Exception {
		Res r = get("/f/sub/pageAjax");
		assertEquals("page", r.text());
		// フィルターがあってもLast-Modifiedは1つ.
		assertEquals(2, r.head.split("\r\nLast-Modified:", -1).length);
		assertEquals("denied", get("/f/sub/pageAjax?v=no").text());
		// フィルターのエラー結果で対象は実行されない.
		assertEquals(403, get("/f/sub/pageAjax?v=ng").status);
		// 出力の無い"forward"も応答する.
		r = get("/f/sub/pageAjax?v=fw");
		assertEquals(200, r.status);
		assertEquals("", r.text());
	}

	@Test
	public void a3MhtmlTemplateAndPageCache() throws Exception {
		Res r = get("/m/");
		assertTrue(r.header("Content-Type").startsWith("text/html"));
		assertEquals("<p>3\"q\"</p>inc!", r.text());
		assertEquals("<ul>li</ul>", get("/t/list.mttml").text());
		// 出力の無いテンプレートも応答する.
		r = get("/t/empty.mttml");
		assertEquals(200, r.status);
		assertEquals("", r.text());
		// エラー行はページの行.
		r = get("/m/ln");
		assertEquals(500, r.status);
		assertTrue(r.text(), r.text().contains("ln.mhtml:1"));
		String first = get("/pc/").text();
		assertEquals(first, get("/pc/index").text());
		// キャッシュは自分のURLのみ.
		assertEquals("other", get("/pc/otherAjax").text());
	}

	@Test
	public void a4Errors() throws Exception {
		Res r = get("/k/failAjax");
		assertEquals(500, r.status);
		assertTrue(r.text(), r.text().contains("boom"));
		assertTrue(r.text(), r.text().contains("failAjax:2"));
		assertEquals(409, get("/k/codeAjax").status);
		// error/404.html がある場合はその内容、無いステータスは組込みのページ.
		r = get("/nothing.ms");
		assertEquals(404, r.status);
		assertEquals("<h1>custom not found</h1>", r.text());
		assertFalse(get("/k/partInner").text().contains("custom"));
	}

	// 値 v を保存した新しいセッションのID.
	private static String session(String v) throws Exception {
		Res r = get("/s/setAjax?v=" + v);
		String cookie = r.header("Set-Cookie");
		assertTrue(r.head, cookie.startsWith("seltanex-session="));
		return cookie.substring("seltanex-session=".length(), cookie.indexOf(';'));
	}

	@Test
	public void a5Session() throws Exception {
		String id = session("keep");
		assertEquals("got:keep", get("/s/getAjax", "Cookie: seltanex-session=" + id + "\r\n").text());
		assertEquals("got:keep", get("/s/getAjax?_seltanex-session=" + id).text());
		assertEquals("got:null", get("/s/getAjax").text());
	}

	@Test
	public void a6Comet() throws Exception {
		Socket a = new Socket("127.0.0.1", port);
		Socket b = new Socket("127.0.0.1", port);
		try {
			a.setSoTimeout(10000);
			b.setSoTimeout(10000);
			a.getOutputStream().write("GET /c/waitComet?groupId=A HTTP/1.0\r\n\r\n".getBytes());
			b.getOutputStream().write("GET /c/waitComet?groupId=B HTTP/1.0\r\n\r\n".getBytes());
			// 登録前のトリガーは何も起こさないため、応答が来るまで繰り返す(最大10秒).
			for (int i = 0; i < 100 && a.getInputStream().available() == 0; i++) {
				assertEquals(200, get("/c/goTrigger?groupId=A").status);
				Thread.sleep(100);
			}
			assertEquals("woke:A", TestProject.response(a.getInputStream(), false).text());
			// 他のグループは待機したまま、タイムアウト(2秒)で空の応答.
			Res r = TestProject.response(b.getInputStream(), false);
			assertEquals(200, r.status);
			assertEquals("", r.text());
		} finally {
			b.close();
			a.close();
		}
	}

	@Test
	public void a8DatabaseReloadAndSystem() throws Exception {
		assertEquals("saved", get("/db/saveAjax?v=row1").text());
		assertEquals("row1", get("/db/findAjax?v=row1").text());
		// 保存後に失敗したページはロールバック.
		assertEquals(500, get("/db/failAjax?v=row2").status);
		assertEquals("none", get("/db/findAjax?v=row2").text());
		// lib/ と model/ の変更は再起動なしで反映.
		assertEquals("1", get("/db/libAjax").text());
		write("lib/pageLib.ms", "function pageLibValue() { return 2; }\n");
		write("model/PageItemModel.ms", read("model/PageItemModel.ms") + "PageItem.hello = function() { return \"hi\"; };\n");
		new File(dir, "lib/pageLib.ms").setLastModified(System.currentTimeMillis() + 5000);
		new File(dir, "model/PageItemModel.ms").setLastModified(System.currentTimeMillis() + 5000);
		// 変更の確認は30秒毎.
		String r = "";
		for (int i = 0; i < 80 && !"2hi".equals(r = get("/db/libAjax").text()); i++) {
			Thread.sleep(500);
		}
		assertEquals("2hi", r);
		// マスターキャッシュと共有メモリはリクエストを越えて残る.
		get("/mc/putAjax?v=m1");
		assertEquals("m1,m1", get("/mc/getAjax").text());
	}

	/** MSystem: サーバのプロセスID, record.conf の pool, [net] max-pool, 実行中のこのページ. **/
	@Test
	public void a9System() throws Exception {
		String[] sys = get("/db/sysAjax").text().split(",");
		assertEquals(server.pid() + ",4,7", sys[0] + "," + sys[1] + "," + sys[2]);
		assertTrue(Integer.parseInt(sys[3]) >= 1);
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	@Test
	public void a7Auth() throws Exception {
		assertEquals("open", get("/open/xAjax").text());
		Res r = get("/sec/xAjax");
		assertEquals(401, r.status);
		assertEquals("Basic realm=\"sec\"", r.header("WWW-Authenticate"));
		String ok = Base64.getEncoder().encodeToString("bob:pw".getBytes());
		String ng = Base64.getEncoder().encodeToString("bob:no".getBytes());
		assertEquals("secret", get("/sec/xAjax", "Authorization: Basic " + ok + "\r\n").text());
		assertEquals(401, get("/sec/xAjax", "Authorization: Basic " + ng + "\r\n").status);
		r = get("/dig/xAjax");
		assertEquals(401, r.status);
		String chal = r.header("WWW-Authenticate");
		int p = chal.indexOf("nonce=\"") + 7;
		String nonce = chal.substring(p, chal.indexOf('"', p));
		// 正しい応答(qopあり・なし)だけを通し、パスワード・realm・このサーバが発行していないnonceの違いは通さない.
		String[][] cases = { { "pw", "dig", nonce, "auth" }, { "pw", "dig", nonce, null }, { "no", "dig", nonce, "auth" },
				{ "pw", "other", nonce, "auth" }, { "pw", "dig", "1-" + md5("x"), "auth" } };
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			String qop = c[3] == null ? "" : ":00000001:abc:auth";
			String res = md5(md5("bob:" + c[1] + ":" + c[0]) + ":" + c[2] + qop + ":" + md5("GET:/dig/xAjax"));
			r = get("/dig/xAjax", "Authorization: Digest username=\"bob\", realm=\"" + c[1] + "\", nonce=\"" + c[2]
					+ "\", uri=\"/dig/xAjax\", " + (c[3] == null ? "" : "qop=auth, nc=00000001, cnonce=\"abc\", ")
					+ "response=\"" + res + "\"\r\n");
			assertEquals("case " + i, i < 2 ? 200 : 401, r.status);
		}
	}

	@Test
	public void z1Cron() throws Exception {
		// 1回以上実行され、モデルの処理はコミットされる(最大70秒).
		String r = "";
		for (int i = 0; i < 700 && !"cron".equals(r = get("/db/findAjax?v=cron").text()); i++) {
			Thread.sleep(100);
		}
		assertEquals("cron", r);
		assertTrue(read("tick.out").startsWith("x\n"));
		assertEquals("", read("never.out"));
	}

	@Test
	public void z2ShutdownAndRestart() throws Exception {
		String id = session("restart");
		// 引数のポートが設定より優先.
		String conf = read("conf/server.conf");
		write("conf/server.conf", conf.replace("shutdown-port=" + shutdownPort, "shutdown-port=" + TestProject.freePort()));
		int code = TestProject.exit(TestProject.start(dir, "shutdown.log", Shutdown.class.getName(), String.valueOf(shutdownPort)));
		assertEquals(read("shutdown.log"), 0, code);
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
		assertEquals("startA\nstartB\nstopB\nstopA\n", read("order.out"));
		// サーバが無い場合は再試行の後 -1 で終了.
		write("conf/server.conf", conf);
		assertEquals(255, TestProject.exit(TestProject.start(dir, "shutdown.log", Shutdown.class.getName())));
		// 同じストアの新しいサーバでもセッションが残る.
		startServer();
		assertEquals("got:restart", get("/s/getAjax", "Cookie: seltanex-session=" + id + "\r\n").text());
	}
}
