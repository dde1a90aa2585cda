/*
 * Reads the "package=name" lines of a UTF-8 file into a list of Java package names and derives an
 * id from that list. Both are replaced on each open call, so they reflect the last file read.
 */
package org.seltanex.comet.conf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * パッケージ設定(conf/packages.conf).
 * 
 * "package=Javaパッケージ名"の行を読み込みます. スクリプトの先頭でimportPackageされます.
 */
public class PackagesConfig {

	/** キー名. **/
	private static final String KEY = "package=";

	/** パッケージ一覧. **/
	private String[] packages = new String[0];

	/** パッケージID(読み込み時に決定). **/
	private int id = 0;

	/**
	 * ファイルを読み込む.
	 * 
	 * @param file
	 *            ファイル名を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void open(String file) throws Exception {
		List<String> lst = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			// The line is trimmed first, so "package=" followed only by spaces fails the length
			// test and is skipped.
			if (line.startsWith(KEY) && line.length() > KEY.length()) {
				lst.add(line.substring(KEY.length()).trim());
			}
		}
		packages = lst.toArray(new String[lst.size()]);
		// The names are joined with commas and hashed, with the sign bit masked off so the id is
		// never negative. Equal lists always give equal ids.
		id = String.join(",", packages).hashCode() & 0x7fffffff;
	}

	/**
	 * パッケージ一覧を取得.
	 * 
	 * @return String[] パッケージ一覧が返されます.
	 */
	public String[] getPackages() {
		return packages;
	}

	/**
	 * パッケージID(内容が変わると別の値)を取得.
	 * 
	 * @return int パッケージIDが返されます.
	 */
	public int getId() {
		return id;
	}
}
