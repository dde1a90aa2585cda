/*
 * Turns a java.sql.Types code into its JDBCType name.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.sql.JDBCType;

/**
 * java.sql.Typesの名前変換.
 */
class TypesString {
	private TypesString() {
	}

	/**
	 * 型の名前を取得.
	 *
	 * @param type
	 *            java.sql.Typesの値を設定します.
	 * @return String 型の名前が返されます.
	 */
	public static final String convert(int type) {
		try {
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			// A code that JDBCType does not know falls back to its decimal digits as text.
			return String.valueOf(type);
		}
	}
}
