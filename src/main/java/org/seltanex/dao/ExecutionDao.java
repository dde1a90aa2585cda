/*
 * Turns JDBC result rows into maps keyed by Java-style column names. For each column, a typed
 * getter is picked from the java.sql.Types code held in a MetaColumn. executeQuery runs the SQL
 * through a Record and builds the MetaColumn once from the result metadata. It then converts every
 * row into its own HashMap and closes the ResultSet even when conversion fails.
 */
package org.seltanex.dao;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;

/**
 * SQL実行と結果変換.
 */
public class ExecutionDao {
	private ExecutionDao() {
	}

	/**
	 * 現在行の内容を、Java名のキーでMapに設定.
	 *
	 * @param out
	 *            出力先を設定します.
	 * @param column
	 *            メタ情報を設定します.
	 * @param result
	 *            対象のリザルトを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public static final void convertResultByObject(Map<String, Object> out, MetaColumn column, ResultSet result)
			throws Exception {
		final int len = column.size();
		Object v;
		for (int i = 0; i < len; i++) {
			// JDBC column indexes start at 1 while MetaColumn arrays start at 0. For example, i=0
			// reads result column 1.
			final int n = i + 1;
			switch (column.getColumnType(i)) {
			case Types.BIT:
			case Types.BOOLEAN:
				v = result.getBoolean(n);
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				v = result.getInt(n);
				break;
			case Types.BIGINT:
				v = result.getLong(n);
				break;
			case Types.REAL:
			case Types.FLOAT:
				v = result.getFloat(n);
				break;
			case Types.DOUBLE:
				v = result.getDouble(n);
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				v = result.getBytes(n);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
				v = result.getString(n);
				break;
			case Types.DATE:
				v = result.getDate(n);
				break;
			case Types.TIME:
				v = result.getTime(n);
				break;
			case Types.TIMESTAMP:
				v = result.getTimestamp(n);
				break;
			// Other types, such as NUMERIC or DECIMAL, fall back to getObject, so the driver
			// decides the Java class of the value.
			default:
				v = result.getObject(n);
				break;
			}
			// wasNull must be checked right after the getter, because getInt, getLong and
			// getBoolean return 0 or false for SQL NULL. If two columns share a Java name, the
			// later column overwrites the earlier one.
			out.put(column.getColumnName(true, i), result.wasNull() ? null : v);
		}
	}

	/**
	 * 検索SQLを実行して、全行を取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param table
	 *            テーブル名を設定します.
	 * @param sql
	 *            SQLを設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @return List<Map<String, Object>> 結果が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final List<Map<String, Object>> executeQuery(Record record, String table, String sql,
			Object[] params) throws Exception {
		// A null params array is passed with a count of 0.
		ResultSet rs = record.executeQuery(sql, params, params == null ? 0 : params.length);
		try {
			List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
			// The metadata is read once here and reused for every row of this result.
			MetaColumn meta = new MetaColumn(table, rs.getMetaData());
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				convertResultByObject(row, meta, rs);
				ret.add(row);
			}
			return ret;
		} finally {
			// The ResultSet is closed in finally, so it is released on both return and exception.
			// The returned maps hold plain values and do not depend on it.
			rs.close();
		}
	}
}
