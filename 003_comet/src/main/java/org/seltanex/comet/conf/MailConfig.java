package org.seltanex.comet.conf;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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
		Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			props.load(r);
		} finally {
			r.close();
		}
	}
}
