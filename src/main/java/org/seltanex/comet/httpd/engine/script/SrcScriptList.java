package org.seltanex.comet.httpd.engine.script;

/**
 * 結合スクリプト内の1ファイル分の位置情報.
 */
public class SrcScriptList {

	/** ファイル名. **/
	private final String name;

	/** 開始行(0から). **/
	private final int startLine;

	/** 行数. **/
	private final int lineCount;

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            ファイル名を設定します.
	 * @param startLine
	 *            結合スクリプト内の開始行(0から)を設定します.
	 * @param lineCount
	 *            行数を設定します.
	 */
	public SrcScriptList(String name, int startLine, int lineCount) {
		this.name = name;
		this.startLine = startLine;
		this.lineCount = lineCount;
	}

	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 開始行を取得.
	 * 
	 * @return int 開始行が返されます.
	 */
	public int getStartLine() {
		return startLine;
	}

	/**
	 * 行数を取得.
	 * 
	 * @return int 行数が返されます.
	 */
	public int getLineCount() {
		return lineCount;
	}
}
