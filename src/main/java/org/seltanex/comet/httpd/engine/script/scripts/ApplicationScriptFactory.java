/*
 * Caches Script objects per application name, keyed by ScriptManager.cutScriptPlus. getApplication
 * loads a missing entry through ScriptManager.getScript and stores it. Names that give no script
 * raise 500, and isApplication turns any such failure into false.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.comet.httpd.engine.script.ScriptDef;

/**
 * 処理スクリプトファクトリー.
 */
public class ApplicationScriptFactory {
	// 現在いるディレクトリ.
	private String currentDirectory = null;

	// アプリケーション格納.
	private final Map<String, Script> applications = new ConcurrentHashMap<String, Script>();

	/**
	 * コンストラクタ.
	 *
	 */
	private ApplicationScriptFactory() {
	}

	/**
	 * コンストラクタ.
	 *
	 */
	public ApplicationScriptFactory(String currentDirectory) throws Exception {
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		this.currentDirectory = currentDirectory;
	}

	/**
	 * アプリケーションスクリプトを取得.
	 *
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public Script getApplication(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "対象アプリケーション名は不正です");
		}
		// The cache key may differ from the name, so names that reduce to the same key share one
		// entry.
		String key = ScriptManager.cutScriptPlus(name);
		Script ret = applications.get(key);
		// 格納されていない場合.
		if (ret == null && (ret = ScriptManager.getScript(name, currentDirectory) ) != null) {
			applications.put(key, ret);
		}
		// 処理ブロックが指定されていない、または存在が無い場合.
		if(ret == null) {
			throw new HttpdStateException(500, new StringBuilder().
					append("対象アプリケーション名[").append(name).
					append("]は存在しません").toString());
		}
		return ret;
	}

	/**
	 * アプリケーションスクリプトかチェック.
	 *
	 * @param name
	 * @return
	 */
	public boolean isApplication(String name) {
		boolean ret = false;
		try {
			// Any exception counts as "not an application". A script that is found is cached as a
			// side effect.
			getApplication(name);
			ret = true;
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 現在のディレクトリ指定を取得.
	 *
	 * @return
	 */
	public String getCurrentDirectory() {
		return currentDirectory;
	}

}
