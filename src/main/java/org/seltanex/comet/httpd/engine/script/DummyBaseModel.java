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

	/**
	 * レコードが作成されているかチェック.
	 *
	 * @return boolean 常に[false]が返されます.
	 */
	@Override
	public boolean isCreate() {
		return false;
	}

	/**
	 * レコードを取得.
	 *
	 * @return Record 返されません.
	 * @throws Exception
	 *             常に例外となります.
	 */
	@Override
	public Record getRecord() throws Exception {
		throw new IllegalStateException("スクリプト読み込み中はデータベースを使用できません");
	}

	/**
	 * コミット(何もしません).
	 */
	@Override
	public void commit() {
	}

	/**
	 * ロールバック(何もしません).
	 */
	@Override
	public void rollback() {
	}
}
