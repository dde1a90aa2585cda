/*
 * Converts values between script-side and database-side forms. convertByDBObject reads the
 * column's JDBC type from MetaColumn and coerces a value to the matching Java type. Its
 * one-element boolean array tells callers whether the column exists. convertResult checks values
 * read back from the database and passes only a fixed set of types. convertId and the integer
 * column cases truncate decimals through convertFloatByInteger.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.util.Base64;

/**
 * Daoユーティリティ.
 *
 */
public class DaoUtil {

	/**
	 * DatetimeからString(ミリ秒のUnix時間)へ変換.
	 *
	 * @param date
	 *            日付を設定します.
	 * @return String Unix時間(ミリ秒)が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String convertDateByString(Date date) throws Exception {
		// Returns epoch milliseconds as decimal text. A null date throws NullPointerException.
		return String.valueOf(date.getTime());
	}

	/**
	 * long(Unix時間)からDatetimeへ変換.
	 *
	 * @param time
	 *            Unix時間を設定します.
	 * @return Date(Datetime)が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Date convertTimeByDateObject(long time) throws Exception {
		// The argument is taken as epoch milliseconds.
		return new Date(time);
	}

	/**
	 * DBに設定するデータのオブジェクト変換.
	 *
	 *
	 * @param result
	 *            DBでの設定が有効かどうかが設定されます.
	 * @param meta
	 *            DBメタ情報を設定します.
	 * @param model
	 *            設定データ的にはTABLE名が設定されます.
	 * @param name
	 *            Bean側のフィールド名が設定されます. DB上では snake型( [create_user],
	 *            [last_name]等 )のフィールド名になります.
	 * @param value
	 *            変換対象のデータを設定します.
	 * @return SQLに設定できるデータが返されます.
	 */
	public static Object convertByDBObject(boolean[] result, MetaColumn meta, String model, String name, Object value)
			throws SeltanexDaoException {
		// カラムの型(未取得は-1).
		int type = -1;
		// result[0] starts true and is set to false only when the column is missing. A null value
		// therefore returns null with result[0] still true, and callers store that null.
		result[0] = true;

		try {
			if (value == null) {
				return null;
			}

			// DBのメタカラム名を取得.
			int no = meta.getColumnNameByNumber(DbUtil.convertJavaNameByDBName(name));
			// The field name is converted to its database form before the lookup. An unknown
			// column returns null with result[0] false, so callers keep their original value.
			if (no == -1) {
				// 処理しない.
				result[0] = false;
				return null;
			}

			// カラムの型を取得.
			type = meta.getColumnType(no);

			// テーブルのカラムの型によって、判断する.
			switch (type) {
			// String input counts as true for "1" or any casing of "true", so "yes" gives false. A
			// non-Boolean object such as Integer 1 becomes null.
			case Types.BIT:
			case Types.BOOLEAN:
				// 真偽値.
				if (value instanceof String) {
					// "true"(大小文字無視)か"1"の場合は真.
					value = Boolean.valueOf("1".equals(value) || Boolean.parseBoolean((String) value));
				} else if (!(value instanceof Boolean)) {
					// 変換できず.
					value = null;
				}
				break;
			// Any decimal is truncated toward zero. For example, "12.9" gives 12 and "-3.7" gives
			// -3.
			case Types.BIGINT:
				// 数値.
				if (value instanceof String) {
					value = new Long(convertFloatByInteger((String) value));
				} else if (!(value instanceof Long)) {
					value = new Long(convertFloatByInteger(String.valueOf(value)));
				}
				break;
			// A string is read as Base64, while raw byte arrays pass unchanged.
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				// bytes.
				if (value instanceof String) {
					value = Base64.decode((String) value);
				} else if (!(value instanceof byte[])) {
					// 変換できず.
					value = null;
				}
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.DATALINK:
				// Any non-string, such as a number, is stored as its String.valueOf text.
				if (!(value instanceof String)) {
					value = String.valueOf(value);
				}
				break;
			// Truncates like BIGINT. Text outside the int range, such as "3000000000", makes new
			// Integer throw, which is wrapped below with the table and column names.
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				// 数値.
				if (value instanceof String) {
					value = new Integer(convertFloatByInteger((String) value));
				} else if (!(value instanceof Integer)) {
					value = new Integer(convertFloatByInteger(String.valueOf(value)));
				}
				break;
			// Text that does not parse as a number throws NumberFormatException, which is reported
			// through the wrapper below.
			case Types.FLOAT:
			case Types.REAL:
				// 浮動小数点.
				if (value instanceof String) {
					value = new Float((String) value);
				} else if (!(value instanceof Float)) {
					value = new Float(String.valueOf(value));
				}
				break;
			case Types.DOUBLE:
				if (value instanceof String) {
					value = new Double((String) value);
				} else if (!(value instanceof Double)) {
					value = new Double(String.valueOf(value));
				}
				break;
			// A java.util.Date, including its java.sql subclasses, is rebuilt from its millisecond
			// time as the column's SQL type. Other values, such as strings, become null.
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// 日付.
				if (value instanceof Date) {
					long time = ((Date) value).getTime();
					if (type == Types.DATE) {
						value = new java.sql.Date(time);
					} else if (type == Types.TIME) {
						value = new java.sql.Time(time);
					} else if (type == Types.TIMESTAMP) {
						value = new java.sql.Timestamp(time);
					}
				} else if ((type == Types.DATE && value instanceof java.sql.Date)
						|| (type == Types.TIME && value instanceof java.sql.Time)
						|| (type == Types.TIMESTAMP && value instanceof java.sql.Timestamp)) {
					// 変換不要.
				} else {
					// 変換できず.
					value = null;
				}
				break;
			// Any column type not listed above fails, and the message names the table, the column
			// and the type text.
			default:
				throw new SeltanexDaoException("テーブル[" + model + "]に対するカラム[" + name + "/"
						+ TypesString.convert(type) + "]の型は不正です");
			}
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException("テーブル[" + model + "]に対するカラム[" + name + "]でエラーが発生しました", e);
		}
		return value;
	}

	/**
	 * SQL上のデータから、javascript用のデータ変換.
	 *
	 * @param model
	 *            モデル名を設定します.
	 * @param name
	 *            カラム名を設定します.
	 * @param data
	 *            変換対象のデータを設定します.
	 * @return Object 変換された内容が返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public static final Object convertResult(String model, String name, Object data) throws SeltanexDaoException {
		if (data == null) {
			return null;
		}
		// Only the listed types pass through unchanged. Any other type, such as BigDecimal, raises
		// an error that names the model, the column and the class.
		if (data instanceof java.sql.Date || data instanceof Time || data instanceof Timestamp) {
			return data;
		} else if (data instanceof byte[]) {
			return data;
		} else if (data instanceof Boolean || data instanceof Integer || data instanceof Long || data instanceof Float
				|| data instanceof Double || data instanceof String) {
			return data;
		}
		throw new SeltanexDaoException(
				"指定モデル[" + model + "]のカラム名[" + name + "]型は不正[" + data.getClass().getName() + "]です.");
	}

	// 対象のidをLong型変換.
	public final static Long convertId(Object value) {
		// Strings and other objects are truncated like integer columns, so "42.9" gives 42. A null
		// value reaches BigDecimal as "null" and throws NumberFormatException.
		if (value instanceof String) {
			return new Long(convertFloatByInteger((String) value));
		} else if (value instanceof Long) {
			return (Long) value;
		} else {
			return new Long(convertFloatByInteger(String.valueOf(value)));
		}
	}

	// 小数点付き数値を、小数点前の整数内容に変換.
	private final static String convertFloatByInteger(String value) {
		// 指数表記(1.2345678E7)も含めて、小数点以下を切り捨て.
		return new java.math.BigDecimal(value).toBigInteger().toString();
	}

}
