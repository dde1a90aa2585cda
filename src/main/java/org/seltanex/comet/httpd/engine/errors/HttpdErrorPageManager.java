/*
 * Serves custom error pages from the project's error directory, with each file named by its status
 * number. Each page's text is cached together with the file's last-modified time. An edited file
 * is reread, and a file that has disappeared is dropped from the cache.
 */
package org.seltanex.comet.httpd.engine.errors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.util.FileUtil;

/**
 * エラーページマネージャ.
 * 
 * プロジェクトの error/ にある [ステータス].html (例: error/404.html) を、
 * そのステータスのエラーページとして返します. ファイルの更新時は読み直します.
 */
public class HttpdErrorPageManager {
	/** エラーページディレクトリ. **/
	private static final String ERROR_DIR = "error/";

	/** エラーページ拡張子. **/
	private static final String PLUS = ".html";

	/** エラーページディレクトリ(フルパス). **/
	private final String directory;

	/** キャッシュ(ステータス毎). **/
	private final Map<Integer, Object[]> cache = new ConcurrentHashMap<Integer, Object[]>();

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            プロジェクトディレクトリを設定します.
	 * @throws Exception
	 */
	public HttpdErrorPageManager(String path) throws Exception {
		// This ensures there is a separator before "error/", accepting either slash style.
		path = FileUtil.getFullPath(path);
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += "/";
		}
		this.directory = path + ERROR_DIR;
	}

	/**
	 * エラーページを取得.
	 *
	 * @param state
	 *            HTTPステータスを設定します.
	 * @return String エラーページの内容が返されます. 存在しない場合はnullが返されます.
	 */
	public String getErrorPage(int state) {
		String fileName = directory + state + PLUS;
		long time = FileUtil.getLastTime(fileName);
		// A time of -1 means the file is missing. The cached entry is removed and callers get
		// null.
		if (time == -1L) {
			cache.remove(state);
			return null;
		}
		Object[] page = cache.get(state);
		// page[0] holds the file time as a Long and page[1] the text. The file is reread when
		// there is no entry or the stored time differs.
		if (page == null || ((Long) page[0]).longValue() != time) {
			try {
				String s = FileUtil.getFileByString(fileName, "UTF8");
				if (s == null) {
					return null;
				}
				page = new Object[] { time, s };
				cache.put(state, page);
			} catch (Exception e) {
				return null;
			}
		}
		return (String) page[1];
	}
}
