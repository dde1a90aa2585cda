/*
 * Rebuilds a packet from its binary form by reading the id, creation time and a length-prefixed
 * UTF-8 class name. It then creates that MqPacket subclass through its (long, long, byte[], int)
 * constructor.
 */
package com.elmevio.cluster.ha;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.seltanex.util.ConvertParam;

public abstract class MqNetUtil {
	private MqNetUtil() {}
	
	/**
	 * Packetをバイナリから変換.
	 * @param bin			バイナリ情報.
	 * @return				ヘッダ部分が変換されたパケットのみを返します.
	 * @exception			例外.
	 */
	public static final MqPacket convertMqPacket(byte[] bin) throws Exception {
		// マジックコード(2byte)とパケット長(4byte)の後から読み込む.
		int p = 6;
		
		long id = ConvertParam.convertLong(p, bin);
		p += 8;
		long createTime = ConvertParam.convertLong(p, bin);
		p += 8;

		int len = ConvertParam.convertInt(p, bin);
		p += 4;
		// The class-name length must be 1 to 254 bytes, or an IOException is thrown.
		if(len <= 0 || len >= 255) {
			throw new IOException("\u69cb\u6210[\u30d1\u30c3\u30b1\u30fc\u30b8\uff0b\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u540d]\u9577\u304c\u4e0d\u6b63\u3067\u3059");
		}
		
		String name = new String(bin, p, len, "UTF8");
		p += len;
		
		// Passing false loads the class without initializing it, so no static code runs before the
		// subclass check.
		Class<?> clazz = Class.forName(name, false, MqNetUtil.class.getClassLoader());
		if(!MqPacket.class.isAssignableFrom(clazz)) {
			throw new IOException("\u30d1\u30b1\u30c3\u30c8\u30af\u30e9\u30b9\u304c\u4e0d\u6b63\u3067\u3059:" + name);
		}
		
		@SuppressWarnings("rawtypes")
		Constructor cs = clazz
			.getConstructor(new Class[]{
				long.class, long.class, byte[].class, int.class});
		
		// p marks where the body starts, for example 6+8+8+4+20=46 for a 20-byte name.
		return (MqPacket)cs.newInstance(new Object[]{
			id, createTime, bin, p});
	}
	
}
