package org.seltanex.comet.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.engine.HttpdCookie;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.Xor128Random;

/**
 * Httpd #HttpdRequest実装.
 *
 */
public class HttpdRequestImpl implements HttpdRequest {
	// 乱数管理オブジェクト.
	private BaseRandom random = new Xor128Random();

	// Method.
	private String method = null;

	// Httpバージョン.
	// HTTP / 1.1
	// HTTP / 1.0
	private String httpVersion = null;

	// url path情報.
	private String urlPath = null;

	// リモートアドレス情報.
	private String remoteAddress = null;

	// リモートポート番号情報.
	private int remotePort = -1;

	// パラメータ群.
	private final HttpdParamsImpl query = new HttpdParamsImpl();

	// ヘッダー情報.
	private final HttpdHeadersImpl header = new HttpdHeadersImpl();

	// セッション.
	private HttpdSession session = null;

	// Httpボディ.
	private byte[] httpBody = null;

	// コネクション情報.
	private ConnectionInfo conn = null;

	// gzip使用の場合は[true].
	private boolean gzipFlag = false;

	// cookie使用の場合は[true].
	private boolean cookieFlag = false;

	// SSLの場合は[true].
	private boolean sslFlag = false;

	/**
	 * 生成.
	 */
	public void create() {
		clear();
	}

	/**
	 * クリア.
	 */
	public void clear() {
		query.clear();
		header.clear();
		method = null;
		httpVersion = null;
		urlPath = null;
		remoteAddress = null;
		remotePort = -1;
		session = null;
		httpBody = null;
		conn = null;
		gzipFlag = false;
		cookieFlag = false;
		sslFlag = false;
	}

	/**
	 * コピー.
	 *
	 * @return
	 */
	public HttpdRequest copy() throws Exception {
		if (conn == null) {
			throw new IOException("オブジェクト構成は不正です");
		}
		ConnectionInfo c = conn.copy();
		HttpdRequestImpl ret = new HttpdRequestImpl();
		query.copy(ret.query);
		header.copy(ret.header);
		ret.method = method;
		ret.httpVersion = httpVersion;
		ret.urlPath = urlPath;
		ret.remoteAddress = remoteAddress;
		ret.remotePort = remotePort;
		ret.session = session;
		ret.httpBody = httpBody;
		ret.conn = c;
		ret.gzipFlag = gzipFlag;
		ret.cookieFlag = cookieFlag;
		ret.sslFlag = sslFlag;
		return ret;
	}

	/**
	 * Method要素を設定.
	 *
	 * @param method
	 *            Method要素を設定します.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Method要素を取得.
	 *
	 * @return String Method要素が返されます.
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * httpバージョンを設定.
	 *
	 * @param httpVersion
	 *            httpバージョンを設定します.
	 */
	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * httpバージョンを取得.
	 *
	 * @return String httpバージョン要素が返されます.
	 */
	public String getHttpVersion() {
		return httpVersion;
	}

	/**
	 * httpバージョンを取得.
	 *
	 * @return String httpバージョンが返されます .
	 */
	public String getVersion() {
		return httpVersion.substring("HTTP/".length());
	}

	/**
	 * URLパスを設定.
	 *
	 * @param urlPath
	 *            URLパスを設定します.
	 */
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * URLパスを取得.
	 *
	 * @return String URLパスが返されます.
	 */
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * リモートアドレスを設定.
	 *
	 * @param addr
	 * @param port
	 */
	public void setRemote(String addr, int port) {
		this.remoteAddress = addr;
		this.remotePort = port;
	}

	/**
	 * リモートアドレスを取得.
	 *
	 * @return String ipアドレスが返されます.
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * リモートポート番号を取得.
	 *
	 * @return int ポート番号が返されます.
	 */
	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * パラメータリスト(query)を返す.
	 *
	 * @return HttpdParams パラメータリストが返されます.
	 */
	public HttpdParams getQuery() {
		return query;
	}

	/**
	 * ヘッダー情報管理を取得.
	 *
	 * @return HttpdHeaders ヘッダー管理オブジェクトが返されます.
	 */
	public HttpdHeaders getHeader() {
		return header;
	}

	/**
	 * セッション情報を取得.
	 *
	 * セッションが取得できない場合は、新しくセッションが生成されます.
	 *
	 * @return HttpdSession セッション情報が返されます.
	 */
	public HttpdSession getSession() throws Exception {
		if (session == null) {
			// セッション対象のパスの場合のみ処理.
			if (isSessionId(urlPath)) {
				// セッションを管理しているオブジェクトを取得.
				HttpdSessionManager sessionManager = (HttpdSessionManager) GlobalManager
						.getValue("SESSION_MANAGER");

				String id = null;

				// クッキーが存在する場合.
				String cookie = HttpdCookie.getCookie(this);
				if (cookie != null) {
					// クッキー情報からパラメータを取得.
					HashMap<String, String> ana = HttpdCookie
							.analysisCookie(cookie);
					// cookie名を取得.
					id = ana.get("seltanex-session");
					if (id != null && id.length() == HttpdSessionManager.SESSION_ID_LENGTH) {
						// 指定クッキーに対応するSession情報を取得.
						session = sessionManager.getSession(random, id);
					}
					// cookieで処理.
					cookieFlag = true;
				}
				if (session == null) {
					// クッキーが登録されていない場合は、セッション内部で処理する.

					// パラメータからキーと一致する情報を取得.
					id = query.getParam("_seltanex-session");
					if (id == null || id.length() != HttpdSessionManager.SESSION_ID_LENGTH
							|| sessionManager.getSession(random, id) == null) {
						// 存在しない場合.
						// 新しくセッション情報を取得.
						session = sessionManager.getNewSession(random);
					} else {
						// セッション情報を取得.
						session = sessionManager.getSession(random, id);
					}

					// url内に識別コードを設定.
					query.setParam("_seltanex-session", session.getSessionId());

					// cookieは使わない.
					cookieFlag = false;
				}
			} else {
				// 何もしない.
				cookieFlag = false;
			}
		}
		return session;
	}

	/**
	 * Httpの内容を取得.
	 *
	 * @return InputStream Httpの内容を取得.
	 */
	public InputStream getBody() {
		if (httpBody == null) {
			return null;
		}
		return new ByteArrayInputStream(httpBody);
	}

	/**
	 * Httpの内容を取得.
	 *
	 * @return byte[] Httpの内容が取得されます.
	 */
	public byte[] getBodyByBinary() {
		if (httpBody == null) {
			return null;
		}
		return httpBody;
	}

	/**
	 * Httpバイナリ内容を設定.
	 *
	 * @param body
	 *            ボディ内容を設定します.
	 */
	public void setBody(byte[] body) {
		// nullまたは空の場合は内容をクリアー.
		if (body == null || body.length <= 0) {
			this.httpBody = null;

		} else {
			// 新しく設定.
			this.httpBody = body;
		}
	}

	/**
	 * ConnectionInfoの設定. ConnectionInfoの設定を行うと、SSLが使用されているかチェックします.
	 *
	 * @param conn
	 *            設定するコネクション情報を設定します.
	 */
	public void setConnectionInfo(ConnectionInfo conn) {
		// SSLかチェック.
		if (conn.getElement().getSslElement() != null) {
			// SSLの場合.
			this.sslFlag = true;
		} else {
			// TCPの場合.
			this.sslFlag = false;
		}
		// コネクション情報を設定.
		this.conn = conn;
	}

	/**
	 * ConnectionInfoを取得.
	 *
	 * @return ConnectionInfo コネクション情報が返されます.
	 */
	public ConnectionInfo getConnectionInfo() {
		return conn;
	}

	/**
	 * キープアライブtimeout時間を設定.
	 *
	 * @param timeout
	 *            timeout時間を秒で設定します.
	 */
	public void setKeepAliveTimeout(int timeout) {
		if (timeout > 0) {
			conn.setTimeout(timeout);
		}
	}

	/**
	 * キープアライブtimeout時間を取得.
	 *
	 * @return long keepAlive時間が取得されます.
	 */
	public long getKeepAliveTimeout() {
		if (conn == null) {
			return -1L;
		}
		return conn.getTimeout();
	}

	/**
	 * キープアライブでの通信可能回数を取得.
	 *
	 * @return
	 */
	public int getKeepAliveCount() {
		if (conn == null) {
			return -1;
		}
		return conn.getCount();
	}

	/**
	 * 乱数管理用オブジェクトを取得.
	 *
	 * @return BaseRandom 乱数管理オブジェクトが取得されます.
	 */
	public BaseRandom getRandom() {
		return random;
	}

	/**
	 * gzip通信が必要な状態の場合は true を設定.
	 *
	 * @param flag
	 *            gzipを使用する場合は [true] を設定します.
	 */
	public void setGzip(boolean flag) {
		gzipFlag = flag;
	}

	/**
	 * gzip通信が必要かチェック.
	 *
	 * @return boolean [true] の場合、gzip通信が必要な状態です.
	 */
	public boolean isGzip() {
		return gzipFlag;
	}

	/**
	 * クッキーでセッションを処理しているかチェック.
	 *
	 * @return boolean [true]の場合、クッキーを使用しています.
	 */
	public boolean isCookie() {
		return cookieFlag;
	}

	/**
	 * sslの通信を使っているかチェック.
	 *
	 * @return boolean [true]の場合、sslの通信です.
	 */
	public boolean isSsl() {
		return sslFlag;
	}

	/**
	 * コネクションが使われている場合は [true] が返されます.
	 *
	 * @return
	 */
	public boolean isUse() {
		return conn != null && conn.isUse();
	}

	/**
	 * ip/portを取得.
	 *
	 * @return String ip/portが返されます.
	 */
	public String toIpPort() {
		return conn.getInetAddress().getHostAddress() + "/" + conn.getPort();
	}

	// セッション対象のファイル拡張子.
	private static final String SESSION_LIST[] = new String[] { ".ms",
			".mhtml", ".js" };

	/**
	 * セッション取得対象のパスかチェック.
	 *
	 * @param path
	 * @return
	 */
	public static final boolean isSessionId(String path) {
		// 最後のスラッシュ以降を対象とする.
		int x = path.lastIndexOf("/");
		if (x >= 0) {
			path = path.substring(x);
		}

		// .が存在しない場合は、セッションID取得とする.
		if (path.lastIndexOf(".") <= -1) {
			return true;
		}

		// ここまで来ているということは拡張子取得とみなす.
		int len = SESSION_LIST.length;
		path = path.trim().toLowerCase();

		// サポートしている拡張子の場合は、セッションID取得とする.
		for (int i = 0; i < len; i++) {
			if (path.endsWith(SESSION_LIST[i])) {
				// セッション取得対象の拡張子なのでtrue.
				return true;
			}
		}
		return false;
	}
}
