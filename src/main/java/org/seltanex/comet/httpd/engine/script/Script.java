package org.seltanex.comet.httpd.engine.script;

/**
 * スクリプト.
 */
public interface Script {

	/**
	 * 実行スクリプトを取得.
	 * 
	 * @return ExecutionScript 実行スクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public ExecutionScript getScript() throws Exception;

	/**
	 * スクリプトパスを取得.
	 * 
	 * @return String スクリプトパスが返されます.
	 */
	public String getPath();

	/**
	 * スクリプトファイル名を取得.
	 * 
	 * @return String スクリプトファイル名が返されます.
	 */
	public String getScriptName();

	/**
	 * スクリプトタイプを取得.
	 * 
	 * @return int スクリプトタイプが返されます.
	 */
	public int getScriptType();

	/**
	 * スクリプトソースを取得.
	 * 
	 * @return SrcScript スクリプトソースが返されます.
	 */
	public SrcScript getSrcScript();

	/**
	 * スクリプトが存在するかチェック.
	 * 
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isScript();
}
