/*
 * Runs the startup or shutdown scripts listed under the "script" key of the IniFile's "startup"
 * section. Each entry gets "Startup.ms" or "Shutdown.ms" appended, is resolved under "./startup/",
 * and is evaluated on the ApiManager engine with the one set of bindings from CacheScriptManager.
 * Shutdown walks the list in reverse order. Each script gets a fresh BaseModelImpl, which is
 * committed or rolled back afterwards, and then CacheScriptManager.exitScript is called.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * 『startup』に定義されたスクリプトの実行をします.
 *
 */
public class StartupScript {
	private static final Log LOG =
		LogFactory.getLog(StartupScript.class);

	// エンジン名称.
	protected static final String ENGINE_NAME = "js";

	// 格納キャッシュスクリプト名称.
	protected static final String CACHE_NAME = "startup";

	// ディテール名.
	protected static final String DETAIL_NAME = "startup";

	// スタートアップ実行スクリプト名.
	protected static final String STARTUP_NAME = "Startup.ms";

	// シャットダウン実行スクリプト名.
	protected static final String SHUTDOWN_NAME = "Shutdown.ms";

	private StartupScript() {}

	/**
	 * 起動IniFileに定義された、スタートアップスクリプトの実行をします.
	 *
	 * @param ini
	 * @throws Exception
	 */
	public static void startup(IniFile ini) throws Exception {
		executionStartup(true, ini);
	}

	/**
	 * 起動IniFileに定義された、シャットダウンスクリプトの実行をします.
	 *
	 * @param ini
	 * @throws Exception
	 */
	public static void shutdown(IniFile ini) throws Exception {
		executionStartup(false, ini);
	}

	/**
	 * スタートアップの実行.
	 *
	 * @param mode
	 * @param ini
	 * @throws Exception
	 */
	private static final void executionStartup(boolean mode, IniFile ini) throws Exception {
		// With no entries it returns before the engine or bindings are fetched.
		final int len = ini.size("startup", "script");
		if(len <= 0) {
			return;
		}
		try {
			ScriptEngine engine = getScriptEngine();
			Bindings bindings = getBindings();
			for(int i = 0; i < len; i ++) {
				String scriptName = null;
				if(mode) {
					scriptName = ini.get("startup", "script", i);
				} else {
					// Reverse order; example with len 3: i=0,1,2 reads entries 2,1,0.
					scriptName = ini.get("startup", "script", len - (i + 1));
				}
				// Blank entries are skipped without logging.
				if(scriptName != null && (scriptName = scriptName.trim()).length() > 0) {
					if(mode) {
						scriptName = scriptName + STARTUP_NAME;
					} else {
						scriptName = scriptName + SHUTDOWN_NAME;
					}
					LOG.info("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - 開始");
					// false means the file is missing or unreadable and only logs a warning; an
					// exception instead stops the remaining scripts and is rethrown.
					if(!executionScript(engine, bindings, scriptName)) {
						LOG.warn("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - [NG]");
					} else {
						LOG.info("## [" + getExecName(mode) + "] - (" + scriptName + ")を実行 - [OK]");
					}
				}
			}
			LOG.info("## [" + getExecName(mode) + "] - 正常終了");
		} catch(Exception e) {
			LOG.info("## [" + getExecName(mode) + "] - 異常終了", e);
			throw e;
		}
	}

	/**
	 * 指定スクリプトの読み込みを行います.
	 *
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private static final boolean executionScript(ScriptEngine engine, Bindings bindings, String name)
		throws Exception {
		if(name == null || (name = name.trim()).length() <= 0) {
			return false;
		}
		// Example: "\\a\\b" loses its leading separator, becomes "a/b", then "/startup/a/b", and
		// resolves as "./startup/a/b".
		if(name.startsWith("/") ||
			name.startsWith("\\")) {
			name = name.substring(1);
		}
		name = StringUtil.changeString(name, "\\", "/");
		name = "/startup/" + name;
		// scriptを取得.
		String file = FileUtil.getFullPath("." + name);
		if(FileUtil.isFileExists(file) == false ||
			FileUtil.isRead(file) == false) {
			return false;
		}
		String script = FileUtil.getFileByString(file, "UTF8");
		ApiManager.setScriptName(name);
		// スクリプトを実行.
		BaseModel baseModel = null;
		boolean errorFlag = false;
		Exception commitError = null;
		try {
			baseModel = new BaseModelImpl();
			// The context uses the same bindings as its engine scope and is also put into them, so
			// the script can reach it.
			final ScriptContext ctx = new RhinoSimpleScriptContext();
			ctx.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			bindings.put("_$script$base_model", baseModel);
			bindings.put("_$script$context", ctx);
			bindings.put("_$script$engine",  engine);
			engine.eval(script, bindings);
		} catch(Exception e) {
			errorFlag = true;
			throw e;
		} finally {
			// Removed so that the next script in the loop never sees this script's base model.
			bindings.remove("_$script$base_model");
			// Commits on success and rolls back on exception, only when isCreate reports true.
			// Rollback errors are ignored so the script's own exception propagates; a commit
			// error is thrown after the local state is cleared.
			if(baseModel != null && baseModel.isCreate()) {
				try {
					if(errorFlag) {
						baseModel.rollback();
					} else {
						baseModel.commit();
					}
				} catch(Exception e1) {
					if(!errorFlag) {
						commitError = e1;
					}
				}
			}
			// ローカルを破棄.
			CacheScriptManager.getInstance().exitScript();
			// The commit error is thrown only after exitScript has run.
			if(commitError != null) {
				throw commitError;
			}
		}
		return true;
	}

	/**
	 * ScriptEngineを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	private static final ScriptEngine getScriptEngine()
		throws Exception {
		// ScriptEngineを取得します.
		return ApiManager.getInstance().getScriptEngine();
	}

	/**
	 * Bindingsを取得します.
	 *
	 * @return
	 * @throws Exception
	 */
	private static final Bindings getBindings()
		throws Exception {
		// These bindings are reused by every script in one run, so the keys are set once here.
		Bindings bindings = CacheScriptManager.getInstance().getBindings();
		bindings.put("_$current$name", CACHE_NAME);
		bindings.put("__$type$script", "script");
		bindings.put("__$detail$script", DETAIL_NAME);
		bindings.put("_$$seltanex_comet_manager", GlobalManager.getInstance());
		bindings.put("log", LOG);
		return bindings;
	}

	/**
	 * 実行名取得.
	 *
	 * @param mode
	 * @return
	 */
	private static final String getExecName(boolean mode) {
		return (mode ? "startup" : "shutdown");
	}
}
