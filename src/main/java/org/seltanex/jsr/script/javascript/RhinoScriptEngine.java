/*
 * Runs JavaScript through Rhino behind the javax.script interfaces. Each compile or eval turns
 * source into a Rhino Script named by ApiManager. exec runs that Script against RhinoScope's
 * shared scope after installing the caller's ScriptContext for the thread, so top-level names
 * resolve through that context's bindings. Every path enters Rhino through enter, which applies
 * the same settings, and exits in a finally block. Results become plain Java values and Rhino
 * errors become ScriptException.
 */
package org.seltanex.jsr.script.javascript;

import java.io.IOException;
import java.io.Reader;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.seltanex.jsr.script.api.ApiManager;

/**
 * Rhinoスクリプトエンジン("jss").
 * 
 * コンパイル済みスクリプトはスレッド間で共有でき、実行毎にRhinoコンテキストに入ります.
 * スクリプト名はApiManager.getScriptName()が使われます.
 */
public class RhinoScriptEngine extends AbstractScriptEngine implements Compilable {

	/** 名前未設定時のスクリプト名. **/
	private static final String NO_NAME = "<jss>";

	/** Java文字列・数値をJSの値のまま渡すラップファクトリ. **/
	private static final WrapFactory WRAP = new WrapFactory();
	static {
		// With primitive wrapping off, Java strings, numbers and booleans reach scripts as
		// JavaScript primitives instead of wrapped Java objects.
		WRAP.setJavaPrimitiveWrap(false);
	}

	/** ファクトリ. **/
	private final ScriptEngineFactory factory;

	/**
	 * コンストラクタ.
	 * 
	 * @param factory
	 *            ファクトリ.
	 */
	RhinoScriptEngine(ScriptEngineFactory factory) {
		this.factory = factory;
	}

	/**
	 * Rhinoコンテキストに入る.
	 * 
	 * @return Context コンテキストが返されます.
	 */
	static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		// Optimization level -1 makes Rhino interpret scripts instead of generating Java classes.
		cx.setOptimizationLevel(-1);
		cx.setWrapFactory(WRAP);
		return cx;
	}

	/**
	 * 実行結果をJavaオブジェクトに変換.
	 * 
	 * @param o
	 *            実行結果.
	 * @return Object 変換結果が返されます.
	 */
	static Object toJava(Object o) {
		// Undefined and null both map to null, Wrapper results are unwrapped to the Java object
		// inside, and a concatenated ConsString becomes an ordinary String.
		if (o == null || o instanceof Undefined) {
			return null;
		} else if (o instanceof Wrapper) {
			return ((Wrapper) o).unwrap();
		} else if (o instanceof ConsString) {
			return o.toString();
		}
		return o;
	}

	/**
	 * 実行結果を表示用文字列に変換.
	 * 
	 * @param o
	 *            実行結果.
	 * @return String 文字列が返されます.
	 */
	public static String _convertString(Object o) {
		o = toJava(o);
		if (o == null) {
			return "null";
		} else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			// Whole doubles below 1e15 in magnitude print without a fraction: 3.0 gives "3", 2.5
			// gives "2.5", and 1e15 stays "1.0E15". NaN fails the rint comparison and infinity is
			// excluded, so both print through String.valueOf.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return String.valueOf(d);
		} else if (o instanceof Scriptable) {
			// Context.toString on a script object may run its JavaScript toString, which needs an
			// entered Context.
			enter();
			try {
				return Context.toString(o);
			} finally {
				Context.exit();
			}
		}
		return String.valueOf(o);
	}

	/**
	 * 名前付きでコンパイル.
	 * 
	 * @param script
	 *            スクリプト.
	 * @return Script コンパイル結果が返されます.
	 * @throws ScriptException
	 *             例外.
	 */
	private static Script compileScript(String script) throws ScriptException {
		String name = ApiManager.getScriptName();
		Context cx = enter();
		try {
			return cx.compileString(script, name == null ? NO_NAME : name, 1, null);
		} catch (RhinoException re) {
			throw toScriptException(re);
		} finally {
			Context.exit();
		}
	}

	/**
	 * コンテキストを指定して実行.
	 * 
	 * @param script
	 *            コンパイル結果.
	 * @param ctx
	 *            コンテキスト.
	 * @return Object 実行結果が返されます.
	 * @throws ScriptException
	 *             例外.
	 */
	private static Object exec(Script script, ScriptContext ctx) throws ScriptException {
		Context cx = enter();
		// The ScriptContext is installed after entering Rhino and removed before exiting it, and
		// the previous one comes back so a nested run keeps the outer context.
		ScriptContext before = RhinoScope.enter(ctx);
		try {
			return toJava(script.exec(cx, RhinoScope.getScope()));
		} catch (RhinoException re) {
			throw toScriptException(re);
		} finally {
			RhinoScope.exit(before);
			Context.exit();
		}
	}

	// ScriptExceptionに変換.
	private static ScriptException toScriptException(RhinoException re) {
		// The original Rhino exception is kept as the cause.
		ScriptException ret = new ScriptException(re.details(), re.sourceName(), re.lineNumber());
		ret.initCause(re);
		return ret;
	}

	/** コンパイル. **/
	@Override
	public CompiledScript compile(String script) throws ScriptException {
		// Compilation happens once here, and each eval of the returned object reruns the same
		// Script through exec with the context it is given.
		final Script sc = compileScript(script);
		return new CompiledScript() {
			/** 実行. **/
			@Override
			public Object eval(ScriptContext ctx) throws ScriptException {
				return exec(sc, ctx);
			}

			/** エンジンを取得. **/
			@Override
			public ScriptEngine getEngine() {
				return RhinoScriptEngine.this;
			}
		};
	}

	/** コンパイル. **/
	@Override
	public CompiledScript compile(Reader script) throws ScriptException {
		return compile(read(script));
	}

	/** 実行. **/
	@Override
	public Object eval(String script, ScriptContext ctx) throws ScriptException {
		// Unlike compile, this recompiles the source on every call.
		return exec(compileScript(script), ctx);
	}

	/** 実行. **/
	@Override
	public Object eval(Reader reader, ScriptContext ctx) throws ScriptException {
		return eval(read(reader), ctx);
	}

	/** バインディングを生成. **/
	@Override
	public Bindings createBindings() {
		return new SimpleBindings();
	}

	/** ファクトリを取得. **/
	@Override
	public ScriptEngineFactory getFactory() {
		return factory;
	}

	// Readerの内容を読み込み.
	private static String read(Reader r) throws ScriptException {
		try {
			StringBuilder buf = new StringBuilder();
			char[] b = new char[4096];
			int len;
			// Reading stops at the first non-positive count, which includes end of stream, and the
			// whole input is held in memory.
			while ((len = r.read(b)) > 0) {
				buf.append(b, 0, len);
			}
			return buf.toString();
		} catch (IOException e) {
			throw new ScriptException(e);
		}
	}
}
