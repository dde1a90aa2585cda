/*
 * Caches one Dao per trimmed model name in a concurrent map, so repeated lookups for a model
 * return the same instance. clear and finalize both empty the cache.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;

/**
 * Daoの構築などを行うファクトリクラス.
 *
 */
public class DaoFactory {
	// DAO管理マネージャ.
	private final Map<String, Dao> man = new ConcurrentHashMap<String, Dao>();

	public DaoFactory() {
	}

	// {@inheritDoc}
	@Override
	protected void finalize() throws Exception {
		man.clear();
	}

	/**
	 * 現在のクラスオブジェクトの内容を、リセット.
	 */
	public void clear() {
		man.clear();
	}

	/**
	 * Daoオブジェクトを取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param model
	 *            モデル名を設定します. 前後の空白は取り除かれます.
	 * @return Dao Daoオブジェクトが返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public Dao getDao(Record record, String model) throws SeltanexDaoException {
		try {
			// The record is only checked for null and is not stored, since each Dao call takes the
			// Record separately.
			if ((record == null) || model == null || (model = model.trim()).length() <= 0) {
				throw new SeltanexDaoException("引数は不正です");
			}

			Dao ret = null;
			// get followed by put is not one atomic step, so two threads may each create a Dao for
			// the same model and the later put replaces the earlier one. Both hold the same model
			// name.
			if ((ret = man.get(model)) == null) {
				ret = new Dao(model);
				man.put(model, ret);
			}
			return ret;
		} catch (SeltanexDaoException me) {
			throw me;
		} catch (Exception e) {
			// Wraps any other failure, such as an error from the Dao constructor, in a
			// SeltanexDaoException.
			throw new SeltanexDaoException(e);
		}
	}
}
