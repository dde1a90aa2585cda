/*
 * Loads a Comet script by passing the comet kind, the "application/" base and the given path and
 * current directory to AbstractScript.create. The InitJS text is used as the header and there is
 * no footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Cometスクリプト.
 *
 */
public class CometScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public CometScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_COMET, "application/", path, currentDirectory);
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_COMET;
	}

	/** {@inheritDoc} */
	@Override
	protected String addHeaderScript() throws Exception {
		return InitJS.getInstance().get();
	}

	/** {@inheritDoc} */
	@Override
	protected String addFooterScript() throws Exception {
		// Null means no footer text follows the script.
		return null;
	}
}
