package org.seltanex.comet.httpd.engine.script;

import java.util.ArrayList;
import java.util.List;

/**
 * エラー表示用のスクリプトソース.
 */
public class SrcScript {

	/** 行毎のソース. **/
	private String[] lines = new String[0];

	/** 結合ファイル情報. **/
	private final List<SrcScriptList> list = new ArrayList<SrcScriptList>();

	/**
	 * コンストラクタ.
	 */
	public SrcScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param script
	 *            スクリプトを設定します.
	 */
	public SrcScript(String script) {
		create(script);
	}

	/**
	 * クリア.
	 */
	public void clear() {
		lines = new String[0];
		list.clear();
	}

	/**
	 * スクリプトを設定.
	 * 
	 * @param script
	 *            スクリプトを設定します.
	 */
	public void create(String script) {
		lines = script == null ? new String[0] : script.split("\r\n|\r|\n", -1);
	}

	/**
	 * 結合ファイル情報を追加.
	 * 
	 * @param lst
	 *            結合ファイル情報を設定します.
	 */
	public void setSrcScriptList(SrcScriptList lst) {
		list.add(lst);
	}

	/**
	 * 行を取得.
	 * 
	 * @param line
	 *            行番号(1から)を設定します.
	 * @return String 行の内容が返されます. 範囲外はnull.
	 */
	public String getLine(int line) {
		return (line < 1 || line > lines.length) ? null : lines[line - 1];
	}

	/**
	 * 行番号に対応するファイル位置を取得.
	 * 
	 * @param line
	 *            結合スクリプト内の行番号(1から)を設定します.
	 * @return String "ファイル名:行番号"が返されます. 該当しない場合はnull.
	 */
	public String getPosition(int line) {
		for (SrcScriptList s : list) {
			int n = line - 1 - s.getStartLine();
			if (n >= 0 && n < s.getLineCount()) {
				return s.getName() + ":" + (n + 1);
			}
		}
		return null;
	}

	/**
	 * スクリプトの行数を取得.
	 * 
	 * @param script
	 *            スクリプトを設定します.
	 * @return int 行数が返されます.
	 */
	public static int getScriptList(String script) {
		return script == null ? 0 : script.split("\r\n|\r|\n", -1).length;
	}
}
