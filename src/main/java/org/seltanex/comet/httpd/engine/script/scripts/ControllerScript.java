/*
 * Loads a controller script through AbstractScript.create, using the controller kind with the
 * "application/" base, path and current directory. The header is the InitJS singleton's text and
 * no footer is added.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Controllerスクリプト.
 *
 */
public class ControllerScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public ControllerScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_CONTROLLER, "application/", path, currentDirectory);
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_CONTROLLER;
	}

	/** {@inheritDoc} */
	@Override
	protected String addHeaderScript() throws Exception {
		return InitJS.getInstance().get();
	}

	/** {@inheritDoc} */
	@Override
	protected String addFooterScript() throws Exception {
		// Returning null leaves nothing after the script body.
		return null;
	}
}
