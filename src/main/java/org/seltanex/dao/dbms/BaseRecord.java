package org.seltanex.dao.dbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * レコード読み込み.
 */
public class BaseRecord implements Record {
	/** ログ. */
	private static final Log LOG = LogFactory.getLog(BaseRecord.class);

	/** サポートされているDB種別. */
	private SupportKind kind = null;

	/** BoolenがサポートされているDBの場合はtrue. */
	private boolean supportBoolean = false;

	/** Connection情報. */
	private Connection connection = null;

	/** [true]の場合、rollbackは不要. */
	private boolean commitRollbackFlag = true;

	/** シーケンス機能をサポートしている場合[true]. */
	private boolean sequence = false;

	/** プリペアドステートメントではなく、通常のステートメント. */
	private Statement statement = null;

	/** デバッグモード. */
	private boolean debug = false;

	/**
	 * コンストラクタ.
	 */
	private BaseRecord() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param kind
	 *            サポートされているタイプを設定します.
	 * @param debug
	 *            [true]の場合デバッグモードで実行します.
	 * @param connection
	 *            対象のコネクション情報を設定します.
	 */
	public BaseRecord(SupportKind kind, boolean debug, Connection connection)
			throws Exception {
		// Kind is not checked, but kind.isBoolean() is called on it below, so it must not be null.
		if (connection == null) {
			throw new IllegalArgumentException("コネクションオブジェクトは存在しません");
		}
		this.kind = kind;
		this.debug = debug;
		this.supportBoolean = kind.isBoolean();
		// Sequence support is probed by asking for an id with a null name. Any non-null answer
		// means the database has sequences.
		sequence = kind.getSequenceId(null) != null;
		this.connection = connection;
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * クローズ.
	 */
	@Override
	public void close() {
		// テーブルロックとかがされているので、ロールバック.
		if (!commitRollbackFlag && connection != null) {
			// A false flag means SQL has run since the last commit or rollback. That work is
			// rolled back before closing so locks are released.
			try {
				connection.rollback();
			} catch (Exception e) {
			}
		}

		// コネクション情報開放.
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
		// ステートメント関連の情報を開放.
		clearStatements();
		// True means nothing is pending, so a later close() issues no rollback.
		commitRollbackFlag = true;
		connection = null;
		statement = null;
	}

	/**
	 * コネクション情報を取得.
	 *
	 * @return Connection コネクションオブジェクトを設定します.
	 */
	@Override
	public Connection getConnection() {
		return connection;
	}

	/**
	 * コミット.
	 *
	 * @return [true]の場合DBから後処理が行われました.
	 */
	@Override
	public boolean commit() throws Exception {
		// Commit runs only when SQL has executed since the last commit or rollback. Otherwise it
		// rolls back, returns false, and still clears the statement.
		if (connection != null) {
			if (debug) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("# sql:commit");
				}
			}
			// コミット処理.
			if (!commitRollbackFlag) {
				connection.commit();
				commitRollbackFlag = true;
				// ステートメントをクリア.
				clearStatements();
				return true;
			} else {
				// 更新が無い場合はロールバック.
				connection.rollback();
				commitRollbackFlag = true;
				// ステートメントをクリア.
				clearStatements();
			}
		} else {
			// ステートメントをクリア.
			clearStatements();
		}
		return false;
	}

	/**
	 * ロールバック.
	 *
	 * @return [true]の場合DBから後処理が行われました.
	 */
	@Override
	public boolean rollback() throws Exception {
		// When a connection exists, a rollback is always issued, whether or not anything is
		// pending.
		if (connection != null) {
			if (debug) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("# sql:rollback");
				}
			}
			// ロールバック処理.
			connection.rollback();
			commitRollbackFlag = true;
			// ステートメントをクリア.
			clearStatements();
			return true;
		} else {
			// ステートメントをクリア.
			clearStatements();
		}
		return false;
	}

	/**
	 * 保持しているステートメントを開放.
	 */
	@Override
	public synchronized void clearStatements() {
		// Only the shared plain Statement is held here. Prepared statements close themselves
		// (after the update, when their result set is closed, or when the query fails).
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
			}
			statement = null;
		}
	}

	/**
	 * 対象テーブル名のMetaTable情報を取得する.
	 *
	 * @param table
	 *            対象テーブル名を設定します.
	 * @return MetaTable Table情報が返されます.
	 * @throws Exception
	 *             例外.
	 */
	@Override
	public MetaColumn getMetaColumn(String table) throws Exception {
		return MetaFactory.getInstance().getMetaColumn(table);
	}

	/**
	 * レコードが使用可能か.
	 *
	 * @return booelan [true]の場合、使用出来る状態です.
	 */
	@Override
	public boolean isUse() {
		boolean ret = false;
		try {
			// If isClosed() throws, the record is treated as unusable instead of passing the
			// exception on.
			ret = ((connection != null) && (!connection.isClosed()));
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * クエリーを実行して、取得結果が帰ってくる.<br>
	 * <br>
	 * [ここに渡したクエリーには、パラメータの設定はされていない事].
	 *
	 * @param sql
	 *            SQL文が入ります.
	 *            例）「select a, b, c from test where a = 10 and b = 'aaa'」
	 * @return ResultSet 取得できる結果オブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public ResultSet executeQuery(String sql) throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		}
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql);
			}
		}
		long time = System.currentTimeMillis();
		// All plain queries share one Statement. Under JDBC, running it again closes the ResultSet
		// it returned before.
		ResultSet ret = getStatement().executeQuery(sql);
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql + "["
						+ (System.currentTimeMillis() - time) + "ms]");
			}
		}
		// Reads also mark the connection as used, so the next commit() really commits and close()
		// rolls back.
		commitRollbackFlag = false;
		return ret;
	}

	/**
	 * クエリーを実行し、更新情報が帰ってくる.<br>
	 * <br>
	 * [ここに渡したクエリーには、パラメータの設定はされていない事].
	 *
	 * @param sql
	 *            SQL文が入ります.
	 *            例）「update tale set a = 1 where b = 10」
	 * @return int 更新数が帰ってきます.
	 * @throws Exception
	 *             例外.
	 */
	public int executeUpdate(String sql) throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		}
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql);
			}
		}
		long time = System.currentTimeMillis();

		int ret = getStatement().executeUpdate(sql);
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql + "["
						+ (System.currentTimeMillis() - time) + "ms]");
			}
		}
		commitRollbackFlag = false;
		return ret;
	}

	/**
	 * ステートメントを取得.
	 *
	 * @return Statement ステートメントが設定されます.
	 */
	private synchronized Statement getStatement() throws Exception {
		if (statement == null) {
			statement = connection.createStatement();
		}
		return statement;
	}

	/**
	 * クエリーを実行して、取得結果が帰ってくる.
	 *
	 * @param sql
	 *            SQL文が入ります.
	 * @param params
	 *            対象のパラメータ情報を設定します.
	 * @param size
	 *            sqlの[?]数分の設定を行います.
	 * @return ResultSet 取得できる結果オブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public ResultSet executeQuery(String sql, Object[] params, int size)
			throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		}
		if (sql == null || (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql);
			}
		}
		long time = System.currentTimeMillis();

		PreparedStatement pre = getPreparedStatement(true, sql);
		// 結果をクローズした時に、ステートメントもクローズ.
		pre.closeOnCompletion();
		ResultSet ret;
		try {
			// Nothing is bound when params is null or shorter than size. The driver then sees unbound
			// placeholders.
			putParams(supportBoolean, pre, params, size);
			ret = pre.executeQuery();
		} catch (Exception e) {
			// 結果が無いので、ここでステートメントをクローズ.
			pre.close();
			throw e;
		}
		commitRollbackFlag = false;
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql + "["
						+ (System.currentTimeMillis() - time) + "ms]");
			}
		}
		return ret;
	}

	/**
	 * クエリーを実行し、更新情報が帰ってくる.
	 *
	 * @param sql
	 *            SQL文が入ります.
	 * @param params
	 *            対象のパラメータ情報を設定します.
	 * @param size
	 *            sqlの[?]数分の設定を行います.
	 * @return int 更新数が帰ってきます.
	 * @throws Exception
	 *             例外.
	 */
	public int executeUpdate(String sql, Object[] params, int size)
			throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		}
		if (sql == null || (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql);
			}
		}
		long time = System.currentTimeMillis();

		PreparedStatement pre = getPreparedStatement(false, sql);
		int ret;
		try {
			putParams(supportBoolean, pre, params, size);
			ret = pre.executeUpdate();
		} finally {
			pre.close();
		}
		commitRollbackFlag = false;
		if (debug) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("# sql:" + sql + "["
						+ (System.currentTimeMillis() - time) + "ms]");
			}
		}
		return ret;
	}

	/**
	 * プリペアドステートメントを取得.
	 *
	 * @param readOnly
	 *            [true]の場合、リードオンリーで処理をします.
	 * @param sql
	 *            対象のSQLを設定します.
	 * @return PreparedStatement プリペアドステートメントが設定されます.
	 */
	private synchronized PreparedStatement getPreparedStatement(
			boolean readOnly, String sql) throws Exception {
		if (sql == null || (sql = sql.trim()).length() <= 0
				|| connection == null) {
			return null;
		}
		PreparedStatement ret = null;
		if (readOnly) {
			// Query results are scroll-insensitive and read-only, so the cursor can move
			// backwards.
			ret = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
		} else {
			ret = connection.prepareStatement(sql);
		}
		return ret;
	}

	/**
	 * サポートされているDB種別を返す.
	 *
	 * @return SupportKind サポートされているDB種別が設定されます.
	 */
	public SupportKind getSupportKind() {
		return kind;
	}

	/**
	 * SequenceID機能をサポートしているか.
	 *
	 * @return boolean [true]の場合、SequenceID機能をサポートしています.
	 */
	@Override
	public boolean isSequence() {
		return sequence;
	}

	/**
	 * デバッグモードで実行しているか.
	 *
	 * @return boolean [true]の場合、デバッグモードで実行しています.
	 */
	@Override
	public boolean isDebug() {
		return debug;
	}

	/**
	 * パラメータをセット.
	 *
	 * @param supportBoolean
	 *            サポートされていたDB種別が、Boolean種別の場合[true].
	 * @param pre
	 *            プリペアドステートメントオブジェクトを設定します.
	 * @param params
	 *            params対象のパラメータを設定します.
	 * @param size
	 *            sqlの[?]数分の設定を行います.
	 */
	private static final void putParams(boolean supportBoolean,
			PreparedStatement pre, Object[] params, int size) throws Exception {
		if (params == null || params.length < size) {
			return;
		}
		// JDBC parameter positions are 1-based, which is why every setter below uses no + 1.
		for (int i = 0; i < size; i ++) {
			putOneParam(supportBoolean, i, pre, params[i]);
		}
	}

	/**
	 * 一つのパラメータをセット.
	 *
	 * @param supportBoolean
	 *            サポートされていたDB種別が、Boolean種別の場合[true].
	 * @param no
	 *            プリペアジーステートメントの出現順位.
	 * @param pre
	 *            プリペアドステートメントオブジェクトを設定します.
	 * @param one
	 *            パラメータを設定します.
	 * @throws Exception
	 *             例外.
	 */
	private static final void putOneParam(boolean supportBoolean, int no,
			PreparedStatement pre, Object one) throws Exception {
		if (one == null) {
			// A null is bound through setObject with no type hint.
			pre.setObject(no + 1, null);
		} else if (one instanceof Boolean) {
			final boolean b = ((Boolean) one).booleanValue();
			// Databases without a boolean type get the strings "1" and "0" instead.
			if (!supportBoolean) {
				if (b) {
					pre.setString(no + 1, "1");
				} else {
					pre.setString(no + 1, "0");
				}
			} else {
				pre.setBoolean(no + 1, b);
			}
		} else if (one instanceof String) {
			pre.setString(no + 1, (String) one);
		} else if (one instanceof Integer) {
			pre.setInt(no + 1, ((Integer) one).intValue());
		} else if (one instanceof Long) {
			pre.setLong(no + 1, ((Long) one).longValue());
		} else if (one instanceof Float) {
			pre.setFloat(no + 1, ((Float) one).floatValue());
		} else if (one instanceof Double) {
			pre.setDouble(no + 1, ((Double) one).doubleValue());
		} else if (one instanceof Date) {
			// The java.sql subclasses must be tested before the plain Date fallback. A plain Date
			// becomes a Timestamp with the same milliseconds.
			if (one instanceof Timestamp) {
				pre.setTimestamp(no + 1, (Timestamp) one);
			} else if (one instanceof Time) {
				pre.setTime(no + 1, (Time) one);
			} else if (one instanceof java.sql.Date) {
				pre.setDate(no + 1, (java.sql.Date) one);
			} else {
				pre.setTimestamp(no + 1, new Timestamp(
						((Date) one).getTime()));
			}
		} else if (one instanceof byte[]) {
			pre.setBytes(no + 1, (byte[]) one);
		} else {
			// Any other type is rejected. The message shows the 1-based position.
			throw new IllegalArgumentException(
					"指定パラメータ[" + (no + 1) + "]の条件はオブジェクトが一致しません:"
							+ one.getClass().getName());
		}
	}
}
