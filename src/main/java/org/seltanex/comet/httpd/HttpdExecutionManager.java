package org.seltanex.comet.httpd;

/**
 * httpd実行に対するマネージャ.
 *
 *
 */
public interface HttpdExecutionManager {

	/**
	 * クライアントリクエストに対するコンテンツ出力関係で実行結果を返却します.
	 *
	 * @param req
	 * @param res
	 */
	public void get(HttpdRequest req, HttpdResponse res) throws Exception;

	/**
	 * ファイルの最終更新日を取得.
	 *
	 * @param path
	 * @return
	 */
	public long getFileTime(String path);

	/**
	 * 指定パスが存在するかチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isPath(String path);

	/**
	 * 指定パスがディレクトリかチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isDirectory(String path);

	/**
	 * 指定パスが読み込み許可かチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isRead(String path);
}
