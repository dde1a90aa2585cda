/*
 * Gives scripts table access for one model name. Each public operation opens a DaoSession from the
 * Record, converts script-side inputs into values that match the table's column metadata, calls
 * SeltanexDao and clears the session. The query methods share one path: parseSql, then
 * convertInputList, then srcSql, which turns a where string with placeholders into SQL plus a
 * parameter array. find, limit and first convert their rows back through convertResult. Map-based
 * writes first flatten joined objects to their ids with convertBeanByJoin. Failures other than
 * SeltanexDaoException are wrapped in one.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.DaoSession;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.SeltanexDao;
import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.OptimisticLockException;
import org.seltanex.dao.ResultLine;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.Record;

/**
 * Dao処理.
 *
 */
public class Dao {
	// id.
	private static final String FD_COLUMN_ID = DbUtil.convertDBNameByJavaName(false, "id");
	// 作成日時.
	private static final String FD_COLUMN_CREATE_TIME = DbUtil.convertDBNameByJavaName(false, "create_time");
	// 更新日時.
	private static final String FD_COLUMN_UPDATE_TIME = DbUtil.convertDBNameByJavaName(false, "update_time");
	// オプティミスティックロック.
	private static final String FD_COLUMN_OPTIMISTIC_LOCK = DbUtil.convertDBNameByJavaName(false, "optimistic_lock");

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(Dao.class);

	// モデル.
	private String model = null;

	// デフォルトコンストラクタ.
	@SuppressWarnings("unused")
	private Dao() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param model
	 *            モデル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public Dao(String model) throws Exception {
		// The stored model name is trimmed, and that trimmed name is what the metadata lookups and
		// SeltanexDao calls receive. A null or blank name throws.
		if (model == null || (model = model.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.model = model;
	}

	/**
	 * モデル名を取得.
	 *
	 * @return String モデル名を取得.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * データ保存.
	 *
	 * @param record
	 *            レコードオブジェクトを設定します.
	 * @param data
	 *            保存するデータを設定します. )
	 * @return boolean
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public boolean save(Record record, Map<String, Object> data) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// データを登録する.
			Map<String, Object> map = convertBeanByJoin(data);
			// convertBeanByJoin returns a new map for non-empty input, so the type conversions
			// here do not touch the caller's data. That map is updated only by the copy-back steps
			// below.
			map = convertInputMap(map);

			// データ登録.
			map = SeltanexDao.getInstance().save(session, model, map);

			// Copies the stored id back only when the caller did not supply one. The create time,
			// update time and optimistic lock values are copied whenever save returns them, so the
			// caller's map reflects the row as saved.
			if (data.get(FD_COLUMN_ID) == null) {
				data.put(FD_COLUMN_ID, map.get(FD_COLUMN_ID));
			}
			if (map.get(FD_COLUMN_CREATE_TIME) != null) {
				data.put(FD_COLUMN_CREATE_TIME, map.get(FD_COLUMN_CREATE_TIME));
			}
			if (map.get(FD_COLUMN_UPDATE_TIME) != null) {
				data.put(FD_COLUMN_UPDATE_TIME, map.get(FD_COLUMN_UPDATE_TIME));
			}
			if (map.get(FD_COLUMN_OPTIMISTIC_LOCK) != null) {
				data.put(FD_COLUMN_OPTIMISTIC_LOCK, map.get(FD_COLUMN_OPTIMISTIC_LOCK));
			}

			// セッションを閉じる.
			session.clear();
			// Setting session to null after clear keeps the finally block from clearing it a
			// second time. The finally block clears only a session that an exception left open.
			session = null;

			// 正常終了.
			return true;
		} catch (OptimisticLockException ol) {
			// An optimistic lock conflict is logged and reported as false rather than thrown.
			// Every other failure surfaces as a SeltanexDaoException.
			LOG.warn("optimisticLockError", ol);
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}

		// 異常処理.
		return false;
	}

	/**
	 * データ更新.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param where
	 *            更新条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            更新パラメータ. {}等に展開されるパラメータです.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public void update(Record record, String where, ArrayList<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// 更新実行.
			SeltanexDao.getInstance().update(session, model, where, pms);

			// セッションを閉じる.
			session.clear();
			session = null;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * データ削除.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param srcJoin
	 *            削除のJoin設定を設定します.
	 * @param where
	 *            削除条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            更新パラメータ. {}等に展開されるパラメータです.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public void remove(Record record, Map<String, String> srcJoin, String where, ArrayList<Object> params)
			throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// 削除実行.
			SeltanexDao.getInstance().delete(session, srcJoin, model, where, pms);

			// セッションを閉じる.
			session.clear();
			session = null;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * データ削除.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param srcJoin
	 *            削除のJoin設定を設定します.
	 * @param data
	 *            削除するデータを設定します.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public void remove(Record record, Map<String, String> srcJoin, Map<String, Object> data)
			throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// データを登録する.
			data = convertBeanByJoin(data);
			// Deletes by data instead of by a where string. The data goes through the same
			// flattening and column conversion as save.
			data = convertInputMap(data);

			// 削除実行.
			SeltanexDao.getInstance().delete(session, srcJoin, model, data);

			// セッションを閉じる.
			session.clear();
			session = null;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * 指定条件のデータを取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param join
	 *            Join設定を設定します.
	 * @param srcJoin
	 *            対象のJoin設定を設定します.
	 * @param where
	 *            Where条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            Where条件パラメータ. {}等に展開されるパラメータです.
	 * @return List<Map<String, Object>>
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> find(Record record, Map<String, String> join, Map<String, String> srcJoin,
			String where, List<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// データを取得.
			List<Map<String, Object>> res = SeltanexDao.getInstance().find(session, join, srcJoin, model, where, pms);

			// セッション終了.
			session.clear();
			session = null;

			// No matching rows gives null, not an empty list.
			return convertResult(res);
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * 指定条件のデータを取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param join
	 *            Join設定を設定します.
	 * @param offset
	 *            offset値を設定します.
	 * @param limit
	 *            limit値を設定します.
	 * @param where
	 *            更新条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            更新パラメータ. {}等に展開されるパラメータです.
	 * @return List<Map<String, Object>>
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> limit(Record record, Map<String, String> join, int offset, int limit, String where,
			List<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// データを取得.
			List<Map<String, Object>> res = SeltanexDao.getInstance().find(session, join, null, model, where, offset,
					limit, pms);

			// セッション終了.
			session.clear();
			session = null;

			return convertResult(res);
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * 指定条件の最初を取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param join
	 *            Join設定を設定します.
	 * @param srcJoin
	 *            対象のJoin設定を設定します.
	 * @param where
	 *            Where条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            Where条件パラメータ. {}等に展開されるパラメータです.
	 * @return List<Map<String, Object>>
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> first(Record record, Map<String, String> join, Map<String, String> srcJoin,
			String where, List<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// データを取得.
			List<Map<String, Object>> res = SeltanexDao.getInstance().find(session, join, srcJoin, model, where, 0, 1,
					pms);

			// セッション終了.
			session.clear();
			session = null;

			return convertResult(res);
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * 指定条件にあうデータを１行ずつ読み込むオブジェクトを取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param where
	 *            Where条件SQL. {[]}等の変解が含まれている場合も展開されます.
	 * @param params
	 *            Where条件パラメータ. {}等に展開されるパラメータです.
	 * @return ResultLine 結果オブジェクトが返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public ResultLine readLine(Record record, String where, List<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// データを取得.
			ResultLine ret = new JsResultLine();
			// SeltanexDao fills the JsResultLine passed in, and that object is what the caller
			// receives.
			SeltanexDao.getInstance().readLine(ret, session, model, where, pms);

			// セッション終了.
			session.clear();
			session = null;

			return ret;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	/**
	 * Where条件のデータ参照数を取得.
	 *
	 * @param record
	 *            レコードを設定します.
	 * @param where
	 *            条件 [format]...
	 * @param params
	 *            where条件のパラメータを設定します.
	 * @return int Where条件のデータ数が返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public int count(Record record, String where, List<Object> params) throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);

			// SQL解析.
			ArrayList<String> sql = parseSql(where);

			// パラメータ変換.
			Object[] pms = convertInputList(sql, params);

			// sqlを再生成.
			where = srcSql(sql);

			// データを取得.
			int ret = SeltanexDao.getInstance().count(session, model, where, pms);

			// セッション終了.
			session.clear();
			session = null;

			return ret;
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if (session != null) {
				session.clear();
			}
		}
	}

	// Daoセッションを取得.
	private DaoSession getSession(Record record) throws SeltanexDaoException {
		// Each call asks the factory for a session bound to the given record. Every public method
		// pairs this call with a clear.
		return DaoSessionFactory.getInstance().getDaoSession(record);
	}

	// javascriptの挿入の引数を、Mysqlオブジェクトに変換.
	private Map<String, Object> convertInputMap(Map<String, Object> map) throws Exception {
		if (map == null || map.size() <= 0) {
			return null;
		}
		// Null or empty input returns null. Otherwise each value is converted against the table's
		// column metadata. When result[0] comes back false (no such column), the original value
		// stays. For example, a BIGINT column given "7.9" becomes Long 7.
		MetaColumn meta = MetaFactory.getInstance().getMetaColumn(true, model);
		boolean[] result = new boolean[1];
		String name;
		// put is used only for keys already in the map, so the loop replaces values while walking
		// the key set.
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			name = it.next();
			Object v = DaoUtil.convertByDBObject(result, meta, model, name, map.get(name));
			if (result[0]) {
				map.put(name, v);
			}
		}
		return map;
	}

	// SQLをSQL解析して、パラメータ付きSQL文として変換.
	private ArrayList<String> parseSql(String where) throws Exception {
		// A null or blank where yields null, which the later steps treat as "no condition".
		if (where == null || (where = where.trim()).length() <= 0) {
			return null;
		}
		return ParseSql.parseSQL(where);
	}

	// SQLをparseSqlと、パラメータを利用して、SQL内部のパラメータに差し替える.
	private String srcSql(ArrayList<String> list) throws Exception {
		if (list == null || list.size() <= 0) {
			return null;
		}
		return ParseSql.srcSQL(list);
	}

	// javascriptの挿入の引数を、Daoオブジェクトに変換.
	private Object[] convertInputList(ArrayList<String> sql, List<Object> params) throws Exception {
		// Returns null when there is no parsed SQL or no parameters, so parameters given with a
		// blank where are dropped.
		if (sql == null || sql.size() <= 0 || params == null || params.size() <= 0) {
			return null;
		}

		// sql内部のパラメータを取得.
		ArrayList<String> paramNames = ParseSql.getValues(sql);
		// パラメータは全て渡す(変数より多い分は変換しない).
		int len = params.size();

		MetaColumn meta = MetaFactory.getInstance().getMetaColumn(true, model);
		Object[] ret = new Object[len];
		boolean[] result = new boolean[1];
		String name;
		Object o;

		// Parameters are paired with placeholder names by position. For example, with names [age,
		// name] and params ["30", "x", 5], "30" and "x" are converted for their columns, and 5 has
		// no name so it passes as is.
		for (int i = 0; i < len; i++) {
			// 変数名が無いか、カラムに無い場合はそのまま設定.
			ret[i] = params.get(i);
			if (paramNames != null && i < paramNames.size()) {
				name = paramNames.get(i);
				o = DaoUtil.convertByDBObject(result, meta, model, name, ret[i]);
				if (result[0]) {
					ret[i] = o;
				}
			}
		}

		return ret;
	}

	// 検索結果を変換.
	private List<Map<String, Object>> convertResult(List<Map<String, Object>> result) throws Exception {
		// Null or no rows returns null.
		if (result == null || result.size() <= 0) {
			return null;
		}

		int len = result.size();
		Map<String, Object> map;
		String name;
		Object value;
		for (int i = 0; i < len; i++) {
			map = result.get(i);
			// If any row is empty, the method returns null instead of the list.
			if (map.size() <= 0) {
				return null;
			}
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				name = it.next();
				value = map.get(name);
				if (value != null) {
					// A list value holds joined rows and is converted by recursion. An empty list
					// is kept unchanged.
					if (value instanceof List) {
						if (((List<Object>) value).size() > 0) {
							value = convertResult((List<Map<String, Object>>) value);
						}
					} else if (value instanceof Map) {
						Map<String, Object> valueMap = (Map<String, Object>) value;
						if (valueMap.size() > 0) {
							String valueMapName;
							Object valueMapValue;
							// Mapの内部が存在しない場合は、処理しない.
							for (Iterator<String> vIt = valueMap.keySet().iterator(); vIt.hasNext();) {
								valueMapName = vIt.next();
								valueMapValue = valueMap.get(valueMapName);
								valueMapValue = DaoUtil.convertResult(model, valueMapName, valueMapValue);
								valueMap.put(valueMapName, valueMapValue);
							}
						}
					} else {
						// Plain column values go through DaoUtil.convertResult, which throws for
						// unsupported types.
						value = DaoUtil.convertResult(model, name, value);
					}
				}
				map.put(name, value);
			}
		}

		return result;
	}

	// Daoにセットするデータで、参照IDがオブジェクトやList<Map<String,Object>>の場合は、
	// ID部分のみを抽出させるように変換する.
	@SuppressWarnings("unchecked")
	private Map<String, Object> convertBeanByJoin(Map<String, Object> map) throws Exception {
		// Null or empty input is returned as the same object, not copied.
		if (map == null || map.size() <= 0) {
			return map;
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		String name;
		Object value;

		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			name = it.next();
			value = map.get(name);
			if (value != null) {
				if (value instanceof List) {
					// [ {id,...}, ... ]の場合.
					// 先頭のオブジェクトの、'id'を取得.
					if (((List<Object>) value).size() > 0) {
						// A list is reduced to the "id" of its first element. For example, {tags:
						// [{id: 3}, {id: 4}]} becomes {tags: 3}. An empty list is kept as the
						// list.
						value = ((Map<String, Object>) ((List<Object>) value).get(0)).get("id");
					}
				} else if (value instanceof Map) {
					Map<String, Object> valueMap = (Map<String, Object>) value;
					// A map is reduced to its "id". For example, {user: {id: 5, name: "a"}}
					// becomes {user: 5}, and a map without "id" becomes null.
					value = valueMap.get("id");
				}
			}
			ret.put(name, value);
		}
		return ret;
	}
}
