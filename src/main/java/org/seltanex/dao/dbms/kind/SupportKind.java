package org.seltanex.dao.dbms.kind;

/**
 * サポートされているDB種別.
 */
public abstract class SupportKind {

	/**
	 * アダプタ名からDB種別を取得.
	 *
	 * @param adapter
	 *            アダプタ名(postgresql, mysql, derby)を設定します.
	 * @return SupportKind DB種別が返されます(非サポートの場合はnull).
	 */
	public static final SupportKind getSupportKind(String adapter) {
		if (adapter == null) {
			return null;
		}
		adapter = adapter.trim().toLowerCase();
		if ("postgresql".equals(adapter)) {
			return new SupportPostgre();
		} else if ("mysql".equals(adapter)) {
			return new SupportMysql();
		} else if ("derby".equals(adapter)) {
			return new SupportDerby();
		}
		return null;
	}

	/**
	 * Boolean型をサポートしているか(サポート対象のDBは全てBoolean型を持ちます).
	 *
	 * @return boolean [true]の場合、サポートしています.
	 */
	public boolean isBoolean() {
		return true;
	}

	/**
	 * 指定シーケンスの次のIDを取得するSQLを取得.
	 *
	 * @param name
	 *            シーケンス名を設定します.
	 * @return String SQLが返されます(シーケンス非サポートの場合はnull).
	 */
	public abstract String getSequenceId(String name);

	/**
	 * offset,limit用のSQLを取得.
	 *
	 * @return String SQLの後ろに付加する文字列(パラメータは offset, limit の順)が返されます.
	 */
	public String getLimit() {
		return " offset ? limit ?";
	}
}
