package org.seltanex.dao.dbms.ctbl;

/**
 * テーブル作成SQL生成(DB種別毎).
 */
public interface Table {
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

	/** Not-Null名. **/
	public String notNullName();

	/** Unique名. **/
	public String uniqueName();
}
