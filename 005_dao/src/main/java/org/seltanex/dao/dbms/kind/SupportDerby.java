package org.seltanex.dao.dbms.kind;

/**
 * Apache Derby(組み込み).
 */
public class SupportDerby extends SupportKind {
	@Override
	public String getSequenceId(String name) {
		return "values (next value for " + name + ")";
	}

	@Override
	public String getLimit(int offset, int limit) {
		return " offset " + offset + " rows fetch next " + limit + " rows only";
	}
}
