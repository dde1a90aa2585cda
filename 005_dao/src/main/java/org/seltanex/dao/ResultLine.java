package org.seltanex.dao;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;

/**
 * Result行[存在しない場合],取得した内容を利用した場合だけ設定する.
 */
public class ResultLine {
	/** Dao用オブジェクト. */
	protected ResultSet result = null;
	/**　モデル名. */
	protected String name = null;
	/** 一時情報の実行数. */
	protected int count = -1;
	/** メタ情報. */
	protected MetaColumn column = null;

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * 一時情報で使うオブジェクトを作成.
	 *
	 * @param name
	 *            テーブル名を設定します.
	 * @param result
	 *            対象のResultオブジェクトを設定します.
	 * @param column
	 *            メタ情報を設定します.
	 */
	public void create(String name, ResultSet result, MetaColumn column) throws Exception {
		// The name is trimmed before it is stored. A null or blank name, or a null result set, is
		// rejected. A null column is allowed and is loaded on the first row.
		if (name == null || ((name = name.trim()).length() <= 0 || result == null)) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// クリア.
		clear();
		// 設定.
		this.result = result;
		this.name = name;
		this.column = column;
	}

	/**
	 * 解放.
	 */
	public void clear() {
		if (result != null) {
			try {
				// Close errors are ignored so that every field is still reset afterwards.
				result.close();
			} catch (Exception e) {
			}
		}
		result = null;
		name = null;
		column = null;
		count = -1;
	}

	/**
	 * つぎのデータを取得.
	 *
	 * @return Map<String, Object>
	 *            つぎの取得データが取得されます((null)の場合は取得終了).
	 */
	public Map<String, Object> next() throws Exception {
		if (result == null) return null;
		// 次の情報が無い場合.
		if (!result.next()) {
			// Reaching the end does not close the result set. The caller still has to call
			// clear().
			return null;
		}

		if (column == null) {
			// This looks up metadata by model name with Java-to-DB conversion, for example
			// "userInfo" becomes "user_info".
			column = MetaFactory.getInstance().getMetaColumn(true, name);
		}

		Map<String, Object> ret = new HashMap<String, Object>();

		// カラムの結果を処理する.
		ExecutionDao.convertResultByObject(ret, column, result, column.size());

		// 実行回数加算.
		count++;

		// 結果を返却.
		return ret;
	}

	/**
	 * 取得した実行回数の取得.
	 *
	 * @return int 実行回数が設定されます.
	 */
	public int count() {
		// The count starts at -1 and is raised once per row, so after three rows it returns 2.
		return count;
	}

	/**
	 * モデル名を取得.
	 *
	 * @return String モデル名が設定されます.
	 */
	public String getModelName() {
		return name;
	}

	/**
	 * 実行中のDao情報を取得.
	 *
	 * @return boolean [true]の場合、実行中です.
	 */
	public boolean isUse() {
		if (result != null) {
			return true;
		}
		return false;
	}
}
