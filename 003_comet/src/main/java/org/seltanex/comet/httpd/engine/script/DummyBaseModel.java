package org.seltanex.comet.httpd.engine.script;

import org.seltanex.dao.dbms.Record;

/**
 * model, libスクリプト読み込み時のBaseModel. データベースは使用できません.
 */
public class DummyBaseModel implements BaseModel {

	/**
	 * コンストラクタ.
	 */
	public DummyBaseModel() {
	}

	@Override
	public boolean isCreate() {
		return false;
	}

	@Override
	public Record getRecord() throws Exception {
		throw new IllegalStateException("スクリプト読み込み中はデータベースを使用できません");
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}
}
