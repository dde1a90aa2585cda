/*
 * Derby dialect: reads sequence values with a VALUES expression and pages with OFFSET/FETCH.
 * Placeholders take offset then limit, matching find's parameter order.
 */
package org.seltanex.dao.dbms.kind;

/**
 * Apache Derby(組み込み).
 */
public class SupportDerby extends SupportKind {
	/** 次のシーケンスIDを取得するSQL. **/
	@Override
	public String getSequenceId(String name) {
		return "values (next value for " + name + ")";
	}

	/** offset,limit用のSQL(パラメータは offset, limit の順). **/
	@Override
	public String getLimit() {
		return " offset ? rows fetch next ? rows only";
	}
}
