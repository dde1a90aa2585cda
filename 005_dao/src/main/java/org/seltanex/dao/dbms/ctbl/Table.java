package org.seltanex.dao.dbms.ctbl;

import org.seltanex.conf.Config;

/**
 * テーブル作成SQL生成(DB種別毎).
 */
public interface Table {
	/** 対応Adapter名. **/
	public String getAdapter();

	/** テーブル作成用SQL文作成. **/
	public String createTable(Config params);

	/** テーブル作成SQL［１テーブル分］を生成. **/
	public String createTable(String name, Config config);

	/** テーブル削除SQLを生成. **/
	public String dropTable(String name);

	/** カラム追加SQLを生成. **/
	public String addColumn(String table, String column, Config config);

	/** カラム削除SQLを生成. **/
	public String dropColumn(String table, String column);

	/** Primary-Key追加SQLを生成. **/
	public String addPrimaryKey(String table, Config config);

	/** Primary-Key削除SQLを生成. **/
	public String dropPrimaryKey(String table);

	/** シーケンス削除SQLを生成. **/
	public String dropSequence(String table);

	/** Boolean型名. **/
	public String typeByBoolean();

	/** Int型名. **/
	public String typeByInt();

	/** Long型名. **/
	public String typeByLong();

	/** Float型名. **/
	public String typeByFloat();

	/** Double型名. **/
	public String typeByDouble();

	/** バイナリ型名. **/
	public String typeByBytes();

	/** 文字型名. **/
	public String typeByChar();

	/** テキスト型名. **/
	public String typeByText();

	/** 日付型名. **/
	public String typeByDate();

	/** 時間型名. **/
	public String typeByTime();

	/** 日時型名. **/
	public String typeByTimestamp();

	/** Primary-KEYの構文. **/
	public String primaryKeyName();

	/** Index名. **/
	public String indexName();

	/** Not-Null名. **/
	public String notNullName();

	/** Unique名. **/
	public String uniqueName();

	/** Boolean-true名. **/
	public String getBooleanByTrue();

	/** Boolean-false名. **/
	public String getBooleanByFalse();

	/** UTF8文字を格納する場合のサイズ. **/
	public int getUTF8CharSize(int size);

	/** ";"を取得. **/
	public String getSemicolon();

	/** ID付きInsert文を生成する場合はtrue. **/
	public boolean isInsertId();

	/** 型に応じたデータ変換. **/
	public String convertTypeToData(String type, String value);
}
