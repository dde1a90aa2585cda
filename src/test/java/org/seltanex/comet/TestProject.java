/*
 * Provides shared test helpers: it launches child JVMs with this JVM's java binary and classpath,
 * generates projects with Project in temp directories, reads and writes files, finds free ports,
 * and reads single HTTP responses. create calls project, which builds the command with java and
 * waits in exit, so a failed generation shows up as an assertion on a nonzero exit code. response
 * consumes exactly one reply and leaves the stream at the start of the next one on a kept-alive
 * connection.
 */
package org.seltanex.comet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * テスト共通: 子JVMの実行, プロジェクトの生成と読み書き, 空きポート, HTTP応答の読み込み.
 */
public final class TestProject {

	/** インストールディレクトリ. **/
	public static final String INSTALL = System.getProperty("install.dir", "target/install");

	/**
	 * Holds static members only and is never instantiated.
	 */
	private TestProject() {
	}

	/** 空きポート. **/
	public static int freePort() throws Exception {
		// Port 0 lets the OS pick a port. The socket is closed before returning, so a child server
		// can bind the number.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** 作業ディレクトリを指定して、このJVMのクラスパスでjavaを実行(標準エラーは標準出力へ). **/
	public static ProcessBuilder java(File dir, String... args) {
		// The child uses the same classpath, so both project classes and test classes such as
		// DaoTest can be main classes.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	/** 作業ディレクトリでjavaを起動し、出力を作業ディレクトリの log に追記. **/
	public static Process start(File dir, String log, String... args) throws Exception {
		return java(dir, args).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, log))).start();
	}

	/** 子プロセスの終了を待ち(最大3分)、終了コードを返す. **/
	public static int exit(Process p) throws Exception {
		// Waits at most three minutes; on timeout it kills the child and fails instead of hanging
		// the build.
		if (!p.waitFor(3, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new AssertionError("process did not end");
		}
		return p.exitValue();
	}

	/** 作業ディレクトリでProjectを実行し、終了コードを返す. ログはディレクトリの隣の[名前].log. **/
	public static int project(File dir, String... args) throws Exception {
		// Puts the Project class name first as the main class, followed by the caller's arguments.
		String[] cmd = new String[args.length + 1];
		cmd[0] = Project.class.getName();
		System.arraycopy(args, 0, cmd, 1, args.length);
		// The log goes next to the directory, for example /tmp/proj123 gives /tmp/proj123.log, so
		// helpCreatesNothing sees an untouched listing.
		return exit(java(dir, cmd).redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start());
	}

	/** 新しいプロジェクトを生成(dbなし、または指定db). **/
	public static File create(String prefix, String... db) throws Exception {
		// The arguments become the absolute install path followed by the database names. For
		// example, create("proj", "postgre") runs Project with that install path and postgre.
		File dir = Files.createTempDirectory(prefix).toFile();
		String[] args = new String[db.length + 1];
		args[0] = new File(INSTALL).getAbsolutePath();
		System.arraycopy(db, 0, args, 1, db.length);
		assertEquals(0, project(dir, args));
		return dir;
	}

	/** PostgreSQL(test)のテーブルとシーケンス[table]_id_seqを作り直す. **/
	public static void postgreTable(String table, String columns) throws Exception {
		// Connects to the local test database on port 5432. The table name and column list are
		// concatenated straight into the SQL.
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		Statement st = c.createStatement();
		try {
			st.execute("drop table if exists " + table);
			st.execute("create table " + table + " (" + columns + ")");
			st.execute("create sequence if not exists " + table + "_id_seq");
		} finally {
			st.close();
			c.close();
		}
	}

	/** ファイルを書き込み(ディレクトリは作成). **/
	public static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creates any missing parent directories and overwrites an existing file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** ファイルを読み込み. 無い場合は"". **/
	public static String read(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// A missing file reads as an empty string, so callers' replace chains on an absent config
		// produce empty text rather than an exception.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** 証明書を検証しないSSLコンテキスト. **/
	public static SSLContext trustAll() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Both check methods are empty and accept any chain. No key managers and the default
		// random source are used.
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return ctx;
	}

	/** HTTP応答. **/
	public static class Res {
		/** ステータス. **/
		public int status;
		/** ヘッダ(ステータス行を含む、行末\r\n). **/
		public String head;
		/** 本文. **/
		public byte[] body;

		/**
		 * Matches a "key:" prefix case-insensitively and returns the first matching line's value
		 * trimmed, or null if none. For example, "content-length: 12" gives "12".
		 */
		public String header(String key) {
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase().startsWith(key.toLowerCase() + ":")) {
					return line.substring(key.length() + 1).trim();
				}
			}
			return null;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** 1行読み込み(\r除去). 途中で終端の場合は例外. **/
	private static String line(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		int c;
		// Reads byte by byte and casts each to char, so only ASCII header text decodes as written.
		while ((c = in.read()) != '\n') {
			// End of stream before a newline throws EOFException carrying the partial line.
			if (c == -1) {
				throw new java.io.EOFException(b.toString());
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	/** 1応答を読み込む(Content-Length, chunked, 無ければクローズまで). headの場合と304は本文なし. **/
	public static Res response(InputStream in, boolean head) throws Exception {
		Res r = new Res();
		StringBuilder h = new StringBuilder();
		String s;
		// The first empty line ends the header block.
		while ((s = line(in)).length() > 0) {
			h.append(s).append("\r\n");
		}
		r.head = h.toString();
		// Takes characters 9 to 11 of the status line, for example "HTTP/1.1 304 Not Modified"
		// gives 304. This expects an eight-character version token.
		r.status = Integer.parseInt(r.head.substring(9, 12));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String len = r.header("Content-Length");
		// HEAD and 304 replies carry no body even when Content-Length is sent, so nothing is read.
		if (head || r.status == 304) {
		} else if ("chunked".equals(r.header("Transfer-Encoding"))) {
			int n;
			// Each size line is hex, for example "1a" means 26 bytes, and the CRLF after each
			// chunk is consumed. Size 0 ends the loop, and the last line read is the blank line
			// after the final chunk.
			while ((n = Integer.parseInt(line(in).trim(), 16)) > 0) {
				out.write(in.readNBytes(n));
				line(in);
			}
			line(in);
		} else if (len != null) {
			out.write(in.readNBytes(Integer.parseInt(len)));
		} else {
			// With no length and no chunking, the body runs until the server closes the
			// connection.
			out.write(in.readAllBytes());
		}
		r.body = out.toByteArray();
		return r;
	}
}
