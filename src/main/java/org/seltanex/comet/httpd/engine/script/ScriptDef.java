package org.seltanex.comet.httpd.engine.script;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.script.ScriptContext;

import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.util.FileUtil;

/**
 * スクリプト定義.
 */
public final class ScriptDef {

	/** スクリプト拡張子. **/
	private static final String EXT = ".ms";

	/**
	 * コンストラクタ.
	 */
	private ScriptDef() {
	}

	/**
	 * カレントディレクトリの末尾に区切り文字を付与.
	 * 
	 * @param dir
	 *            ディレクトリを設定します.
	 * @return String 区切り文字で終わるディレクトリ名が返されます.
	 */
	public static String trimCurrentDirectory(String dir) {
		return StartupConfig.getPath(dir);
	}

	/**
	 * クラスパス上のスクリプトを取得.
	 * 
	 * @param name
	 *            リソース名を設定します.
	 * @return String スクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static String getScriptByResource(String name) throws Exception {
		InputStream in = ScriptDef.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IllegalArgumentException("リソース[" + name + "]は存在しません");
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * ディレクトリ情報をバインディングに設定.
	 * 
	 * _$script$directory にカレントディレクトリ(区切り文字で終わる)を設定します.
	 * 
	 * @param ctx
	 *            コンテキストを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public static void setDirectoryByBindings(ScriptContext ctx) throws Exception {
		ctx.getBindings(ScriptContext.ENGINE_SCOPE).put("_$script$directory",
				trimCurrentDirectory(FileUtil.getFullPath(".")));
	}

	/**
	 * リクエストパラメータをマップで取得.
	 * 
	 * 値が1つの場合は文字列、複数の場合は文字列配列が設定されます.
	 * 
	 * @param params
	 *            リクエストパラメータを設定します.
	 * @return HashMap<String, Object> パラメータが返されます.
	 */
	public static HashMap<String, Object> getQuery(HttpdParams params) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		String[] keys = params == null ? null : params.getKeys();
		if (keys != null) {
			for (String key : keys) {
				int len = params.size(key);
				if (len <= 1) {
					ret.put(key, params.getParam(key));
				} else {
					String[] v = new String[len];
					for (int i = 0; i < len; i++) {
						v[i] = params.getParam(key, i);
					}
					ret.put(key, v);
				}
			}
		}
		return ret;
	}

	/**
	 * ディレクトリ内のスクリプトファイル名一覧を取得.
	 * 
	 * @param dir
	 *            ディレクトリを設定します.
	 * @return String[] ".ms"ファイル名(名前順)が返されます. 無い場合は空.
	 * @throws Exception
	 *             例外.
	 */
	public static String[] getUseScript(String dir) throws Exception {
		String[] ret = dir == null ? null : new File(dir).list(new FilenameFilter() {
			/** ".ms"ファイルのみ対象. **/
			public boolean accept(File d, String n) {
				return n.endsWith(EXT) && new File(d, n).isFile();
			}
		});
		if (ret == null) {
			return new String[0];
		}
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * スクリプトファイル群の監視コードを取得.
	 * 
	 * ファイル名, 更新時間, サイズが変わると別のコードになります.
	 * 
	 * @param names
	 *            ファイル名一覧を設定します.
	 * @param dir
	 *            ディレクトリを設定します.
	 * @return String 監視コードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static String getScriptManagerCode(String[] names, String dir) throws Exception {
		StringBuilder buf = new StringBuilder();
		if (names != null) {
			for (String n : names) {
				File f = new File(dir, n);
				buf.append(n).append(",").append(f.lastModified()).append(",").append(f.length()).append(";");
			}
		}
		return buf.toString();
	}
}
