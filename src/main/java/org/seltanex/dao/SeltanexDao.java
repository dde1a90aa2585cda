/*
 * Stateless singleton DAO that turns a model name and a column map into SQL and runs it through
 * the Record of a DaoSession. save chooses update or insert by whether an id is given, and fills
 * the standard columns and the optimistic lock. find runs a select with optional paging, then
 * issues one extra query per row for each join and srcJoin entry. delete removes the srcJoin
 * referencing rows before the main rows. Exceptions that are not DAO exceptions are wrapped in
 * SeltanexDaoException.
 */
package org.seltanex.dao;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;

/**
 * Dao実行処理.<br>
 * モデル名(例:UserInfo)はテーブル名(user_info)に、Mapのキーはカラム名に変換されます.
 * 標準カラム: id, create_time, update_time, optimistic_lock.<br>
 * join : {カラム名 : モデル名} 参照先の１行(Map)をカラムの値と入れ替えます.<br>
 * srcJoin : {モデル名 : カラム名} 自身のidを参照する行(List)をモデル名のキーで設定します(削除時は一緒に削除).
 */
public class SeltanexDao {
	/** id. **/
	private static final String ID = "id";
	/** 作成日時. **/
	private static final String CREATE_TIME = "create_time";
	/** 更新日時. **/
	private static final String UPDATE_TIME = "update_time";
	/** オプティミスティックロック. **/
	private static final String OPTIMISTIC_LOCK = "optimistic_lock";

	/** シングルトン. **/
	private static final SeltanexDao SNGL = new SeltanexDao();

	/**
	 * Only reachable through getInstance. The class holds no fields besides constants, so
	 * concurrent callers share no data.
	 */
	private SeltanexDao() {
	}

	/**
	 * インスタンス取得.
	 *
	 * @return SeltanexDao インスタンスが返されます.
	 */
	public static final SeltanexDao getInstance() {
		return SNGL;
	}

	/**
	 * データ保存(idが無い場合は追加、存在する場合は更新).
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param data
	 *            保存データ(Java名のキー)を設定します.
	 * @return Map<String, Object> id, createTime, updateTime, optimisticLockが返されます.
	 * @throws SeltanexDaoException
	 *             オプティミスティックロックエラーの場合はOptimisticLockException.
	 */
	public Map<String, Object> save(DaoSession session, String model, Map<String, Object> data)
			throws SeltanexDaoException {
		try {
			final Record record = session.getRecord();
			final String table = table(model);
			// The table's own column list drives both the update and the insert. Keys in data that
			// match no column are ignored.
			final MetaColumn meta = record.getMetaColumn(table);
			if (data == null) {
				data = new HashMap<String, Object>();
			}
			Map<String, Object> ret = new HashMap<String, Object>();
			// A single timestamp is used for the SQL and for the returned map, so the caller sees
			// exactly the stored value.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Object id = data.get(ID);
			// The lock value is looked up under the Java form of optimistic_lock, while id is
			// looked up under the plain key "id".
			Object lock = data.get(java(OPTIMISTIC_LOCK));
			if (id != null) {
				// 更新.
				StringBuilder buf = new StringBuilder("update ").append(table).append(" set ");
				List<Object> pms = new ArrayList<Object>();
				int cnt = 0;
				for (int i = 0; i < meta.size(); i++) {
					String c = meta.getColumnName(false, i);
					// On update, id, create_time and optimistic_lock are never taken from data.
					// The lock column is incremented separately below.
					if (ID.equals(c) || CREATE_TIME.equals(c) || OPTIMISTIC_LOCK.equals(c)) {
						continue;
					}
					String j = meta.getColumnName(true, i);
					Object v = UPDATE_TIME.equals(c) ? now : data.get(j);
					// A key present with a null value writes NULL. An absent key leaves the column
					// untouched. update_time always gets now, so it is never skipped.
					if (v == null && !data.containsKey(j)) {
						continue;
					}
					// cnt counts the set clauses, so the first clause gets no leading comma.
					buf.append(cnt++ == 0 ? "" : ",").append(c).append("=?");
					pms.add(v);
				}
				// Locking applies only when the table has an optimistic_lock column, and the lock
				// column is then always incremented.
				final boolean locking = meta.getColumnNameByNumber(OPTIMISTIC_LOCK) != -1;
				if (locking) {
					buf.append(cnt++ == 0 ? "" : ",").append(OPTIMISTIC_LOCK).append("=")
							.append(OPTIMISTIC_LOCK).append("+1");
				}
				buf.append(" where id=?");
				pms.add(id);
				// The lock condition is added only when the caller supplied a lock value. Without
				// one, the update matches by id alone.
				if (lock != null && locking) {
					buf.append(" and ").append(OPTIMISTIC_LOCK).append("=?");
					pms.add(lock);
				}
				// When nothing was set (cnt 0) or no row matched and no lock was given, control
				// falls through to the insert with the same id. For example, {id:5, name:"a"} with
				// no row 5 inserts a row with id 5.
				if (cnt > 0 && execute(session, buf.toString(), pms.toArray()) > 0) {
					ret.put(ID, id);
					if (meta.getColumnNameByNumber(UPDATE_TIME) != -1) {
						ret.put(java(UPDATE_TIME), now);
					}
					if (lock != null) {
						// The lock value must be a Number. The result mirrors the SQL increment,
						// for example 3 becomes 4.
						ret.put(java(OPTIMISTIC_LOCK), ((Number) lock).longValue() + 1L);
					}
					return ret;
				} else if (lock != null) {
					// A supplied lock with zero updated rows means the row was changed or removed
					// since it was read.
					throw new OptimisticLockException("テーブル[" + table + "] id:" + id + " は更新されています");
				}
			} else {
				// No id means a new row, so the id is generated before the insert.
				id = nextId(record, table);
			}
			// 追加.
			StringBuilder buf = new StringBuilder("insert into ").append(table).append(" (");
			StringBuilder vals = new StringBuilder();
			List<Object> pms = new ArrayList<Object>();
			for (int i = 0; i < meta.size(); i++) {
				String c = meta.getColumnName(false, i);
				Object v;
				// The id, time and lock columns are always written. Other columns whose value is
				// null or absent are left out, so an insert cannot write an explicit NULL.
				if (ID.equals(c)) {
					v = id;
				} else if (CREATE_TIME.equals(c) || UPDATE_TIME.equals(c)) {
					v = now;
					ret.put(meta.getColumnName(true, i), now);
				} else if (OPTIMISTIC_LOCK.equals(c)) {
					v = 1L;
					ret.put(meta.getColumnName(true, i), v);
				} else if ((v = data.get(meta.getColumnName(true, i))) == null) {
					continue;
				}
				// pms.size() is zero only for the first column, which drives the comma placement
				// in both lists.
				buf.append(pms.size() == 0 ? "" : ",").append(c);
				vals.append(pms.size() == 0 ? "?" : ",?");
				pms.add(v);
			}
			buf.append(") values (").append(vals).append(")");
			execute(session, buf.toString(), pms.toArray());
			// The returned map holds the id plus the generated times and initial lock of 1, keyed
			// by Java name.
			ret.put(ID, id);
			return ret;
		} catch (SeltanexDaoException se) {
			// Rethrown as is, so an OptimisticLockException keeps its type instead of being
			// wrapped.
			throw se;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * データ更新("update テーブル set "の後ろにwhereが付加されます).
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            set句以降のSQLを設定します(例: name = ? where id = ?).
	 * @param params
	 *            パラメータを設定します.
	 */
	public void update(DaoSession session, String model, String where, Object[] params)
			throws SeltanexDaoException {
		if (where == null || where.trim().length() <= 0) {
			throw new SeltanexDaoException("更新内容が設定されていません");
		}
		// The text goes right after "set", not through where(), so the caller must write the set
		// clause and its own where clause.
		execute(session, "update " + table(model) + " set " + where, params);
	}

	/**
	 * 条件削除.
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param srcJoin
	 *            一緒に削除する参照元({モデル名:カラム名})を設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            where条件を設定します(nullの場合は全件).
	 * @param params
	 *            パラメータを設定します.
	 */
	public void delete(DaoSession session, Map<String, String> srcJoin, String model, String where,
			Object[] params) throws SeltanexDaoException {
		// With srcJoin, the matching rows are selected first with the same condition and params.
		// Their referencing rows are then deleted before the parent rows.
		if (srcJoin != null && srcJoin.size() > 0) {
			List<Map<String, Object>> list = find(session, null, null, model, where, params);
			for (Map<String, Object> row : list) {
				deleteSrcJoin(session, srcJoin, row.get(ID));
			}
		}
		// A null or blank where produces no condition, so every row of the table is deleted.
		execute(session, "delete from " + table(model) + where(where), params);
	}

	/**
	 * idによる削除.
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param srcJoin
	 *            一緒に削除する参照元({モデル名:カラム名})を設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param data
	 *            削除するデータ(id)を設定します.
	 */
	public void delete(DaoSession session, Map<String, String> srcJoin, String model, Map<String, Object> data)
			throws SeltanexDaoException {
		Object id = (data == null) ? null : data.get(ID);
		if (id == null) {
			throw new SeltanexDaoException("削除対象のidが設定されていません");
		}
		// Referencing rows are deleted before the row itself.
		deleteSrcJoin(session, srcJoin, id);
		execute(session, "delete from " + table(model) + " where id=?", new Object[] { id });
	}

	/**
	 * 検索.
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param join
	 *            {カラム名:モデル名}を設定します.
	 * @param srcJoin
	 *            {モデル名:カラム名}を設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            where条件を設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @return List<Map<String, Object>> 検索結果が返されます.
	 */
	public List<Map<String, Object>> find(DaoSession session, Map<String, String> join,
			Map<String, String> srcJoin, String model, String where, Object[] params) throws SeltanexDaoException {
		// A limit of -1 means no paging.
		return find(session, join, srcJoin, model, where, -1, -1, params);
	}

	/**
	 * 範囲検索.
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param join
	 *            {カラム名:モデル名}を設定します.
	 * @param srcJoin
	 *            {モデル名:カラム名}を設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            where条件を設定します.
	 * @param offset
	 *            offset値を設定します.
	 * @param limit
	 *            limit値を設定します(0以下の場合は制限なし).
	 * @param params
	 *            パラメータを設定します.
	 * @return List<Map<String, Object>> 検索結果が返されます.
	 */
	public List<Map<String, Object>> find(DaoSession session, Map<String, String> join,
			Map<String, String> srcJoin, String model, String where, int offset, int limit, Object[] params)
			throws SeltanexDaoException {
		try {
			final Record record = session.getRecord();
			final String table = table(model);
			String sql = "select * from " + table + where(where);
			// Paging applies only when limit is above 0. Otherwise the offset is ignored.
			if (limit > 0) {
				// offset, limit はパラメータの後ろに追加.
				sql += record.getSupportKind().getLimit();
				// The SupportKind fragment's placeholders come after those of the where clause, so
				// offset and limit are appended last. For example, params {"x"} with offset 20 and
				// limit 10 become {"x",20,10}. A negative offset becomes 0.
				Object[] p = new Object[(params == null) ? 2 : params.length + 2];
				if (params != null) {
					System.arraycopy(params, 0, p, 0, params.length);
				}
				p[p.length - 2] = (offset < 0) ? 0 : offset;
				p[p.length - 1] = limit;
				params = p;
			}
			List<Map<String, Object>> ret = ExecutionDao.executeQuery(record, table, sql, params);
			for (Map<String, Object> row : ret) {
				// Each join key is a Java column name in the row. A non-null value is replaced by
				// the referenced row fetched by id, or by null when no row exists. Each row costs
				// one query per entry.
				if (join != null) {
					for (Map.Entry<String, String> e : join.entrySet()) {
						Object v = row.get(e.getKey());
						if (v != null) {
							String t = table(e.getValue());
							List<Map<String, Object>> one = ExecutionDao.executeQuery(record, t,
									"select * from " + t + " where id=?", new Object[] { v });
							row.put(e.getKey(), one.size() > 0 ? one.get(0) : null);
						}
					}
				}
				// Each row gets, under the model-name key, the list of rows from that model whose
				// given column equals this row's id. A row without an id yields an empty list.
				if (srcJoin != null) {
					for (Map.Entry<String, String> e : srcJoin.entrySet()) {
						String t = table(e.getKey());
						row.put(e.getKey(), ExecutionDao.executeQuery(record, t, "select * from " + t + " where "
								+ DbUtil.convertJavaNameByDBName(e.getValue()) + "=?", new Object[] { row.get(ID) }));
					}
				}
			}
			return ret;
		} catch (SeltanexDaoException se) {
			throw se;
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * １行ずつ読み込むオブジェクトを設定.
	 *
	 * @param out
	 *            設定先のResultLineを設定します.
	 * @param session
	 *            セッションを設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            where条件を設定します.
	 * @param params
	 *            パラメータを設定します.
	 */
	public void readLine(ResultLine out, DaoSession session, String model, String where, Object[] params)
			throws SeltanexDaoException {
		try {
			// The open ResultSet is handed to ResultLine, which closes it on its next create or
			// clear. It is not closed here.
			ResultSet rs = session.getRecord().executeQuery("select * from " + table(model) + where(where), params,
					params == null ? 0 : params.length);
			out.create(model, rs, null);
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * 件数取得.
	 *
	 * @param session
	 *            セッションを設定します.
	 * @param model
	 *            モデル名を設定します.
	 * @param where
	 *            where条件を設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @return int 件数が返されます.
	 */
	public int count(DaoSession session, String model, String where, Object[] params) throws SeltanexDaoException {
		try {
			ResultSet rs = session.getRecord().executeQuery("select count(*) from " + table(model) + where(where),
					params, params == null ? 0 : params.length);
			try {
				// count(*) always returns exactly one row.
				rs.next();
				return rs.getInt(1);
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	// 参照元を削除.
	private void deleteSrcJoin(DaoSession session, Map<String, String> srcJoin, Object id)
			throws SeltanexDaoException {
		// A null srcJoin or id deletes nothing.
		if (srcJoin != null && id != null) {
			for (Map.Entry<String, String> e : srcJoin.entrySet()) {
				execute(session, "delete from " + table(e.getKey()) + " where "
						+ DbUtil.convertJavaNameByDBName(e.getValue()) + "=?", new Object[] { id });
			}
		}
	}

	// 更新SQLを実行して、更新件数を返す.
	private int execute(DaoSession session, String sql, Object[] params) throws SeltanexDaoException {
		try {
			// The returned update count is what save uses to detect a matched row.
			return session.getRecord().executeUpdate(sql, params, params == null ? 0 : params.length);
		} catch (Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	// 次のidを取得(DBシーケンス[テーブル名_id_seq]か、Javaシーケンス).
	private static long nextId(Record record, String table) throws Exception {
		// A Java sequence is used when the factory already has one or the Record has no DB
		// sequence, and it is created on first need. Otherwise the sequence is named table +
		// "_id_seq", for example user_info_id_seq.
		DaoSessionFactory f = DaoSessionFactory.getInstance();
		if (f.isJavaSequence() || !record.isSequence()) {
			if (!f.isJavaSequence()) {
				f.createJavaSequence();
			}
			return f.getJavaSequence().getId(table);
		}
		ResultSet rs = record.executeQuery(record.getSupportKind().getSequenceId(table + "_id_seq"));
		try {
			rs.next();
			return rs.getLong(1);
		} finally {
			rs.close();
		}
	}

	// where句を生成(order by等から始まる場合はそのまま).
	private static String where(String where) {
		// Examples: null or blank gives "", "order by name" gives " order by name", and "name=?"
		// gives " where name=?". The prefix check ignores case, but the original text is kept.
		if (where == null || (where = where.trim()).length() <= 0) {
			return "";
		}
		String w = where.toLowerCase();
		if (w.startsWith("order ") || w.startsWith("group ")) {
			return " " + where;
		}
		return " where " + where;
	}

	// モデル名からテーブル名.
	private static String table(String model) {
		return DbUtil.convertJavaNameByDBName(model);
	}

	// DB名からJava名.
	private static String java(String name) {
		return DbUtil.convertDBNameByJavaName(false, name);
	}
}
