package org.seltanex.dao.dbms;

import java.sql.Connection;
import java.sql.ResultSet;

import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * レコード読み込み.
 */
public interface Record {

	/**
	 * クローズ.
	 */
	public void close();

	/**
	 * コネクション情報を取得.
	 *
	 * @return Connection コネクションオブジェクトを設定します.
	 */
	public Connection getConnection();

	/**
	 * コミット.
	 *
	 * @return [true]の場合は、commitが行われました.
	 */
	public boolean commit() throws Exception;

	/**
	 * ロールバック.
	 *
	 * @return [true]の場合は、rollbackが行われました.
	 */
	public boolean rollback() throws Exception;

	/**
	 * 保持しているステートメントを開放.
	 */
	public void clearStatements();

	/**
	 * 対象テーブル名のMetaTable情報を取得する.
	 *
	 * @param table
	 *            対象テーブル名を設定します.
	 * @return MetaTable Table情報が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public MetaColumn getMetaColumn(String table) throws Exception;

	/**
	 * レコードが使用可能か.
	 *
	 * @return booelan [true]の場合、使用出来る状態です.
	 */
	public boolean isUse();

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
	public ResultSet executeQuery(String sql) throws Exception;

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
	public int executeUpdate(String sql) throws Exception;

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
			throws Exception;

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
			throws Exception;

	/**
	 * サポートされているDB種別を返す.
	 *
	 * @return SupportKind サポートされているDB種別が設定されます.
	 */
	public SupportKind getSupportKind();

	/**
	 * SequenceID機能をサポートしているか.
	 *
	 * @return boolean [true]の場合、SequenceID機能をサポートしています.
	 */
	public boolean isSequence();

	/**
	 * デバッグモードで実行しているか.
	 *
	 * @return boolean [true]の場合、デバッグモードで実行しています.
	 */
	public boolean isDebug();

}
