/*
 * Keeps one process-wide cache of table column metadata, keyed by table name. init must supply the
 * RecordFactory first; until then getMetaColumn throws SeltanexDaoException. On a cache miss, a
 * connection from the factory's connection manager runs "select * from" the table, and the result
 * set's metadata becomes a MetaColumn. That MetaColumn is stored and reused until clear empties
 * the cache.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dao.SeltanexDaoException;

/**
 * メタ情報を管理.
 */
public class MetaFactory {
	/** シングルトンパターン. */
	private static final MetaFactory SNGL = new MetaFactory();
	/** レコード情報. */
	private RecordFactory recordFactory = null;
	/** Mataテーブル情報. */
	private Map<String, MetaColumn> map = null;

	/**
	 * インスタンス取得.
	 *
	 * @return MetaFactory インスタンスが設定されます.
	 */
	public static final MetaFactory getInstance() {
		return SNGL;
	}

	/**
	 * コンストラクタ.
	 */
	private MetaFactory() {
		map = new ConcurrentHashMap<String, MetaColumn>();
	}

	/**
	 * 初期化処理.
	 *
	 * @param recordFactory
	 *            対象のRecordFactoryオブジェクトを設定します.
	 */
	public void init(RecordFactory recordFactory) {
		this.recordFactory = recordFactory;
	}

	/**
	 * 新しいMataColumnを作成.
	 *
	 * @param table
	 *            テーブル名を設定します.
	 * @return MetaColumn カラム情報が設定されます.
	 */
	private MetaColumn createMetaColumn(String table) throws Exception {
		Connection conn = null;
		Statement st = null;
		ResultSet r = null;
		try {
			// Each lookup borrows its own connection and closes it within this method.
			conn = recordFactory.getConnectionManager().getConnection();
			if (conn == null) {
				throw new IOException("コネクションオブジェクトの取得に失敗しました");
			}
			st = conn.createStatement();
			r = st.executeQuery(
					"select * from " + table);
			MetaColumn ret = new MetaColumn(table, r.getMetaData());
			r.close();
			r = null;
			// Resources closed here are set to null, so after a failure the finally block closes
			// only what is still open.
			conn.close();
			conn = null;
			return ret;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
				}
			}
			r = null;
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 使用可能か.
	 *
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse() {
		if (recordFactory != null) {
			return true;
		}
		return false;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		// After clear, the next lookup of each table queries the database again and picks up
		// column changes.
		map.clear();
	}

	/**
	 * 対象のテーブル名の最新情報を取得.
	 *
	 * @param table
	 *            対象のテーブル名を設定します.
	 * @return MetaTable 最新のテーブル情報が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public MetaColumn getMetaColumn(String table) throws Exception {
		return getMetaColumn(false, table);
	}

	/**
	 * 対象のテーブル名の最新情報を取得.
	 *
	 * @param convert
	 *            [true]の場合は、java変数からDB変数に変換して処理します.
	 * @param table
	 *            対象のテーブル名を設定します.
	 * @return MetaTable 最新のテーブル情報が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public MetaColumn getMetaColumn(boolean convert, String table)
			throws Exception {
		if (!isUse()) {
			throw new SeltanexDaoException("オブジェクトの初期化が行われていません");
		}

		MetaColumn ret = null;
		// コンバート指定.
		if (convert) {
			// The cache key is the converted name, so "userInfo" with convert and "user_info"
			// without it share one entry.
			table = DbUtil.convertJavaNameByDBName(table);
		}
		// キャッシュに存在しない場合.
		if ((ret = map.get(table)) == null) {
			// ないテーブル情報を作成.
			ret = createMetaColumn(table);
			if (ret == null) {
				throw new SeltanexDaoException("指定テーブル名[" + table
						+ "]は存在しません");
			}
			// 作成されたMataTableをキャッシュに追加.
			map.put(table, ret);
		}
		return ret;
	}
}
