/*
 * PostgreSQL dialect: nextval for sequence ids, with the default offset/limit paging inherited.
 */
package org.seltanex.dao.dbms.kind;

/**
 * PostgreSQL.
 */
public class SupportPostgre extends SupportKind {
	/** 次のシーケンスIDを取得するSQL. **/
	@Override
	public String getSequenceId(String name) {
		return "select nextval('" + name + "')";
	}
}
