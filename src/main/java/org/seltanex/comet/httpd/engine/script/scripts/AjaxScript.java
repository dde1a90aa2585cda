/*
 * Script for Ajax requests, resolved under "application/" in the current directory. Its header is
 * the shared InitJS text, and it has no footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Ajaxスクリプト.
 *
 */
public class AjaxScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 */
	private AjaxScript() {
	}

	/**
	 * AJAX指定.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public AjaxScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_AJAX, "application/", path, currentDirectory);
	}

	/**
	 * スクリプトタイプ.
	 *
	 * @return
	 */
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_AJAX;
	}

	// Headerスクリプトが存在するかチェック.
	protected String addHeaderScript() throws Exception {
		// readScript places this header on the same line as the file's first line, so line numbers
		// stay unchanged.
		return InitJS.getInstance().get();
	}

	// Footerスクリプトが存在するかチェック.
	protected String addFooterScript() throws Exception {
		return null;
	}
}
