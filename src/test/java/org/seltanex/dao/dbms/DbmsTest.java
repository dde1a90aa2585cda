/*
 * Runs against a local PostgreSQL server, database test and user postgres. It checks that
 * TablePostgre.addPrimaryKey yields a statement PostgreSQL accepts, and that BaseRecord closes the
 * statement it created when a query fails.
 */
package org.seltanex.dao.dbms;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.seltanex.conf.Config;
import org.seltanex.dao.dbms.ctbl.TablePostgre;
import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * dbms: PostgreSQL での主キー追加文と、失敗した検索のステートメント解放.
 */
public class DbmsTest {

	private static Connection postgre() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	@Test
	public void addPrimaryKey() throws Exception {
		// The two entries for column name of dbms_pk are what addPrimaryKey reads to build its
		// statement.
		Config c = new Config();
		c.add("dbms_pk", "name", "char");
		c.add("dbms_pk", "name", "key");
		Connection conn = postgre();
		try {
			Statement st = conn.createStatement();
			// Drops any table left from an earlier failed run so create does not fail.
			st.executeUpdate("drop table if exists dbms_pk");
			st.executeUpdate("create table dbms_pk (id int8, name varchar(255))");
			st.executeUpdate(new TablePostgre().addPrimaryKey("dbms_pk", c));
			st.executeUpdate("drop table dbms_pk");
			st.close();
		} finally {
			conn.close();
		}
	}

	@Test
	public void failedQueryClosesStatement() throws Exception {
		final Connection real = postgre();
		final List<Statement> made = new ArrayList<Statement>();
		// Every call goes to the real connection, and each Statement returned, prepared ones
		// included, is recorded so its state can be checked afterwards.
		Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						Object ret = m.invoke(real, a);
						if (ret instanceof Statement) {
							made.add((Statement) ret);
						}
						return ret;
					}
				});
		BaseRecord rec = new BaseRecord(SupportKind.getSupportKind("postgresql"), false, conn);
		try {
			// The table does not exist, so the query must throw.
			rec.executeQuery("select * from dbms_nosuch where id = ?", new Object[] { 1L }, 1);
			fail();
		} catch (Exception e) {
		}
		// Exactly one statement was made, and it was closed despite the failure.
		assertEquals(1, made.size());
		assertTrue(made.get(0).isClosed());
		rec.close();
	}
}
