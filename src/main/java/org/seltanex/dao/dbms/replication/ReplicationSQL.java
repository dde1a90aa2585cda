/*
 * Represents one INSERT, UPDATE or DELETE statement with its table name and bind parameters, and
 * converts it to and from a binary replication record. exportReplication first skips the header
 * area. It writes the type, the command, the UTF-8 table name and the SQL (each with a 4-byte
 * length in front), a parameter count, and each parameter as a type tag followed by its value. It
 * then goes back and fills in the header. importReplication reads the same fields in the same
 * order, so the two methods must be changed together. Parameters may be null, Boolean, Integer,
 * Long, Double, Float, java.sql Date, Time or Timestamp, String, or byte[].
 */
package org.seltanex.dao.dbms.replication;

import com.elmevio.cluster.ha.ReplicationUtil;
import com.elmevio.cluster.ha.ReplicationValue;

import java.io.IOException;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.util.BinaryBuffer;
import org.seltanex.util.BinaryUtil;
import org.seltanex.util.ConvertParam;

/**
 * レプリケーションSQLの管理.
 *
 */
public class ReplicationSQL implements ReplicationValue {
	/** データ種別. **/
	public static final int TYPE = 0;

	/** コマンド用定義. **/
	// Insertコマンド.
	public static final int COMMAND_INSERT = 1;

	// Updateコマンド.
	public static final int COMMAND_UPDATE = 2;

	// Deleteコマンド.
	public static final int COMMAND_DELETE = 3;

	/** コマンド. **/
	private int command = -1;

	/** テーブル名. **/
	private String tableName = null;

	/** 物理SQL. **/
	private String sql = null;

	/** SQLパラメータ. * */
	private Object[] params = null;

	// パラメータなし.
	private static final int PARAMS_NULL = 0;

	// ブール.
	private static final int PARAMS_BOOL = 1;

	// INT.
	private static final int PARAMS_INTEGER = 2;

	// long.
	private static final int PARAMS_LONG = 3;

	// double.
	private static final int PARAMS_DOUBLE = 4;

	// float.
	private static final int PARAMS_FLOAT = 5;

	// 日付.
	private static final int PARAMS_DATE = 10;

	// 時間.
	private static final int PARAMS_TIME = 11;

	// 日時.
	private static final int PARAMS_TIMESTAMP = 12;

	// 文字.
	private static final int PARAMS_STRING = 20;

	// バイナリ.
	private static final int PARAMS_BINARY = 30;

	/** コンストラクタ. **/
	private ReplicationSQL() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param command
	 *            対象のコマンドを設定します.
	 * @param tableName
	 *            対象のテーブル名を設定します.
	 * @param sql
	 *            対象の物理SQLを設定します.
	 * @param params
	 *            対象のSQLパラメータを設定します.
	 */
	public ReplicationSQL(final int command, final String tableName, String sql, Object[] params)
			throws Exception {
		// The table name is converted before validation, so the null check applies to the
		// converted name. That converted name is what is stored and later exported.
		String tbl = DbUtil.convertJavaNameByDBName(tableName);
		if (tbl == null || sql == null || (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		switch (command) {
		case COMMAND_INSERT:
		case COMMAND_UPDATE:
		case COMMAND_DELETE:
			break;
		default:
			throw new IllegalArgumentException("コマンド定義(" + command + ")が不正です");
		}
		// An empty array is stored as null, so there is only one "no parameters" state. toString
		// then prints "params(0)" and export writes a count of 0.
		if (params == null || params.length <= 0) {
			params = null;
		}
		this.command = command;
		this.tableName = tbl;
		this.sql = sql;
		this.params = params;
	}

	/** デストラクタ. */
	@Override
	protected void finalize() throws Exception {
		command = -1;
		tableName = null;
		sql = null;
		params = null;
	}

	/** 破棄処理. **/
	public void destroy() {
		command = -1;
		tableName = null;
		sql = null;
		params = null;
	}

	/**
	 * データ種別を取得.
	 * 
	 * @return ReplicationSQL.TYPE が返されます.
	 */
	public int type() {
		// importReplication passes this value to ReplicationUtil.checkReplicationProtocol, so
		// records of other types are rejected there.
		return TYPE;
	}

	/** データ種別文字列を取得. * */
	public String typString() {
		return "DB";
	}

	/**
	 * コマンド情報を取得.
	 * 
	 * @return int 対象のコマンド情報が返されます.
	 */
	public int getCommand() {
		return command;
	}

	/** テーブル名を取得. **/
	public String getTableName() {
		return tableName;
	}

	/** 物理SQLを取得. **/
	public String getSql() {
		return sql;
	}

	/** パラメータ情報を取得. **/
	public Object[] getParams() {
		return params;
	}

	/** 内容を文字列で出力. **/
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(" command:");
		switch (command) {
		case COMMAND_INSERT:
			buf.append("insert");
			break;
		case COMMAND_UPDATE:
			buf.append("update");
			break;
		case COMMAND_DELETE:
			buf.append("delete");
			break;
		default:
			buf.append("unknown");
			break;
		}
		buf.append(" table:").append(tableName);
		buf.append(" sql:[").append(sql).append("]");
		buf.append(" params(");
		if (params != null) {
			int len = params.length;
			buf.append(len).append("): {");
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					buf.append(",");
				}
				if (params[i] == null) {
					buf.append(" null");
				} else if (params[i] instanceof byte[]) {
					buf.append(" ").append(((byte[]) params[i]).length).append("@").append("byte[]");
				} else {
					buf.append(" ").append(params[i]).append("@").append(params[i].getClass().getName());
				}
			}
			buf.append(" }");
		} else {
			buf.append("0)");
		}
		return buf.toString();
	}

	/**
	 * レプリケーションデータからbyte変換.
	 * 
	 * @param binary
	 *            対象のバイナリを設定します.
	 */
	public static ReplicationSQL importReplication(byte[] binary) throws Exception {
		// Reading starts at MIN_LENGTH, which comes from ReplicationValue, as do the other offset
		// constants used here. Every int field is 4 bytes, so p advances by 4 after each one.
		ReplicationUtil.checkReplicationProtocol(binary, TYPE);
		// 内容を抽出(ヘッダとデータ種別の後から).
		int p = MIN_LENGTH;
		int cmd = ConvertParam.convertInt(p, binary);
		p += 4;
		int len = ConvertParam.convertInt(p, binary);
		p += 4;
		// Each length is checked against the bytes left before the String is built. A corrupt
		// length then raises IOException here instead of failing inside the String constructor.
		checkLength(binary, p, len);
		String tblName = new String(binary, p, len, "UTF8");
		p += len;

		len = ConvertParam.convertInt(p, binary);
		p += 4;
		checkLength(binary, p, len);
		String sql = new String(binary, p, len, "UTF8");
		p += len;

		int paramLen = ConvertParam.convertInt(p, binary);
		p += 4;
		int paramType;
		Object pms[] = null;
		if (paramLen > 0) {
			// 各パラメータは最低1バイト(パラメータタイプ)を持つ.
			checkLength(binary, p, paramLen);
			pms = new Object[paramLen];
			for (int i = 0; i < paramLen; i++) {
				// Masking with 0xff turns the signed byte into a tag from 0 to 255, so tags such
				// as 30 match their case labels.
				paramType = binary[p] & 0x0ff;
				p++; // パラメータタイプ.
				switch (paramType) {
				// A null parameter consumes only its tag byte and leaves pms[i] as null.
				case PARAMS_NULL:
					break;
				case PARAMS_BOOL:
					pms[i] = (binary[p] == 0 ? Boolean.FALSE : Boolean.TRUE);
					p++;
					break;
				case PARAMS_INTEGER:
					pms[i] = ConvertParam.convertInt(p, binary);
					p += 4;
					break;
				case PARAMS_LONG:
					pms[i] = ConvertParam.convertLong(p, binary);
					p += 8;
					break;
				case PARAMS_DOUBLE:
					pms[i] = ConvertParam.convertDoubleObject(p, binary);
					// The bytes skipped for a double or float are a 2-byte short read at p plus
					// the value of that short. The stored size is therefore taken from the data
					// rather than fixed like the 4- and 8-byte cases.
					p += (ConvertParam.convertShort(p, binary) + 2);
					break;
				case PARAMS_FLOAT:
					pms[i] = ConvertParam.convertFloatObject(p, binary);
					p += (ConvertParam.convertShort(p, binary) + 2);
					break;
				case PARAMS_DATE:
					pms[i] = new java.sql.Date(ConvertParam.convertLong(p, binary));
					p += 8;
					break;
				case PARAMS_TIME:
					pms[i] = new java.sql.Time(ConvertParam.convertLong(p, binary));
					p += 8;
					break;
				case PARAMS_TIMESTAMP:
					pms[i] = new java.sql.Timestamp(ConvertParam.convertLong(p, binary));
					p += 8;
					break;
				case PARAMS_STRING:
					len = ConvertParam.convertInt(p, binary);
					p += 4;
					// A length of 0 yields "" with no payload bytes, which matches export writing
					// only a zero length for an empty string.
					if (len <= 0) {
						pms[i] = "";
					} else {
						checkLength(binary, p, len);
						pms[i] = new String(binary, p, len, "UTF8");
						p += len;
					}
					break;
				case PARAMS_BINARY:
					len = ConvertParam.convertInt(p, binary);
					p += 4;
					if (len <= 0) {
						pms[i] = new byte[0];
					} else {
						checkLength(binary, p, len);
						byte b[] = new byte[len];
						System.arraycopy(binary, p, b, 0, len);
						pms[i] = b;
						p += len;
					}
					break;
				default:
					// An unknown tag stops the whole import, because the sizes of the remaining
					// parameters cannot be known without it.
					throw new IOException("[" + i + "]:パラメータタイプ(" + paramType + ")は不正です");
				}
			}
		}
		// Going through the public constructor means imported data passes the same table, SQL and
		// command checks. A command outside 1 to 3 is rejected here.
		return new ReplicationSQL(cmd, tblName, sql, pms);
	}

	/** 指定長がバイナリの残りサイズに収まるかチェック. **/
	private static final void checkLength(final byte[] binary, final int p, final int len)
			throws IOException {
		// The test uses len > binary.length - p rather than p + len > binary.length so it cannot
		// overflow. With p = 10 and len = Integer.MAX_VALUE, the sum wraps negative and would
		// pass, while the subtraction form rejects it.
		if (len < 0 || p < 0 || p > binary.length || len > binary.length - p) {
			throw new IOException("データ長(" + len + ")は不正です");
		}
	}

	/**
	 * バイナリ変換.
	 * 
	 * @return byte[] 対象のバイナリが返されます.
	 */
	public byte[] exportReplication() throws Exception {
		return exportReplication(command, tableName, sql, params);
	}

	/**
	 * レプリケーション用ライト変換.
	 * 
	 * @param command
	 *            対象のコマンドを設定します.
	 * @param tableName
	 *            対象のテーブル名を設定します.
	 * @param sql
	 *            対象のSQLステートメントを設定します.
	 * @param params
	 *            対象のSQLパラメータを設定します、
	 * @return byte[] 対象のバイナリデータが返されます.
	 */
	@SuppressWarnings("unused")
	public static final byte[] exportReplication(final int command, String tableName, String sql,
			Object[] params) throws Exception {
		// The constructor's checks are repeated because this static method can be called directly
		// without an instance.
		tableName = DbUtil.convertJavaNameByDBName(tableName);
		if (tableName == null || sql == null || (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		switch (command) {
		case COMMAND_INSERT:
		case COMMAND_UPDATE:
		case COMMAND_DELETE:
			break;
		default:
			throw new IllegalArgumentException("コマンド定義(" + command + ")が不正です");
		}
		if (params == null || params.length <= 0) {
			params = null;
		}

		// 登録情報.
		byte[] b = null;

		// バイナリ作成.
		BinaryBuffer bin = new BinaryBuffer();
		// ヘッダは最終出力
		bin.position(REPLICATION_OFFSET);

		// データ種別.
		bin.write(ConvertParam.convertInt(TYPE));

		// コマンド.
		bin.write(ConvertParam.convertInt(command));

		// テーブル名.
		b = tableName.getBytes("UTF8");
		bin.write(ConvertParam.convertInt(b.length));
		bin.write(b);

		// SQL文字列.
		b = sql.getBytes("UTF8");
		bin.write(ConvertParam.convertInt(b.length));
		bin.write(b);
		b = null;

		// パラメータ長.
		int paramLen = (params == null ? 0 : params.length);
		bin.write(ConvertParam.convertInt(paramLen));

		for (int i = 0; i < paramLen; i++) {
			Object o = params[i];
			if (o == null) {
				// A null parameter is written as its tag alone, with no value bytes.
				bin.write(PARAMS_NULL);
			} else if (o instanceof Boolean) {
				bin.write(PARAMS_BOOL); // パラメータタイプ.
				// A boolean is written as 1 or 0. Import treats any nonzero byte as TRUE.
				bin.write(((Boolean) o).booleanValue() ? 1 : 0);
			} else if (o instanceof Integer) {
				bin.write(PARAMS_INTEGER); // パラメータタイプ.
				bin.write(ConvertParam.convertInt(((Integer) o).intValue()));
			} else if (o instanceof Long) {
				bin.write(PARAMS_LONG); // パラメータタイプ.
				bin.write(ConvertParam.convertLong(((Long) o).longValue()));
			} else if (o instanceof Double) {
				bin.write(PARAMS_DOUBLE); // パラメータタイプ.
				bin.write(ConvertParam.convertDouble(((Double) o).doubleValue()));
			} else if (o instanceof Float) {
				bin.write(PARAMS_FLOAT); // パラメータタイプ.
				bin.write(ConvertParam.convertFloat(((Float) o).floatValue()));
			} else if (o instanceof java.sql.Date) {
				bin.write(PARAMS_DATE); // パラメータタイプ.
				// Date, Time and Timestamp are all stored as the millisecond value from getTime,
				// and import rebuilds each one from that value only.
				bin.write(ConvertParam.convertLong(((java.sql.Date) o).getTime()));
			} else if (o instanceof java.sql.Time) {
				bin.write(PARAMS_TIME); // パラメータタイプ.
				bin.write(ConvertParam.convertLong(((java.sql.Time) o).getTime()));
			} else if (o instanceof java.sql.Timestamp) {
				bin.write(PARAMS_TIMESTAMP); // パラメータタイプ.
				bin.write(ConvertParam.convertLong(((java.sql.Timestamp) o).getTime()));
			} else if (o instanceof String) {
				bin.write(PARAMS_STRING); // パラメータタイプ.
				if (((String) o).length() <= 0) {
					bin.write(ConvertParam.convertInt(0));
				} else {
					b = ((String) o).getBytes("UTF8");
					bin.write(ConvertParam.convertInt(b.length));
					bin.write(b);
					b = null;
				}
			} else if (o instanceof byte[]) {
				bin.write(PARAMS_BINARY); // パラメータタイプ.
				if (((byte[]) o).length <= 0) {
					bin.write(ConvertParam.convertInt(0));
				} else {
					bin.write(ConvertParam.convertInt(((byte[]) o).length));
					bin.write((byte[]) o);
				}
			} else {
				// Any other type, for example BigDecimal or a plain java.util.Date, makes the
				// whole export throw IOException.
				throw new IOException("不正なオブジェクト型(" + o.getClass().getName() + ")です");
			}
		}

		// ヘッダ情報を出力.
		int allLen = bin.position();
		bin.position(MAGIC_NO_OFFSET);
		bin.write(MAGIC_NO);
		// The magic number and the total length go at MAGIC_NO_OFFSET.
		bin.write(ConvertParam.convertInt(allLen));

		// 送信用時間を出力.
		bin.position(CREATE_TIME_OFFSET);
		// The creation time is written at export time, so two exports of the same object differ in
		// these bytes.
		bin.write(ConvertParam.convertLong(System.currentTimeMillis()));

		// The position has been moved back into the header, so the record length is passed
		// explicitly as allLen.
		return bin.getBinary(allLen);
	}

	/** 動作確認用. **/
	public static final void main(String[] args) throws Exception {
		// Performs a round trip: it builds a record, prints it, exports it, dumps the bytes,
		// imports them and prints the result so the two printouts can be compared.
		String tableName = "TestTable";
		String sql = "insert into test_table ( id,name,name_kana,yen,img ) values ( ?,?,?,?,? )";
		Object[] params = new Object[] { 1L, "穂下太郎", "ホゲタロウ", 100.23400115966797,
				new byte[] { 0, 1, 2, 3, 4, 5 } };
		ReplicationSQL rep = new ReplicationSQL(COMMAND_INSERT, tableName, sql, params);
		System.out.println("create:" + rep);
		byte[] bin = rep.exportReplication();
		System.out.println(" export:" + bin.length);
		System.out.println(BinaryUtil.toString(bin));
		rep = importReplication(bin);
		System.out.println("import:" + rep);
	}
}
