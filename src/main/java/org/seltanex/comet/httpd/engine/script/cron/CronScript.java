/*
 * Runs a cron JavaScript file through the shared script engine. execution turns the given name
 * into a file name ending in Cron.ms, and executionScript resolves that name under ./cron/, reads
 * the file as UTF-8 and evaluates it with the bindings that putBindings builds. A BaseModel is
 * bound into the script. After evaluation its transaction is committed on success or rolled back
 * on failure, but only if it reports isCreate. The script-cache manager is started before
 * evaluation and exited in the finally block, so each started run is closed even when the script
 * throws.
 */
package org.seltanex.comet.httpd.engine.script.cron;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * Cronイベント機能.
 *
 */
public class CronScript {
	/** ログ定義. **/
	private static final Log LOG = LogFactory.getLog(CronScript.class);

	protected static final String ENGINE_NAME = "js";

	/** 詳細タイプ名. **/
	protected static final String DETAIL_NAME = "cron";

	/** クーロンの後方のスクリプトに固定的に追加する固定文字列. **/
	protected static final String CRON_NAME = "Cron";

	///////////////////////////////////////////////////
	// プライベートコンストラクタ.
	private CronScript() {
	}

	/**
	 * スクリプト実行.
	 *
	 * @param script
	 *            実行するスクリプトファイルを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void execution(String script) throws Exception {
		// The name is trimmed first, so a name of only spaces is rejected like null.
		if (script == null || (script = script.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Strips ".ms" and then "Cron" so that all forms lead to one file name: "daily",
		// "daily.ms", "dailyCron" and "dailyCron.ms" all become "dailyCron.ms".
		if (script.endsWith(".ms")) {
			script = script.substring(0, script.length() - ".ms".length());
		}
		if (script.endsWith("Cron")) {
			script = script.substring(0, script.length() - "Cron".length());
		}
		// The boolean from executionScript is not used, so a missing or unreadable file ends the
		// call without error.
		executionScript(getScriptEngine(), script + CRON_NAME + ".ms");
	}

	// スクリプトをEval実行.
	private static final boolean executionScript(ScriptEngine engine, String script) throws Exception {
		// スクリプト名が有効かチェック.
		if (script == null || (script = script.trim()).length() <= 0) {
			return false;
		} else {
			// One leading slash or backslash is dropped and the remaining backslashes become
			// slashes before "/cron/" is prefixed. For example, "\\sub\\xCron.ms" becomes
			// "/cron/sub/xCron.ms".
			if (script.startsWith("/") || script.startsWith("\\")) {
				script = script.substring(1);
			}
			script = StringUtil.changeString(script, "\\", "/");
			script = "/cron/" + script;
		}
		// The "." prefix makes the path relative, so FileUtil resolves "./cron/..." into a full
		// path.
		String path = FileUtil.getFullPath("." + script);
		if (!FileUtil.isFileExists(path) || !FileUtil.isRead(path)) {
			// ファイルが存在しない場合は処理しない.
			return false;
		}

		// 指定スクリプトデータを取得.
		final String code = FileUtil.getFileByString(path, "UTF8");

		// The script name is registered before evaluation, in its normalized "/cron/..." form.
		ApiManager.setScriptName(script);
		BaseModel baseModel = null;
		// エラーフラグ.
		boolean errorFlag = false;
		// コミットエラー.
		Exception commitError = null;
		try {
			// コンテキストを生成.
			ScriptContext ctx = new RhinoSimpleScriptContext();

			// スクリプトキャッシュを管理マネージャ経由でスタートさせる.
			CacheScriptManager.getInstance().script();

			// バインドを生成.
			Bindings bindings = putBindings(ctx);

			// BaseModelを生成.
			baseModel = new BaseModelImpl();
			// These three entries expose the model, the context and the engine to the script under
			// fixed names, on top of the entries that putBindings adds.
			bindings.put("_$script$base_model", baseModel);
			bindings.put("_$script$context", ctx);
			bindings.put("_$script$engine", engine);

			// javascriptのEvalを実行.
			engine.eval(code, bindings);
		} catch (Exception e) {
			errorFlag = true;
			throw e;
		} finally {
			// baseModelが実行された場合は、対象のトランザクション処理を発行する.
			if (baseModel != null && baseModel.isCreate()) {
				// Rollback failures are swallowed so that the script's own exception is the one that
				// propagates; a commit failure is thrown once exitScript has run.
				try {
					// errorFlag is set only in the catch block, so reaching here without it means
					// eval completed normally and the model's work is committed.
					if (errorFlag) {
						baseModel.rollback();
					} else {
						baseModel.commit();
					}
				} catch (Exception e) {
					if (!errorFlag) {
						commitError = e;
					}
				}
			}
			// スクリプトキャッシュを管理マネージャ経由で終了させる.
			CacheScriptManager.getInstance().exitScript();
			if (commitError != null) {
				throw commitError;
			}
		}
		return true;
	}

	// ScriptEngineを取得.
	private static final ScriptEngine getScriptEngine() throws Exception {
		return ApiManager.getInstance().getScriptEngine();
	}

	// コンテキストへバインド設定.
	private static final Bindings putBindings(ScriptContext ctx) throws Exception {
		// Uses the context's engine-scope bindings, so the entries added here and in
		// executionScript are all visible to the evaluated code.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);

		// 実行タイプ.
		bindings.put("_$current$name", "cron"); // 管理マネージャーから処理が実行されている.
		bindings.put("__$type$script", "script"); // スクリプトから処理されている.
		bindings.put("__$detail$script", DETAIL_NAME); // 詳細タイプ.

		// GlobalManager.
		bindings.put("_$$seltanex_comet_manager", GlobalManager.getInstance());

		// ログ.
		bindings.put("log", LOG);

		return bindings;
	}
}
