package org.seltanex.dao;

import java.util.concurrent.atomic.AtomicBoolean;

import org.seltanex.dao.dbms.Record;

/**
 * Daoセッション.
 */
public class DaoSession {
	/** 使用中フラグ. **/
	private final AtomicBoolean use = new AtomicBoolean(false);

	/** レコード. **/
	private volatile Record record = null;

	/**
	 * セッションを生成.
	 *
	 * @param record
	 *            対象のレコードを設定します.
	 */
	public void create(Record record) {
		this.record = record;
		use.set(true);
	}

	/**
	 * セッションを解放(レコードはクローズしない).
	 */
	public void clear() {
		record = null;
		use.set(false);
	}

	/**
	 * 使用中かチェック.
	 *
	 * @return boolean [true]の場合、使用中です.
	 */
	public boolean isUsedObject() {
		return use.get();
	}

	/**
	 * レコードを取得.
	 *
	 * @return Record レコードが返されます.
	 */
	public Record getRecord() {
		return record;
	}
}
