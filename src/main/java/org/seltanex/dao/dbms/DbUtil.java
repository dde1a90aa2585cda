/*
 * Converts names between the camelCase Java form and the lower-case, underscore-separated DB form.
 * It also splits a delimited line into fields while keeping quoted fields whole, and rewrites a
 * where clause so that each model column name gets a "$" prefix. trimWhere takes its column names
 * from MetaFactory, either by model name or from a given MetaColumn, and the private character
 * tests decide where a name starts and ends.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.util.ArrayList;

/**
 * DB関連のユーティリティ.
 */
public class DbUtil {

	/**
	 * Java名称からDB名称に変換.<br>
	 * <br>
	 * 例）「columnName」→「column_name」.
	 *
	 * @param name
	 *            対象の名称を設定します.
	 * @return String 変換された名称が入ります.
	 */
	public static final String convertJavaNameByDBName(String name) {

		if (name == null) {
			return null;
		}
		if ((name = name.trim()).length() <= 0) {
			return null;
		}

		// 既に「_」処理がされている場合はそのまま返す
		// (大文字英字が存在している場合は、小文字処理をして返す).
		if (name.indexOf("_") != -1) {
			// A name that already contains "_" is taken as DB form: "USER_ID" becomes "user_id",
			// while "user_id" is returned unchanged.
			if (isBigAZ(name, 0)) {
				return name.toLowerCase();
			}
			return name;
		}

		final int len = name.length();
		StringBuilder buf = new StringBuilder();
		// The first character is copied without an underscore, so "ColumnName" gives "column_name"
		// rather than "_column_name".
		buf.append(name.charAt(0));
		for (int i = 1; i < len; i++) {
			char c = name.charAt(i);

			// 大文字の場合は「_」を付加.
			if (c >= 'A' && c <= 'Z') {
				// Each capital gets its own underscore, so "userID" becomes "user_i_d" after the
				// final lower-casing.
				buf.append("_");
			}

			buf.append(c);
		}
		return buf.toString().toLowerCase();
	}

	/**
	 * DB名称からJava名称に変換.<br>
	 * <br>
	 * 例）「column_name」→「columnName」.
	 *
	 * @param table
	 *            [true]の場合、主にテーブル名称として処理されます.
	 * @param name
	 *            対象の名称を設定します.
	 * @return String 変換された名称が入ります.
	 */
	public static final String convertDBNameByJavaName(boolean table,
			String name) {

		if (name == null) {
			return null;
		}
		if ((name = name.trim()).length() <= 0) {
			return null;
		}

		// Lower-casing first means only the underscores decide the capitals: "USER_NAME" and
		// "user_name" both give "userName".
		name = name.toLowerCase();

		final int len = name.length();
		StringBuilder buf = new StringBuilder();
		// The first character is kept even when it is "_", so "_id" stays "_id".
		buf.append(name.charAt(0));
		for (int i = 1; i < len; i++) {
			char c = name.charAt(i);
			// 次の値が_だったら.
			if (c == '_') {
				// An underscore before a lower-case letter becomes that letter in upper case, and
				// the letter is skipped. Otherwise the underscore is dropped and the next
				// character is handled normally, so "col_1" gives "col1" and a trailing "_"
				// disappears.
				if (i + 1 < len) {
					char cp = name.charAt(i + 1);
					// 小文字の場合.
					if (cp >= 'a' && cp <= 'z') {
						// 「_」の次の文字を大文字にして追加します.
						buf.append((char) ('A' + (cp - 'a')));
						i++;
					}
				}
			} else {
				buf.append(c);
			}
		}

		String ret = buf.toString();
		buf = null;
		// 主にテーブル名が渡された場合.
		if (table) {
			// For table names the first letter is also raised: "user_info" gives "UserInfo",
			// against "userInfo" for a column.
			char c = ret.charAt(0);
			if (c >= 'a' && c <= 'z') {
				buf = new StringBuilder();
				buf.append((char) ('A' + (c - 'a'))).append(
						ret.substring(1, ret.length()));
				ret = buf.toString();
			}
		}

		return ret;
	}

	/**
	 * CSV行の内容を、項目単分に分割.
	 *
	 * @param cote
	 *            [true]の場合(')で囲まれた項目を(")で囲み直し、
	 *            [false]の場合(")で囲まれた項目を(')で囲み直します.
	 * @param line
	 *            対象のCSV行を設定します.
	 * @param cutCode
	 *            対象の区切り文字列を設定します.
	 *            (nullの場合は[,]), (')または(")で囲った場合は分解されません.
	 * @return ArrayList<String> 項目単分に分解されたCSV行情報が入ります.
	 * @exception Exception
	 *                例外.
	 */
	public static final ArrayList<String> cutCsv(final boolean cote, String line, String cutCode)
			throws Exception {
		if (line == null || line.length() <= 0) {
			return new ArrayList<String>();
		}
		if (cutCode == null || cutCode.length() <= 0) {
			cutCode = ",";
		}
		ArrayList<String> tmp = new ArrayList<String>();
		int p = -1;
		int b = 0;
		int cutLen = cutCode.length();
		while (true) {
			// カットコードの位置を取得.
			p = line.indexOf(cutCode, b);
			if (p <= -1) {
				// With no delimiter anywhere the whole line is one field. Otherwise the rest after
				// the last delimiter is added only when it is non-empty, so "a," yields just
				// ["a"].
				if (b == 0) {
					tmp.add(line);
				} else if (line.length() > b) {
					tmp.add(line.substring(b));
				}
				break;
			}
			// [']または["]で囲っている場合.
			final char c = line.charAt(b);
			// A field that starts with a quote runs to the next matching quote, even across
			// delimiters: for "a,'b,c',d" this adds "'b,c'" and goes on at "d".
			if (c == '\'' || c == '"') {
				int x = line.indexOf(c, b + 1);
				if (x <= -1) {
					// 後(区切り)が存在しない.
					tmp.add(line.substring(b) + c);
					break;
				}
				tmp.add(line.substring(b, x + 1));
				b = x + 1 + cutLen;
				continue;
			}
			// Empty fields between adjacent delimiters are kept: "a,,b" gives ["a", "", "b"].
			tmp.add(line.substring(b, p));
			b = p + cutLen;
		}
		ArrayList<String> ret = new ArrayList<String>();
		final int len = tmp.size();
		for (int i = 0; i < len; i++) {
			String x = tmp.get(i);
			// Only fields of two or more characters that open and close with the other quote are
			// re-quoted. With cote true, "'b,c'" becomes "\"b,c\"", and unquoted fields pass
			// through.
			if (cote && x.length() > 1 && x.startsWith("'") && x.endsWith("'")) {
				ret.add("\"" + x.substring(1, x.length() - 1) + "\"");
			} else if (!cote && x.length() > 1 && x.startsWith("\"") && x.endsWith("\"")) {
				ret.add("'" + x.substring(1, x.length() - 1) + "'");
			} else {
				ret.add(x);
			}
		}
		tmp.clear();
		tmp = null;
		return ret;
	}

	/**
	 * Where文解析.
	 *
	 * @param where
	 *            where文を設定します.
	 * @param modelName
	 *            利用するテーブルモデルを設定します.
	 * @return String 変換されたWhere文が返されます.
	 */
	public static final String trimWhere(String where, String modelName)
			throws Exception {
		// convert is true, so a Java-style model name such as "userInfo" is looked up as table
		// "user_info".
		MetaColumn meta = MetaFactory.getInstance().getMetaColumn(true,
				modelName);
		if (meta == null) {
			throw new IOException("指定テーブル名[" + modelName
					+ "]のModelは存在しません");
		}
		return trimWhere(where, meta);
	}

	/**
	 * モデルのカラムを取得し、条件一致するカラムの前に「$」を付加したwhere文に変換.
	 *
	 * @param where
	 *            対象のwhere文を設定します.
	 * @param meta
	 *            利用しているモデル情報を設定します.
	 * @return String 変換されたWhere文が返されます.
	 */
	public static final String trimWhere(String where,
			MetaColumn meta) throws Exception {
		where = where.trim();
		// Every column is tried under both spellings from getColumnName(false, i) and
		// getColumnName(true, i). Each match is rewritten to "$" plus the getColumnName(false, i)
		// spelling.
		final int len = meta.size();
		for (int i = 0; i < len; i++) {
			String key = null;
			int j = 0;
			// 2種類のカラム名で同じことをする.
			for (; j < 2; j++) {
				if (j == 0) {
					key = meta.getColumnName(false, i);
				} else {
					key = meta.getColumnName(true, i);
				}
				final int keyLen = key.length();
				int p;
				// orderの場所を取得.
				int order;
				int b = 0;
				// Only text before the first lower-case "order by" is rewritten.
				order = where.indexOf("order by");
				while (true) {
					p = where.indexOf(key, b);
					if (p <= -1) {
						break;
					}
					// 対象のkeyの前が一致する場合にコンテンツ内の文字列を処理しないようにする
					if (p > 0
							&& (isUseChar(where.charAt(p - 1)) || isColumnSimbol(where
									.charAt(p - 1)))) {
						// A match preceded by a letter, digit, ".", "_", "$" or ":" is skipped.
						// This leaves "user.name", ":name" and an already-prefixed "$name" as they
						// are, so "name = :name" becomes "$name = :name".
						b = p + 1;
						continue;
					}
					// orderを越えた場合は処理しない.
					if (order != -1 && p >= order) {
						break;
					}
					// 対象のKeyの後ろに同じコンテンツが存在している場合.
					// 例：「createLinkDate」と「createLinkDateTime」の場合、
					// 前者が置き換わらないようにする.
					int e = p + keyLen;
					// A match followed by a name character is part of a longer name and is
					// skipped.
					if (e < where.length() && isUseChar(where.charAt(e))) {
						b = p + keyLen;
						continue;
					}
					if (j == 0) {
						where = where.substring(0, p) + "$" + key
								+ where.substring(p + keyLen);
					} else {
						where = where.substring(0, p) + "$"
								+ meta.getColumnName(false, i)
								+ where.substring(p + keyLen);
					}
					// Resumes past the inserted "$" and the key length, so the rewritten text is
					// not matched again.
					b = p + keyLen + 1;
				}
			}
		}
		return where;
	}

	/**
	 * 文字列のoffset位置から、大文字英字が存在しているか.
	 *
	 * @param str
	 *            対象の文字列を設定します.
	 * @param offset
	 *            対象のoffset位置を設定します.
	 * @return boolean [true]の場合、大文字英字が存在しています.
	 */
	private static final boolean isBigAZ(String str, int offset) {
		final int len = str.length();
		for (int i = offset; i < len; i++) {
			char c = str.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				return true;
			}
		}
		return false;
	}

	/**
	 * 対象が使用できる文字の場合.
	 *
	 * @param it
	 *            対象のキャラクタを設定します.
	 * @return boolean [true]の場合、使用可能です.
	 */
	private static final boolean isUseChar(char it) {
		// Name characters are ASCII letters and digits plus "." and "_". Anything else, such as a
		// space, quote or operator, ends a name.
		if (it >= 'a' && it <= 'z' || it >= 'A' && it <= 'Z'
				|| it >= '0' && it <= '9' || it == '.' || it == '_') {
			return true;
		}
		return false;
	}

	/**
	 * コラムシンボルの場合.
	 *
	 * @param it
	 *            対象のキャラクタを設定します.
	 * @return boolean [true]の場合、コラムシンボルです.
	 */
	private static final boolean isColumnSimbol(char it) {
		if (it == '$' || it == ':') {
			return true;
		}
		return false;
	}
}
