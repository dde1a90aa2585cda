/*
 * Loads a fixed set of JavaScript API resources into one script engine when constructed, and
 * serves their sources by "*"-prefixed name. Before the scripts run it creates a MasterCache and a
 * synchronized shared map, registers both in GlobalManager and exposes them, together with the
 * GlobalManager instance, through the external bindings. Scripts are evaluated in array order in
 * one context, so definitions from earlier scripts are present when later ones run. Afterwards the
 * local map gathered by ApiManager becomes the core API map, the external bindings are cleared,
 * and local data is removed even if loading fails.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.dao.MasterCache;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.manager.GlobalManager;

/**
 * コアAPI.
 *
 */
class CoreApiManager {

	/** ログ出力. */
	private static final Log LOG = LogFactory.getLog(CoreApiManager.class);

	/** ScriptEngine名. */
	protected static final String ENGINE_NAME = "js";

	// 読み込むスクリプト一覧.
	private static final String[] LIST = new String[] {

			// 基本用.
			"org/seltanex/comet/httpd/engine/script/js/default.js",
			// ログ.
			"org/seltanex/comet/httpd/engine/script/js/log.js",
			// エクセプション.
			"org/seltanex/comet/httpd/engine/script/js/exception.js",
			// ファイルIO.
			"org/seltanex/comet/httpd/engine/script/js/io.js",
			// ファイルリスト.
			"org/seltanex/comet/httpd/engine/script/js/file_list.js",
			// HTML.
			"org/seltanex/comet/httpd/engine/script/js/html.js",
			// バリデータ.
			"org/seltanex/comet/httpd/engine/script/js/validate.js",
			// タグ.
			"org/seltanex/comet/httpd/engine/script/js/tag.js",
			// MasterDB.
			"org/seltanex/comet/httpd/engine/script/js/master_cache.js",
			// レコード.
			"org/seltanex/comet/httpd/engine/script/js/record.js",
			// BaseModel.
			"org/seltanex/comet/httpd/engine/script/js/base_model.js",
			// image.
			"org/seltanex/comet/httpd/engine/script/js/image.js",
			// MDBM.
			"org/seltanex/comet/httpd/engine/script/js/mdbm.js",
			// HTTPクライアント.
			"org/seltanex/comet/httpd/engine/script/js/http_client.js",
			// メール.
			"org/seltanex/comet/httpd/engine/script/js/mail.js",
			// テンプレート.
			"org/seltanex/comet/httpd/engine/script/js/template.js",
			// リモート.
			"org/seltanex/comet/httpd/engine/script/js/rpc.js",
			// ユーティリティ関連.
			"org/seltanex/comet/httpd/engine/script/js/utils.js",
			// マルチ処理用.
			"org/seltanex/comet/httpd/engine/script/js/mttml.js",
			// 起動.
			"org/seltanex/comet/httpd/engine/script/js/startup.js", };

	// 読み込むスクリプト名一覧.
	private static final String[] LIST_NAME = new String[] { "*base_script",
			"*log", "*exception", "*io", "*file_list", "*html", "*validate",
			"*tag", "*master_cache", "*record", "*base_model", "*image",
			"*mdbm", "*http_client", "*mail", "*template", "*rpc", "*utils",
			"*mttml", "*startup"};

	// 名前ヘッダ.
	private static final String HEAD = "*";

	// ソーススクリプト情報格納.
	private HashMap<String, SrcScript> srcScripts = null;

	// 同期オブジェクト.
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 *
	 * @throws Exception
	 */
	public CoreApiManager() throws Exception {
		// A load failure is logged and rethrown, so the manager is never created half-loaded.
		try {
			loadScripts();
		} catch (Exception e) {
			LOG.error("## [coreApi] loadScriptError", e);
			throw e;
		}
	}

	/**
	 * スクリプト情報を取得.
	 *
	 * @param path
	 * @return
	 */
	public SrcScript getSrcScript(String path) {
		// Names without the "*" prefix return null without touching the map.
		if (!isCache(path)) {
			return null;
		}
		// The map is read under the same lock object held by this instance.
		synchronized (sync) {
			if (srcScripts != null) {
				return srcScripts.get(path);
			}
			return null;
		}
	}

	/**
	 * このキャッシュスクリプトが操作に存在するか検出.
	 *
	 * @param path
	 * @return
	 */
	public boolean isCache(String path) {
		// Only the prefix is checked, so any trimmed name starting with "*" counts as cached here,
		// even one with no entry in the map.
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else if (path.startsWith(CoreApiManager.HEAD)) {
			return true;
		}
		return false;
	}

	/**
	 * スクリプトの読み込み.
	 *
	 * @throws Exception
	 */
	private void loadScripts() throws Exception {
		ScriptContext ctx = null;
		// LIST and LIST_NAME are parallel arrays; index i of each describes the same script, so
		// both must keep the same length and order.
		final int len = LIST.length;
		try {

			// データベースキャッシュをオープン.
			MasterCache masterCache = new MasterCache();

			// 共有メモリ.
			Map<String, Object> shared = Collections
					.synchronizedMap(new HashMap<String, Object>());

			// Registered before any script runs, and the same objects are put into the bindings
			// below, so scripts and Java code share one instance of each.
			GlobalManager.getInstance().put("MASTER_DB_CACHE_MANAGER",
					masterCache);
			GlobalManager.getInstance().put("SHARED_MEMORY_MANAGER",
					shared);

			ScriptEngine engine;

			// BINDINGSをセットアップ.
			Bindings bindings = ExternalBindings.getInstance();
			bindings.put("_$script$context", "");
			bindings.put("_$$seltanex_comet_manager",
					GlobalManager.getInstance());

			bindings.put("_$cachedb$params", masterCache);
			bindings.put("_$shared$params", shared);

			// 新しいGlobal.
			engine = ApiManager
					.getInstance().getScriptEngine();

			ctx = new SimpleScriptContext();
			// The external bindings become the engine scope, which is how the entries put above
			// reach the evaluated scripts.
			ctx.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			engine.setContext(ctx);

			// スクリプトを読み込み実行.
			srcScripts = new HashMap<String, SrcScript>();
			for (int i = 0; i < len; i++) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder(">read[coreApi] - ")
							.append(LIST_NAME[i]).toString());
				}

				// The source is recorded under its "*" name before evaluation, so getSrcScript can
				// later return the exact text that was run.
				final String script = ScriptDef
						.getScriptByResource(LIST[i]);

				// ソーススクリプトを登録.
				srcScripts.put(LIST_NAME[i], new SrcScript(script));

				// The "*" name is set as the engine's file name for each script, so evaluation
				// errors point at the API script by that name.
				engine.put("javax.script.filename", LIST_NAME[i]);

				// スクリプト実行.
				engine.eval(script);

			}

			// LocalManagerを取得.
			Map<String, Object> coreApi = ApiManager.getLocal();

			// Bindingsを削除.
			bindings.clear();

			// コアCoreApiMapを登録.
			ApiManager.getInstance().setCoreApiMap(coreApi);

			if (LOG.isDebugEnabled()) {
				LOG.debug("** coreApi-cacheを読み込み");
			}

		} catch (Exception e) {
			// The exception reaches the constructor, which logs it and rethrows it; the finally
			// block below still removes the local data.
			throw e;
		} finally {
			// ローカル情報を削除.
			ApiManager.removeLocal();
		}
	}

}
