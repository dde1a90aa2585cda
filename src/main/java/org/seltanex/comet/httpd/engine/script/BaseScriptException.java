/*
 * Wraps a script engine ScriptException and rebuilds a readable error location from it.
 * getErrorScriptInfo first asks CacheScriptManager: when it holds the name, the combined-script
 * line is mapped to a file position prefixed with that script's directory. Otherwise the source
 * comes from the application factory, and the result is that position (or "name:line") followed by
 * the trimmed source line when one exists.
 */
package org.seltanex.comet.httpd.engine.script;

import javax.script.ScriptException;

import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.manager.GlobalManager;

/**
 * スクリプト実行エラー.
 */
public class BaseScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	/** スクリプト例外. **/
	private final ScriptException scriptException;

	/**
	 * コンストラクタ.
	 * 
	 * @param e
	 *            スクリプト例外を設定します.
	 */
	public BaseScriptException(ScriptException e) {
		super(e.getMessage(), e);
		this.scriptException = e;
	}

	/**
	 * スクリプト例外を取得.
	 * 
	 * @return ScriptException スクリプト例外が返されます.
	 */
	public ScriptException getScriptException() {
		return scriptException;
	}

	/**
	 * エラー箇所のスクリプト情報を取得.
	 * 
	 * @return String "ファイル名:行番号"とその行の内容が返されます. 不明な場合はnull.
	 */
	public String getErrorScriptInfo() {
		String name = scriptException.getFileName();
		int line = scriptException.getLineNumber();
		// Without a file name or a positive line there is nothing to locate, so null is returned.
		if (name == null || line <= 0) {
			return null;
		}
		SrcScript src = null;
		String pos = null;
		try {
			CacheScriptManager cm = CacheScriptManager.getInstance();
			if (cm != null && cm.isCache(name)) {
				src = cm.getSrcScript(name);
				pos = src == null ? null : src.getPosition(line);
				if (pos != null) {
					pos = cm.getDirectory(name) + pos;
				}
			} else {
				Object f = GlobalManager.getValue("WEBAPP_FACTORY");
				if (f instanceof ApplicationScriptFactory) {
					Script s = ((ApplicationScriptFactory) f).getApplication(name);
					src = s == null ? null : s.getSrcScript();
				}
			}
		} catch (Exception e) {
			// A lookup failure only drops the source text; a position already found is kept.
			src = null;
		}
		StringBuilder buf = new StringBuilder(pos != null ? pos : (name + ":" + line));
		String text = src == null ? null : src.getLine(line);
		if (text != null) {
			buf.append(" : ").append(text.trim());
		}
		return buf.toString();
	}
}
