package org.seltanex.dao.dbms.replication;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * ReplicationSQL: 自己テスト(main)と、パラメータ型ごとの符号化.
 */
public class ReplicationSQLTest {

	// 符号化して復号した結果.
	private static Object[] roundTrip(Object... params) throws Exception {
		ReplicationSQL rep = new ReplicationSQL(ReplicationSQL.COMMAND_UPDATE, "TestTable", "update x set a=?", params);
		ReplicationSQL ret = ReplicationSQL.importReplication(rep.exportReplication());
		assertEquals(rep.toString(), ret.toString());
		assertEquals("test_table", ret.getTableName());
		return ret.getParams();
	}

	@Test
	public void main() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ReplicationSQL.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertTrue(lines[0], lines[0].startsWith("create: command:insert table:test_table"));
		assertTrue(lines[0].contains("穂下太郎@java.lang.String"));
		String last = lines[lines.length - 1];
		assertEquals(lines[0].substring("create:".length()), last.substring("import:".length()));
	}

	@Test
	public void fixedLength() throws Exception {
		assertArrayEquals(new Object[] { null, Boolean.TRUE, Boolean.FALSE, 7, -1L },
				roundTrip(null, true, false, 7, -1L));
	}

	@Test
	public void lengthPrefixedNumbers() throws Exception {
		assertArrayEquals(new Object[] { 100.23400115966797, 1.5f, 3L }, roundTrip(100.23400115966797, 1.5f, 3L));
	}

	@Test
	public void dates() throws Exception {
		Object[] p = roundTrip(new Date(86400000L), new Time(3600000L), new Timestamp(1234567L));
		assertEquals(Date.class, p[0].getClass());
		assertEquals(Time.class, p[1].getClass());
		assertEquals(new Timestamp(1234567L), p[2]);
		assertEquals(86400000L, ((Date) p[0]).getTime());
	}

	@Test
	public void stringAndBinary() throws Exception {
		Object[] p = roundTrip("", "日本語", new byte[0], new byte[] { 0, -1, 2 }, 9);
		assertEquals("", p[0]);
		assertEquals("日本語", p[1]);
		assertArrayEquals(new byte[0], (byte[]) p[2]);
		assertArrayEquals(new byte[] { 0, -1, 2 }, (byte[]) p[3]);
		assertEquals(9, p[4]);
	}

	@Test
	public void badHeader() throws Exception {
		byte[] bin = new ReplicationSQL(ReplicationSQL.COMMAND_DELETE, "t", "delete from t", null).exportReplication();
		bin[0] = 'M';
		try {
			ReplicationSQL.importReplication(bin);
			fail();
		} catch (IllegalArgumentException e) {
		}
		bin[0] = 'B';
		ReplicationSQL.importReplication(bin);
		byte[] shorter = new byte[bin.length - 1];
		System.arraycopy(bin, 0, shorter, 0, shorter.length);
		try {
			ReplicationSQL.importReplication(shorter);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
