package org.seltanex.dao.dbms.ctbl;

/**
 * テーブル定義(table/*.conf)の属性解析.<br>
 * 1カラム1キーで、値に属性を列挙します(例: name=char,notnull,key).<br>
 * 型: boolean, int, long, float, double, bytes, char, text, date, time, timestamp.<br>
 * 制約: notnull, unique. 主キー: index, key. キー"type"は定義用で読み飛ばします.
 */
public class TableUtil {
	private TableUtil() {
	}

	/**
	 * 読み飛ばすキーか.
	 *
	 * @param key
	 *            キー名を設定します.
	 * @return boolean [true]の場合、カラムではありません.
	 */
	public static final boolean isType(String key) {
		return "type".equalsIgnoreCase(key.trim());
	}

	/**
	 * 型の属性からSQLの型名を取得.
	 *
	 * @param table
	 *            テーブル定義を設定します.
	 * @param attr
	 *            属性を設定します.
	 * @return String SQLの型名が返されます(型でない場合はnull).
	 */
	public static final String getColumnName(Table table, String attr) {
		String a = attr.trim().toLowerCase();
		if ("boolean".equals(a)) {
			return table.typeByBoolean();
		} else if ("int".equals(a)) {
			return table.typeByInt();
		} else if ("long".equals(a)) {
			return table.typeByLong();
		} else if ("float".equals(a)) {
			return table.typeByFloat();
		} else if ("double".equals(a)) {
			return table.typeByDouble();
		} else if ("bytes".equals(a)) {
			return table.typeByBytes();
		} else if ("char".equals(a)) {
			return table.typeByChar();
		} else if ("text".equals(a)) {
			return table.typeByText();
		} else if ("date".equals(a)) {
			return table.typeByDate();
		} else if ("time".equals(a)) {
			return table.typeByTime();
		} else if ("timestamp".equals(a)) {
			return table.typeByTimestamp();
		}
		return null;
	}

	/**
	 * 制約の属性からSQLを取得.
	 *
	 * @param mode
	 *            [0]に、1(not null)か2(unique)が設定されます.
	 * @param table
	 *            テーブル定義を設定します.
	 * @param attr
	 *            属性を設定します.
	 * @return String SQLが返されます(制約でない場合はnull).
	 */
	public static final String getColumnType(int[] mode, Table table, String attr) {
		String a = attr.trim().toLowerCase();
		if ("notnull".equals(a)) {
			mode[0] = 1;
			return table.notNullName();
		} else if ("unique".equals(a)) {
			mode[0] = 2;
			return table.uniqueName();
		}
		return null;
	}

	/**
	 * index属性か.
	 *
	 * @param attr
	 *            属性を設定します.
	 * @return boolean [true]の場合、index属性です.
	 */
	public static final boolean isIndex(String attr) {
		return "index".equalsIgnoreCase(attr.trim());
	}

	/**
	 * key属性か.
	 *
	 * @param attr
	 *            属性を設定します.
	 * @return boolean [true]の場合、key属性です.
	 */
	public static final boolean isKey(String attr) {
		return "key".equalsIgnoreCase(attr.trim());
	}
}
