/*
 * Loads a report script through AbstractScript.create, using the report kind with the
 * "application/" base, path and current directory. The InitJS singleton's text is the header and
 * there is no footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Reportスクリプト.
 *
 */
public class ReportScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public ReportScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_REPORT, "application/", path, currentDirectory);
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_REPORT;
	}

	/** {@inheritDoc} */
	@Override
	protected String addHeaderScript() throws Exception {
		return InitJS.getInstance().get();
	}

	/** {@inheritDoc} */
	@Override
	protected String addFooterScript() throws Exception {
		// Null means no footer text is added after the script.
		return null;
	}
}
