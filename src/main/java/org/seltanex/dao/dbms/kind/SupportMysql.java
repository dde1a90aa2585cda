package org.seltanex.dao.dbms.kind;

/**
 * MySQL(MariaDB). シーケンスは無いので、Javaシーケンスを利用.
 */
public class SupportMysql extends SupportKind {
	/** 次のシーケンスIDを取得するSQL. **/
	@Override
	public String getSequenceId(String name) {
		return null;
	}

	/** offset,limit用のSQL(パラメータは offset, limit の順). **/
	@Override
	public String getLimit() {
		return " limit ?, ?";
	}
}
