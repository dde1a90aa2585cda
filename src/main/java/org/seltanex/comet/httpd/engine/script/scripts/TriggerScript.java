/*
 * Builds a trigger script: the constructor passes the "Trigger" kind and the "application/" prefix
 * to AbstractScript.create, and the header and footer hooks wrap the script body with init code
 * and a closing call.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * トリガースクリプト実行.
 *
 */
public class TriggerScript extends AbstractScript {
	/**
	 * Private, so a TriggerScript can be created only with a path and a directory.
	 */
	private TriggerScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            対象のトリガースクリプトのパスを設定します.
	 * @param currentDirectory
	 *            対象のカレントディレクトリを設定します.
	 */
	public TriggerScript(String path, String currentDirectory) throws Exception {
		create(ScriptManager.SCRIPT_BY_TRIGGER, "application/", path, currentDirectory);
	}

	/**
	 * スクリプトタイプを取得.
	 *
	 * @return int
	 *            スクリプトタイプを返します.
	 */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_COMET;
	}

	/** ヘッダに設定される内容を取得. **/
	@Override
	protected String addHeaderScript() throws Exception {
		// The header is the shared InitJS content.
		return InitJS.getInstance().get();
	}

	/** フッダに設定される内容を取得. **/
	@Override
	protected String addFooterScript() throws Exception {
		// The footer calls the trigger access function last, sets a JavaScript content type, and
		// prints a single space so the response always has a body.
		StringBuilder fooder = new StringBuilder();
		// 最後に実行する方法呼び出し.
		fooder.append("\n _$function$callTriggerAccessMethod() ;\n");
		// ContentTypeをjavascriptにする.
		fooder.append("setContentType( \"text/javascript\" ) ;\n");
		// HTTPとして出力.
		fooder.append("httpPrintln( \" \" ) ;\n");
		return fooder.toString();
	}
}
