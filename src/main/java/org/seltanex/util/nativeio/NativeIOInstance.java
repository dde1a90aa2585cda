package org.seltanex.util.nativeio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * ファイル読み込みストリームの生成.
 */
public class NativeIOInstance {

	/**
	 * 読み込みストリームを取得.
	 * 
	 * @param name
	 *            対象のファイル名を設定します.
	 * @return InputStream 読み込みストリームが返されます.
	 * @exception Exception IO例外.
	 */
	public static final InputStream inputStream(String name) throws Exception {
		return new BufferedInputStream(new FileInputStream(name));
	}
}
