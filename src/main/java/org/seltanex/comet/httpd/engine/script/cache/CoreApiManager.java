/*
 * Loads a fixed, ordered set of core JavaScript resources once, at construction. Each source is
 * stored under its "*" identifier, then compiled and evaluated against the ExternalBindings
 * object. Before evaluation, a MasterCache and a concurrent shared map are created, registered in
 * GlobalManager and put into the bindings together with the manager itself. After the last script
 * runs, the map ApiManager collected on the current thread becomes the core API map. The bindings
 * are then cleared, and the thread-local state is removed even on failure.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.dao.MasterCache;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.manager.GlobalManager;

/**
 * コアAPI情報.
 * 
 * Core側のJSプログラムは個別に保持されるので、Script情報で 
 * "*API名"のフォーマットで、識別名を取得することは可能になっています.
 * 
 */
class CoreApiManager {
	/** ログ出力. **/
	private static final Log LOG = LogFactory
			.getLog(CoreApiManager.class);

	/** スクリプトエンジン名. **/
	protected static final String ENGINE_NAME = "js";
	
	/** APIリスト. **/
	private static final String[] LIST =
			new String[] {
					"org/seltanex/comet/httpd/engine/script/js/default.js",
					"org/seltanex/comet/httpd/engine/script/js/log.js",
					"org/seltanex/comet/httpd/engine/script/js/exception.js",
					"org/seltanex/comet/httpd/engine/script/js/io.js",
					"org/seltanex/comet/httpd/engine/script/js/file_list.js",
					"org/seltanex/comet/httpd/engine/script/js/html.js",
					"org/seltanex/comet/httpd/engine/script/js/validate.js",
					"org/seltanex/comet/httpd/engine/script/js/tag.js",
					"org/seltanex/comet/httpd/engine/script/js/master_cache.js",
					"org/seltanex/comet/httpd/engine/script/js/record.js",
					"org/seltanex/comet/httpd/engine/script/js/base_model.js",
					"org/seltanex/comet/httpd/engine/script/js/mdbm.js",
					"org/seltanex/comet/httpd/engine/script/js/http_client.js",
					"org/seltanex/comet/httpd/engine/script/js/mail.js",
					"org/seltanex/comet/httpd/engine/script/js/template.js",
					"org/seltanex/comet/httpd/engine/script/js/report.js",
					"org/seltanex/comet/httpd/engine/script/js/rpc.js",
					"org/seltanex/comet/httpd/engine/script/js/comet.js",
					"org/seltanex/comet/httpd/engine/script/js/utils.js",
					"org/seltanex/comet/httpd/engine/script/js/mttml.js",
					"org/seltanex/comet/httpd/engine/script/js/startup.js"
			};
	
	/** APIリストに対応する識別名. **/
	private static final String[] LIST_NAME =
			new String[] {
					"*base_script",
					"*log",
					"*exception",
					"*io",
					"*file_list",
					"*html",
					"*validate",
					"*tag",
					"*master_cache",
					"*record",
					"*base_model",
					"*mdbm",
					"*http_client",
					"*mail",
					"*template",
					"*report",
					"*rpc",
					"*comet",
					"*utils",
					"*mttml",
					"*startup"
			};
	
	/** ヘッダ名. **/
	private static final String HEAD = "*";
	
	/** 対象SrcScriptを保持. **/
	private final Map<String, SrcScript> srcScripts =
			new ConcurrentHashMap<String, SrcScript>();
	
	/**
	 * コンストラクタ.
	 * @throws Exception 例外.
	 */
	public CoreApiManager()
		throws Exception {
		// The exception is logged and rethrown, so CacheScriptManager construction fails with it.
		try {
			loadScripts();
		} catch(Exception e) {
			LOG.error("## [coreApi] loadScriptError", e);
			throw e;
		}
	}
	
	/**
	 * SrcScriptを取得.
	 * @param path パス名が設定されます.
	 * @return SrcScript SrcScriptが設定されます.
	 */
	public SrcScript getSrcScript(String path) {
		// isCache only checks the "*" prefix, so an unknown name such as "*foo" passes and get
		// returns null; lookup uses the path untrimmed, while CacheScriptManager passes it already
		// trimmed.
		if(!isCache(path)) {
			return null;
		}
		return srcScripts.get(path);
	}

	/**
	 * 対象キャッシュが存在するかチェック.
	 * @param path パス名が設定されます.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isCache(String path) {
		// No lookup in srcScripts happens here; any trimmed path beginning with "*" counts as
		// core.
		if(path == null ||
			(path = path.trim()).length() <= 0 ||
			!path.startsWith(HEAD)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Scriptをロード.
	 * @throws Exception 例外.
	 */
	private void loadScripts() throws Exception {
		
		// LIST_NAME is read with the same index, so both arrays must have the same length and
		// matching order.
		final int len = LIST.length;
	
		try {
			
			// マスターキャッシュ.
			MasterCache masterCache = new MasterCache();
			// 共有情報.
			Map<String, Object> shared = new ConcurrentHashMap<String, Object>();
			GlobalManager.getInstance().put("MASTER_DB_CACHE_MANAGER", masterCache);
			GlobalManager.getInstance().put("SHARED_MEMORY_MANAGER", shared);
			// ExternalBindingsを取得
			// 初期セットとして、各パラメータをセット.
			Bindings bindings = ExternalBindings.getInstance();
			// These four entries are in place before any core script is evaluated.
			bindings.put("_$script$context", "");
			bindings.put("_$$seltanex_comet_manager", GlobalManager.getInstance());
			bindings.put("_$cachedb$params", masterCache);
			bindings.put("_$shared$params", shared);
			
			ScriptEngine engine = ApiManager.getInstance().getScriptEngine();
			
			// Each listed name is put exactly once per load, so after a successful load the map
			// has one entry per element of LIST.
			srcScripts.clear();
			
			// Scripts are evaluated in list order against the same bindings, so reordering LIST
			// changes what each script finds already present.
			for(int i = 0; i < len; i ++) {
				if(LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder(">read[coreApi] - ").append(LIST_NAME[i]).toString());
				}
				// The source is stored before compiling, so a compile or eval failure leaves the
				// entries up to this index in the map while the exception propagates.
				String script = ScriptDef.getScriptByResource(LIST[i]);
				srcScripts.put(LIST_NAME[i], new SrcScript(script));
				ApiManager.setScriptName(LIST_NAME[i]);
				CompiledScript cs = ((Compilable)engine).compile(script);
				cs.eval(bindings);
				cs = null;
			}
			
			// マップ情報をスレッドローカルから取得.
			Map<String, Object> coreApi = ApiManager.getLocal();
			// The clear removes all four initial entries from the bindings, though MasterCache and
			// the shared map stay registered in GlobalManager.
			bindings.clear();
			ApiManager.getInstance().setCoreApiMap(coreApi);
			
			if(LOG.isDebugEnabled()) {
				LOG.debug("** coreApi-cacheを読み込み");
			}
			
		} catch(Exception e) {
			throw e;
		}finally {
			// SR管理情報が、スレッドローカルに登録されているので、開放.
			ApiManager.removeLocal();
		}
		
	}
	
}
