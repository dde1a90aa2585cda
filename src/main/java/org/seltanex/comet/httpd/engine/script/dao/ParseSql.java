/*
 * Splits a SQL string into tokens: words (letters, digits, '_' and '.'), quoted literals including
 * their quotes, runs of other symbols, and variables that start with ':' or '$'. The other static
 * methods all work on that token list. srcSQL joins the tokens with single spaces, turns each
 * variable into a name through DbUtil and maps && and || to and/or. getValues and isValues find
 * the variables.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.ArrayList;

import org.seltanex.dao.dbms.DbUtil;

/**
 * SQLパーサー.
 */
public class ParseSql {
	private ParseSql() {
	}

	// 値ヘッダー定義.
	private static final char[] VALUE_HEAD = { ':', '$' };

	// 使用文字.
	private static final int USE_NON = -1;
	private static final int USE_STRING = 1;
	private static final int USE_OTHER = 2;

	/**
	 * SQLパーサー.
	 *
	 * @param s
	 *            対象のSQL文字列をセット.
	 * @return ArrayList [String] SQLの項目単位で解析された結果が出力されます.
	 */
	public static final ArrayList<String> parseSQL(String s) throws Exception {
		if (s == null || (s = s.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int len = s.length();
		// cote holds the open quote character, or -1 outside a literal. st is the start index of
		// the pending token, or -1 if there is none. before is the kind of the pending token.
		int cote = -1;
		int st = -1;
		char c;
		int before = USE_NON;
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if (cote != -1) {
				// A doubled quote is skipped by i++, so 'it''s' stays one token.
				if (cote == c && i + 1 < len && s.charAt(i + 1) == c) {
					// 2つ続く引用符はリテラル内の引用符なので継続.
					i++;
				} else if (cote == c) {
					// The closing quote is included through i + 1, so 'ab' yields the token
					// "'ab'".
					cote = -1;
					if (st != -1) {
						ret.add(s.substring(st, (i + 1)));
						st = -1;
					}
					before = USE_NON;
				}
			} else if (c == '\'' || c == '\"') {
				// An opening quote ends any pending token, so x'a' gives "x" and "'a'".
				if (st != -1) {
					ret.add(s.substring(st, i));
					st = -1;
				}
				cote = c;
				st = i;
				before = USE_NON;
			} else if (c == '\r' || c == '\n' || c == ' ' || c == '\t' || c == '　') {
				// Whitespace, including the full-width space, ends the pending token.
				if (st != -1) {
					ret.add(s.substring(st, i));
					st = -1;
				}
				before = USE_NON;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.') {
				// While before is USE_STRING nothing happens, so the word grows. Because '.'
				// counts as a word character, t.col stays one token.
				if (before == USE_NON) {
					st = i;
					before = USE_STRING;
				} else if (before != USE_STRING) {
					if (st != -1) {
						ret.add(s.substring(st, i));
					}
					st = i;
					before = USE_STRING;
				}
			} else {
				// A variable head always starts a new token, even inside a word, so "a:b" gives
				// "a" and ":b". Because before then becomes USE_STRING, the following name
				// characters join it, as in ":id".
				if (isValue(c)) {
					if (before == USE_STRING) {
						if (st != -1) {
							ret.add(s.substring(st, i));
						}
						st = i;
						before = USE_STRING;
					} else if (before == USE_NON) {
						if (st != -1) {
							ret.add(s.substring(st, i));
						}
						st = i;
						before = USE_STRING;
					} else if (before != USE_STRING) {
						if (st != -1) {
							ret.add(s.substring(st, i));
						}
						st = i;
						before = USE_STRING;
					}
				} else {
					// Symbols start a new token only after a word or a break. While before is
					// USE_OTHER the run grows, so "a>=1" gives "a", ">=", "1".
					if (before == USE_STRING) {
						if (st != -1) {
							ret.add(s.substring(st, i));
						}
						st = i;
						before = USE_OTHER;
					} else if (before == USE_NON) {
						if (st != -1) {
							ret.add(s.substring(st, i));
						}
						st = i;
						before = USE_OTHER;
					}
				}
			}
		}
		// Flushes the last token, which is still pending when the string ends.
		if (st != -1) {
			ret.add(s.substring(st, s.length()));
		}
		return ret;
	}

	/**
	 * 分解されたアイテムを元のSQLとして変換.
	 *
	 * @param parse
	 *            対象のArrayList [String] 項目内容をセット.
	 * @return String [String] SQLが出力されます.
	 */
	public static final String srcSQL(final ArrayList<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int len = parse.size();
		StringBuilder buf = new StringBuilder();
		String code;
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(" ");
			}
			code = parse.get(i);
			if (isValue(code)) {
				// The variable is written without its head character, converted by
				// DbUtil.convertJavaNameByDBName.
				buf.append(DbUtil.convertJavaNameByDBName(code.substring(1)));
			} else if ("&&".equals(code)) {
				buf.append("and");
			} else if ("||".equals(code)) {
				buf.append("or");
			} else {
				buf.append(code);
			}
		}
		String ret = buf.toString();
		buf = null;
		// Only one trailing ';' is removed. A separate ';' token leaves a trailing space, so
		// "select 1;" gives "select 1 ".
		if (ret.endsWith(";")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * 変数リストを取得.
	 *
	 * @param parse
	 *            対象のArrayList [String] 項目内容をセット.
	 * @return ArrayList [String] 変数のリスト情報が返されます.
	 */
	public static final ArrayList<String> getValues(final ArrayList<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		ArrayList<String> ret = new ArrayList<String>();
		int len = parse.size();
		String code;
		for (int i = 0; i < len; i++) {
			code = parse.get(i);
			if (isValue(code)) {
				// The head character is dropped, so ":id" adds "id". When nothing matches, the
				// method returns null, not an empty list.
				ret.add(code.substring(1, code.length()));
			}
		}
		if (ret.size() > 0) {
			return ret;
		}
		return null;
	}

	/**
	 * SQLの中で変数が使用されているかチェック.
	 *
	 * @param parse
	 *            対象のArrayList [String] 項目内容をセット.
	 * @return boolean [true]の場合、変数が使用されています.
	 */
	public static final boolean isValues(final ArrayList<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int len = parse.size();
		String code;
		for (int i = 0; i < len; i++) {
			code = parse.get(i);
			if (isValue(code)) {
				return true;
			}
		}
		return false;
	}

	// 指定値が変数の開始文字の場合trueを返却.
	private static final boolean isValue(char c) {
		int len = VALUE_HEAD.length;
		for (int i = 0; i < len; i++) {
			if (c == VALUE_HEAD[i]) {
				return true;
			}
		}
		return false;
	}

	// 指定文字列が変数の場合trueを返却.
	private static final boolean isValue(String code) {
		// A token counts as a variable only when the head is followed by a letter, digit or '_',
		// so ":" alone or "::" does not.
		if (isValue(code.charAt(0)) && code.length() > 1) {
			char c = code.charAt(1);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				return true;
			}
		}
		return false;
	}

}
