/*
 * Loads an RPC script by passing the rpc kind, the "application/" base and the given path and
 * current directory to AbstractScript.create. It uses the InitJS text as the header and adds no
 * footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Rpcスクリプト.
 *
 */
public class RpcScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 * @throws Exception
	 */
	public RpcScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_RPC, "application/", path, currentDirectory);
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_RPC;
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
