/*
 * Builds a new project skeleton in the current working directory from the install directory given
 * in args[0]. It creates a fixed list of directories, then copies template directories, Windows
 * service files, database driver jars and record.conf, and launch scripts. Source paths are
 * resolved under args[0], and destination paths relative to the working directory. args[1] picks
 * derby, postgre or mysql, or prints usage. All copying funnels through copyDirBySrcToDest and
 * copyFile, and both skip missing sources without reporting an error.
 */
package org.seltanex.comet;

import java.util.ArrayList;

import org.seltanex.util.FileUtil;
import org.seltanex.util.Os;

/**
 * プロジェクト生成処理.
 *
 */
public class Project {

	/**
	 * 生成ディレクトリ.
	 */
	private static final String[] CREATE_DIR = new String[] {
		"conf/",
		"application/",
		"model/",
		"lib/",
		"jar/",
		"log/",
		"table/",
		"error/",
		"template/",
		"public/",
		"public/img/",
		"public/style/",
		"public/js/",
		"public/upimg/",
		"startup/",
		"cron/",
		"taglib/",
		"report/"
	};

	/**
	 * コピーするディレクトリ.
	 */
	private static final String[] COPY_DIR = new String[] {
		"conf/",
		"application/",
		"startup/",
		"public/"
	};

	/**
	 * WindowsSERVICE用ディレクトリ名.
	 */
	private static final String WINSERVICE_DIR = ".wsrv";

	// windowsサービス用のディレクトリ.
	private static final String SRC_WSRV = "sh/startup/windows/";

	/**
	 * コンストラクタ.
	 */
	private Project() {}

	/**
	 * 実行処理.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		new Project().execution(args);
	}

	/**
	 * 実行処理.
	 *
	 * @param args
	 * @throws Exception
	 */
	private void execution(String[] args) throws Exception {
		// args[0] is the only required argument, and a missing one throws before anything is
		// printed or created.
		if(args == null || args.length <= 0) {
			throw new IllegalArgumentException("SeltanexCometディレクトリが必要です");
		}
		// Os.WINDOWS also decides, through getOS() below, which launch scripts are copied, so
		// both checks must agree.
		boolean isWindowsOs = (Os.getInstance().isOs(Os.WINDOWS));
		// -1 means no database-specific files are copied, and an unrecognised args[1] such as
		// "oracle" also leaves -1, so a generic project is built without any warning.
		int projType = -1;
		if(args.length >= 2) {
			if("derby".equals(args[1].trim().toLowerCase())) {
				projType = 1;
			} else if("postgre".equals(args[1].trim().toLowerCase())) {
				projType = 2;
			} else if("mysql".equals(args[1].trim().toLowerCase())) {
				projType = 3;
			} else if("help".equals(args[1].trim().toLowerCase()) ||
					"?".equals(args[1].trim().toLowerCase())) {
				System.out.println(" mproj [database]");
				System.out.println(" [database] プロジェクトに対するデータベースを設定します.");
				System.out.println("            SeltanexCometでは、以下のデータベースをサポートします.");
				System.out.println("            derby   : Apache Derby(JavaDB)用プロジェクトを作成します.");
				System.out.println("            postgre : Postgre用プロジェクトを作成します.");
				System.out.println("            mysql   : MySQL用プロジェクトを作成します.");
				System.out.println();
				System.out.println(" またパラメータなしの場合、データベースに依存しない、プロジェクト雛型を");
				System.out.println(" 作成します.");
				// The help branch returns before any directory is created.
				return;
			}
		}
		System.out.println("*** seltanex comet - プロジェクト生成 - ***");
		System.out.println();

		// Any trailing slash or backslash is stripped before FileUtil.FILE_SPACE is appended, so
		// "/work/" and "/work" give the same prefix for the CREATE_DIR entries.
		String dir = FileUtil.getFullPath(".");
		if(dir.endsWith("\\") || dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		dir = dir + FileUtil.FILE_SPACE;

		// The install directory gets the same normalisation, so "database/..." and "sh/..." can be
		// appended directly.
		String baseDir = FileUtil.getFullPath(args[0]);
		if(baseDir.endsWith("\\") || baseDir.endsWith("/")) {
			baseDir = baseDir.substring(0, baseDir.length() - 1);
		}
		baseDir = baseDir + FileUtil.FILE_SPACE;

		// 必要なディレクトリを作成.
		for(int i = 0, len = CREATE_DIR.length; i < len; i ++) {
			System.out.print("...[");
			FileUtil.mkdirs(dir + CREATE_DIR[i]);
			System.out.println(CREATE_DIR[i] + "] を生成");
		}
		// windowsサービス用のディレクトリ作成.
		if(isWindowsOs) {
			System.out.print("...[");
			FileUtil.mkdirs(dir + WINSERVICE_DIR);
			System.out.println(WINSERVICE_DIR + "] を生成");
		}

		System.out.println();

		// 指定ディレクトリをコピー.
		for(int i = 0, len = COPY_DIR.length; i < len; i ++) {
			System.out.println("..." + COPY_DIR[i] + " 内容をコピー");
			// The destination is passed relative, and copyDirBySrcToDest resolves it with
			// getFullPath, so it lands under the same working directory as dir.
			copyDirBySrcToDest(baseDir + COPY_DIR[i], COPY_DIR[i]);
		}

		// windowsSERVICE用内容をコピー.
		if(isWindowsOs) {
			System.out.println("** windowsサービス内容をコピー");
			// Only runs on Windows, matching the .wsrv directory created above.
			copyDirBySrcToDest(baseDir + SRC_WSRV, WINSERVICE_DIR);
		}

		System.out.println();

		// jdbcに関する部分をコピー.
		String jdbcName = null;
		if(projType == 1) {
			jdbcName = "derby";
		} else if(projType == 2) {
			jdbcName = "postgre";
		} else if(projType == 3) {
			jdbcName = "mysql";
		}
		if(jdbcName != null) {

			System.out.println();
			System.out.println();
			System.out.println("## JDBC:" + jdbcName + "用コピー");
			// The driver files go into the jar/ directory created in the first loop.
			copyDirBySrcToDest(baseDir + "database/" + jdbcName + "/lib/", "./jar/");
			// This runs after the conf/ template copy, so the database-specific record.conf is
			// written last.
			copyFile(baseDir + "database/" + jdbcName + "/conf/record.conf", "./conf/record.conf");
		}

		System.out.println();

		// 実行用.
		if(Os.getInstance().getOS() == Os.WINDOWS) {
			copyFile(baseDir + "sh/mscript.cmd", "mscript.cmd");
			copyFile(baseDir + "sh/mserver.cmd", "mserver.cmd");
		} else {
			copyFile(baseDir + "sh/mscript", "mscript");
			copyFile(baseDir + "sh/mserver", "mserver");
		}
	}

	/**
	 * ディレクトリの内容をコピー.
	 *
	 * @param src
	 * @param dest
	 * @throws Exception
	 */
	private final void copyDirBySrcToDest(String src, String dest) throws Exception {
		// 転送元のディレクトリ内容一覧を取得.
		src = FileUtil.getFullPath(src);
		// Listing entries are appended directly to src and dest, so both roots have their trailing
		// separator removed first.
		if (src.endsWith("\\") || src.endsWith("/")) {
			src = src.substring(0, src.length() - 1);
		}
		dest = FileUtil.getFullPath(dest);
		if (dest.endsWith("\\") || dest.endsWith("/")) {
			dest = dest.substring(0, dest.length() - 1);
		}
		ArrayList<String> lst = FileUtil.getListAll(src);
		// A null listing copies nothing and returns without an error.
		if (lst == null) {
			return;
		}
		// ディレクトリの内容をコピー.
		int len = lst.size();
		for (int i = 0; i < len; i++) {
			String s = lst.get(i);
			if (s != null) {
				// Each entry goes through copyFile, which creates missing parent directories, so
				// nested template folders are rebuilt under dest.
				copyFile(src + s, dest + s);
			}
		}
	}

	/**
	 * ファイルのコピー.
	 *
	 * @param src
	 * @param dest
	 * @throws Exception
	 * @return trueの場合、コピー成功です.
	 */
	private final boolean copyFile(String src, String dest) throws Exception {
		// 存在しない.
		if (!FileUtil.isFileExists(src)) {
			// Every caller ignores the returned boolean, so a missing template file is silently
			// skipped.
			return false;
		}
		// 転送先が存在しない場合.
		String dd;
		// A bare name such as "mscript" has no parent directory, so getDir returns null and
		// nothing is created.
		if ((dd = getDir(dest)) != null && !FileUtil.isDirExists(dd)) {
			FileUtil.mkdirs(dd);
		}
		// ファイル内容を転送.
		byte[] bin = FileUtil.getFile(src);
		// Null content returns false without writing dest.
		if (bin != null) {
			FileUtil.setFile(dest, bin);
			return true;
		}
		return false;
	}

	/**
	 * ファイル名からディレクトリを取得.
	 *
	 * @param file
	 * @return
	 */
	private final String getDir(String file) throws Exception {
		// A backslash takes precedence, and "/" is searched only when none is present, so
		// "./conf/record.conf" gives "./conf" and "a\\b/c" gives "a".
		int sepIndex = file.lastIndexOf("\\");
		if (sepIndex == -1) {
			if ((sepIndex = file.lastIndexOf("/")) == -1) {
				return null;
			}
		}
		return file.substring(0, sepIndex);
	}

}
