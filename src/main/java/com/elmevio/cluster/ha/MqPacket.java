package com.elmevio.cluster.ha;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.seltanex.util.ConvertParam;

/**
 * パケット抽象クラス.
 */
public abstract class MqPacket {
	// ID.
	protected long id = -1L;

	// 作成時間.
	protected long createTime = -1L;
	
	/**
	 * コンストラクタ.
	 */
	public MqPacket() {
	}
	
	/**
	 * コンストラクタ.
	 * @param id		IDが設定されます.
	 * @param createTime	
	 * 					作成された時間が設定されます.
	 * @param bin		バイナリデータが設定されます.
	 * @param off		オフセット値が設定されます.
	 * @exception		例外.
	 */
	public MqPacket(long id, long createTime, byte[] bin, int off) throws Exception {
		// bin and off are not read here; they are left to the subclass constructor.
		this.id = id;
		this.createTime = createTime;
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		this.id = -1L;
		this.createTime = -1L;
	}
	
	/**
	 * ID値を取得.
	 * @return			ID値を返します.
	 */
	public long getId() {
		return id;
	}

	/**
	 * ID値を設定.
	 * @param id			ID値が設定されます.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * バイナリを生成.
	 * @return			バイナリが返されます.
	 */
	public byte[] toBinary() throws Exception {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			
			//MAGICコード('M','P')を設定する.
			out.write(77);
			out.write(80);
			//後で、packet長を出力.
			out.write(new byte[4]);
			
			out.write(ConvertParam.convertLong(id));
			// The current time is written, not createTime, so the receiver sees the send time.
			out.write(ConvertParam.convertLong(System.currentTimeMillis()));
			// The class name lets the receiver pick the subclass by reflection.
			byte[] className = this.getClass().getName().getBytes("UTF8");
			out.write(ConvertParam.convertInt(className.length));
			out.write(className);
			getBinary(out);
			out.flush();
			
			byte[] ret = out.toByteArray();
			out.close();
			out = null;
			// The length counts everything after the magic code: a 100-byte packet stores 98 at
			// offset 2.
			ConvertParam.convertInt(ret, 2, ret.length - 2);
			return ret;
			
		} finally {
			if(out != null) {
				try {
					out.close();
				}catch(Exception se) {}
			}
		}
	}
	
	/**
	 * 内容を出力.
	 * @param buf			内容を格納するバッファが設定されます.
	 */
	public void toString(StringBuilder buf) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		buf.append(" id:").append(id)
			.append(" createTime:").append(fmt.format(new Date(createTime)));
	}
	
	/**
	 * packetタイプ種別を取得.
	 * @return			packetタイプが返されます.
	 */
	public abstract int getType();
	
	/**
	 * バイナリを取得.
	 * @param out		アウトプットストリームが設定されます.
	 */
	protected abstract void getBinary(OutputStream out) throws Exception;
	
	/**
	 * バイナリから変換.
	 * @param bin		バイナリが設定されます.
	 * @param off		オフセット値が設定されます.
	 */
	protected abstract void convertBinary(byte[] bin, int off) throws Exception;
}
