/*
 * For each database, builds a RecordFactory from the installed record.conf, recreates dao_item,
 * and runs the same save, query, update, remove, count, rollback and pool sequence through Dao.
 * mysql runs that sequence in a child JVM through main, because it writes conf/jseq into the
 * working directory. Derby is given a temp system home once per JVM. The remaining tests call
 * ParseSql, DaoUtil and optimistic locking directly.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.RowSetMetaDataImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.TestProject;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.dao.ResultLine;
import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.ConnectionManager;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * Dao: install の record.conf から作った RecordFactory で、スクリプトと同じ呼び出し.
 */
public class DaoTest {
	/**
	 * Ends with the ")" that closes each create table. The snake_case columns come back as
	 * camelCase keys, for example optimistic_lock as optimisticLock.
	 */
	private static final String COLS = "name varchar(64), age int, flag boolean, create_time timestamp,"
			+ " update_time timestamp, optimistic_lock bigint)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// インストールディレクトリの record.conf から RecordFactory を作り, テーブルを作り直す.
	private static RecordFactory open(String db, String... ddl) throws Exception {
		IniFile ini = new IniFile();
		// Reads the record section from INSTALL/database/<db>/conf/.
		StartupConfig.readConfig(ini, TestProject.INSTALL + "/database/" + db + "/conf/", "record");
		RecordFactory rf = StartupConfig.getRecordFactory(false, ini);
		// Clears the metadata singleton because the table is dropped and recreated below.
		MetaFactory.getInstance().clear();
		Record r = rf.getRecord();
		for (String s : ddl) {
			// Commits each statement separately; a failing one is rolled back and skipped, such as
			// a drop when the table does not exist yet.
			try {
				r.executeUpdate(s);
				r.commit();
			} catch (Exception e) {
				r.rollback();
			}
		}
		// Closes the setup connection so job starts from an idle pool.
		r.close();
		return rf;
	}

	private static Map<String, Object> row(String name, double age, boolean flag) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", name);
		m.put("age", age);
		m.put("flag", flag);
		return m;
	}

	private static ArrayList<Object> list(Object... o) {
		return new ArrayList<Object>(Arrays.asList(o));
	}

	// 保存,検索,範囲,更新,削除,件数,1行読み,コミット,エラー時のロールバック,プール.
	private static void job(RecordFactory rf) throws Exception {
		ConnectionManager cm = rf.getConnectionManager();
		DaoFactory fac = new DaoFactory();
		Record rec = rf.getRecord();
		Dao dao = fac.getDao(rec, "DaoItem");
		Object firstId = null;
		// Inserts n1 to n5 with ages 10 to 50; only the even rows n2 and n4 get flag true.
		for (int i = 1; i <= 5; i++) {
			Map<String, Object> m = row("n" + i, i * 10, i % 2 == 0);
			// save fills the generated id into the map itself; the first id is kept for the update
			// and remove below.
			assertTrue(dao.save(rec, m));
			assertNotNull(m.get("id"));
			firstId = (firstId == null) ? m.get("id") : firstId;
		}
		assertTrue(rec.commit());
		// age >= 30 gives n3, n4 and n5 ordered by id.
		List<Map<String, Object>> res = dao.find(rec, null, null, ":age >= ? order by :id", list(30.0));
		assertEquals(3, res.size());
		assertEquals("n3", res.get(0).get("name"));
		assertEquals(30, res.get(0).get("age"));
		// age >= 20 matches n2 to n5, and the arguments 1 and 2 return the two rows n3 and n4.
		res = dao.limit(rec, null, 1, 2, ":age >= ? order by :id", list(20.0));
		assertEquals(Arrays.asList("n3", "n4"), Arrays.asList(res.get(0).get("name"), res.get(1).get("name")));
		dao.update(rec, ":name = ? where :id = ?", list("x", firstId));
		// Counts with plain column names. The next call uses a :name variable plus an extra bound
		// parameter.
		assertEquals(1, dao.count(rec, "name = ? and id = ?", list("x", firstId)));
		// 変数より多いパラメータも渡る.
		assertEquals(1, dao.count(rec, ":name = ? and id = ?", list("x", firstId)));
		// Streams the flag true rows n2 and n4 one at a time; clear releases the cursor.
		ResultLine line = dao.readLine(rec, ":flag = ?", list(true));
		int n = 0;
		while (line.next() != null) {
			n++;
		}
		line.clear();
		assertEquals(2, n);
		Map<String, Object> del = new HashMap<String, Object>();
		del.put("id", firstId);
		// Removes by the id in the map; after commit 4 rows remain.
		dao.remove(rec, null, del);
		rec.commit();
		assertEquals(4, dao.count(rec, null, null));
		// エラーでロールバック.
		dao.save(rec, row("n6", 60, true));
		try {
			dao.find(rec, null, null, ":nosuch = ?", list(1.0));
			fail();
		} catch (SeltanexDaoException e) {
			rec.rollback();
		}
		assertEquals(4, dao.count(rec, null, null));
		// rec holds exactly one active connection. Closing it returns the connection to the pool,
		// and a second get and close leaves the pool total unchanged.
		int all = cm.getActives() + cm.getIdle();
		assertEquals(1, cm.getActives());
		rec.close();
		assertEquals(0, cm.getActives());
		rec = rf.getRecord();
		rec.close();
		assertEquals(all, cm.getActives() + cm.getIdle());
	}

	@Test
	public void postgre() throws Exception {
		job(open("postgre", "drop table if exists dao_item", "drop sequence if exists dao_item_id_seq",
				"create table dao_item (id int8 primary key, " + COLS, "create sequence dao_item_id_seq"));
	}

	/** mysql は作業ディレクトリの conf/jseq に Java シーケンスを作るため、一時フォルダで子JVMを実行. **/
	@Test
	public void mysql() throws Exception {
		File dir = tmp.newFolder();
		// The child's working directory is the temp folder, so install.dir is passed as an
		// absolute path.
		int code = TestProject.exit(TestProject.start(dir, "dao.log",
				"-Dinstall.dir=" + new File(TestProject.INSTALL).getAbsolutePath(), DaoTest.class.getName()));
		// The child's log is the assertion message when the exit code is not 0.
		assertEquals(TestProject.read(dir, "dao.log"), 0, code);
		assertTrue(new File(dir, "conf/jseq/jseq.seq").isFile());
	}

	/** 子JVM: mysql の job. **/
	public static void main(String[] args) {
		// The exit code stays 1 unless job completes. Catching Throwable means assertion errors
		// also end the process with 1.
		int code = 1;
		try {
			job(open("mysql", "drop table if exists dao_item", "create table dao_item (id bigint primary key, " + COLS));
			code = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.exit(code);
	}

	@Test
	public void derby() throws Exception {
		job(derbyFactory());
	}

	private static RecordFactory derbyFactory() throws Exception {
		// Sets the property only once, so later calls in the same JVM reuse the same Derby home.
		if (System.getProperty("derby.system.home") == null) {
			// The temp file is deleted and recreated as a directory with the same name.
			File home = File.createTempFile("derby", "");
			home.delete();
			home.mkdirs();
			System.setProperty("derby.system.home", home.getPath());
		}
		// These Derby statements have no if exists, so on a first run the drops fail and open
		// rolls them back.
		return open("derby", "drop table dao_item", "drop sequence dao_item_id_seq restrict",
				"create table dao_item (id bigint primary key, " + COLS, "create sequence dao_item_id_seq as bigint start with 1");
	}

	@Test
	public void optimisticLock() throws Exception {
		RecordFactory rf = derbyFactory();
		Record rec = rf.getRecord();
		Dao dao = new DaoFactory().getDao(rec, "DaoItem");
		Map<String, Object> a = row("a", 1, true);
		assertTrue(dao.save(rec, a));
		// b copies a before a's second save and keeps the old lock value. After that save the lock
		// is 2, so saving b returns false and the row keeps a2.
		Map<String, Object> b = new HashMap<String, Object>(a);
		a.put("name", "a2");
		assertTrue(dao.save(rec, a));
		assertEquals(2L, a.get("optimisticLock"));
		b.put("name", "b2");
		assertFalse(dao.save(rec, b));
		assertEquals("a2", dao.first(rec, null, null, "id = ?", list(a.get("id"))).get(0).get("name"));
		// Rolls back so none of these rows are committed.
		rec.rollback();
		rec.close();
	}

	@Test
	public void parseSql() throws Exception {
		// :userName and $age become snake_case columns and && and || become and and or, while the
		// quoted 'a:b' is left as it is.
		assertEquals("user_name = ? and age >= ? or x = 'a:b'",
				ParseSql.srcSQL(ParseSql.parseSQL(":userName = ? && $age >= ? || x = 'a:b'")));
		assertEquals(Arrays.asList("userName", "age"), ParseSql.getValues(ParseSql.parseSQL(":userName=? and t.x:age")));
		// A statement without variables yields null rather than an empty list.
		assertNull(ParseSql.getValues(ParseSql.parseSQL("id = ?")));
	}

	@Test
	public void daoUtil() throws Exception {
		// Builds column metadata in memory, so no database is needed.
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(5);
		String[] names = { "item_id", "flag", "num", "code", "small" };
		int[] types = { Types.BIGINT, Types.BIT, Types.INTEGER, Types.CHAR, Types.TINYINT };
		for (int i = 0; i < 5; i++) {
			md.setColumnName(i + 1, names[i]);
			md.setColumnLabel(i + 1, names[i]);
			md.setColumnType(i + 1, types[i]);
		}
		MetaColumn meta = new MetaColumn("t", md);
		// r is an output flag: it is true after conversions for known columns, and an unknown
		// column returns null with the flag false.
		boolean[] r = new boolean[1];
		// 12345678.0 for a BIGINT becomes a Long, and "-3.7" is truncated to -3.
		assertEquals(12345678L, DaoUtil.convertByDBObject(r, meta, "T", "itemId", 12345678.0));
		assertEquals(-3L, DaoUtil.convertByDBObject(r, meta, "T", "itemId", "-3.7"));
		// 1.5E7 for an INTEGER becomes the int 15000000.
		assertEquals(15000000, DaoUtil.convertByDBObject(r, meta, "T", "num", 1.5E7));
		assertEquals(Boolean.TRUE, DaoUtil.convertByDBObject(r, meta, "T", "flag", "1"));
		assertEquals(Boolean.TRUE, DaoUtil.convertByDBObject(r, meta, "T", "flag", "TRUE"));
		assertEquals(Boolean.FALSE, DaoUtil.convertByDBObject(r, meta, "T", "flag", "0"));
		// 固定長文字列と小さい整数はそのままの値.
		assertEquals("abc", DaoUtil.convertByDBObject(r, meta, "T", "code", "abc"));
		assertEquals(5, DaoUtil.convertByDBObject(r, meta, "T", "small", 5.0));
		assertTrue(r[0]);
		assertNull(DaoUtil.convertByDBObject(r, meta, "T", "other", "x"));
		assertFalse(r[0]);
	}
}
