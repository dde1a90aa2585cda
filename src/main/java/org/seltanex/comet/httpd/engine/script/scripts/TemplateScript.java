package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * テンプレート(.mttml)スクリプト.
 * 
 * template/ 以下の .mttml を .mhtml と同じ書式で実行します.
 */
public class TemplateScript extends MhtmlScript {

	/** テンプレートディレクトリ. **/
	private static final String TEMPLATE_DIR = "template/";

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            拡張子付きのテンプレートパスをセット(例:/a/list.mttml).
	 * @throws Exception
	 */
	public TemplateScript(String name) throws Exception {
		String dir = getCurrentDirectory();
		init("Template", name, dir, dir + TEMPLATE_DIR);
	}

	/**
	 * テンプレートの更新時間を取得.
	 *
	 * @param name
	 *            拡張子付きのテンプレートパスを設定します.
	 * @return long 更新時間が返されます. 存在しない場合は-1が返されます.
	 * @throws Exception
	 */
	public static final long getTime(String name) throws Exception {
		return FileUtil.getLastTime(getFileName(name));
	}

	/**
	 * テンプレートが存在するかチェック.
	 *
	 * @param name
	 *            拡張子付きのテンプレートパスを設定します.
	 * @return boolean [true]の場合、読み込み可能なテンプレートが存在します.
	 * @throws Exception
	 */
	public static final boolean isTemplate(String name) throws Exception {
		String fileName = getFileName(name);
		return FileUtil.isFileExists(fileName) && FileUtil.isRead(fileName);
	}

	// テンプレートのファイル名を取得.
	private static final String getFileName(String name) throws Exception {
		name = name.trim();
		return getCurrentDirectory() + TEMPLATE_DIR + (name.startsWith("/") ? name.substring(1) : name);
	}

	// カレントディレクトリを取得.
	private static final String getCurrentDirectory() throws Exception {
		return ((ApplicationScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY")).getCurrentDirectory();
	}
}
