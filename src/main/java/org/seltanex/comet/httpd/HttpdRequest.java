package org.seltanex.comet.httpd;

import java.io.InputStream;

import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.util.BaseRandom;

/**
 * HTTPインバウンドリクエストインターフェース.
 *
 *
 */
public interface HttpdRequest {

	/**
	 * 情報をコピーします.
	 *
	 * [注意]アンカーの解放はコピー元のオブジェクトで行ってください.
	 *
	 * @return HttpdRequest
	 * @throws Exception
	 */
	public HttpdRequest copy() throws Exception;

	/**
	 * メソッド設定.
	 *
	 * @param method
	 */
	public void setMethod(String method);

	/**
	 * メソッド取得.
	 *
	 * @return String nullの場合は未設定を表します.
	 */
	public String getMethod();

	/**
	 * HTTPバージョン設定.
	 *
	 * @param version
	 */
	public void setHttpVersion(String version);

	/**
	 * HTTPバージョン取得.
	 *
	 * @return
	 */
	public String getHttpVersion();

	/**
	 * バージョン取得.
	 *
	 * @return
	 */
	public String getVersion();

	/**
	 * URLパス設定.
	 *
	 * @param path
	 */
	public void setUrlPath(String path);

	/**
	 * URLパス取得.
	 *
	 * @return
	 */
	public String getUrlPath();

	/**
	 * リモートIPアドレス取得.
	 *
	 * @return
	 */
	public String getRemoteAddress();

	/**
	 * リモートポート取得.
	 *
	 * @return
	 */
	public int getRemotePort();

	/**
	 * クエリ情報を取得します.
	 *
	 * @return HttpdParams クエリ情報が設定されています.
	 */
	public HttpdParams getQuery();

	/**
	 * ヘッダ情報を取得します.
	 *
	 * @return HttpdHeaders　ヘッダ情報が設定されています.
	 */
	public HttpdHeaders getHeader();

	/**
	 * セッション情報を取得する.
	 *
	 * @return HttpdSession[セッション操作用情報]
	 */
	public HttpdSession getSession() throws Exception;

	/**
	 * ボディ情報を取得します.
	 *
	 * @return InputStream ボディ情報が設定されています.
	 */
	public InputStream getBody();

	/**
	 * ボディ情報をバイナリで取得.
	 * @return
	 */
	public byte[] getBodyByBinary();

	/**
	 * ボディ情報を設定します.
	 *
	 * @param body
	 */
	public void setBody(byte[] body);

	/**
	 * コネクション情報を取得.
	 *
	 * @return ConnectionInfo[コネクション情報を設定]
	 */
	public ConnectionInfo getConnectionInfo();

	/**
	 * コネクションキープアライブタイムアウトを設定.
	 *
	 * @param time
	 */
	public void setKeepAliveTimeout(int time);

	/**
	 * コネクションキープアライブタイムアウトを取得.
	 *
	 * @return
	 */
	public long getKeepAliveTimeout();

	/**
	 * コネクションキープアライブ カウント数を取得.
	 *
	 * @return int
	 */
	public int getKeepAliveCount();

	/**
	 * 乱数を取得.
	 *
	 * @return
	 */
	public BaseRandom getRandom();

	/**
	 * Gzip設定.
	 *
	 * @param gzip
	 */
	public void setGzip(boolean gzip);

	/**
	 * Gzipがサポートされているかチェック.
	 *
	 * @return boolean : [true]の場合、サポート.
	 */
	public boolean isGzip();

	/**
	 * Cookieが有効かチェック.
	 *
	 * @return
	 */
	public boolean isCookie();

	/**
	 * SSLが有効かチェック.
	 *
	 * @return
	 */
	public boolean isSsl();

	/**
	 * リクエストが利用中かチェック.
	 *
	 * @return
	 */
	public boolean isUse();
}
