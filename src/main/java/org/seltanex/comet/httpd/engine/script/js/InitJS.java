/*
 * Keeps one shared instance that lazily reads a common init script from a classpath resource
 * through ScriptDef. get loads the script whenever nothing is stored yet, then returns the stored
 * text.
 */
package org.seltanex.comet.httpd.engine.script.js;

import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * JS初期化.
 * 各スクリプトの先頭(1行目と同じ行)で実行され、_exit の終了状態を消す.
 */
public class InitJS {
	/** シングルトン. */
	private static final InitJS SNGL = new InitJS();

	/** 共通初期化JS. */
	private final AtomicOBJECT<String> initJs = new AtomicOBJECT<String>();

	/**
	 * コンストラクタ.
	 *
	 */
	private InitJS() {
	}

	/**
	 * インスタンス生成.
	 *
	 * @return
	 */
	public static final InitJS getInstance() {
		return SNGL;
	}

	/**
	 * 共通初期化JSを読み込む処理.
	 *
	 * @throws Exception
	 */
	private void load() throws Exception {
		initJs.set(ScriptDef.getScriptByResource("org/seltanex/comet/httpd/engine/script/js/initJS.js"));
	}

	/**
	 * 共通初期化JS取得.
	 *
	 * @return String 共通初期化JSが返されます.
	 */
	public String get() throws Exception {
		// If loading stores null, the resource is read again on the next call.
		if (initJs.get() == null) {
			load();
		}
		return initJs.get();
	}
}
