package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;

/**
 * BaseModel実装. レコードは"DBMS_POOL"から初回使用時に取得されます.
 */
public class BaseModelImpl implements BaseModel {

	/** レコード. **/
	private Record record = null;

	/**
	 * コンストラクタ.
	 */
	public BaseModelImpl() {
	}

	/**
	 * レコードが作成されているかチェック.
	 *
	 * @return boolean [true]の場合、作成されています.
	 */
	@Override
	public boolean isCreate() {
		return record != null;
	}

	/**
	 * レコードを取得. 未作成の場合は作成されます.
	 *
	 * @return Record レコードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public Record getRecord() throws Exception {
		if (record == null) {
			RecordFactory factory = (RecordFactory) GlobalManager.getValue("DBMS_POOL");
			if (factory == null) {
				throw new IllegalStateException("データベースが設定されていません");
			}
			record = factory.getRecord();
		}
		return record;
	}

	/**
	 * コミット.
	 *
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public void commit() throws Exception {
		if (record != null) {
			record.commit();
		}
	}

	/**
	 * ロールバック.
	 *
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public void rollback() throws Exception {
		if (record != null) {
			record.rollback();
		}
	}
}
