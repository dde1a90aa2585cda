package org.seltanex.dao.dbms;

import java.sql.ResultSetMetaData;

/**
 * テーブルのカラム情報.
 */
public class MetaColumn {
	/** カラム名(DB名). **/
	private final String[] names;
	/** カラム名(Java名). **/
	private final String[] javaNames;
	/** カラム型(java.sql.Types). **/
	private final int[] types;

	/**
	 * コンストラクタ.
	 *
	 * @param table
	 *            テーブル名を設定します.
	 * @param meta
	 *            対象のメタデータを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public MetaColumn(String table, ResultSetMetaData meta) throws Exception {
		final int len = meta.getColumnCount();
		names = new String[len];
		javaNames = new String[len];
		types = new int[len];
		for (int i = 0; i < len; i++) {
			// DBにより大文字で返されるので小文字に統一.
			names[i] = meta.getColumnLabel(i + 1).toLowerCase();
			javaNames[i] = DbUtil.convertDBNameByJavaName(false, names[i]);
			types[i] = meta.getColumnType(i + 1);
		}
	}

	/**
	 * カラム数を取得.
	 *
	 * @return int カラム数が返されます.
	 */
	public int size() {
		return names.length;
	}

	/**
	 * DBカラム名から項番を取得.
	 *
	 * @param name
	 *            DBカラム名を設定します.
	 * @return int 項番が返されます(存在しない場合は-1).
	 */
	public int getColumnNameByNumber(String name) {
		if (name == null) {
			return -1;
		}
		name = name.trim().toLowerCase();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * カラム型を取得.
	 *
	 * @param no
	 *            項番を設定します.
	 * @return int java.sql.Typesの型が返されます.
	 */
	public int getColumnType(int no) {
		return types[no];
	}

	/**
	 * カラム名を取得.
	 *
	 * @param java
	 *            [true]の場合Java名、[false]の場合DB名が返されます.
	 * @param no
	 *            項番を設定します.
	 * @return String カラム名が返されます.
	 */
	public String getColumnName(boolean java, int no) {
		return java ? javaNames[no] : names[no];
	}
}
