/*
 * Builds a JavaScript prologue of importPackage statements from the PackagesConfig stored in
 * GlobalManager under "PACKAGES_MANAGER". It also returns that config's id, so callers can keep
 * the id with the script they built. With no config registered, nothing is written and the id is
 * 0.
 */
package org.seltanex.comet.httpd.engine.script.js;

import org.seltanex.comet.conf.PackagesConfig;
import org.seltanex.manager.GlobalManager;

/**
 * デフォルトパッケージ定義.
 * 
 * "PACKAGES_MANAGER"(conf/packages.conf)のパッケージをimportPackage文として出力します.
 */
public final class JsDef {

	/**
	 * コンストラクタ.
	 */
	private JsDef() {
	}

	// パッケージ設定を取得.
	private static PackagesConfig getConfig() {
		// The cast fails with ClassCastException if some other type is stored under that key.
		return (PackagesConfig) GlobalManager.getValue("PACKAGES_MANAGER");
	}

	/**
	 * デフォルトパッケージIDを取得.
	 * 
	 * @return int パッケージ設定が変わると別の値になります.
	 */
	public static int getDefaultPackageId() {
		PackagesConfig c = getConfig();
		return c == null ? 0 : c.getId();
	}

	/**
	 * デフォルトパッケージを出力.
	 * 
	 * @param buf
	 *            出力先を設定します.
	 * @return int デフォルトパッケージIDが返されます.
	 */
	public static int pushDefaultPackage(StringBuilder buf) {
		return pushDefaultPackage(null, buf);
	}

	/**
	 * デフォルトパッケージを出力.
	 * 
	 * @param outLines
	 *            [0]に出力した行数が設定されます.
	 * @param buf
	 *            出力先を設定します.
	 * @return int デフォルトパッケージIDが返されます.
	 */
	public static int pushDefaultPackage(int[] outLines, StringBuilder buf) {
		PackagesConfig c = getConfig();
		// A missing config counts as an empty list, so the loop writes nothing and outLines[0]
		// gets 0.
		String[] pkgs = c == null ? new String[0] : c.getPackages();
		for (String p : pkgs) {
			// One line per package, e.g. "java.util" gives importPackage(Packages.java.util);
			// followed by a newline, so the line count equals the package count.
			buf.append("importPackage(Packages.").append(p).append(");\n");
		}
		if (outLines != null) {
			outLines[0] = pkgs.length;
		}
		// The id comes from the same config object the packages were read from, so it matches the
		// lines just written.
		return c == null ? 0 : c.getId();
	}
}
