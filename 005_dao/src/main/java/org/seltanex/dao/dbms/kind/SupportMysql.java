package org.seltanex.dao.dbms.kind;

/**
 * MySQL(MariaDB). シーケンスは無いので、Javaシーケンスを利用.
 */
public class SupportMysql extends SupportKind {
	@Override
	public String getSequenceId(String name) {
		return null;
	}
}
