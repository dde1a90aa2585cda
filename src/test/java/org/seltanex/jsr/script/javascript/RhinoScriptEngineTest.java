/*
 * Loads three API scripts (core, model, lib) through one engine, registers the resulting maps in
 * the ApiManager singleton, and then checks how names resolve for scripts run against a
 * RhinoSimpleScriptContext. Names come from the context, from model ahead of core, and from lib.
 * New definitions stay in the context and do not change the API maps. A fresh context on another
 * thread does not see them. The @After method resets the shared singleton so no maps carry over to
 * the next test.
 */
package org.seltanex.jsr.script.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.junit.After;
import org.junit.Test;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;

/**
 * "jss"エンジンの名前解決のテスト.
 */
public class RhinoScriptEngineTest {

	@After
	public void clear() {
		// ApiManager is a singleton, so maps set in one test would persist into later tests unless
		// cleared here.
		ApiManager.getInstance().setCoreApiMap(null);
		ApiManager.getInstance().setModelMap(null);
		ApiManager.getInstance().setLibMap(null);
		ApiManager.removeLocal();
	}

	// APIスクリプトを読み込んでマップを取得.
	private static Map<String, Object> load(ScriptEngine e, String name, String script) throws Exception {
		// The name is set before evaluation so the script runs under it. Afterwards, the bindings
		// and ApiManager's local map are cleared so the next load starts empty.
		Bindings b = ExternalBindings.getInstance();
		ApiManager.setScriptName(name);
		((Compilable) e).compile(script).eval(b);
		Map<String, Object> ret = ApiManager.getLocal();
		b.clear();
		ApiManager.removeLocal();
		return ret;
	}

	@Test
	public void namesResolveThroughContextThenLibModelCore() throws Exception {
		ScriptEngine e = ApiManager.getInstance().getScriptEngine();
		Map<String, Object> core = load(e, "*core",
				"var who = 'core'; function hello(n) { return 'hi ' + n + ' from ' + who + ' ' + user; }");
		// The engine's FILENAME entry must not end up among the API names.
		assertFalse(core.containsKey(ScriptEngine.FILENAME));
		ApiManager.getInstance().setCoreApiMap(core);
		// Model also defines who, so model's value shadows core's: hello below reads 'model', not
		// 'core'.
		ApiManager.getInstance().setModelMap(load(e, "[model_api]", "var who = 'model'; var Item = {n: 1};"));
		ApiManager.getInstance().setLibMap(load(e, "[lib_api]", "function twice(x) { return x * 2; }"));

		ScriptContext ctx = new RhinoSimpleScriptContext();
		ctx.getBindings(ScriptContext.ENGINE_SCOPE).put("user", "bob");
		// hello comes from core, who from model, and user from the context's engine scope, giving
		// "hi a from model bob".
		assertEquals("hi a from model bob", e.eval("hello('a')", ctx));
		// Item.n is 1, so twice(1 * 4) gives 8, which _convertString turns into the text "8".
		assertEquals("8", RhinoScriptEngine._convertString(e.eval("twice(Item.n * 4)", ctx)));
		// 定義はコンテキストに残り、APIマップは変わらない.
		e.eval("var who = 'ctx'; function f() { return who; }", ctx);
		// The context's own who now shadows model's.
		assertEquals("ctx", e.eval("f() ", ctx));
		// The API value is still model's, so the eval wrote only to the context.
		assertEquals("model", ApiManager.getInstance().get("who"));
		assertTrue(ctx.getBindings(ScriptContext.ENGINE_SCOPE).containsKey("f"));
		// 別スレッドのコンテキストは共有しない.
		final Object[] other = new Object[1];
		Thread t = new Thread() {
			public void run() {
				try {
					// f and user exist only in the first context, so both are undefined here,
					// while the lib function twice still resolves, giving "undefined undefined 4".
					other[0] = e.eval("typeof f + ' ' + typeof user + ' ' + twice(2)", new RhinoSimpleScriptContext());
				} catch (Exception ex) {
					other[0] = ex;
				}
			}
		};
		t.start();
		// If the thread is not done within 10 seconds, other[0] stays null and the assert fails
		// instead of hanging.
		t.join(10000);
		assertEquals("undefined undefined 4", other[0]);
	}
}
