/*
 * Holds one shared manager, created by init and registered in GlobalManager under
 * "SCRIPT_CACHE_MANAGER", that groups the core, model and lib API managers. Before each script
 * run, script installs the external bindings into a context after the model and lib managers are
 * prepared, and exitScript clears ApiManager local data afterwards. Name lookups are trimmed and
 * lowercased, then tried against the core, model and lib managers in that order.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Iterator;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.ObjectArray;

/**
 * キャッシュスクリプトマネージャ.
 *
 * この中からdaoやスクリプトキャッシュを呼び出す.
 *
 */
public class CacheScriptManager {

	/** CoreApiManager. **/
	private CoreApiManager coreApiManager = null;

	/** ModelApiManager. **/
	private ModelApiManager modelApiManager = null;

	/** LibApiManager. **/
	private LibApiManager libApiManager = null;

	// CacheScriptManagerオブジェクト.
	private static CacheScriptManager thisObject = null;

	/**
	 * 初期化.
	 *
	 */
	public static final void init() throws Exception {
		// Each call builds a new manager and replaces both the static reference and the
		// GlobalManager entry.
		thisObject = new CacheScriptManager();
		GlobalManager.getInstance().put("SCRIPT_CACHE_MANAGER",
				thisObject);
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return
	 */
	public static final CacheScriptManager getInstance() {
		// Returns null until init has run.
		return thisObject;
	}

	// コンストラクタ.
	private CacheScriptManager() throws Exception {
		// Building the core manager loads and evaluates the core scripts, so a load failure
		// propagates out of init.
		coreApiManager = new CoreApiManager();
		modelApiManager = new ModelApiManager();
		libApiManager = new LibApiManager();
	}

	/**
	 * ファイナライズ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 *
	 */
	protected void destroy() {
		coreApiManager = null;
		modelApiManager = null;
		libApiManager = null;
	}

	/**
	 * スクリプトAPIの再読み込み.
	 *
	 */
	public void reload() throws Exception {
		// Only the model and lib APIs are reloaded; the core scripts loaded at construction are
		// kept.
		modelApiManager.reload();
		libApiManager.reload();
	}

	/**
	 * スクリプトAPIの再読み込み.
	 *
	 * @param name
	 *            "model" or "lib" or "" を設定します.
	 *            これ以外はreload()と同じ動き.
	 */
	public void reload(String name) throws Exception {
		// Null, blank and unknown names reload both; for example " MODEL " is trimmed and
		// lowercased to "model" and reloads only the model API.
		if (name == null || (name = name.trim()).length() <= 0) {
			reload();
		} else {
			name = name.toLowerCase();
			if ("model".equals(name)) {
				modelApiManager.reload();
			} else if ("lib".equals(name)) {
				libApiManager.reload();
			} else {
				reload();
			}
		}
	}

	/**
	 * 初期化のバインディング情報を取得.
	 *
	 * @return Bindings バインディング情報が格納.
	 */
	public Bindings getBindings() throws Exception {
		// Same preparation as script, but returns the bindings instead of installing them into a
		// context.
		modelApiManager.useScript();
		libApiManager.useScript();
		return ExternalBindings.getInstance();
	}

	/**
	 * Scriptクラスを実行する場合の処理.
	 *
	 * @param ctx
	 *            ScriptContextを設定します.
	 */
	public void script(ScriptContext ctx) throws Exception {
		modelApiManager.useScript();
		libApiManager.useScript();
		// Each context receives the object returned by ExternalBindings.getInstance as its engine
		// scope.
		ctx.setBindings(ExternalBindings.getInstance(),
				ScriptContext.ENGINE_SCOPE);
	}

	/**
	 * スクリプト実行モードから抜ける.
	 */
	public void exitScript() {
		ApiManager.removeLocal();
	}


	/**
	 * スクリプト情報を取得.
	 *
	 * [対称のキャッシュ名]model.???
	 * [lib関数の名前]lib.???
	 * [スクリプト名] (最初に*が付与).
	 *
	 * @param path
	 * @return
	 */
	public SrcScript getSrcScript(String path) {
		// Lowercasing makes "*LOG" match the core entry "*log". Core wins for any name starting
		// with "*", so such a name never reaches model or lib, even when it is not in the core
		// map.
		if (path == null || (path = path.trim()).length() <= 0) {
			return null;

		} else {
			path = path.toLowerCase();

			// coreApi.
			if (coreApiManager.isCache(path)) {
				return coreApiManager.getSrcScript(path);
			}

			// ModelApi.
			if (modelApiManager.isCache(path)) {
				// The model and lib managers are asked for their source without the path, unlike
				// the core lookup.
				return modelApiManager.getSrcScript();
			}

			// libApi.
			if (libApiManager.isCache(path)) {
				return libApiManager.getSrcScript();
			}

			return null;
		}
	}

	/**
	 * キャッシュされているか検出.
	 *
	 * @param path
	 *            パスを設定します.
	 * @return boolean [true]の場合、キャッシュされています.
	 */
	public boolean isCache(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;

		} else {
			path = path.toLowerCase();

			// coreApi.
			if (coreApiManager.isCache(path)) {
				return true;
			}

			// ModelApi.
			if (modelApiManager.isCache(path)) {
				return true;
			}

			// libApi.
			if (libApiManager.isCache(path)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 名前文字配列を取得.
	 * @param bindings
	 * @return
	 */
	public String[] getNames(Bindings bindings) {
		// Keys are collected while skipping null and empty names, then ordered by
		// ObjectArray.sort.
		ObjectArray lst = new ObjectArray();
		pushMapKeys(lst, bindings);
		int len = lst.size();
		if (len > 0) {
			lst.sort();
			String[] ret = new String[len];
			System.arraycopy(lst.getObjects(), 0, ret, 0, len);
			lst.clear();
			return ret;
		}
		// An empty or null map gives null rather than an empty array, so callers must check for
		// null.
		return null;
	}

	/**
	 * マップ名を追加.
	 *
	 * @param lst
	 * @param map
	 */
	private void pushMapKeys(ObjectArray lst,
			Map<String, Object> map) {
		if (map != null) {
			Iterator<String> ita = map.keySet().iterator();
			String key;
			while (ita.hasNext()) {
				key = ita.next();
				if (key != null && key.length() > 0) {
					lst.add(key);
				}
			}
		}
	}

}
