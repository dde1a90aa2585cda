package org.seltanex.comet.conf;

import java.io.StringReader;
import java.util.Properties;

import org.seltanex.util.FileUtil;

/**
 * MIME設定(conf/mime.conf).
 * 
 * "拡張子=MIMEタイプ"と"gzip.拡張子=true|false"の行を読み込みます.
 */
public class MimeConfig {

	/** 不明な拡張子のMIMEタイプ. **/
	private static final String DEFAULT_MIME = "application/octet-stream";

	/** 設定内容. **/
	private final Properties props = new Properties();

	/**
	 * ファイルを読み込む.
	 * 
	 * @param file
	 *            ファイル名を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void open(String file) throws Exception {
		props.load(new StringReader(FileUtil.getFileByString(file)));
	}

	/**
	 * 設定値を取得.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @return String 設定値が返されます. 無い場合はnull.
	 */
	public String get(String key) {
		return props.getProperty(key.toLowerCase());
	}

	/**
	 * ファイル名の拡張子からMIMEタイプを取得.
	 * 
	 * @param name
	 *            ファイル名を設定します.
	 * @return String MIMEタイプが返されます. 不明な場合は"application/octet-stream".
	 */
	public String getNameByMimeType(String name) {
		int p = name == null ? -1 : name.lastIndexOf(".");
		String ret = p == -1 ? null : get(name.substring(p + 1));
		return ret == null ? DEFAULT_MIME : ret;
	}
}
