package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.js.InitJS;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * スクリプトの情報取得・変換.
 */
public class ReadScriptPlus {
	private ReadScriptPlus() {
	}

	/** キャッシュ対応exitメソッド. **/
	private static final String[] CACHE_BY_EXIT = new String[] { "catch", "{", "_isExitTo();" };

	/** ディレクトインクルード文. **/
	private static final String DIRECT_INCLUDE = "@include";

	/**
	 * スクリプト取得.
	 * 
	 * @param comment
	 *            取得時、コメントアウトをカットさせる場合は、[true]
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return String 変換後のスクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String convert(boolean comment, String script) throws Exception {

		// Null or blank input returns "".
		if (script == null || (script = script.trim()).length() <= 0) {
			return "";
		}
		if (comment) {
			// コメントを削除.
			script = cutComment(script);
		}

		// cache対応メソッドを変換.
		script = add(script, CACHE_BY_EXIT[0], CACHE_BY_EXIT[1], CACHE_BY_EXIT[2]);

		return script;
	}

	/**
	 * コメントカット.
	 * 
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return String 抽出されたスクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	protected static final String cutComment(String script) throws Exception {
		char c;
		if (script == null || (script = script.trim()).length() <= 0) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		int len = script.length();
		// cote holds the opening quote character while inside a string, and -1 outside one.
		// Comment markers inside strings are kept.
		int cote = -1;
		int commentType = -1;
		for (int i = 0; i < len; i++) {
			c = script.charAt(i);
			// クォーテーション判別.
			if (cote != -1) {
				// エスケープ文字は次の文字と一緒に出力.
				if (c == '\\' && i + 1 < len) {
					buf.append(c).append(script.charAt(++i));
					continue;
				}
				// 閉じ判定.
				if (c == cote) {
					cote = -1;
				}
				buf.append(c);
			} else if (commentType != -1) {
				// コメント終了.
				if (commentType == 1) {
					// A line comment ends at the line break, which is kept; a "\r\n" pair is kept
					// together.
					if (c == '\n' || c == '\r') {
						if (c == '\r') {
							if (len > i + 1 && script.charAt(i + 1) == '\n') {
								i++;
								buf.append("\r\n");
							} else {
								buf.append(c);
							}
						} else {
							buf.append(c);
						}
						commentType = -1;
					}
				} else if (commentType == 2) {
					if (c == '*' && len > i + 1 && script.charAt(i + 1) == '/') {
						i++;
						commentType = -1;
					}
				}
			} else {
				// スラッシュの場合.
				if (c == '/') {
					// A '/' as the last character is kept.
					if (len <= i + 1) {
						buf.append(c);
						continue;
					}
					// コメント開始.
					char c2 = script.charAt(i + 1);
					if (c2 == '*') {
						commentType = 2;
					} else if (c2 == '/') {
						commentType = 1;
					} else {
						// A slash not followed by '*' or '/' is copied: a division, or the start of a
						// regex literal (after an operator or bracket), which is then kept like a string.
						if (isRegexStart(buf)) {
							cote = c;
						}
						buf.append(c);
					}
				} else {
					// クォーテーション判別.
					if (c == '\'' || c == '"') {
						cote = c;
					}
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * 出力済みの内容から、次の'/'が正規表現リテラルの開始かチェック.
	 * 
	 * @param buf
	 *            出力済みの内容.
	 * @return boolean [true]の場合、正規表現リテラルの開始です.
	 */
	private static final boolean isRegexStart(StringBuffer buf) {
		int p = buf.length() - 1;
		while (p >= 0 && Character.isWhitespace(buf.charAt(p))) {
			p--;
		}
		return p < 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(buf.charAt(p)) != -1;
	}

	/**
	 * 指定文字列の検出後に文字列を付与.
	 * 
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @param main
	 *            対象の文字列が渡されます.
	 * @param sub
	 *            対象の文字列がヒットした後に次に一致しているチェックする文字列が渡されます.
	 * @param inc
	 *            mainがヒットして次のsubまで検出した場合、そのヒットした文字列に対して この文字列が付与されて返されます.
	 * @return String 抽出されたスクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	private static final String add(String script, String main, String sub, String inc) throws Exception {
		char c;
		if (script == null || (script = script.trim()).length() <= 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		int len = script.length();
		int cote = -1;
		int startPos = -1;
		boolean target = false;
		// With the arguments from convert, "_isExitTo();" is inserted right after the first "{"
		// that follows each "catch" outside quotes. For example, "catch(e){x}" becomes
		// "catch(e){_isExitTo();x}". main must be a whole word: "catchCount" does not match.
		char[] mainChars = main.toCharArray();
		char[] subChars = null;

		if (sub != null && sub.length() > 0) {
			subChars = sub.toCharArray();
		}

		int bef = -1;
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				bef = script.charAt(i - 1);
			}
			c = script.charAt(i);
			// クォーテーション判別.
			if (cote != -1) {
				// エスケープ文字は次の文字と一緒に出力.
				if (c == '\\' && i + 1 < len) {
					buf.append(c).append(script.charAt(++i));
					continue;
				}
				// 閉じ判定.
				if (c == cote) {
					cote = -1;
				}
				buf.append(c);
				// Quoted text resets any partial match, so a match never spans a string.
				startPos = -1;
			} else {
				// 検出対象があり、メインの検出をしている場合.
				if (target) {
					// サブの項目が無い場合.
					if (subChars == null) {
						// Without sub, inc is inserted right after main, before the next
						// character.
						buf.append(inc);
						buf.append(c);
						startPos = -1;
						target = false;
						continue;
					}
					// クォーテーション判別.
					if (c == '\'' || c == '"') {
						cote = c;
						buf.append(c);
						startPos = -1;
						continue;
					}
					// サブチェック.
					if (startPos == -1) {
						// A one-character sub such as "{" completes as soon as it is seen.
						if (subChars[0] == c) {
							startPos = 1;
							if (startPos >= subChars.length) {
								buf.append(c);
								buf.append(inc);
								startPos = -1;
								target = false;
								continue;
							}
						}
					} else {
						if (subChars[startPos] == c) {
							startPos++;
							if (startPos >= subChars.length) {
								buf.append(c);
								buf.append(inc);
								startPos = -1;
								target = false;
								continue;
							}
						} else {
							startPos = -1;
						}
					}
					buf.append(c);
				} else {
					// クォーテーション判別(正規表現リテラルも文字列扱い).
					if (c == '\'' || c == '"' || (c == '/' && isRegexStart(buf))) {
						cote = c;
						buf.append(c);
						startPos = -1;
						continue;
					}
					// メインチェック.
					if (startPos == -1) {
						if (mainChars[0] == c && (bef == -1 || !Character.isJavaIdentifierPart((char) bef))) {
							startPos = 1;
							if (startPos >= mainChars.length) {
								startPos = -1;
								target = true;
							}
						}
					} else {
						if (mainChars[startPos] == c) {
							startPos++;
							if (startPos >= mainChars.length) {
								startPos = -1;
								target = i + 1 >= len || !Character.isJavaIdentifierPart(script.charAt(i + 1));
							}
						} else {
							startPos = -1;
						}
					}
					// The characters of main are copied unchanged; only inc is added.
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * スクリプトに送信タイプを付与.
	 * 
	 * @param buf
	 *            構築対象のビルダーが渡されます.
	 * @param script
	 *            スクリプトが渡されます.
	 * @param path
	 *            application/からの相対パスを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public static final void addMHTML(StringBuilder buf, String script, String path) throws Exception {
		// Order: the last-page variable, the content type, the InitJS text, the page script, and
		// finally an _exit("exit-script") call.
		// ページの1行目と同じ行に置き、行番号をファイルと合わせる.
		buf.append("_$script$lastMHTML").append("=\"").append(path).append("\"; ");
		buf.append("setContentType(").append("\"").append("text/html; charset=utf-8")
				.append("\");").append(" ");
		buf.append(InitJS.getInstance().get());
		buf.append(script);
		buf.append("_exit(").append("\"").append("exit-script").append("\")").append(" ;")
				.append("\n");
	}

	/**
	 * ダイレクトインクルード文に対する処理.
	 * 
	 * output {@include("test/hoge.mhtml");}
	 * 
	 * @param currentDir
	 *            カレントディレクトリが設定されます.
	 * @param script
	 *            スクリプトが渡されます.
	 * @return String 処理されたスクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String directInclude(String currentDir, String script) throws Exception {
		if (currentDir == null || (currentDir = currentDir.trim()).length() <= 0 || script == null
				|| script.length() <= 0) {
			// The script is returned unchanged when either argument is empty or no @include is
			// found.
			return script;
		}
		// ディレクトインクルード対象が存在していない場合.
		int p;
		int b = 0;

		p = StringUtil.indexToNotCote(script, DIRECT_INCLUDE, b);
		if (p <= -1) {
			return script;
		}

		String inner;
		String name;
		int cst;
		int ced;
		int ed;
		int eed;
		int incLen = DIRECT_INCLUDE.length();
		StringBuilder buf = new StringBuilder();
		for (int i = 0;; i++) {
			// 次のインクルード文が無い場合は残りを追記して終了.
			if (i != 0 && (p = StringUtil.indexToNotCote(script, DIRECT_INCLUDE, b)) <= -1) {
				buf.append(script.substring(b));
				break;
			}
			// カッコを調べる.
			cst = StringUtil.indexToNotCote(script, "(", p);
			if (cst <= -1) {
				// With no "(" the bare "@include" text is dropped and scanning resumes after it.
				buf.append(script.substring(b, p));
				b = p + incLen;
				continue;
			}
			// カッコの終端を取得.
			ced = StringUtil.indexParAndCote(script, '(', ')', p);
			if (ced <= -1) {
				buf.append(script.substring(b, p));
				b = p + incLen;
				continue;
			}
			// 終端を取得;
			ed = StringUtil.indexToNotCote(script, ";", ced);
			eed = StringUtil.indexToNotCote(script, "\n", ced);

			// どっちが終端なの？
			if (ed <= -1 || (eed != -1 && ed > eed)) {
				// The statement ends at the ';' after ')', or at the next newline when no ';'
				// comes before it. If neither is found, it runs to the end of the script.
				ed = eed;
			}
			// そしたら終端はドコよ？
			if (ed <= -1) {
				// もう適当に最後まで(最後の文字を終端とする).
				ed = script.length() - 1;
			}

			// ここで名前を取得.
			name = StringUtil.trim(script.substring(cst + 1, ced));

			// 存在しない場合.
			if (name == null || name.length() <= 0) {
				buf.append(script.substring(b, p));
				// With an empty name, the whole statement including its terminator is dropped, and
				// nothing is inserted.
				b = ed + 1;
				continue;
			}
			// クォーテーションで囲まれているか調べる.
			if (StringUtil.isCote(name) == false) {
				buf.append(script.substring(b, p));
				b = ed + 1;
				continue;
			}
			// クォーテーションを抽出.
			name = StringUtil.cutCote(name);

			// インクルードファイルを読み込む.
			inner = getInnerFile(currentDir, name);
			if (inner == null) {
				buf.append(script.substring(b, p));
				b = ed + 1;
				continue;
			}

			// バッファに追記.
			buf.append(script.substring(b, p));
			// The file text replaces the statement, and the terminating ';' or newline is
			// consumed.
			buf.append(inner);
			if ((b = ed + 1) >= script.length()) {
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 指定されたファイルをscriptとして取得.
	 * 
	 * path項目は、application/よりのパスで設定して下さい.
	 * 
	 * @param currentDirectory
	 *            カレントディレクトリを設定します.
	 * @param path
	 *            application/からの相対パスを設定します.
	 * @return String スクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String getInnerFile(String currentDirectory, String path) throws Exception {
		// ファイル名を作成.
		if (!path.endsWith(".ms") && !path.endsWith(".mhtml")) {
			// For example, "test/hoge" is looked up as currentDirectory +
			// "application/test/hoge.ms"; a leading "/" is removed first.
			path += ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		String fileName = currentDirectory + "application/"
				+ (path.startsWith("/") ? path.substring(1, path.length()) : path);
		if (!FileUtil.isFileExists(fileName)) {
			// A missing file yields null, so the caller drops the include statement.
			return null;
		}
		// インクルードファイルを読み込む.
		String script = FileUtil.getFileByString(fileName, "UTF8");
		if (script == null) {
			return null;
		}

		// キャッシュ指定がある場合は、その行を除去したスクリプトを使う.
		String[] sc = new String[] { script };
		long tm = PageCache.getInstance().analysisCacheMode(sc);
		// The cache line is removed only when a positive time is found; with 0 or -1 the original
		// text is kept.
		if (tm > 0) {
			script = sc[0];
		}
		sc = null;
		// .mhtmlはHTMLを出力するスクリプトに変換.
		return path.endsWith(".mhtml") ? MhtmlScript.toScript(script, false) : script;
	}

}
