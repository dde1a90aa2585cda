package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.dbms.Record;

/**
 * スクリプト実行単位のトランザクション.
 */
public interface BaseModel {

	/**
	 * レコードが作成されているかチェック.
	 * 
	 * @return boolean [true]の場合、作成されています.
	 */
	public boolean isCreate();

	/**
	 * レコードを取得. 未作成の場合は作成されます.
	 * 
	 * @return Record レコードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Record getRecord() throws Exception;

	/**
	 * コミット.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void commit() throws Exception;

	/**
	 * ロールバック.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void rollback() throws Exception;
}
