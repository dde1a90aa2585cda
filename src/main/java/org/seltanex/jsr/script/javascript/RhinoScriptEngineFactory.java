/*
 * Describes the engine to javax.script discovery and creates a new RhinoScriptEngine on each
 * getScriptEngine call. getParameter answers the standard keys from the same getters and returns
 * null for any other key. The helper methods build JavaScript source for print calls, method calls
 * and statement lists.
 */
package org.seltanex.jsr.script.javascript;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.mozilla.javascript.Context;
import org.seltanex.jsr.script.api.ApiManager;

/**
 * "jss"スクリプトエンジンファクトリ.
 */
public class RhinoScriptEngineFactory implements ScriptEngineFactory {

	/** エンジン名. **/
	private static final String ENGINE_NAME = "seltanex jss (rhino)";

	/** 識別名. **/
	private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(ApiManager.ENGINE_NAME));

	/** 拡張子. **/
	private static final List<String> EXTENSIONS = Collections.unmodifiableList(Arrays.asList("ms", "js"));

	/** MIME. **/
	private static final List<String> MIME = Collections.unmodifiableList(Arrays.asList("application/javascript"));

	/** エンジン名を取得. **/
	@Override
	public String getEngineName() {
		return ENGINE_NAME;
	}

	/** エンジンのバージョンを取得. **/
	@Override
	public String getEngineVersion() {
		// A plain Context is entered only to read Rhino's version string, without the settings
		// RhinoScriptEngine applies.
		Context cx = Context.enter();
		try {
			return cx.getImplementationVersion();
		} finally {
			Context.exit();
		}
	}

	/** 拡張子を取得. **/
	@Override
	public List<String> getExtensions() {
		return EXTENSIONS;
	}

	/** MIMEを取得. **/
	@Override
	public List<String> getMimeTypes() {
		return MIME;
	}

	/** 識別名を取得. **/
	@Override
	public List<String> getNames() {
		return NAMES;
	}

	/** 言語名を取得. **/
	@Override
	public String getLanguageName() {
		return "ECMAScript";
	}

	/** 言語のバージョンを取得. **/
	@Override
	public String getLanguageVersion() {
		return "ES6";
	}

	/** パラメータを取得. **/
	@Override
	public Object getParameter(String key) {
		if (ScriptEngine.ENGINE.equals(key)) {
			return getEngineName();
		} else if (ScriptEngine.ENGINE_VERSION.equals(key)) {
			return getEngineVersion();
		} else if (ScriptEngine.NAME.equals(key)) {
			return NAMES.get(0);
		} else if (ScriptEngine.LANGUAGE.equals(key)) {
			return getLanguageName();
		} else if (ScriptEngine.LANGUAGE_VERSION.equals(key)) {
			return getLanguageVersion();
		}
		return null;
	}

	/** メソッド呼び出しの構文を取得. **/
	@Override
	public String getMethodCallSyntax(String obj, String m, String... args) {
		// Arguments are joined with commas and no spaces: obj "a", method "f" and args "x","y"
		// give a.f(x,y).
		return obj + "." + m + "(" + String.join(",", args) + ")";
	}

	/** 出力文を取得. **/
	@Override
	public String getOutputStatement(String toDisplay) {
		// Backslashes are doubled before quotes are escaped, because the other order would also
		// double the backslashes added for quotes. Input a"b\c gives print("a\"b\\c").
		return "print(\"" + toDisplay.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
	}

	/** プログラムを取得. **/
	@Override
	public String getProgram(String... statements) {
		// Every statement, the last included, ends with a semicolon and newline: a and b give
		// "a;\nb;\n".
		return String.join(";\n", statements) + ";\n";
	}

	/** スクリプトエンジンを生成. **/
	@Override
	public ScriptEngine getScriptEngine() {
		return new RhinoScriptEngine(this);
	}
}
