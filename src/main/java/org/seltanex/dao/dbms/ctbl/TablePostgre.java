/*
 * Generates PostgreSQL DDL from a Config in which each section is a table and each key is a column
 * whose attribute strings are classified through TableUtil. createTable walks the sections into
 * createOneSection, which emits a drop, a create with an implicit id INT8 column, the typed
 * columns and a primary key of id plus any key or index columns, and optionally a sequence. The
 * alter methods build single statements with the same naming, table_pk for the constraint and
 * table_id_seq for the sequence, and the type and keyword methods supply the PostgreSQL spellings
 * those builders use. Returned SQL ends each statement with a semicolon and newline, so results
 * can be concatenated.
 */
package org.seltanex.dao.dbms.ctbl;

import java.util.HashSet;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.util.StringUtil;

/**
 * PostgreSQL用Tableを使用.
 * 
 * 
 */
public class TablePostgre implements Table {

	/**
	 * 初期化.
	 */
	public TablePostgre() {
	}

	/**
	 * 対応Adapter名.
	 * 
	 * @return
	 */
	public String getAdapter() {
		return "postgresql";
	}

	/**
	 * テーブル作成用SQL文作成.
	 * 
	 * @param params
	 * @return
	 */
	public String createTable(final Config params) {
		final StringBuilder buf = new StringBuilder();
		// Each section becomes one table and null sections are skipped; with no sections the
		// method returns null rather than an empty string.
		final Object[] sections = params.getSections();
		if (sections != null && sections.length > 0) {
			final int len = sections.length;
			for (int i = 0; i < len; i++) {
				if (sections[i] == null) {
					continue;
				}
				createOneSection(buf, (String) sections[i], params);
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * Boolean型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByBoolean() {
		return "BOOL";
	}

	/**
	 * Int型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByInt() {
		return "INT4";
	}

	/**
	 * Long型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByLong() {
		return "INT8";
	}

	/**
	 * Float型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByFloat() {
		return "REAL";
	}

	/**
	 * Double型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByDouble() {
		return "DOUBLE PRECISION";
	}

	/**
	 * Binary型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByBytes() {
		return "BYTEA";
	}

	/**
	 * Char型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByChar() {
		// Char columns map to VARCHAR(255), while text columns use the unbounded TEXT.
		return "VARCHAR(255)";
	}

	/**
	 * Text型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByText() {
		return "TEXT";
	}

	/**
	 * Date型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByDate() {
		return "DATE";
	}

	/**
	 * Time型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByTime() {
		return "TIME";
	}

	/**
	 * TimeStamp型のテーブル構造名を取得.
	 * 
	 * @return
	 */
	public String typeByTimestamp() {
		return "TIMESTAMP";
	}

	/**
	 * Primary-KEYの構文を作成.
	 * 
	 * @return
	 */
	public String primaryKeyName() {
		// [KEY_NAME] is a placeholder that createOneSection and addPrimaryKey replace with the
		// lower-cased table name plus _pk; e.g. section Users gives CONSTRAINT users_pk PRIMARY
		// KEY.
		return "CONSTRAINT [KEY_NAME] PRIMARY KEY";
	}

	/**
	 * Index名を設定.
	 * 
	 * @return
	 */
	public String indexName() {
		// This variant supplies no index keyword and returns null.
		return null;
	}

	/**
	 * Not-Null名を設定.
	 * 
	 * @return
	 */
	public String notNullName() {
		return "NOT NULL";
	}

	/**
	 * Unique名を設定.
	 * 
	 * @return
	 */
	public String uniqueName() {
		return "UNIQUE";
	}

	/**
	 * 1つのセクションを作成.
	 * 
	 * @param buf
	 * @param section
	 * @param params
	 */
	private void createOneSection(final StringBuilder buf, final String section, final Config params) {
		if (section == null) {
			return;
		}
		// A section with no keys appends nothing at all, not even the drop statement.
		final Object[] keys = params.getKeys(section);
		if (keys != null && keys.length > 0) {
			final int len = keys.length;
			String type;
			String not_null;
			String unique;
			String[] one;
			String key;
			HashSet<String> primaryKey = new HashSet<String>();

			int lenI;
			int i;

			// The create is preceded by a drop of the same table, so running the output against an
			// existing table replaces it and its rows.
			buf.append(dropTable(section));

			buf.append("create table ").append(section).append("(");
			// Every table gets this id column ahead of the configured ones; keys named id in any
			// letter case are skipped below so it is not declared twice.
			buf.append("id INT8 UNIQUE NOT NULL");

			// 行追加用.
			boolean next = true;

			// next starts true so a comma follows id, is cleared once used, and is set again only
			// after a column is appended. E.g. keys name (typed) then flag (no type) give ",name
			// VARCHAR(255)" then "," for flag with nothing after it, and that trailing comma
			// serves the constraint.
			for (i = 0; i < len; i++) {
				// ",".
				if (next) {
					buf.append(",");
					next = false;
				}

				// １つのNameを取得.
				key = (String) keys[i];
				// type/not_null/unique.
				type = null;
				not_null = null;
				unique = null;
				// １つの属性リストを取得.
				one = params.getAll(section, key);

				// 読み込んだ項目の１つ１つが、適切か否かを判別.
				int lenJ = one.length;
				// mode is an out-parameter: getColumnType stores 1 in mode[0] for not-null and 2
				// for unique, and other values are ignored.
				int[] mode = new int[1];
				if ("id".equals(key.toLowerCase()) == true || TableUtil.isType(key) == true) {
					// スキップ.
					continue;
				}
				for (int j = 0; j < lenJ; j++) {
					String tmp = null;
					// An attribute is tried first as a column type, then as a not-null or unique
					// qualifier, and only otherwise as index or key; if several types are listed,
					// the last one wins.
					if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
						// テーブル項目の型を取得.
						type = tmp;
					} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
						// テーブル項目の固有の固定情報が発見された場合.
						switch (mode[0]) {
						case 1:
							not_null = tmp;
							break;
						case 2:
							unique = tmp;
							break;
						}
					} else {
						// Index and key attributes both put the column into the primary key and
						// force NOT NULL, because primary-key columns cannot hold nulls.
						if (TableUtil.isIndex(one[j]) == true) {
							// index項目の場合.
							primaryKey.add(key.toLowerCase());
							// not nullのチェックを行う.
							not_null = notNullName();
						}
						if (TableUtil.isKey(one[j]) == true) {
							// key項目の場合.
							primaryKey.add(key.toLowerCase());
							// not nullのチェックを行う.
							not_null = notNullName();
						}
					}
				}

				// テーブルタイプの取得に成功した場合は、項目を追加する.
				if (type != null) {
					// A column whose attributes name no recognised type is not declared.
					buf.append(key.toLowerCase()).append(" ").append(type);
					if (unique != null) {
						buf.append(" ").append(unique);
					}
					if (not_null != null) {
						buf.append(" ").append(not_null);
					}

					// 次の行があるかも.
					next = true;
				}
			}

			// 終端に","が無い場合は、それを付加する.
			if (buf.toString().endsWith(",") == false) {
				buf.append(",");
			}

			// Primary-Keyを追加.
			if (primaryKey.size() > 0) {
				// The key always begins with id, followed by the key columns in HashSet iteration
				// order, which need not match configuration order; with no key columns it is id
				// alone.
				buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", section.toLowerCase() + "_pk")).append(
						"(");

				// PK-1.
				buf.append("id");

				// PK-2.
				Object[] vals = primaryKey.toArray();
				lenI = vals.length;
				for (i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}

				buf.append(")");
			} else {
				// 項目[id]がPrimaryKeyの場合は。
				buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", section.toLowerCase() + "_pk"));
				buf.append("(id)");
			}
			// When DaoSessionFactory does not use Java-side sequences, a section_id_seq sequence
			// running from 1 to Long.MAX_VALUE follows the table.
			buf.append(") ; \n");

			// Javaシーケンスじゃない場合.
			if (DaoSessionFactory.getInstance().isJavaSequence() == false) {
				// シーケンス作成.
				buf.append("create sequence ").append(section.toLowerCase()).append("_id_seq")
						.append(" increment 1 start 1 maxvalue ").append(Long.MAX_VALUE).append(" ; \n");
			}
		}
	}

	/**
	 * テーブル作成SQL［１テーブル分］を生成.
	 * 
	 * @param name
	 * @param config
	 * @return
	 */
	public String createTable(final String name, final Config config) {
		final StringBuilder buf = new StringBuilder();
		// Unlike createTable(Config), a section with no keys gives an empty string here rather
		// than null.
		createOneSection(buf, name, config);
		return buf.toString();
	}

	/**
	 * テーブル削除用SQL文を生成.
	 * 
	 * @param name
	 * @return
	 */
	public String dropTable(final String name) {
		final StringBuilder buf = new StringBuilder();
		// The name is used as given, without lower-casing.
		buf.append("drop table " + name);
		buf.append("; \n");
		return buf.toString();
	}

	/**
	 * ALTERコマンドでのcolumn追加のStringを生成.
	 * 
	 * @param table
	 * @param column
	 * @param config
	 * @return
	 */
	public String addColumn(final String table, final String column, final Config config) {
		// id と 型定義項目は除外.
		if ("id".equals(column.toLowerCase()) == true || TableUtil.isType(column) == true) {
			// An empty string, not null, marks a column that yields no statement, both here and
			// below when no type is found.
			return "";
		}

		// セクションを作成.
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table " + table + " add ");

		String type;
		String not_null;
		String unique;
		String[] one;

		// type/not_null/unique.
		type = null;
		not_null = null;
		unique = null;
		// １つの属性リストを取得.
		one = config.getAll(table, column);

		// 読み込んだ項目の１つ１つが、適切か否かを判別.
		int lenJ = one.length;
		int[] mode = new int[1];
		for (int j = 0; j < lenJ; j++) {
			String tmp = null;
			if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
				// テーブル項目の型を取得.
				type = tmp;
			} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
				// テーブル項目の固有の固定情報が発見された場合.
				switch (mode[0]) {
				case 1:
					not_null = tmp;
					break;
				case 2:
					unique = tmp;
					break;
				}
			} else {
				// Unlike createOneSection, index or key attributes here only add NOT NULL and
				// leave the primary key unchanged.
				if (TableUtil.isIndex(one[j]) == true || TableUtil.isKey(one[j]) == true) {
					not_null = notNullName();
				}
			}
		}

		// テーブルタイプが得られない場合はスキップ.
		if (type == null) {
			return "";
		}

		// テーブルタイプの取得に成功した場合は、項目を追加する.
		buf.append(column.toLowerCase()).append(" ").append(type);
		if (unique != null) {
			buf.append(" ").append(unique);
		}
		if (not_null != null) {
			buf.append(" ").append(not_null);
		}
		buf.append("; \n");

		return buf.toString();
	}

	/**
	 * ALTERコマンドでのcolumn削除のStringを生成.
	 * 
	 * @param table
	 * @param column
	 * @return
	 */
	public String dropColumn(final String table, final String column) {
		// id と 型定義項目は除外.
		if ("id".equals(column.toLowerCase()) == true || TableUtil.isType(column) == true) {
			// Skips id and type keys as addColumn does, returning an empty string.
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table " + table + " drop ").append(column);
		buf.append("; \n");
		return buf.toString();
	}

	/**
	 * ALTERコマンドでのprimary-key追加文を生成.
	 * 
	 * @param table
	 * @param config
	 * @return
	 */
	public String addPrimaryKey(final String table, final Config config) {
		// The key is rebuilt from every key or index column in the section, with the same id-first
		// layout and _pk name as createOneSection; a section with no keys returns an empty string.
		final Object[] keys = config.getKeys(table);
		if (keys != null && keys.length > 0) {
			final StringBuilder buf = new StringBuilder();
			buf.append("alter table " + table + " add ");

			final int len = keys.length;
			String key;
			HashSet<String> primaryKey = new HashSet<String>();
			String[] one;

			int lenI;
			int lenJ;

			int i;
			int j;

			for (i = 0; i < len; i++) {
				// １つのNameを取得.
				key = (String) keys[i];
				// NGの場合はスキップ.
				if ("id".equals(key.toLowerCase()) == true || TableUtil.isType(key) == true) {
					continue;
				}

				// １つの属性リストを取得.
				one = config.getAll(table, key);

				// 読み込んだ項目の１つ１つが、適切か否かを判別.
				lenJ = one.length;
				for (j = 0; j < lenJ; j++) {
					if (TableUtil.isIndex(one[j]) == true || TableUtil.isKey(one[j]) == true) {
						// index/key項目の場合.
						primaryKey.add(key.toLowerCase());
					}
				}
			}

			// Primary-Keyを追加.
			if (primaryKey.size() > 0) {
				buf.append(
						StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", table.toLowerCase() + "_pk")).append(
						"(");

				// PK-1.
				buf.append("id");

				// PK-2.
				Object[] vals = primaryKey.toArray();
				lenI = vals.length;
				for (i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}

				buf.append(")");
			} else {
				// 項目[id]がPrimaryKeyの場合は。
				buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", table.toLowerCase() + "_pk"));
				buf.append("(id)");
			}
			buf.append(" ; \n");

			return buf.toString();
		}
		return "";
	}

	/**
	 * ALTERコマンドでのprimary-key削除文を生成.
	 * 
	 * @param table
	 * @return
	 */
	public String dropPrimaryKey(final String table) {
		return "alter table " + table + " drop constraint " + table + "_pk" + "; \n";
	}

	/**
	 * シーケンス削除を生成.
	 * 
	 * @param table
	 * @return
	 */
	public String dropSequence(final String table) {
		final StringBuilder buf = new StringBuilder();
		// The table_id_seq name matches the sequence createOneSection creates when Java sequences
		// are off.
		buf.append("drop sequence " + table + "_id_seq");
		buf.append("; \n");
		return buf.toString();
	}

	/**
	 * Boolean-true名を取得.
	 * 
	 * @return
	 */
	public String getBooleanByTrue() {
		return "true";
	}

	/**
	 * Boolean-false名を取得.
	 * 
	 * @return
	 */
	public String getBooleanByFalse() {
		return "false";
	}

	/**
	 * UTF8文字を格納する場合の１文字分のサイズを設定.
	 * 
	 * @param size
	 * @return
	 */
	public int getUTF8CharSize(final int size) {
		// Reserves three bytes per character for UTF-8; e.g. 10 characters give 30.
		return size * 3;
	}

	/**
	 * ";"を取得.
	 * 
	 * @return
	 */
	public String getSemicolon() {
		return ";";
	}

	/**
	 * ID付きInsert文を生成する場合はtrue.
	 * 
	 * @return
	 */
	public boolean isInsertId() {
		return true;
	}

	/**
	 * 型に応じたデータ変換(PostgreSQLでは変換なし).
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public String convertTypeToData(final String type, final String value) {
		return value;
	}

}
