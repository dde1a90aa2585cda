/*
 * Checks ReplicationSQL export and import in three ways. Its own main must print create and import
 * lines carrying the same payload. A round trip must preserve each supported parameter type. A
 * corrupted or truncated header must be rejected.
 */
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

	@Test
	public void main() throws Exception {
		// System.out is swapped for a UTF-8 stream so the non-ASCII text in main's output
		// survives, and it is restored in finally.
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
		// Stripping the create: and import: prefixes must leave identical text, showing the import
		// reproduced the exported record.
		assertEquals(lines[0].substring("create:".length()), last.substring("import:".length()));
	}

	/** 型ごとの符号化: 復号した型と値(byte[]は長さ)は toString で、byte[]の内容は直接比べる. **/
	@Test
	public void eachTypeRoundTrips() throws Exception {
		// Holds one value of each type: null, both booleans, int, float, Date, Time, Timestamp,
		// empty string, and empty and non-empty byte arrays.
		Object[] params = { null, true, false, 7, 1.5f, new Date(86400000L), new Time(3600000L),
				new Timestamp(1234567L), "", new byte[0], new byte[] { 0, -1, 2 } };
		ReplicationSQL rep = new ReplicationSQL(ReplicationSQL.COMMAND_UPDATE, "TestTable", "update x set a=?", params);
		ReplicationSQL ret = ReplicationSQL.importReplication(rep.exportReplication());
		assertEquals(rep.toString(), ret.toString());
		// The table name TestTable comes back as test_table.
		assertEquals("test_table", ret.getTableName());
		// assertArrayEquals compares nested byte arrays by content and other values with equals,
		// so each must come back as the same boxed type, such as an Integer rather than a Long.
		assertArrayEquals(params, ret.getParams());
	}

	@Test
	public void badHeader() throws Exception {
		byte[] bin = new ReplicationSQL(ReplicationSQL.COMMAND_DELETE, "t", "delete from t", null).exportReplication();
		// A different first byte must be rejected; putting B back lets the same bytes import
		// again.
		bin[0] = 'M';
		try {
			ReplicationSQL.importReplication(bin);
			fail();
		} catch (IllegalArgumentException e) {
		}
		bin[0] = 'B';
		ReplicationSQL.importReplication(bin);
		// Dropping the last byte must also be rejected.
		byte[] shorter = new byte[bin.length - 1];
		System.arraycopy(bin, 0, shorter, 0, shorter.length);
		try {
			ReplicationSQL.importReplication(shorter);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
