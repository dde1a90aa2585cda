/*
 * Compiles one script through a named JSR-223 engine and then evaluates that compiled form on each
 * call. The constructor fails unless the engine exists and is Compilable, and it keeps the source
 * text only when debug logging is on at that moment. execution fills the engine-scope bindings
 * first with the caller's params, then with fixed internal entries, then with the defaults stored
 * through putDefault. eval skips that setup and runs against the given context as it is. Both
 * paths register the script name with ApiManager before evaluating, and both rethrow every
 * exception unchanged.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.EndScript;
import org.seltanex.comet.httpd.engine.script.ExecutionScript;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;
import org.seltanex.manager.GlobalManager;

/**
 * スクリプト実行処理(JavaScript用).
 */
class ExecutionScriptImpl implements ExecutionScript {
	/** ログ. */
	private static final Log LOG = LogFactory.getLog(ExecutionScript.class);

	/** GlobalManagerのkeyId. */
	private static final String MANAGER = "_$$seltanex_comet_manager";

	/** putObjectのLOG項目名. */
	private static final String KEY_LOG = "log";

	/** ScriptEngineのputObject項目名. */
	private static final String ENGINE = "_$script$engine";

	/** スクリプトコンテキストのputObjectのKeyId. */
	private static final String CTX = "_$script$context";

	// スクリプト識別子.
	private String command = null;

	// コンパイル実体.
	private CompiledScript comp = null;

	// スクリプトタイプ.
	private int scriptDataType = -1;

	// スクリプト生成時の名前.
	private String scriptName = null;

	// debug時が有効.
	private String scriptData = null;

	// デフォルトパラメータ設定情報.
	private Map<String, Object> defaultParams = null;

	/**
	 * コンストラクタ.
	 *
	 */
	private ExecutionScriptImpl() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param command
	 *            スクリプト識別子が渡されます.
	 * @param scriptDataType
	 *            スクリプトタイプを設定します.
	 * @param name
	 *            スクリプト名が渡されます.
	 * @param script
	 *            スクリプトを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public ExecutionScriptImpl(String command, int scriptDataType, String name, String script) throws Exception {
		// The engine is looked up by name in ApiManager's shared ScriptEngineManager, so command
		// must be an engine name such as the "jss" that ModelScript passes.
		ScriptEngineManager manager = ApiManager.getInstance().getScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName(command);
		if (engine == null) {
			throw new IOException(new StringBuilder("指定スクリプト識別子[").append(command).append("]は存在しません").toString());
		} else if (!(engine instanceof Compilable)) {
			throw new IOException(
					new StringBuilder("指定スクリプト識別子[").append(command).append("]は、Compilableがサポートしていません").toString());
		}
		// スクリプト名セット.
		ApiManager.setScriptName(name);

		// スクリプトをコンパイル.
		Compilable compilable = (Compilable) engine;
		// Compilation runs before any field is assigned, so a syntax error throws out of the
		// constructor and no instance exists.
		this.comp = compilable.compile(script);

		this.command = command;
		this.scriptName = name;
		this.scriptDataType = scriptDataType;
		// The source is only kept when debug is on at construction time, because it is used only
		// for the debug error dump in eval and execution.
		if (LOG.isDebugEnabled()) {
			this.scriptData = script;
			LOG.debug(new StringBuilder(">> createScript:").append(this.scriptName).toString());
		}
	}

	/**
	 * ファイナライズ.
	 *
	 */
	@Override
	protected void finalize() throws Exception {
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param ctx
	 *            スクリプトコンテキストが渡されます.
	 * @return Object 実行結果のオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public Object eval(ScriptContext ctx) throws Exception {
		if (ctx == null) {
			throw new IllegalArgumentException("ScriptContextが未設定です");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder(">> eval[").append(this.scriptName).append("]").toString());
		}
		// The name is registered again on each call because the constructor, and other scripts
		// running since, may have set a different name.
		ApiManager.setScriptName(scriptName);
		try {
			return this.comp.eval(ctx);
		} catch (Exception e) {
			// Exceptions recognized by EndScript.isEndScript are rethrown without the source dump,
			// while any other exception is logged with the script text before it is rethrown.
			if (EndScript.isEndScript(e)) {
				throw e;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("## SCRIPT ERROR:").append(scriptName).append("\n<<<START>>>\n")
						.append(this.scriptData).append("\n<<<END>>>").toString(), e);
			}
			throw e;
		}
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param params
	 *            パラメータ設定情報が渡されます.
	 * @return Object 実行結果のオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public Object execution(Map<String, Object> params) throws Exception {
		return execution((ScriptContext) null, params);
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param ctx
	 *            スクリプトコンテキストが渡されます.
	 * @param params
	 *            パラメータ設定情報が渡されます.
	 * @return Object 実行結果のオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public Object execution(ScriptContext ctx, Map<String, Object> params) throws Exception {
		// コンテキスト設定.
		if (ctx == null) {
			// With no context given, a new RhinoSimpleScriptContext is created, and its
			// engine-scope bindings receive everything that follows.
			ctx = new RhinoSimpleScriptContext();
		}
		// コンテキスト内のBindingsを取得.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
		// ScriptContextにscriptParamsを設定.
		putParams(params, bindings);
		// ScriptContextにオブジェクト情報をセット.
		putObject(this.scriptDataType, this.command, this.scriptName, this.comp.getEngine(), this.defaultParams, ctx,
				bindings);

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder(">> execution[").append(this.scriptName).append("]").toString());
		}

		// This block is the same as in eval, but it runs after the bindings have been filled, so
		// the script sees params, internal entries and defaults.
		ApiManager.setScriptName(this.scriptName);
		try {
			return this.comp.eval(ctx);
		} catch (Exception e) {
			if (EndScript.isEndScript(e)) {
				throw e;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("## SCRIPT ERROR:").append(this.scriptName).append("\n<<<START>>>\n")
						.append(this.scriptData).append("\n<<<END>>>").toString(), e);
			}
			throw e;
		}
	}

	/**
	 * スクリプト識別子を取得.
	 *
	 * @return String スクリプト識別子が返されます.
	 */
	@Override
	public String getCommand() {
		return this.command;
	}

	/**
	 * スクリプトタイプを取得.
	 *
	 * @return int スクリプトタイプが返されます.
	 */
	@Override
	public int getScriptDataType() {
		return this.scriptDataType;
	}

	/**
	 * スクリプト名を取得.
	 *
	 * @return String スクリプト名が返されます.
	 */
	@Override
	public String getScriptName() {
		return this.scriptName;
	}

	/**
	 * デフォルトパラメータを設定.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            値を設定します.
	 */
	@Override
	public void putDefault(String key, Object value) {
		// A null key or a null value is silently ignored, and the map is only created on the first
		// valid put.
		if (key == null || value == null) {
			return;
		}
		if (this.defaultParams == null) {
			this.defaultParams = new HashMap<String, Object>();
		}
		// A repeated key replaces the earlier value, and the stored defaults apply only to
		// execution calls, never to eval.
		this.defaultParams.put(key, value);
	}

	/**
	 * ScriptContextにオブジェクト情報をセット.
	 *
	 * @param scriptDataType
	 *            スクリプトタイプが設定されます.
	 * @param command
	 *            スクリプト識別子が設定されます.
	 * @param name
	 *            scriptFileNameに設定された内容がここに設定されます.
	 * @param engine
	 *            ScriptEngineを設定します.
	 * @param defaultParams
	 *            デフォルトパラメータが格納されています.
	 * @param ctx
	 *            ScriptContextが渡されます.
	 * @param bindings
	 *            内包のBindingsが渡されます.
	 */
	private static final void putObject(int scriptDataType, String command, String name, ScriptEngine engine,
			Map<String, Object> defaultParams, ScriptContext ctx, Bindings bindings) {

		// 内部情報.
		bindings.put("_$current$name", name);
		// The numeric script type is stored in its string form as given by
		// ScriptManager.getTypeByString.
		bindings.put("__$detail$script", ScriptManager.getTypeByString(scriptDataType));

		// GlobalManagerを設定.
		bindings.put(MANAGER, GlobalManager.getInstance());

		// Apache Commons Log.
		bindings.put(KEY_LOG, LOG);

		// ScriptContext.
		bindings.put(CTX, ctx);
		// ScriptEngine.
		bindings.put(ENGINE, engine);

		// デフォルトパラメータ.
		if (defaultParams != null) {
			// Defaults are written last, so a default with the same key as a caller param or an
			// internal entry overwrites it. For example, a caller "log" param is first replaced by
			// LOG, and a default named "log" would then replace LOG.
			for (String key : defaultParams.keySet()) {
				bindings.put(key, defaultParams.get(key));
			}
		}
	}

	/**
	 * ScriptContextにパラメータ情報をセット.
	 *
	 * @param params
	 *            パラメータ情報が渡されます.
	 * @param bindings
	 *            内包のBindingsが渡されます.
	 */
	private static final void putParams(Map<String, Object> params, Bindings bindings) {
		// A null or empty params map adds nothing, so only the internal entries and the defaults
		// are bound.
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				bindings.put(key, params.get(key));
			}
		}
	}

}
