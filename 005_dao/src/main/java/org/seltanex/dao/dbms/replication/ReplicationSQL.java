/*
 * Carries one replicated SQL statement (insert, update or delete command, table name, SQL text and
 * bind parameters) as an MqPacket, and converts it to and from bytes. The value constructor checks
 * and normalises its input; getBinary writes the command, the UTF-8 table name and SQL each with a
 * length prefix, the parameter count, and then one type byte plus payload per parameter.
 * convertBinary reads the same layout from an offset and sets the fields only once the whole body
 * has parsed, using checkLength before each length-prefixed read. Field order and type codes must
 * change in both methods together, or packets written by one will not decode in the other.
 */
package org.seltanex.dao.dbms.replication;

import com.elmevio.cluster.ha.MqNetUtil;
import com.elmevio.cluster.ha.MqPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.util.ConvertParam;

/**
 * レプリケーション[SQL].
 * 
 * 
 */
public class ReplicationSQL extends MqPacket {

	/** コマンド定義. **/
	public static final int COMMAND_INSERT = 1;
	public static final int COMMAND_UPDATE = 2;
	public static final int COMMAND_DELETE = 3;

	/** コマンド. **/
	private int command = -1;

	/** テーブル名. **/
	private String tableName = null;

	/** SQL文. **/
	private String sql = null;

	/** パラメータ. **/
	private Object[] params = null;

	/** パラメータタイプ定義. **/
	private static final int PARAMS_NULL = 0;
	/**
	 * Each code from here on is written as one byte ahead of the parameter's payload, while
	 * PARAMS_NULL is written with no payload; a code that convertBinary does not know makes it
	 * throw IOException.
	 */
	private static final int PARAMS_BOOL = 1;
	private static final int PARAMS_INTEGER = 2;
	private static final int PARAMS_LONG = 3;
	private static final int PARAMS_DOUBLE = 4;
	private static final int PARAMS_FLOAT = 5;
	private static final int PARAMS_DATE = 10;
	private static final int PARAMS_TIME = 11;
	private static final int PARAMS_TIMESTAMP = 12;
	private static final int PARAMS_STRING = 20;
	private static final int PARAMS_BINARY = 30;

	/**
	 * コンストラクタ.
	 * 
	 * @param id
	 * @param createTime
	 * @param bin
	 * @param off
	 * @throws Exception
	 */
	public ReplicationSQL(long id, long createTime, byte[] bin, int off) throws Exception {
		// The superclass constructor and convertBinary are both given the same off, so the body is
		// parsed starting at that offset.
		super(id, createTime, bin, off);
		convertBinary(bin, off);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param command
	 * @param tableName
	 * @param sql
	 * @param params
	 * @throws Exception
	 */
	public ReplicationSQL(int command, final String tableName, final String sql, final Object[] params)
			throws Exception {
		super();
		String t;
		String s;
		Object[] p;
		// The table name goes through DbUtil.convertJavaNameByDBName and the SQL is trimmed; a
		// null conversion, a null SQL or SQL that is blank after trimming throws
		// IllegalArgumentException before any field is set.
		if ((t = DbUtil.convertJavaNameByDBName(tableName)) == null || sql == null || (s = sql.trim()).length() <= 0) {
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
		// An empty parameter array is stored as null, so this constructor never leaves a
		// zero-length array and the encoded count is 0 either way.
		if (params == null || params.length <= 0) {
			p = null;
		} else {
			p = params;
		}
		this.command = command;
		this.tableName = t;
		this.sql = s;
		this.params = p;
	}

	/**
	 * データ解放.
	 * 
	 * @throws Exception
	 */
	protected void finalize() throws Exception {
		// Finalisation runs destroy, which also clears the superclass state.
		destroy();
	}

	/**
	 * パケットを解放.
	 */
	public void destroy() {
		super.destroy();
		command = -1;
		tableName = null;
		sql = null;
		params = null;
	}

	/**
	 * パケットタイプを取得.
	 * 
	 * @return
	 */
	public int getType() {
		return 0;
	}

	/**
	 * パケットタイプ名を取得.
	 * 
	 * @return
	 */
	public String typString() {
		return "DB";
	}

	/**
	 * コマンドを取得.
	 * 
	 * @return
	 */
	public int getCommand() {
		return command;
	}

	/**
	 * テーブル名を取得.
	 * 
	 * @return
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * SQL文を取得.
	 * 
	 * @return
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * SQLパラメータを取得.
	 * 
	 * @return
	 */
	public Object[] getParams() {
		return params;
	}

	/**
	 * 文字情報に変換.
	 * 
	 * @return
	 */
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
		// A byte[] parameter is shown by length only, e.g. 6@byte[] for the six-byte array in
		// main, and other values with their class name; null params prints params(0).
		if (params != null) {
			final int len = params.length;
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
		// The superclass appends its own fields to the same buffer after the SQL details.
		super.toString(buf);
		
		return buf.toString();
	}

	/**
	 * 内容をバイナリ変換.
	 * 
	 * @param out
	 * @throws Exception
	 */
	protected void getBinary(OutputStream out) throws Exception {
		// テーブル名・SQL文は正規化した内容で保持し直す.
		if ((tableName = DbUtil.convertJavaNameByDBName(tableName)) == null || sql == null
				|| (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A packet built by convertBinary was never checked, and a destroyed one has command -1,
		// so the command is checked again here and anything outside the three codes throws.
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

		byte[] b = null;
		Object o;
		int i;
		int paramLen;

		// command.
		out.write(ConvertParam.convertInt(command));

		// table.
		b = tableName.getBytes("UTF8");
		// The length is the count of UTF-8 bytes, not characters; e.g. three characters that each
		// take three bytes are written with length 9.
		out.write(ConvertParam.convertInt(b.length));
		out.write(b);

		// sql.
		b = sql.getBytes("UTF8");
		out.write(ConvertParam.convertInt(b.length));
		out.write(b);
		b = null;

		// params count.
		paramLen = (params == null) ? 0 : params.length;
		// convertBinary allocates this many slots and reads one typed entry per slot.
		out.write(ConvertParam.convertInt(paramLen));
		// params define.
		for (i = 0; i < paramLen; i++) {
			o = params[i];
			if (o == null) {
				out.write(PARAMS_NULL);
			} else if (o instanceof Boolean) {
				out.write(PARAMS_BOOL);
				// Boolean takes one byte, 0 for false and 1 for true; the reader treats any
				// non-zero byte as true.
				out.write((((Boolean) o).booleanValue() == false ? 0 : 1));
			} else if (o instanceof Integer) {
				out.write(PARAMS_INTEGER);
				out.write(ConvertParam.convertInt(((Integer) o).intValue()));
			} else if (o instanceof Long) {
				out.write(PARAMS_LONG);
				out.write(ConvertParam.convertLong(((Long) o).longValue()));
			} else if (o instanceof Double) {
				out.write(PARAMS_DOUBLE);
				// Double and Float payloads come from ConvertParam; convertBinary skips them by
				// reading a two-byte length at their start and advancing that many bytes plus two,
				// so both sides must agree on that framing.
				out.write(ConvertParam.convertDouble(((Double) o).doubleValue()));
			} else if (o instanceof Float) {
				out.write(PARAMS_FLOAT);
				out.write(ConvertParam.convertFloat(((Float) o).floatValue()));
			} else if (o instanceof Date) {
				out.write(PARAMS_DATE);
				// Date, Time and Timestamp all travel as getTime milliseconds in 8 bytes, so
				// Timestamp precision below a millisecond is not carried.
				out.write(ConvertParam.convertLong(((Date) o).getTime()));
			} else if (o instanceof Time) {
				out.write(PARAMS_TIME);
				out.write(ConvertParam.convertLong(((Time) o).getTime()));
			} else if (o instanceof Timestamp) {
				out.write(PARAMS_TIMESTAMP);
				out.write(ConvertParam.convertLong(((Timestamp) o).getTime()));
			} else if (o instanceof String) {
				out.write(PARAMS_STRING);
				// An empty String writes only length 0 and decodes back to an empty string; e.g.
				// "ab" costs 1 type byte, 4 length bytes and 2 data bytes, 7 bytes in all.
				if (((String) o).length() <= 0) {
					out.write(ConvertParam.convertInt(0));
				} else {
					b = ((String) o).getBytes("UTF8");
					out.write(ConvertParam.convertInt(b.length));
					out.write(b);
					b = null;
				}
			} else if (o instanceof byte[]) {
				out.write(PARAMS_BINARY);
				if (((byte[]) o).length <= 0) {
					out.write(ConvertParam.convertInt(0));
				} else {
					out.write(ConvertParam.convertInt(((byte[]) o).length));
					out.write((byte[]) o);
				}
			} else {
				// Any other parameter class stops encoding with IOException after the earlier
				// parameters have already been written to out.
				throw new IOException("不正なオブジェクト型(" + o.getClass().getName() + ")です");
			}
		}
	}

	/**
	 * バイナリ情報を変換.
	 * 
	 * @param bin
	 * @param off
	 * @throws Exception
	 */
	protected void convertBinary(byte[] bin, int off) throws Exception {
		int cmd;
		String tblName;
		String sql;
		Object[] pms;
		int len;
		int paramLen;
		int paramType;
		int i;
		byte b[];

		// command.
		cmd = ConvertParam.convertInt(off, bin);
		// Each int field occupies 4 bytes, so the offset moves by 4 after every convertInt read.
		off += 4;

		// table.
		len = ConvertParam.convertInt(off, bin);
		off += 4;
		// A negative length or one running past the end of bin is rejected before the String is
		// built.
		checkLength(bin, off, len);
		tblName = new String(bin, off, len, "UTF8");
		off += len;

		// sql.
		len = ConvertParam.convertInt(off, bin);
		off += 4;
		checkLength(bin, off, len);
		sql = new String(bin, off, len, "UTF8");
		off += len;

		// params count.
		paramLen = ConvertParam.convertInt(off, bin);
		off += 4;
		pms = null;
		// A zero or negative count leaves params null.
		if (paramLen > 0) {
			// パラメータ１件につき最低1バイト(タイプ)が必要.
			checkLength(bin, off, paramLen);
			// Fixed-size payloads are read without further checks; strings and binaries are
			// checked again before they are copied.
			pms = new Object[paramLen];

			// params バイナリを変換.
			for (i = 0; i < paramLen; i++) {
				// The mask makes the type byte 0 to 255 so codes compare as unsigned.
				paramType = bin[off] & 0x000000ff;
				off++;
				switch (paramType) {
				case PARAMS_NULL:
					// The slot keeps its default null.
					break;
				case PARAMS_BOOL:
					pms[i] = ((bin[off] == 0) ? Boolean.FALSE : Boolean.TRUE);
					off++;
					break;
				case PARAMS_INTEGER:
					pms[i] = new Integer(ConvertParam.convertInt(off, bin));
					off += 4;
					break;
				case PARAMS_LONG:
					pms[i] = new Long(ConvertParam.convertLong(off, bin));
					off += 8;
					break;
				case PARAMS_DOUBLE:
					pms[i] = ConvertParam.convertDoubleObject(off, bin);
					// Skips the Double payload by its leading two-byte length plus those two
					// bytes.
					off += (ConvertParam.convertShort(off, bin) + 2);
					break;
				case PARAMS_FLOAT:
					pms[i] = ConvertParam.convertFloatObject(off, bin);
					off += (ConvertParam.convertShort(off, bin) + 2);
					break;
				case PARAMS_DATE:
					pms[i] = new Date(ConvertParam.convertLong(off, bin));
					off += 8;
					break;
				case PARAMS_TIME:
					pms[i] = new Time(ConvertParam.convertLong(off, bin));
					off += 8;
					break;
				case PARAMS_TIMESTAMP:
					pms[i] = new Timestamp(ConvertParam.convertLong(off, bin));
					off += 8;
					break;
				case PARAMS_STRING:
					len = ConvertParam.convertInt(off, bin);
					off += 4;
					// Length 0 yields an empty string without a range check, matching how
					// getBinary writes empty strings.
					if (len <= 0) {
						pms[i] = "";
					} else {
						checkLength(bin, off, len);
						pms[i] = new String(bin, off, len, "UTF8");
						off += len;
					}
					break;
				case PARAMS_BINARY:
					len = ConvertParam.convertInt(off, bin);
					off += 4;
					if (len <= 0) {
						// A fresh array is made in both branches, so the parameter does not share
						// bin.
						pms[i] = new byte[0];
					} else {
						checkLength(bin, off, len);
						b = new byte[len];
						System.arraycopy(bin, off, b, 0, len);
						pms[i] = b;
						off += len;
					}
					break;
				default:
					throw new IOException("[" + i + "]:パラメータタイプ(" + paramType + ")は不正です");
				}
			}
		}

		// 設定.
		this.command = cmd;
		this.tableName = tblName;
		this.sql = sql;
		this.params = pms;
	}

	/**
	 * 指定長がバイナリ範囲内かチェック.
	 * 
	 * @param bin
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	private static final void checkLength(byte[] bin, int off, int len) throws IOException {
		// Written as len > bin.length - off rather than off + len so that the sum cannot overflow
		// int; e.g. bin of 10 bytes, off 8 and len 3 fails because 3 > 2.
		if (len < 0 || off < 0 || off > bin.length || len > bin.length - off) {
			throw new IOException("バイナリ長(" + len + ")が不正です");
		}
	}

	/**
	 * テストメイン.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		final String tableName = "TestTable";
		final String sql = "insert into test_table ( id,name,name_kana,yen,img ) values ( ?,?,?,?,? )";
		final Object[] params = new Object[] { new Long(1), "穂下太郎", "ホゲタロウ", new Double(100.23400115966797),
				new byte[] { 0, 1, 2, 3, 4, 5 } };

		// Builds an insert packet, prints it, serialises it with MqPacket.toBinary and decodes it
		// with MqNetUtil to show the round trip.
		ReplicationSQL rep = new ReplicationSQL(ReplicationSQL.COMMAND_INSERT, tableName, sql, params);
		rep.setId(100L);
		System.out.println("create:" + rep);

		byte[] bin = rep.toBinary();
		MqPacket pk = MqNetUtil.convertMqPacket(bin);
		System.out.println("packet:" + pk);
	}
}
