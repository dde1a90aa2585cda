package org.seltanex.comet.httpd.engine.script;

import static org.junit.Assert.*;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.After;
import org.junit.Test;
import org.seltanex.comet.httpd.engine.script.js.InitJS;
import org.seltanex.comet.httpd.engine.script.scripts.ReadScriptPlus;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;

/**
 * _exit と EndScript のテスト.
 */
public class EndScriptTest {

	@After
	public void clear() {
		ApiManager.getInstance().setCoreApiMap(null);
		ApiManager.removeLocal();
	}

	@Test
	public void exitEndsThroughCatchAndGivesResult() throws Exception {
		ScriptEngine e = ApiManager.getInstance().getScriptEngine();
		Bindings b = ExternalBindings.getInstance();
		ApiManager.setScriptName("*base_script");
		((Compilable) e).compile(ScriptDef.getScriptByResource("org/seltanex/comet/httpd/engine/script/js/default.js"))
				.eval(b);
		ApiManager.getInstance().setCoreApiMap(ApiManager.getLocal());
		b.clear();

		ScriptContext ctx = new RhinoSimpleScriptContext();
		// catch で握りつぶしても変換後は終了する.
		String src = ReadScriptPlus.convert(true, InitJS.getInstance().get()
				+ "var r = 'no';\ntry { _exit('done'); } catch (x) { r = 'caught'; }\nr = 'after';");
		ApiManager.setScriptName("/page");
		try {
			((Compilable) e).compile(src).eval(ctx);
			fail();
		} catch (ScriptException se) {
			assertTrue(EndScript.isEndScript(se));
			assertEquals("done", EndScript.getEndByResult(ctx));
			assertEquals("no", ctx.getBindings(ScriptContext.ENGINE_SCOPE).get("r"));
		}
		// 通常のエラーは終了ではない.
		try {
			e.eval("throw 'other';", new RhinoSimpleScriptContext());
			fail();
		} catch (ScriptException se) {
			assertFalse(EndScript.isEndScript(se));
		}
	}
}
