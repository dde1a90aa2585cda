package org.seltanex.comet.conf;

import java.io.StringReader;
import java.util.Properties;

import org.seltanex.util.FileUtil;

/**
 * メール設定(conf/mail.conf).
 * 
 * "キー=値"の行を読み込みます.
 */
public class MailConfig {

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
}
