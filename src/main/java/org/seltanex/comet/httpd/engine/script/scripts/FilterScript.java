/*
 * Filter script that AbstractScript.create builds from a path under application/ with the filter
 * script constant. It supplies the InitJS text as its header script and null as its footer.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.engine.script.js.InitJS;

/**
 * Filterスクリプトクラス.
 */
public class FilterScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 */
	private FilterScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            application/否でのファイル名を設定します. 例の場合は、filter.ms
	 *            で登録されます.
	 * @param currentDirectory
	 *            カレントディレクトリを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public FilterScript(String path, String currentDirectory) throws Exception {
		// The javadoc example registers the file as filter.ms, relative to application/ under the
		// current directory.
		create(ScriptManager.SCRIPT_BY_FILTER, "application/", path, currentDirectory);
	}

	/**
	 * スクリプトタイプを取得.
	 * 
	 * @return
	 */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_FILTER;
	}

	/** {@inheritDoc} */
	@Override
	protected String addHeaderScript() throws Exception {
		return InitJS.getInstance().get();
	}

	/** {@inheritDoc} */
	@Override
	protected String addFooterScript() throws Exception {
		return null;
	}

}
