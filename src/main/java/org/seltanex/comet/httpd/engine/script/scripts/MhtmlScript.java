/*
 * Turns an HTML page with embedded <% code %> and <%= expression %> blocks into a JavaScript
 * program and keeps it as the executable script. init must run first, since readScript uses the
 * fileName, path and currentDirectory it sets. readScript reads the file and lets PageCache take a
 * cache directive off the first line. It then converts the markup with toScript and resolves
 * includes. With caching on, it wraps the output in a buffer that is stored in the page cache and
 * printed. Finally it prepends the default importPackage lines and compiles the text into an
 * ExecutionScriptImpl.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.ExecutionScript;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;

/**
 * mhtmlスクリプト.
 * 
 * HTMLの中に &lt;% スクリプト %&gt; と &lt;%= 式 %&gt; を記述します.
 * 1行目に @cache@=秒 がある場合は、出力をページキャッシュします.
 */
public class MhtmlScript extends AbstractScript {

	/** ページキャッシュ出力用変数名. **/
	private static final String CACHE_BUF = "_$mhtml$cache";

	/** 現在のディレクトリ. **/
	protected String currentDirectory = null;

	/**
	 * コンストラクタ.
	 */
	protected MhtmlScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            拡張子付きのスクリプトパスをセット(例:/a/index.mhtml).
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public MhtmlScript(String name, String currentDirectory) throws Exception {
		// The parameter is trimmed first, so both the stored directory and the "application/" base
		// built from it use the same form.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		init("Mhtml", name, currentDirectory, currentDirectory + "application/");
	}

	/**
	 * 初期化.
	 *
	 * @param type
	 *            スクリプトタイプ名をセット.
	 * @param name
	 *            拡張子付きのスクリプトパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @param baseDirectory
	 *            ファイルのあるディレクトリをセット.
	 * @throws Exception
	 */
	protected void init(String type, String name, String currentDirectory, String baseDirectory) throws Exception {
		// A null or blank name gives a 404, as does a missing file below; the trimmed name is what
		// is kept as path.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(404, type + "の指定パスは不正です");
		}
		// A leading slash is dropped before joining, e.g. base "d/application/" with
		// "/a/index.mhtml" gives "d/application/a/index.mhtml".
		String fileName = baseDirectory + (name.startsWith("/") ? name.substring(1) : name);
		if (!FileUtil.isFileExists(fileName)) {
			throw new HttpdStateException(404, "対象" + type + "ファイル[" + name + "]は存在しません");
		}
		// Fields are set only after both checks pass, so a failed init leaves them as they were.
		this.type = type;
		this.path = name;
		this.fileName = fileName;
		this.currentDirectory = currentDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_HTML;
	}

	/** {@inheritDoc} */
	@Override
	protected String addHeaderScript() throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String addFooterScript() throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void readScript() throws Exception {
		String s = FileUtil.getFileByString(fileName, "UTF8");
		// A null file text clears the compiled script and sets the update time to -1 instead of
		// throwing.
		if (s == null) {
			executionScript.set(null);
			updateTime.set(-1L);
			return;
		}
		// キャッシュ指定を解析(1行目).
		String[] sc = new String[] { s };
		// The text goes in a one-element array so analysisCacheMode can hand back the content in
		// sc[0]; a result of 0 or more turns caching on.
		long cacheTime = PageCache.getInstance().analysisCacheMode(sc);
		// The generated JavaScript, not the raw HTML, is passed to directInclude with the current
		// directory.
		s = ReadScriptPlus.directInclude(currentDirectory, toScript(sc[0], cacheTime >= 0));
		// The wrapper calls a variable named PageCache.OUTPUT_METHOD, which is bound to a
		// CacheOutput only under the same cacheTime test further down, so the two tests must stay
		// in step.
		if (cacheTime >= 0) {
			// 出力内容をページキャッシュに登録して出力.
			s = new StringBuilder("var ").append(CACHE_BUF).append("=\"\"; ").append(s)
				.append("\n").append(PageCache.OUTPUT_METHOD).append(".set(").append(CACHE_BUF).append(");\n")
				.append("httpPrint(").append(CACHE_BUF).append(");\n").toString();
		}
		StringBuilder buf = new StringBuilder();
		// Package imports go first, and their id is saved in packageId along with the compiled
		// script.
		int pid = JsDef.pushDefaultPackage(buf);
		ReadScriptPlus.addMHTML(buf, s, path);
		s = buf.toString();
		// The text before convert is kept as the source; only the converted text is compiled.
		srcScript.set(new SrcScript(s));
		s = ReadScriptPlus.convert(true, s);
		ExecutionScript exec = new ExecutionScriptImpl("jss", getScriptType(), getPath(), s);
		if (cacheTime >= 0) {
			// "/a/index.mhtml"は"/a/"、"/a/x.mhtml"は"/a/x"で登録.
			exec.putDefault(PageCache.OUTPUT_METHOD, new CacheOutput(
				path.endsWith("/index" + ScriptManager.SCRIPT_HTML_PLUS) ? path : ScriptManager.trimScriptPath(path), cacheTime));
		}
		executionScript.set(exec);
		updateTime.set(FileUtil.getLastTime(fileName));
		packageId.set(pid);
	}

	/**
	 * HTML内容をスクリプトに変換.
	 *
	 * @param html
	 *            HTML内容を設定します.
	 * @param cache
	 *            [true]の場合、出力をキャッシュ用変数に追加します.
	 * @return String 変換されたスクリプトが返されます.
	 */
	protected static final String toScript(String html, boolean cache) {
		StringBuilder buf = new StringBuilder();
		// Literal text and <%= %> expressions share this prefix, closed by ");", so output goes
		// either to httpPrint or onto the cache buffer.
		String out = cache ? CACHE_BUF + "+=(" : "httpPrint(";
		int b = 0;
		int len = html.length();
		// 先に入れた改行の数(後の文字列の改行で詰める).
		int lf = 0;
		while (b < len) {
			// With no further <%, the rest of the page is treated as plain text.
			int p = html.indexOf("<%", b);
			if (p == -1) {
				p = len;
			}
			// 文字列部分を出力.
			if (p > b) {
				String text = html.substring(b, p);
				buf.append(out).append(quote(text)).append(");");
				// 行番号を合わせる.
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == '\n') {
						if (lf > 0) {
							lf--;
						} else {
							buf.append("\n");
						}
					}
				}
			}
			if (p >= len) {
				break;
			}
			// A missing %> makes the block run to the end of the page, and the b update then ends
			// the loop.
			int e = html.indexOf("%>", p + 2);
			if (e == -1) {
				e = len;
			}
			// <%= x %> becomes httpPrint(x);. The p + 2 < len check sends a page ending in "<%" to
			// the code branch as an empty block.
			if (p + 2 < len && html.charAt(p + 2) == '=') {
				// 式の出力.
				buf.append(out).append(html.substring(p + 3, e)).append(");");
			} else {
				String code = html.substring(p + 2, e);
				// Example: <% if (a) { %> ends in { and needs no newline, while <% x = 1 %> lacks
				// a ; and gets one, which raises lf by 1.
				String last = code.substring(code.lastIndexOf('\n') + 1);
				String tail = code.trim();
				buf.append(code);
				// 行末のコメント、;の無い文、インクルードが後の出力を取り込まないよう改行する.
				if (last.indexOf("//") != -1 || last.indexOf("@include") != -1
					|| !(tail.endsWith(";") || tail.endsWith("{"))) {
					buf.append("\n");
					lf++;
				}
			}
			// Moves past the two characters of %>.
			b = e + 2;
		}
		return buf.toString();
	}

	/**
	 * JavaScript文字列に変換.
	 *
	 * @param s
	 *            対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	private static final String quote(String s) {
		// Quotes, apostrophes, backslashes and slashes become \x escapes, and line breaks become
		// \n or \r, so the text stays one double-quoted line. The line count is then set only by
		// the newlines toScript adds.
		StringBuilder buf = new StringBuilder("\"");
		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				buf.append("\\x5c");
				break;
			case '\"':
				buf.append("\\x22");
				break;
			case '\'':
				buf.append("\\x27");
				break;
			case '/':
				buf.append("\\x2f");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\u2028':
			case '\u2029':
				buf.append("\\u").append(Integer.toHexString(c));
				break;
			default:
				buf.append(c);
			}
		}
		return buf.append("\"").toString();
	}

	/**
	 * ページキャッシュ出力先.
	 */
	public static final class CacheOutput {
		/** URL. **/
		private final String url;

		/** キャッシュ秒. **/
		private final long time;

		/**
		 * コンストラクタ.
		 *
		 * @param url
		 *            URLを設定します.
		 * @param time
		 *            キャッシュ秒を設定します.
		 */
		CacheOutput(String url, long time) {
			this.url = url;
			this.time = time;
		}

		/**
		 * 出力内容をページキャッシュに登録.
		 *
		 * @param cache
		 *            出力内容を設定します.
		 * @throws Exception
		 */
		public void set(String cache) throws Exception {
			// Empty or null output is not stored.
			if (cache != null && cache.length() > 0) {
				PageCache.getInstance().set(url, time, cache);
			}
		}
	}
}
