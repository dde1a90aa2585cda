package org.seltanex.dbm.engine;

/**
 * mdbm用定義情報.
 *
 */
public class MDbmDefine {
	/** バージョン. **/
	public static final String VERSION = "b1.14";

	/** 最大のSequence存在数. **/
	public static final int MAX_SEQUENCE_ID = 64;

	/** セクターヘッダ長. **/
	public static final int SECTOR_HEADER = 16;

	/** セクタータイプ(通常). **/
	public static final int SECTOR_TYPE_NORMAL = 132001;

	/** セクタータイプ(キー). **/
	public static final int SECTOR_TYPE_KEY = 1255;

	/** ログ出力モード. **/
	public static boolean OUT_MODE = true;

	/** ハッシュのシステムプロパティ名. **/
	public static final String HASH_PROPERTY = "mdbm.hash";

	/** ハッシュのデフォルト値. **/
	public static final int DEF_HASH = 20;

	/** ハッシュの最小値. **/
	public static final int MIN_HASH = 8;

	/** ハッシュの最大値. **/
	public static final int MAX_HASH = 26;

	/** １ファイルのセクター数のシステムプロパティ名. **/
	public static final String ONE_FILE_SECTOR_PROPERTY = "mdbm.sector.file";

	/** １ファイルのセクター数のデフォルト値. **/
	public static final int DEF_ONE_FILE_SECTOR = 500000;

	/** １ファイルのセクター数の最小値. **/
	public static final int MIN_ONE_FILE_SECTOR = 10000;

	/** １ファイルのセクター数の最大値. **/
	public static final int MAX_ONE_FILE_SECTOR = 3500000;

}
