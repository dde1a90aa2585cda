/*
 * Parses ini text into Config, skipping blank and comment lines, with a bracketed line setting the
 * section for the key=value lines after it.
 */
package org.seltanex.conf;

import java.io.BufferedReader;

/**
 * iniファイル解析.
 */
public final class ReadIni {

	private ReadIni() {
	}

	/**
	 * iniを解析してConfigに追加.
	 * [section] の後に key=value 行. #または;で始まる行はコメント.
	 *
	 * @param conf
	 *            追加先.
	 * @param reader
	 *            読み込み元.
	 * @throws Exception 例外.
	 */
	public static final void analisys(final Config conf, final BufferedReader reader) throws Exception {
		String section = null;
		String line;
		int p;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() <= 0 || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim();
			} else if (section != null && (p = line.indexOf('=')) > 0) {
				conf.add(section, line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
		}
	}
}
