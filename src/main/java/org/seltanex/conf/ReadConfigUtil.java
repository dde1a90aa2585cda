/*
 * Loads a UTF-8 ini file into a Config through ReadIni and returns false, leaving conf unchanged,
 * when the path is not a regular file. The reader is closed even when parsing throws.
 */
package org.seltanex.conf;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * コンフィグファイル読み込み.
 */
public final class ReadConfigUtil {

	private ReadConfigUtil() {
	}

	/**
	 * iniファイル(UTF-8)を読み込み.
	 *
	 * @param conf
	 *            追加先.
	 * @param name
	 *            ファイル名.
	 * @return boolean [false]の場合、ファイルが存在しません.
	 * @throws Exception 例外.
	 */
	public static final boolean readConfig(final Config conf, final String name) throws Exception {
		final File f = new File(name);
		if (!f.isFile()) {
			return false;
		}
		final BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
		try {
			ReadIni.analisys(conf, r);
		} finally {
			r.close();
		}
		return true;
	}
}
