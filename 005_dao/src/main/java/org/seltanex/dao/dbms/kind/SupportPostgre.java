package org.seltanex.dao.dbms.kind;

/**
 * PostgreSQL.
 */
public class SupportPostgre extends SupportKind {
	@Override
	public String getSequenceId(String name) {
		return "select nextval('" + name + "')";
	}
}
