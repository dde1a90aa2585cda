package org.seltanex.dao.dbms;

import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * レコードファクトリ(DBMS_POOL).
 */
public class RecordFactory {
	/** DB種別. **/
	private final SupportKind kind;
	/** デバッグモード. **/
	private final boolean debug;
	/** コネクションプール. **/
	private final ConnectionManager manager;

	/**
	 * コンストラクタ.
	 *
	 * @param adapter
	 *            アダプタ名を設定します.
	 * @param driver
	 *            JDBCドライバクラス名を設定します(nullの場合は自動).
	 * @param url
	 *            接続URLを設定します.
	 * @param user
	 *            ユーザ名を設定します.
	 * @param password
	 *            パスワードを設定します.
	 * @param max
	 *            最大接続数を設定します.
	 * @param debug
	 *            [true]の場合、SQLをデバッグ出力します.
	 * @throws Exception
	 *             例外.
	 */
	public RecordFactory(String adapter, String driver, String url, String user, String password, int max,
			boolean debug) throws Exception {
		if (url == null || (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("接続URLが設定されていません");
		}
		this.kind = SupportKind.getSupportKind(adapter);
		if (kind != null && driver != null && (driver = driver.trim()).length() > 0) {
			Class.forName(driver);
		}
		this.debug = debug;
		this.manager = new ConnectionManager(url, user, password, max);
	}

	/**
	 * コネクションプールを取得.
	 *
	 * @return ConnectionManager コネクションプールが返されます.
	 */
	public ConnectionManager getConnectionManager() {
		return manager;
	}

	/**
	 * プールのコネクションでレコードを取得.
	 *
	 * @return Record レコードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Record getRecord() throws Exception {
		return new BaseRecord(kind, debug, manager.getConnection());
	}

	/**
	 * DB種別を取得.
	 *
	 * @return SupportKind DB種別が返されます(非サポートの場合はnull).
	 */
	public SupportKind getSupportKind() {
		return kind;
	}
}
