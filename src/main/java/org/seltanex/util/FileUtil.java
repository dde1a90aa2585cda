package org.seltanex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * ファイルユーティリティ.
 */
public final class FileUtil {

	/** パス区切り文字. **/
	public static final String FILE_SPACE = File.separator;

	private FileUtil() {
	}

	/**
	 * フルパスを取得.
	 *
	 * @param name
	 *            対象パス.
	 * @return String 正規化された絶対パス.
	 */
	public static final String getFullPath(final String name) {
		return new File(name).getAbsoluteFile().toPath().normalize().toString();
	}

	/**
	 * パスの最後の要素(ファイル名)を取得.
	 *
	 * @param path
	 *            対象パス.
	 * @return String ファイル名.
	 */
	public static final String getFileName(final String path) {
		final int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(p + 1);
	}

	/**
	 * ファイルが存在するか(ディレクトリは対象外).
	 *
	 * @param name
	 *            対象パス.
	 * @return boolean [true]の場合、存在します.
	 */
	public static final boolean isFileExists(final String name) {
		return new File(name).isFile();
	}

	/**
	 * ディレクトリが存在するか.
	 *
	 * @param name
	 *            対象パス.
	 * @return boolean [true]の場合、存在します.
	 */
	public static final boolean isDirExists(final String name) {
		return new File(name).isDirectory();
	}

	/**
	 * 読み込み可能か.
	 *
	 * @param name
	 *            対象パス.
	 * @return boolean [true]の場合、読み込み可能です.
	 */
	public static final boolean isRead(final String name) {
		return new File(name).canRead();
	}

	/**
	 * 最終更新時間を取得.
	 *
	 * @param name
	 *            対象パス.
	 * @return long 最終更新時間. 存在しない場合は-1.
	 */
	public static final long getLastTime(final String name) {
		final File f = new File(name);
		return f.exists() ? f.lastModified() : -1L;
	}

	/**
	 * ファイル長を取得.
	 *
	 * @param name
	 *            対象パス.
	 * @return long ファイル長. 存在しない場合は-1.
	 */
	public static final long getLength(final String name) {
		final File f = new File(name);
		return f.isFile() ? f.length() : -1L;
	}

	/**
	 * ディレクトリを作成.
	 *
	 * @param name
	 *            対象パス.
	 * @throws Exception 作成できない場合.
	 */
	public static final void mkdirs(final String name) throws Exception {
		final File f = new File(name);
		if (!f.mkdirs() && !f.isDirectory()) {
			throw new IOException("ディレクトリの作成に失敗しました:" + name);
		}
	}

	/**
	 * ファイルを削除.
	 *
	 * @param name
	 *            対象パス.
	 * @throws Exception 例外.
	 */
	public static final void removeFile(final String name) throws Exception {
		Files.deleteIfExists(new File(name).toPath());
	}

	/**
	 * ファイル内容を取得.
	 *
	 * @param name
	 *            対象パス.
	 * @return byte[] ファイル内容.
	 * @throws Exception 例外.
	 */
	public static final byte[] getFile(final String name) throws Exception {
		return Files.readAllBytes(new File(name).toPath());
	}

	/**
	 * ファイル内容を出力.
	 *
	 * @param name
	 *            対象パス.
	 * @param b
	 *            出力内容.
	 * @throws Exception 例外.
	 */
	public static final void setFile(final String name, final byte[] b) throws Exception {
		Files.write(new File(name).toPath(), b);
	}

	/**
	 * ファイル内容をUTF-8の文字列で取得.
	 *
	 * @param name
	 *            対象パス.
	 * @return String ファイル内容.
	 * @throws Exception 例外.
	 */
	public static final String getFileByString(final String name) throws Exception {
		return new String(getFile(name), StandardCharsets.UTF_8);
	}

	/**
	 * ファイル内容を文字列で取得.
	 *
	 * @param name
	 *            対象パス.
	 * @param charset
	 *            文字コード.
	 * @return String ファイル内容.
	 * @throws Exception 例外.
	 */
	public static final String getFileByString(final String name, final String charset) throws Exception {
		return new String(getFile(name), charset);
	}

	/**
	 * ディレクトリ直下の名前一覧を取得.
	 *
	 * @param dir
	 *            対象ディレクトリ.
	 * @return String[] 名前一覧(パスなし). ディレクトリでない場合はnull.
	 */
	public static final String[] getFileList(final String dir) {
		return new File(dir).list();
	}

	/**
	 * ディレクトリ以下の全ファイル一覧を取得.
	 *
	 * @param dir
	 *            対象ディレクトリ.
	 * @return ArrayList<String> 区切り文字で始まる相対パスの一覧.
	 *         ディレクトリでない場合はnull.
	 */
	public static final ArrayList<String> getListAll(final String dir) {
		final File f = new File(dir);
		if (!f.isDirectory()) {
			return null;
		}
		final ArrayList<String> ret = new ArrayList<String>();
		listAll(ret, f, "");
		return ret;
	}

	/** 再帰的にファイル一覧を追加. **/
	private static final void listAll(final ArrayList<String> out, final File dir, final String base) {
		final File[] lst = dir.listFiles();
		if (lst == null) {
			return;
		}
		for (int i = 0; i < lst.length; i++) {
			final String name = base + FILE_SPACE + lst[i].getName();
			if (lst[i].isDirectory()) {
				listAll(out, lst[i], name);
			} else {
				out.add(name);
			}
		}
	}
}
