package org.seltanex.comet.httpd;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * HTTPアウトバウンドレスポンスインターフェース.
 *
 *
 */
public interface HttpdResponse {

	/**
	 * レスポンス情報を作成.
	 *
	 * @param req
	 *            リクエスト情報を設定します.
	 * @param path
	 *            対象のパスを設定します.
	 * @param timeout
	 *            コネクションキープアライブ時のタイムアウト時間を設定します.
	 * @param count
	 *            コネクションキープアライブ時の最大リクエスト数を設定します.
	 * @return
	 */
	public HttpdResponse create(HttpdRequest req, String path, long timeout, int count)
			throws Exception;

	/**
	 * レスポンス情報を作成.
	 *
	 * @param req
	 *            リクエスト情報を設定します.
	 * @param path
	 *            対象のパスを設定します.
	 * @param state
	 *            初期ステータスを設定します.
	 * @param timeout
	 *            コネクションキープアライブ時のタイムアウト時間を設定します.
	 * @param count
	 *            コネクションキープアライブ時の最大リクエスト数を設定します.
	 * @return
	 */
	public HttpdResponse create(HttpdRequest req, String path, int state, long timeout,
			int count) throws Exception;

	/**
	 * レスポンス情報をクリア.
	 */
	public void clear();

	/**
	 * フラッシュしてクローズ.
	 */
	public void flushAndClose();

	/**
	 * フラッシュのみ.
	 */
	public void flush();

	/**
	 * ステータス設定.
	 *
	 * @param state
	 */
	public void setState(int state);

	/**
	 * ステータス取得.
	 *
	 * @return
	 */
	public int getState();

	/**
	 * バージョン設定.
	 *
	 * @param version
	 */
	public void setVersion(String version);

	/**
	 * バージョン取得.
	 *
	 * @return
	 */
	public String getVersion();

	/**
	 * Gzip設定.
	 *
	 * @param gzip
	 */
	public void setGzip(boolean gzip);

	/**
	 * Gzip取得.
	 *
	 * @return
	 */
	public boolean getGzip();

	/**
	 * Cashを許可するか.
	 *
	 * @param flag
	 *            [false]を設定すると、無効になります.
	 */
	public void setHttpCache(boolean flag);

	/**
	 * Cashを許可するか取得.
	 *
	 * @return
	 */
	public boolean getHttpCache();

	/**
	 * Cookie情報にセッションIDを設定します.
	 *
	 * @param req
	 *            リクエストを設定します.
	 */
	public void setCookieSession(HttpdRequest req) throws Exception;

	/**
	 * ヘッダ情報を取得します.
	 *
	 * @return
	 */
	public HttpdHeaders getHeader();

	/**
	 * コネクション切断時に、このオブジェクトを破棄します.
	 *
	 * [注意]これを行うとキープアライブが無効になります.
	 *
	 * @param flag
	 *            次、コネクション切断時に破棄する場合は[true].しない場合は[false]を設定します.
	 */
	public void setDestroyByClose(boolean flag);

	/**
	 * 現在のリクエストがコネクションキープアライブかチェック.
	 *
	 * @return
	 */
	public boolean isRequestKeepAlive();

	/**
	 * HTTPのコネクションをクローズするか設定.
	 *
	 * [注意]HTTPのコネクションをクローズしない場合、キープアライブ設定になります.
	 *
	 * @param flag
	 */
	public void setHttpClose(boolean flag);

	/**
	 * HTTPのコネクションをクローズするか取得.
	 *
	 * @return
	 */
	public boolean getHttpClose();

	/**
	 * 出力ストリーム取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public OutputStream getOutput() throws Exception;

	/**
	 * Write取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public PrintWriter getPrint() throws Exception;

	/**
	 * 出力ストリームタイプを取得.
	 *
	 * @return
	 */
	public boolean isOutputStream();

}
