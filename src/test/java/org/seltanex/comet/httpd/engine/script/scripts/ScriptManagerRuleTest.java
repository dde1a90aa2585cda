/*
 * Exercises two static ScriptManager helpers. getScriptFileType maps a request path to a script
 * kind. searchFilterPath looks for a filter.ms from a page's folder upward inside an application
 * folder.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * スクリプトの種類(名前の後ろ、サーバのテストが通らない行)とフィルターの検索.
 */
public class ScriptManagerRuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each of these paths maps to SCRIPT_TYPE_BY_NOT.
	 */
	@Test
	public void kindByName() {
		// 大文字小文字は区別し、.ms の無いもの・種類の無いものは対象外.
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/usercontroller.ms"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/listAjax"));
		assertEquals(ScriptManager.SCRIPT_TYPE_BY_NOT, ScriptManager.getScriptFileType("/a/filter.ms"));
	}

	@Test
	public void filterUpTheTree() throws Exception {
		File app = tmp.newFolder("application");
		new File(app, "a/b/c").mkdirs();
		// The folder path passed in ends with a slash, and results come back relative to it,
		// starting with a slash.
		String dir = app.getAbsolutePath() + "/";
		// With no filter.ms anywhere up the tree the search returns null.
		assertNull(ScriptManager.searchFilterPath("/a/b/c/page", dir));
		Files.write(new File(app, "filter.ms").toPath(), new byte[] { ' ' });
		// With only the root filter present, /a/b/c/page climbs through c, b and a to /filter.ms.
		assertEquals("/filter.ms", ScriptManager.searchFilterPath("/a/b/c/page", dir));
		Files.write(new File(app, "a/filter.ms").toPath(), new byte[] { ' ' });
		// Once a/filter.ms exists it is the nearest one and wins, while /page below still sees
		// only the root file.
		assertEquals("/a/filter.ms", ScriptManager.searchFilterPath("/a/b/c/page", dir));
		assertEquals("/a/filter.ms", ScriptManager.searchFilterPath("/a/page", dir));
		assertEquals("/filter.ms", ScriptManager.searchFilterPath("/page", dir));
	}
}
