package org.seltanex.jsr.script.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Process-wide singleton that looks keys up in three maps. Each map is swapped as a whole through
 * AtomicOBJECT, and the caller's map is stored as given, so later changes to it are visible here.
 */
public class ApiManager {
	/** エンジン名. **/
	public static final String ENGINE_NAME = "jss";
	
	// APIマップ情報.
	private final AtomicOBJECT<Map<String, Object>> coreApiMap = new AtomicOBJECT<Map<String, Object>>();
	
	// モデルマップ.
	private final AtomicOBJECT<Map<String, Object>> modelMap = new AtomicOBJECT<Map<String, Object>>();
	
	// ライブラリ情報.
	private final AtomicOBJECT<Map<String, Object>> libMap = new AtomicOBJECT<Map<String, Object>>();
	
	// スクリプトエンジンマネージャ.
	private final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
	
	// ローカルスコープ情報.
	private static final ThreadLocal<Map<String, Object>> LOCAL_SCOPE = new ThreadLocal<Map<String, Object>>();
	
	// スクリプト名(APIマップに混ざらないようローカルスコープとは別に保持).
	private static final ThreadLocal<String> SCRIPT_NAME = new ThreadLocal<String>();
	
	// マネージャ.
	private static final ApiManager SNGL = new ApiManager();
	
	/**
	 * インスタンスを取得.
	 * 
	 * @return ApiManager マネージャが返される.
	 */
	public static final ApiManager getInstance() {
		return SNGL;
	}
	
	// コンストラクタ.
	private ApiManager() {
	}
	
	/**
	 * コアマップを取得.
	 * 
	 * @return Map<String, Object> コアマップが返される.
	 */
	public Map<String, Object> getCoreApiMap() {
		return coreApiMap.get();
	}
	
	/**
	 * コアマップを設定.
	 * 
	 * @param Map<String, Object> コアマップを設定.
	 */
	public void setCoreApiMap(Map<String, Object> coreApiMap) {
		this.coreApiMap.set(coreApiMap);
	}
	
	/**
	 * ライブラリマップを取得.
	 * 
	 * @return Map<String, Object> ライブラリマップが返される.
	 */
	public Map<String, Object> getLibMap() {
		return libMap.get();
	}
	
	/**
	 * ライブラリマップを設定.
	 * 
	 * @param Map<String, Object> ライブラリマップを設定.
	 */
	public void setLibMap(Map<String, Object> libMap) {
		this.libMap.set(libMap);
	}
	
	/**
	 * モデルマップを取得.
	 * 
	 * @return Map<String, Object> モデルマップが返される.
	 */
	public Map<String, Object> getModelMap() {
		return modelMap.get();
	}
	
	/**
	 * モデルマップを設定.
	 * 
	 * @param Map<String, Object> モデルマップを設定.
	 */
	public void setModelMap(Map<String, Object> modelMap) {
		this.modelMap.set(modelMap);
	}
	
	/**
	 * スクリプトエンジンマネージャを取得.
	 * 
	 * @return ScriptEngineManager スクリプトエンジンマネージャが返される.
	 */
	public ScriptEngineManager getScriptEngineManager() {
		return scriptEngineManager;
	}
	
	/**
	 * ENGINE_NAMEに従うスクリプトエンジンオブジェクトを取得.
	 * 
	 * @return ScriptEngine スクリプトエンジンが返される.
	 * @exception Exception 例外.
	 */
	public ScriptEngine getScriptEngine() throws Exception {
		return scriptEngineManager.getEngineByName(ENGINE_NAME);
	}
	
	/**
	 * 指定Keyが登録されているかチェック.
	 * 
	 * @param Object key 対象のキーを設定する.
	 * @return boolean [true]の場合、登録されている.
	 * 
	 */
	public boolean containsKey(Object key) {
		// Null, non-String or empty keys throw instead of returning false. All three maps are
		// keyed by String.
		if(key == null || !(key instanceof String) || ((String)key).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Each map reference is read once, so a concurrent set cannot swap a map between its
		// containsKey and get. The three reads together are not one atomic snapshot.
		Map<String, Object> lib = libMap.get();
		Map<String, Object> model = modelMap.get();
		Map<String, Object> coreApi = coreApiMap.get();
		// Priority is lib, then model, then core API. get uses the same order, so a lib entry
		// hides a same-named model or core entry.
		if(lib != null && lib.containsKey(key)) {
			return true;
		}else if(model != null && model.containsKey(key)) {
			return true;
		}else if(coreApi != null && coreApi.containsKey(key)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 指定Keyを取得.
	 * 
	 * @param Object key 対象のキーを設定する.
	 * @return Object 登録されている内容が返される.
	 * 
	 */
	public Object get(Object key) {
		if(key == null || !(key instanceof String) || ((String)key).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		Map<String, Object> lib = libMap.get();
		Map<String, Object> model = modelMap.get();
		Map<String, Object> coreApi = coreApiMap.get();
		// containsKey is used rather than a non-null get, so a key mapped to null in lib still
		// hides model and core. A null result therefore cannot tell "absent" from "stored null".
		if(lib != null && lib.containsKey(key)) {
			return lib.get(key);
		}else if(model != null && model.containsKey(key)) {
			return model.get(key);
		}else if(coreApi != null && coreApi.containsKey(key)) {
			return coreApi.get(key);
		}
		return null;
	}
	
	/**
	 * 登録されているKey情報のリストを取得.
	 * 
	 * @param list
	 *            Key情報を格納するリスト.
	 */
	public void getAllKey(ArrayList<String> list) {
		Map<String, Object> lib = libMap.get();
		Map<String, Object> model = modelMap.get();
		Map<String, Object> coreApi = coreApiMap.get();
		// Keys are added core, model, lib. A key present in several maps is added once per map, so
		// the list can hold duplicates.
		if(coreApi != null && coreApi.size() > 0) {
			for(Iterator<String> ita = coreApi.keySet().iterator(); ita.hasNext() ; ) {
				list.add(ita.next());
			}
		}
		if(model != null && model.size() > 0) {
			for(Iterator<String> ita = model.keySet().iterator(); ita.hasNext() ; ) {
				list.add(ita.next());
			}
		}
		if(lib != null && lib.size() > 0) {
			for(Iterator<String> ita = lib.keySet().iterator(); ita.hasNext() ; ) {
				list.add(ita.next());
			}
		}
	}
	
	/**
	 * 登録されているKey情報のリストを取得.
	 * 
	 * @param set
	 *            Key情報を格納するセット.
	 */
	public void getAllKey(Set<String> set) {
		Map<String, Object> lib = libMap.get();
		Map<String, Object> model = modelMap.get();
		Map<String, Object> coreApi = coreApiMap.get();
		// The set collapses keys shared between maps into one entry.
		if(coreApi != null && coreApi.size() > 0) {
			for(Iterator<String> ita = coreApi.keySet().iterator(); ita.hasNext() ; ) {
				set.add(ita.next());
			}
		}
		if(model != null && model.size() > 0) {
			for(Iterator<String> ita = model.keySet().iterator(); ita.hasNext() ; ) {
				set.add(ita.next());
			}
		}
		if(lib != null && lib.size() > 0) {
			for(Iterator<String> ita = lib.keySet().iterator(); ita.hasNext() ; ) {
				set.add(ita.next());
			}
		}
	}
	
	/**
	 * 登録されているAPIの数を取得.
	 * 
	 * @return int 登録されているAPIの数が返される.
	 */
	public int size() {
		Map<String, Object> lib = libMap.get();
		Map<String, Object> model = modelMap.get();
		Map<String, Object> coreApi = coreApiMap.get();
		int ret = 0;
		// Keys present in several maps are counted once per map. For example, "a" in both lib and
		// core adds 2, so the total can exceed the number of distinct keys.
		if(coreApi != null) {
			ret += coreApi.size();
		}
		if(model != null) {
			ret += model.size();
		}
		if(lib != null) {
			ret += lib.size();
		}
		return ret;
	}
	
	/**
	 * スクリプト名を設定.
	 * 
	 * @param name  スクリプト名を設定.
	 */
	public static final void setScriptName(String name) {
		// Null or blank names are ignored and the previous name stays. Names are stored trimmed,
		// so " a.js " becomes "a.js".
		if(name == null || (name = name.trim()).length() <= 0) {
			return;
		}
		SCRIPT_NAME.set(name);
	}
	
	/**
	 * スクリプト名を取得.
	 * 
	 * @return String スクリプト名が返される.
	 */
	public static final String getScriptName() {
		return SCRIPT_NAME.get();
	}
	
	/**
	 * ローカルスコープを削除.
	 * 
	 */
	public static final void removeLocal() {
		// Per-thread state otherwise stays with the thread, including a pooled thread that runs
		// later work.
		LOCAL_SCOPE.remove();
		SCRIPT_NAME.remove();
	}
	
	/**
	 * ローカルスコープを取得.
	 * 
	 * @return Map<String, Object> ローカルスコープマップが返される.
	 */
	public static final Map<String, Object> getLocal() {
		// The map is created lazily per thread. After setLocal(null), the next call starts a fresh
		// empty map.
		Map<String, Object> ret = LOCAL_SCOPE.get();
		if(ret == null) {
			ret = new HashMap<String, Object>();
			LOCAL_SCOPE.set(ret);
		}
		return ret;
	}
	
	/**
	 * ローカルスコープを設定.
	 * 
	 * @param Map<String, Object> ローカルスコープマップを設定する.
	 */
	public static final void setLocal(Map<String, Object> map) {
		LOCAL_SCOPE.set(map);
	}
	
}
