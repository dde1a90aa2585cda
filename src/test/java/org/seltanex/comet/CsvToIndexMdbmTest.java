package org.seltanex.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmManager;

import stubs.MDbmService;

/**
 * CSVインポート(CsvToIndexMdbm): プロジェクトディレクトリを作業ディレクトリとする子JVMで実行.
 */
public class CsvToIndexMdbmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 直接モード: ヘッダ付きCSV と "key,json" を読み込み、ストアから読み戻す. **/
	@Test
	public void importIntoProjectStore() throws Exception {
		File dir = project("flag=false\nbind-port=-1\n");
		String out = run(dir, "-fdata.csv", "-hheader.csv", "-i0", "-kuser");
		assertTrue(out, out.contains("exit : 3"));
		assertTrue(out, out.contains("error :1"));
		out = run(dir, "-fjson.csv", "-kj");
		assertTrue(out, out.contains("exit : 2"));
		MDbmIO db = store(dir);
		try {
			assertEquals("[{'userId':'1','userName':'taro','age':'20'}];", get(db, "user.1"));
			assertEquals("[{'userId':'2','userName':'hanako','age':'25'}];", get(db, "user.2"));
			assertEquals("[{\"a\":1}];", get(db, "j.k1"));
			assertEquals("[1,2];", get(db, "j.k2"));
		} finally {
			db.close();
		}
	}

	/** -f が無い場合と, -h に -i が無い場合はヘルプを表示. **/
	@Test
	public void helpWhenArgumentsMissing() throws Exception {
		PrintStream org = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CsvToIndexMdbm.main(new String[] { "-kuser" });
			assertTrue(buf.toString("UTF-8").startsWith("csv2mdbm [-f]"));
			buf.reset();
			CsvToIndexMdbm.main(new String[] { "-fnone.csv", "-hnone.csv", "-kuser" });
			assertTrue(buf.toString("UTF-8").contains("csv2mdbm [-f]"));
			assertFalse(buf.toString("UTF-8").contains("MDBMに対して"));
		} finally {
			System.setOut(org);
		}
	}

	/** リモートモード(-mR): スタブのMDbmサービス経由で読み込む. **/
	@Test
	public void importThroughRemoteService() throws Exception {
		File dir = tmp.newFolder("service");
		MDbmManager.getInstance().open(new File(dir, "mdbm").getPath());
		int port = TestProject.freePort();
		final MDbmService service = new MDbmService(MDbmManager.getInstance().getMDbm(), InetAddress.getLoopbackAddress(), port);
		Thread t = new Thread() {
			public void run() {
				service.run();
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			File prj = project("flag=true\nbind-addr=127.0.0.1\nbind-port=" + port + "\n");
			String out = run(prj, "-fdata.csv", "-hheader.csv", "-i0", "-kuser", "-mR");
			assertTrue(out, out.contains("exit : 3"));
			MDbmIO db = (MDbmIO) MDbmManager.getInstance().getMDbm();
			assertEquals("[{'userId':'3','userName':'','age':'30'}];", get(db, "user.3"));
			assertFalse(new File(prj, "mdbm/hash.m2h").exists());
		} finally {
			MDbmManager.getInstance().getMDbm().close();
		}
	}

	/** サービスが無い場合: クライアントは接続できず、オープン失敗を表示. **/
	@Test
	public void remoteWithoutService() throws Exception {
		int port = TestProject.freePort();
		File prj = project("flag=true\nbind-addr=127.0.0.1\nbind-port=" + port + "\n");
		String out = run(prj, "-fdata.csv", "-hheader.csv", "-i0", "-kuser", "-mR");
		assertTrue(out, out.contains("MDBMのオープンに失敗しました."));
		assertFalse(out, out.contains("exit :"));
	}

	/** conf/mdbm.conf とCSVを持つプロジェクトディレクトリ. **/
	private File project(String mdbm) throws Exception {
		File dir = tmp.newFolder();
		TestProject.write(dir, "conf/mdbm.conf", "[mdbm]\ndirectory=./mdbm/\n" + mdbm);
		TestProject.write(dir, "header.csv", "user_id,user_name,age\n");
		TestProject.write(dir, "data.csv", "1,taro,20\n\n2,'hanako',25\n3,,30\n4,x\n");
		TestProject.write(dir, "json.csv", "k1,{\"a\":1}\nk2,[1,2]\n");
		return dir;
	}

	/** 子JVMで実行(MDbmの設定はこのJVMと同じ). **/
	private static String run(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(
				Arrays.asList("-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8"));
		for (String p : new String[] { "mdbm.hash", "mdbm.sector.file" }) {
			if (System.getProperty(p) != null) {
				cmd.add("-D" + p + "=" + System.getProperty(p));
			}
		}
		cmd.add(CsvToIndexMdbm.class.getName());
		cmd.addAll(Arrays.asList(args));
		int code = TestProject.exit(TestProject.start(dir, "out.log", cmd.toArray(new String[0])));
		String ret = TestProject.read(dir, "out.log");
		assertEquals(ret, 0, code);
		new File(dir, "out.log").delete();
		return ret;
	}

	private static MDbmIO store(File dir) throws Exception {
		MDbmManager.getInstance().open(new File(dir, "mdbm").getPath());
		return (MDbmIO) MDbmManager.getInstance().getMDbm();
	}

	private static String get(MDbmIO db, String key) throws Exception {
		byte[] b = db.get(key.getBytes("UTF8"));
		return b == null ? null : new String(b, "UTF8");
	}
}
