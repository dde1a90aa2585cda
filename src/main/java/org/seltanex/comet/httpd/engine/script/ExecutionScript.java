package org.seltanex.comet.httpd.engine.script;

import java.util.Map;

import javax.script.ScriptContext;

/**
 * 実行スクリプト.
 */
public interface ExecutionScript {

	/**
	 * コンテキストを指定して実行.
	 * 
	 * @param ctx
	 *            コンテキストを設定します.
	 * @return Object 実行結果が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Object eval(ScriptContext ctx) throws Exception;

	/**
	 * パラメータを指定して実行.
	 * 
	 * @param params
	 *            パラメータを設定します.
	 * @return Object 実行結果が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Object execution(Map<String, Object> params) throws Exception;

	/**
	 * コンテキストとパラメータを指定して実行.
	 * 
	 * @param ctx
	 *            コンテキストを設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @return Object 実行結果が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Object execution(ScriptContext ctx, Map<String, Object> params) throws Exception;

	/**
	 * スクリプト識別子を取得.
	 * 
	 * @return String スクリプト識別子が返されます.
	 */
	public String getCommand();

	/**
	 * スクリプトタイプを取得.
	 * 
	 * @return int スクリプトタイプが返されます.
	 */
	public int getScriptDataType();

	/**
	 * スクリプト名を取得.
	 * 
	 * @return String スクリプト名が返されます.
	 */
	public String getScriptName();

	/**
	 * デフォルトパラメータを設定.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            値を設定します.
	 */
	public void putDefault(String key, Object value);
}
