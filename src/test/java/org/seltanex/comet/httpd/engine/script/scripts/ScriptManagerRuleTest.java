package org.seltanex.comet.httpd.engine.script.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * スクリプトの種類(名前の後ろ)とフィルターの検索.
 */
public class ScriptManagerRuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void kindByName() {
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_COMET, ScriptManager.getScriptFileType("/a/chatComet.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_TRIGGER, ScriptManager.getScriptFileType("/a/chatTrigger.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_AJAX, ScriptManager.getScriptFileType("/a/listAjax.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_CONTROLLER, ScriptManager.getScriptFileType("/userController.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_RPC, ScriptManager.getScriptFileType("/callRpc.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_REPORT, ScriptManager.getScriptFileType("/monthReport.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_INNER, ScriptManager.getScriptFileType("/partInner.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_FILTER, ScriptManager.getScriptFileType("/checkFilter.ms"));
		// 大文字小文字は区別し、.ms の無いもの・種類の無いものは対象外.
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/usercontroller.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/listAjax"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/a/filter.ms"));
		assertEquals("/a/index", ScriptManager.trimScriptPath("/a/"));
		assertEquals("/a/page", ScriptManager.trimScriptPath("/a/page.mhtml"));
	}

	@Test
	public void filterUpTheTree() throws Exception {
		File app = tmp.newFolder("application");
		new File(app, "a/b/c").mkdirs();
		String dir = app.getAbsolutePath() + "/";
		assertNull(ScriptManager.searchFilterPath("/a/b/c/page", dir));
		Files.write(new File(app, "filter.ms").toPath(), new byte[] { ' ' });
		assertEquals("/filter.ms", ScriptManager.searchFilterPath("/a/b/c/page", dir));
		Files.write(new File(app, "a/filter.ms").toPath(), new byte[] { ' ' });
		assertEquals("/a/filter.ms", ScriptManager.searchFilterPath("/a/b/c/page", dir));
		assertEquals("/a/filter.ms", ScriptManager.searchFilterPath("/a/page", dir));
		assertEquals("/filter.ms", ScriptManager.searchFilterPath("/page", dir));
	}
}
