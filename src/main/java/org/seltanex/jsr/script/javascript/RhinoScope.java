/*
 * Acts as the single shared Rhino top-level scope, redirecting name reads, writes and deletes to
 * Java maps. The engine installs the thread's ScriptContext with enter before a run and restores
 * it with exit. find searches that context's engine and global bindings, then ApiManager's local
 * map, and target chooses where new definitions go. Unmatched names fall back to ApiManager's
 * instance, then to the standard objects.
 */
package org.seltanex.jsr.script.javascript;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;

/**
 * 全スクリプト共通のトップレベルスコープ.
 * 
 * 名前は実行中スレッドのコンテキストバインディング, ローカルスコープ,
 * ApiManager(lib, model, core), 標準オブジェクトの順で解決されます.
 * トップレベル定義は実行中のコンテキストバインディングに格納されます.
 * 無い場合とExternalBindingsの場合(API読み込み)はローカルスコープに格納されます.
 */
final class RhinoScope extends ImporterTopLevel {
	private static final long serialVersionUID = 1L;

	/** 実行中のコンテキスト. **/
	private static final ThreadLocal<ScriptContext> CURRENT = new ThreadLocal<ScriptContext>();

	/** 共通スコープ(最初の実行時に1度だけ生成). **/
	private static final RhinoScope SCOPE = create();

	/** 初期化完了. **/
	private boolean init = false;

	/**
	 * コンストラクタ.
	 * 
	 * @param cx
	 *            コンテキスト.
	 */
	private RhinoScope(Context cx) {
		// Calls made while the superclass constructor installs the standard objects see init
		// false, so those objects are stored in the scope itself rather than in a map.
		super(cx);
		init = true;
	}

	// 共通スコープを生成.
	private static RhinoScope create() {
		Context cx = RhinoScriptEngine.enter();
		try {
			return new RhinoScope(cx);
		} finally {
			Context.exit();
		}
	}

	/**
	 * 共通スコープを取得.
	 * 
	 * @return RhinoScope 共通スコープが返されます.
	 */
	static RhinoScope getScope() {
		return SCOPE;
	}

	/**
	 * 実行中のコンテキストを設定.
	 * 
	 * @param ctx
	 *            コンテキスト.
	 * @return ScriptContext 前のコンテキストが返されます.
	 */
	static ScriptContext enter(ScriptContext ctx) {
		// Returning the previous context lets a nested run on the same thread hand it back to
		// exit, which restores the outer context.
		ScriptContext ret = CURRENT.get();
		CURRENT.set(ctx);
		return ret;
	}

	/**
	 * 前のコンテキストに戻す.
	 * 
	 * @param before
	 *            前のコンテキスト.
	 */
	static void exit(ScriptContext before) {
		// A null previous value means nothing was active, so the entry is removed rather than left
		// as null.
		if (before == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(before);
		}
	}

	// 名前を持つマップを取得.
	private static Map<String, Object> find(String name) {
		ScriptContext ctx = CURRENT.get();
		if (ctx != null) {
			Bindings b = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
			if (b != null && b.containsKey(name)) {
				return b;
			}
			b = ctx.getBindings(ScriptContext.GLOBAL_SCOPE);
			if (b != null && b.containsKey(name)) {
				return b;
			}
		}
		Map<String, Object> local = ApiManager.getLocal();
		if (local.containsKey(name)) {
			return local;
		}
		return null;
	}

	// 書き込み先のマップを取得.
	private static Map<String, Object> target() {
		ScriptContext ctx = CURRENT.get();
		Bindings b = ctx == null ? null : ctx.getBindings(ScriptContext.ENGINE_SCOPE);
		return (b != null && !(b instanceof ExternalBindings)) ? b : ApiManager.getLocal();
	}

	/** 名前の値を取得. **/
	@Override
	public Object get(String name, Scriptable start) {
		if (init) {
			Map<String, Object> m = find(name);
			if (m != null) {
				// A key present with a null value still counts as found and yields null.
				return Context.javaToJS(m.get(name), this);
			}
			ApiManager api = ApiManager.getInstance();
			if (api.containsKey(name)) {
				return Context.javaToJS(api.get(name), this);
			}
		}
		return super.get(name, start);
	}

	/** 名前の存在チェック. **/
	@Override
	public boolean has(String name, Scriptable start) {
		if (init && (find(name) != null || ApiManager.getInstance().containsKey(name))) {
			return true;
		}
		return super.has(name, start);
	}

	/** 名前の値を設定. **/
	@Override
	public void put(String name, Scriptable start, Object value) {
		// Only assignments aimed at this scope are redirected. An existing name is overwritten in
		// the map that holds it, so assigning to a global binding changes that binding instead of
		// shadowing it.
		if (init && start == this) {
			Map<String, Object> m = find(name);
			(m != null ? m : target()).put(name, value);
			return;
		}
		super.put(name, start, value);
	}

	/** 名前を定義. **/
	@Override
	public void defineProperty(String name, Object value, int attributes) {
		if (init) {
			target().put(name, value);
			return;
		}
		super.defineProperty(name, value, attributes);
	}

	/** 名前を削除. **/
	@Override
	public void delete(String name) {
		Map<String, Object> m = init ? find(name) : null;
		if (m != null) {
			m.remove(name);
			return;
		}
		super.delete(name);
	}
}
