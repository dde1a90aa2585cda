/*
 * Keeps one shared cache of script APIs in three layers (core, model and lib) and routes every
 * path lookup through them in that order. init() builds the instance, and the constructor of each
 * layer loads its scripts straight away, so a load failure propagates out of init(). A path
 * starting with "*" always resolves to core. Only the exact name "[lib_api]" resolves to lib.
 * getBindings() and script() let the model and lib layers reload changed sources before scripts
 * use them, and exitScript() clears the per-thread API state those loads leave behind.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Iterator;
import java.util.Map;

import javax.script.Bindings;

import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.ObjectArray;

/**
 * Scriptで使用するキャッシュ情報を管理.
 */
public class CacheScriptManager {

	/** コアAPI情報. **/
	private CoreApiManager coreApiManager = null;

	/** モデルAPI情報. **/
	private ModelApiManager modelApiManager = null;

	/** ライブラリAPI情報. **/
	private LibApiManager libApiManager = null;

	/** 単一オブジェクトです. **/
	private static CacheScriptManager thisObject = null;

	/**
	 * 初期化.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public static final void init() throws Exception {
		// If the constructor throws, this assignment never happens, so the previous instance (null
		// on first use) stays in place.
		thisObject = new CacheScriptManager();
		GlobalManager.getInstance().put("SCRIPT_CACHE_MANAGER", thisObject);
	}

	/**
	 * インスタンス取得.
	 * 
	 * @return CacheScriptManager インスタンスが返されます.
	 */
	public static final CacheScriptManager getInstance() {
		// Returns null until init() has completed successfully.
		return thisObject;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	private CacheScriptManager() throws Exception {

		// コアAPIキャッシュ生成.
		coreApiManager = new CoreApiManager();

		// モデルAPIキャッシュ生成.
		modelApiManager = new ModelApiManager();

		// ライブラリAPIキャッシュ生成.
		libApiManager = new LibApiManager();
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	protected void destroy() {
		// After this, any lookup or reload dereferences a null manager and throws
		// NullPointerException.
		coreApiManager = null;
		modelApiManager = null;
		libApiManager = null;
	}

	/**
	 * キャッシュリロード.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void reload() throws Exception {
		// Core scripts are loaded only once, at construction; a full reload rereads the model
		// layer first, then the lib layer.
		modelApiManager.reload();
		libApiManager.reload();
	}

	/**
	 * 個別読み込み.
	 * 
	 * model=モデルのみ読み込み lib=ライブラリのみ読み込みとなります.
	 * 
	 * @param name
	 *            個別読み込みを行う種類を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void reload(String name) throws Exception {
		// A null or blank name is trimmed to empty and treated as a request to reload everything.
		if (name == null || (name = name.trim()).length() <= 0) {
			reload();
			return;
		}
		// Matching ignores case, so " LIB " reloads only the lib cache, while any other word, such
		// as "core", falls through to a full reload.
		name = name.toLowerCase();
		if ("model".equals(name)) {
			modelApiManager.reload();
		} else if ("lib".equals(name)) {
			libApiManager.reload();
		} else {
			reload();
		}
	}

	/**
	 * ApiBindingsを取得.
	 * 
	 * @return ApiBindings 取得した内容が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Bindings getBindings() throws Exception {
		// モデルを読み込み使用する場合.
		modelApiManager.useScript();
		// ライブラリを読み込み使用する場合.
		libApiManager.useScript();

		// Both layers are refreshed before the object from ExternalBindings.getInstance() is
		// returned.
		return ExternalBindings.getInstance();
	}

	/**
	 * 設定情報にあるライブラリ、モデルを使用.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void script() throws Exception {
		// モデルを読み込み使用する場合.
		modelApiManager.useScript();
		// ライブラリを読み込み使用する場合.
		libApiManager.useScript();
	}

	/**
	 * スレッドローカルに設定した、APIライブラリの開放.
	 * 
	 * スレッド開放する場合は、必ず、exitScript()を処理する必要があります。
	 * 
	 */
	public void exitScript() {
		// According to the method's description, this must run before a thread is released.
		ApiManager.removeLocal();
	}

	/**
	 * SrcScriptを取得.
	 * 
	 * @param path
	 *            パス名が設定されます.
	 * @return SrcScript SrcScriptが設定されます.
	 */
	public SrcScript getSrcScript(String path) {
		// Core is tested first because its check accepts any "*"-prefixed path, so such paths
		// never reach model or lib.
		if (path == null || (path = path.trim()).length() <= 0) {
			return null;
		} else if (coreApiManager.isCache(path)) {
			return coreApiManager.getSrcScript(path);
		} else if (modelApiManager.isCache(path)) {
			// Flags the model layer so that its next useScript call rechecks its sources; the
			// model and lib getters take no path and return their single script.
			modelApiManager.setReloadFlag(true);
			return modelApiManager.getSrcScript();
		} else if (libApiManager.isCache(path)) {
			// On the lib layer, this makes the next useScript compare the current directory code
			// with the one stored at the last load.
			libApiManager.setReloadFlag(true);
			return libApiManager.getSrcScript();
		}
		return null;
	}

	/**
	 * 対象キャッシュが存在するかチェック.
	 * 
	 * @param path
	 *            パス名が設定されます.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isCache(String path) {
		// Uses the same order as getSrcScript, but sets no reload flags.
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else if (coreApiManager.isCache(path)) {
			return true;
		} else if (modelApiManager.isCache(path)) {
			return true;
		} else if (libApiManager.isCache(path)) {
			return true;
		}
		return false;
	}

	/**
	 * 対象キャッシュのディレクトリ名を取得..
	 * 
	 * コアの場合は空が返ります.
	 * 
	 * @param path
	 *            パス名が設定されます.
	 * @return String 該当するパス名が存在しない場合は空文字が返されます.
	 */
	public String getDirectory(String path) {
		// Returns "" for a blank path, any core path and any unmatched path; a lib match returns
		// "lib/".
		if (path == null || (path = path.trim()).length() <= 0) {
			return "";
		} else if (coreApiManager.isCache(path)) {
			return "";
		} else if (modelApiManager.isCache(path)) {
			return modelApiManager.getDirectory();
		} else if (libApiManager.isCache(path)) {
			return libApiManager.getDirectory();
		}
		return "";
	}

	/**
	 * mapキーのアスキー順ソートされた名前一覧を取得.
	 * 
	 * @param bindings
	 *            SrcScriptBindingsが設定されます.
	 * @return String[] データが存在しない場合はnullが返されます.
	 */
	public String[] getNames(Bindings bindings) {
		ObjectArray lst = new ObjectArray();
		pushMapKeys(lst, bindings);
		// 内容が存在しなければnull.
		int len = lst.size();
		// With null bindings, or only null or empty keys, the result is null rather than an empty
		// array.
		if (len <= 0) {
			return null;
		}
		// 配列内容をソート.
		lst.sort();
		// ObjectArrayの内容をString[]の配列にコピー.
		String[] ret = new String[len];
		// Copies exactly len entries, so the array holds each non-empty key once per map entry, in
		// the order ObjectArray.sort() leaves.
		System.arraycopy(lst.getObjects(), 0, ret, 0, len);
		// 解放.
		lst.clear();
		return ret;
	}

	/**
	 * mapの対象キー名を配列に追加.
	 * 
	 * @param lst
	 *            ObjectArrayが設定されます.
	 * @param map
	 *            Mapが設定されます.
	 */
	@SuppressWarnings("unchecked")
	private void pushMapKeys(ObjectArray lst, Map<String, Object> map) {
		String key;
		if (map != null) {
			// A Bindings object is itself a Map<String, Object>, so getNames can pass it in
			// directly.
			Iterator<String> ita = map.keySet().iterator();
			while (ita.hasNext()) {
				key = ita.next();
				if (key != null && key.length() > 0) {
					lst.add(key);
				}
			}
		}
	}

}
