/*
 * Holds one open JDBC result set and hands it out one row at a time as a map from column name to
 * value. Call create before next. Call clear, which create also calls first, to close the set and
 * reset the row counter.
 */
package org.seltanex.dao;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.dao.dbms.MetaColumn;

/**
 * データベース１行情報.
 */
public class ResultLine {
	/** リザルト情報. */
	protected ResultSet result = null;

	/** モデル名. */
	protected String name = null;
	
	/** 取得した行位置(０スタート、未取得時は-1). */
	protected int count = -1;

	// 検索行データ用.
	protected MetaColumn column = null;

	/** デストラクタ. */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/** コンストラクタ. */
	public ResultLine() {
	}

	/**
	 * リザルト情報を生成.
	 * 
	 * @param name
	 *            対象のモデル名を設定します.
	 * @param result
	 *            対象のリザルトクラスを設定します.
	 * @param column
	 *            対象のメタカラム情報を設定します.
	 */
	public void create(String name, final ResultSet result, final MetaColumn column)
			throws Exception {
		// The name is trimmed inside the test itself, so a name of only blanks is rejected and the
		// trimmed form is what gets stored.
		if (name == null || (name = name.trim()).length() <= 0 || result == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 設定されていた情報をクリア.
		clear();
		// Any earlier result set has just been closed by clear, so these fields now take over the
		// new one. A null column is allowed here because next builds it from the result set's own
		// metadata on the first row.
		this.result = result;
		this.name = name;
		this.column = column;
	}

	/** 内容をクリア. */
	public void clear() {
		if (result != null) {
			try {
				result.close();
			} catch (Exception e) {
			}
		}
		this.result = null;
		this.name = null;
		this.column = null;
		this.count = -1;
	}

	/**
	 * Returns null both when no set is held and when the rows are used up, so a caller cannot tell
	 * the two apart from the return value alone.
	 */
	public Map<String, Object> next() throws Exception {
		if (result == null) {
			return null;
		}
		if (!result.next()) {
			return null;
		}
		if(column == null) {
			column = new MetaColumn(name, result.getMetaData());
		}
		final Map<String, Object> ret = new HashMap<String, Object>();
		ExecutionDao.convertResultByObject(ret, column, result);
		// The count starts at -1, so after the first row it is 0. It is the zero-based index of
		// the last row read, not the number of rows.
		count++;
		return ret;
	}

	/**
	 * SELECT件数を取得.
	 * 
	 * @return int 対象の件数が返されます.
	 */
	public int count() {
		return count;
	}

	/**
	 * モデル名を取得.
	 * 
	 * @return String モデル名が返されます.
	 */
	public String getModelName() {
		return name;
	}

	/** リザルト情報が生きているか確認. */
	public boolean isUse() {
		if (result != null) {
			return true;
		}
		return false;
	}
}
