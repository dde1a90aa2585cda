/*
 * Recognizes the script _exit signal and reads its result. isEndScript looks for the marker text
 * in any message along an exception's cause chain. getEndByResult reads the result from the same
 * context's engine-scope bindings, unwrapping Rhino Wrapper objects and turning CharSequence
 * values into String.
 */
package org.seltanex.comet.httpd.engine.script;

import javax.script.ScriptContext;

import org.mozilla.javascript.Wrapper;

/**
 * スクリプト終了(_exit)の判別.
 * 
 * JSの_exit(value)は結果を"_$script$exit$result"に設定し、
 * 終了マーカー"_$script$exit$end"をthrowします.
 */
public final class EndScript {

	/** 終了マーカー. **/
	public static final String END_MARKER = "_$script$exit$end";

	/** 終了結果のバインディング名. **/
	public static final String END_RESULT = "_$script$exit$result";

	/**
	 * コンストラクタ.
	 */
	private EndScript() {
	}

	/**
	 * 例外が終了シグナルかチェック.
	 * 
	 * @param e
	 *            例外を設定します.
	 * @return boolean [true]の場合、_exitによる終了です.
	 */
	public static boolean isEndScript(Exception e) {
		// The marker may sit in a wrapped cause rather than the top message, so each level is
		// checked.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null && t.getMessage().indexOf(END_MARKER) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * _exitの結果を取得.
	 * 
	 * @param ctx
	 *            コンテキストを設定します.
	 * @return Object 結果が返されます.
	 */
	public static Object getEndByResult(ScriptContext ctx) {
		// A null context or an absent binding yields null.
		Object ret = ctx == null ? null : ctx.getBindings(ScriptContext.ENGINE_SCOPE).get(END_RESULT);
		if (ret instanceof Wrapper) {
			return ((Wrapper) ret).unwrap();
		} else if (ret instanceof CharSequence) {
			return ret.toString();
		}
		return ret;
	}
}
