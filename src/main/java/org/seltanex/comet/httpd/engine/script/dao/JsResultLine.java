/*
 * Wraps row reading so every column value in each row map from the base next() is passed through
 * DaoUtil.convertResult, together with the inherited name and the column key, before the row is
 * returned.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.Map;

import org.seltanex.dao.ResultLine;

/**
 * javascript用Result行.
 */
public class JsResultLine extends ResultLine {

	/** コンストラクタ. **/
	public JsResultLine() {
	}

	/**
	 * つぎのデータをjavascript用に変換して取得.
	 *
	 * @return Map<String, Object> つぎの取得データが返されます((null)の場合は取得終了).
	 */
	@Override
	public Map<String, Object> next() throws Exception {
		Map<String, Object> ret = super.next();
		if (ret != null) {
			for (Map.Entry<String, Object> e : ret.entrySet()) {
				// Each value is replaced through its entry, so the map that super.next() returned
				// is the one handed back, now holding converted values; a null map means there are
				// no more rows.
				e.setValue(DaoUtil.convertResult(name, e.getKey(), e.getValue()));
			}
		}
		return ret;
	}
}
