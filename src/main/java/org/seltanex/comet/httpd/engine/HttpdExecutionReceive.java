/*
 * Handles each received HTTP request from start to finish. execution first adds a trailing slash
 * to directory URLs, records the remote address, logs the access and applies the gzip setting. It
 * then rejects the request when the server is not running, the path fails HttpdDef.isSeePath, or
 * access control denies it. Otherwise GET and POST go to execPostOrGet, and other methods go to
 * the HEAD, OPTIONS or 501 handlers. Content comes from two HttpdExecutionManager objects held in
 * GlobalManager, the public page manager and the application page manager; the public one is tried
 * first, and only application pages pass through Basic or Digest authentication.
 */
package org.seltanex.comet.httpd.engine;

import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.State;
import org.seltanex.comet.conf.HttpdAccessConfig;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.HttpdExecutionManager;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthBasic;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthDigest;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthElement;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.comet.httpd.engine.auth.HttpdAuthUsers;
import org.seltanex.comet.httpd.engine.script.BaseScriptException;
import org.seltanex.comet.net.HttpReceiveCallback;
import org.seltanex.comet.net.HttpdHeadersImpl;
import org.seltanex.comet.net.HttpdRequestImpl;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;

/**
 * HTTP受信時の処理.
 *
 *
 */
class HttpdExecutionReceive implements HttpReceiveCallback {
	private static final Log LOG =
		LogFactory.getLog(HttpdExecutionReceive.class);

	// アクセスコントロール情報.
	private HttpdAccessConfig accessControll = new HttpdAccessConfig();

	/**
	 * コンストラクタ.
	 *
	 */
	public HttpdExecutionReceive() {
		// An open failure is only logged and not rethrown, so the receiver is still constructed.
		try {
			accessControll.open();
		} catch(Exception e) {
			LOG.error("アクセスコンフィグオープンエラー", e);
		}
	}

	/**
	 * リクエスト受信.
	 *
	 * @param conn
	 *            コネクション情報を設定します.
	 * @param seqId
	 *            デバッグ用のコネクションIDを設定します.
	 * @param request
	 *            受信データを設定します.
	 * @param response
	 *            送信バッファの情報を設定します.
	 * @throws Exception
	 */
	public void execution(ConnectionInfo conn, int seqId,
		HttpdRequest request, HttpdResponse response) throws Exception {
		// 一応正常なチェック.
		if (conn == null || conn.isUse() == false)
			return;
		// Any Exception or Error thrown in this block destroys the connection and is rethrown.
		// addRequestURLByDirector runs first so that the log line and every later path check see
		// the normalised URL.
		try {
			// URLがディレクトリの場合は、末尾に[/]を付加します.
			addRequestURLByDirector(request);
			// リモートの接続情報を設定.
			((HttpdRequestImpl)request).setRemote(conn.getInetAddress().getHostAddress(), conn.getPort());
			// アクセスログを出力.
			if(LOG.isInfoEnabled()) {
				// The line has the form "id:7[address:port]-(GET)-url:/docs/ [User-Agent value]".
				LOG.info(new StringBuilder()
					.append("id:").append(seqId).append("[")
					.append(request.getRemoteAddress()).append(":").append(request.getRemotePort()).append("]-")
					.append("(").append(request.getMethod()).append(")-url:").append(request.getUrlPath())
					.append(" [").append(request.getHeader().getHeader("User-Agent")).append("]")
	 				.toString());
			}
			// Gzipの情報を取得.
			putGzip(request);
			// ステータスが動作中(1)の場合のみ処理を行う.
			int nowState = State.getInstance().state();
			// Only State.SUCCESS lets the request through. PLAN_STOP answers 500 with a
			// maintenance message, and any other state answers 503 with the state's name. Failures
			// while writing these pages are swallowed.
			if(nowState != State.SUCCESS){
				if(nowState == State.PLAN_STOP){
					// メンテナンス中の場合.
					try{
						WriteError.output(request, response,
							null, 500, "ただいま、メンテナンス中です.");
					}catch(Exception e){
					}
				}else{
					// サーバが停止中の場合.
					try{
						WriteError.output(request, response,
							null, 503, "停止中...サーバステータス(state:" +
								State.getInstance().toString(nowState) + ").");
					}catch(Exception e){
					}
				}
			// URL区切り文字[/]から後の文字が指定条件を満たしていない場合に失敗.
			}else if (HttpdDef.isSeePath(request.getUrlPath()) == false) {
				// isSeePath false means the URL is rejected with 403.
				try {
					// 権限無し.
					WriteError.output(request, response, null, 403, "指定URLは不正です");
				} catch (Exception e) {
				}
			// アクセスコントロールでアクセスが許容されない場合.
			}else if (accessControll.isMask(request.getUrlPath(), request
					.getRemoteAddress()) == false) {
				// 権限無し.
				LOG.warn("id:" + seqId + "アクセス違反を検知");
				// This write sits outside a local try, so a failure here reaches the outer catch
				// and destroys the connection.
				WriteError.output(request, response, null, 403, "許可されていません");
			} else {
				// メソッドがGET or POSTの場合.
				String method = request.getMethod();
				// The comparison is case-sensitive: "get" is not treated as GET and ends up as an
				// unsupported method.
				if ("GET".equals(method) ||
					"POST".equals(method)) {
					execPostOrGet(method, request, response, seqId);
				} else {
					execNotPostAndGet(method, request, response);
				}
			}
		} catch (Exception e) {
			LOG.warn("error", e);
			if (conn != null)
				conn.destroy();
			throw e;
		} catch(Error er) {
			LOG.warn("error", er);
			if (conn != null)
				conn.destroy();
			throw er;
		}
	}

	/**
	 * GETとPOST以外を実行.
	 *
	 * @param method
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void execNotPostAndGet(String method, HttpdRequest request,
		HttpdResponse response) throws Exception {
		// HEADメソッドの場合.
		if ("HEAD".equals(method)) {
			// HEAD, OPTIONS and unsupported methods all fall through to closeConnection below, so
			// these methods never keep the connection alive.
			executionHead(request, response);
		} else if ("OPTIONS".equals(method)) {
			executionOptions(request, response);
		} else {
			executionNoSupprtMethd(request, response);
		}
		// コネクションをクローズ.
		closeConnection(request.getConnectionInfo());
	}

	/**
	 * HEADのみの処理を実行.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void executionHead(HttpdRequest request, HttpdResponse response)
			throws Exception {
		// A state of -1 means undecided. Only a failed authentication sets it here (401), and that
		// skips the file lookup, so last stays -1.
		int state = -1;
		String authHeader = null;
		HttpdAuthManager auth = (HttpdAuthManager) GlobalManager
				.getValue("AUTH_MANAGER");
		HttpdAuthElement emt = null;
		if (auth != null && (emt = auth.getElement(request.getUrlPath())) != null) {
			HttpdAuthUsers users = (HttpdAuthUsers) GlobalManager
					.getValue("USERS_MANAGER");
			// Basic認証.
			if (emt.getAuthType() == HttpdAuthElement.AUTH_BASIC) {
				if (HttpdAuthBasic.isAuth(request, emt, users, request.getHeader()) == false) {
					authHeader = HttpdAuthBasic.getSendAuth(emt);
					state = 401;
				}
			// Digest認証.
			} else if (emt.getAuthType() == HttpdAuthElement.AUTH_DIGEST) {
				if (HttpdAuthDigest.isAuth(request, emt, users, request.getHeader()) == false) {
					authHeader = HttpdAuthDigest.getSendAuth(emt);
					state = 401;
				}
			}
		}
		long last = -1;
		if (state == -1) {
			boolean pub = false, sc = false;
			HttpdExecutionManager pubMan = (HttpdExecutionManager) GlobalManager
					.getValue("PUBLIC_PAGE_MANAGER");
			HttpdExecutionManager scMan = (HttpdExecutionManager) GlobalManager
					.getValue("APPLICATION_PAGE_MANAGER");
			// getFileTime returning -1 means not found. The public manager is asked first, and the
			// application manager only when the public one has nothing.
			if ((last = pubMan.getFileTime(request.getUrlPath())) != -1) {
				pub = true;
			}
			if (last == -1) {
				if ((last = scMan.getFileTime(request.getUrlPath())) != -1)
					sc = true;
			}
			// Example: not found in either manager gives 404. Found but unreadable in the manager
			// that had it gives 403. Otherwise the result is 200, or 304 when
			// HttpdUtil.isClientCache reports the client's copy as current for last.
			if (last == -1) {
				state = 404;
			} else if ((pub == true && pubMan.isRead(request.getUrlPath()) == false) ||
				(sc == true && scMan.isRead(request.getUrlPath()) == false)) {
				// アクセス権限が存在しない場合.
				state = 403;
			} else {
				state = 200;
				if (HttpdUtil.isClientCache(request.getHeader(), last)) {
					state = 304;
				}
			}
		}
		// ヘッダを出力.
		HttpdHeaders header = null;
		// WWW-Authenticate is sent only with a 401.
		if (authHeader != null) {
			header = new HttpdHeadersImpl();
			header.addHeader("WWW-Authenticate", authHeader);
		}
		returnHeader(request, response, state, last, -1, -1, header);
	}

	/**
	 * Optionsで指定URLのオプションを返す.
	 *
	 * @param request
	 * @param response
	 */
	private void executionOptions(HttpdRequest request, HttpdResponse response)
		throws Exception {
		// The response is created with the default state and flushed at once; this method adds no
		// headers or body.
		HttpdResponse res = response.create(request, request.getUrlPath(),
			request.getKeepAliveTimeout(), request.getKeepAliveCount());
		res.flushAndClose();
	}

	/**
	 * サポート外のメソッドを実行.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void executionNoSupprtMethd(HttpdRequest request,
		HttpdResponse response) throws Exception {
		// 501 is sent with no message text.
		WriteError.output(request, response, null, 501, null);
	}

	/**
	 * POSTやGETのメソッドを実行.
	 *
	 * @param method
	 * @param request
	 * @param response
	 * @param seqId
	 *            デバッグ用のシーケンシャルIDが格納されます.
	 * @throws Exception
	 */
	private void execPostOrGet(String method, HttpdRequest request,
			HttpdResponse response, int seqId) throws Exception {
		// Exceptions from executionTargetURL are all turned into error pages here and never leave
		// this method. Failures inside WriteError are swallowed.
		try {
			executionTargetURL(request, response);
		} catch (BaseScriptException se) {
			ScriptException sc = se.getScriptException();
			LOG.error(
				new StringBuilder("## error(id:")
					.append(seqId)
					.append(")-(url:")
					.append(request.getUrlPath())
					.append(")").toString(),
				sc);
			StringBuilder buf = new StringBuilder();
			// The page message is the script error text, then "<BR><BR>", then the script location
			// when one is known.
			buf.append(sc.getMessage()).append("<BR><BR>");
			if (se.getErrorScriptInfo() != null) {
				buf.append(se.getErrorScriptInfo());
			}
			String msg = buf.toString();
			buf = null;
			try {
				WriteError.output(request, response, null, 500, msg);
			} catch (Exception e) {
			}
		} catch (HttpdStateException hs) {
			// Example: a 404 is logged as a warning, while a 503 is logged as an error with its
			// stack trace.
			if (hs.getState() >= 500) {
				if (request != null) {
					LOG.error(
						new StringBuilder("url:(id:")
							.append(seqId).append("):")
							.append(request.getUrlPath())
							.append(" - status(")
							.append(hs.getState()).append(") error")
							.toString(),
						hs);
				}
			} else {
				if (request != null) {
					LOG.warn(
						new StringBuilder("url:(id:")
							.append(seqId).append(")")
							.append(request.getUrlPath())
							.append(" - status(")
							.append(hs.getState()).append(") warning")
							.toString(),
						hs);
				}
			}
			try {
				// エラーを返す.
				WriteError.output(request, response, null, hs.getState(), hs
					.getErrorMessage());
			} catch (Exception e) {
			}
		} catch (Exception e) {
			LOG.error(new StringBuilder("error(id:").append(seqId).append("):")
					.toString(), e);
			try {
				WriteError.output(request, response, null, 500, e.getMessage());
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * HTTPサーバ内部の対象パスの実行.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void executionTargetURL(HttpdRequest request, HttpdResponse response)
		throws Exception {
		try {
			boolean pub = false, sc = false;
			HttpdExecutionManager pubMan = (HttpdExecutionManager) GlobalManager
					.getValue("PUBLIC_PAGE_MANAGER");
			HttpdExecutionManager scMan = (HttpdExecutionManager) GlobalManager
					.getValue("APPLICATION_PAGE_MANAGER");
			String path = request.getUrlPath();
			// Paths ending in ".ms" are never served by the public manager, even when it has them.
			// Example: "/index.ms" is served only if the application manager has it; otherwise it
			// is 404.
			if (pubMan.isPath(path) == true && path.endsWith(".ms") == false) {
				// ファイルが存在する.
				pub = true;
			} else if (scMan.isPath(path) == true) {
				sc = true;
			} else {
				// コンテンツが存在しない場合.
				throw new HttpdStateException(404,
					new StringBuilder("指定パス[")
						.append(request.getUrlPath()).append("]の内容は存在しません")
							.toString());
			}
			HttpdExecutionManager man = null;
			// Whichever manager found the path decides readability. A path found in the public
			// manager but unreadable gives 403, and the application manager is not tried.
			if (pub == true && pubMan.isRead(path)) {
				// 公開ページ.
				man = pubMan;
			} else if (sc == true && scMan.isRead(path)) {
				// 認証チェック.
				if (isAuth(request, response))
					return;
				// アプリケーションページ.
				man = scMan;
			} else {
				// アクセス権限が存在しない場合.
				throw new HttpdStateException(403);
			}
			long last = man.getFileTime(path);
			// When the client's cached copy is current, only a 304 header is sent, using the
			// request's keep-alive timeout and count.
			if (HttpdUtil.isClientCache(request.getHeader(), last)) {
				// ヘッダのみを出力.
				returnHeader(request, response, 304, last,
						request.getKeepAliveTimeout(), request.getKeepAliveCount(), null);
			} else {
				//　コンテンツを返す.
				man.get(request, response);
			}
		} finally {
			// The finally block runs on success and on a thrown exception alike. A 200 response
			// not in output-stream mode is cleared; everything else is flushed and closed.
			if (response.isOutputStream() == false &&
				response.getState() == 200) {
				response.clear();
			} else {
				response.flushAndClose();
			}
		}
	}

	/**
	 * ヘッダのみを返す.
	 *
	 * @param request
	 * @param response
	 * @param state
	 * @param date
	 * @param timeout
	 * @param count
	 * @param header
	 * @throws Exception
	 */
	private void returnHeader(HttpdRequest request, HttpdResponse response,
			int state, long date, long timeout, int count, HttpdHeaders header) throws Exception {
		// レスポンスを作成.
		HttpdResponse res = response.create(request, request.getUrlPath(),
				state, request.getKeepAliveTimeout(), request.getKeepAliveCount());
		// Without a file time (-1), the Last-Modified header carries the timestamp of 0L.
		if (date == -1) {
			// When there is no file time (-1), Last-Modified is set to the timestamp of 0.
			res.getHeader().setHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(0L));
		} else {
			res.getHeader().setHeader("Last-Modified", HttpdTimestamp.getTimestamp(date));
		}
		// These are header-only replies, so Content-Length is 0. setHttpClose(false) leaves the
		// connection open, which the response treats as keep-alive.
		res.getHeader().setHeader("Content-Length", String.valueOf(0));
		res.setHttpClose(false);
		res.getHeader().add(header);
		// 出力をクローズ.
		res.flushAndClose();
	}

	/**
	 * 認証チェック.
	 *
	 * @param request
	 * @param response
	 * @return boolean [true]の場合、認証エラーを出力しました.
	 * @throws Exception
	 */
	private boolean isAuth(HttpdRequest request, HttpdResponse response)
			throws Exception {
		String authHeader = null;
		HttpdAuthManager auth = (HttpdAuthManager) GlobalManager
				.getValue("AUTH_MANAGER");
		HttpdAuthElement emt = null;
		// No auth manager, or no auth element for this URL, means the path needs no
		// authentication.
		if (auth == null || (emt = auth.getElement(request.getUrlPath())) == null) {
			return false;
		}
		HttpdAuthUsers users = (HttpdAuthUsers) GlobalManager
				.getValue("USERS_MANAGER");
		// Basic認証.
		if (emt.getAuthType() == HttpdAuthElement.AUTH_BASIC) {
			if (HttpdAuthBasic.isAuth(request, emt, users, request.getHeader()) == false) {
				authHeader = HttpdAuthBasic.getSendAuth(emt);
			}
		// Digest認証.
		} else if (emt.getAuthType() == HttpdAuthElement.AUTH_DIGEST) {
			if (HttpdAuthDigest.isAuth(request, emt, users, request.getHeader()) == false) {
				authHeader = HttpdAuthDigest.getSendAuth(emt);
			}
		} else {
			// An auth type other than Basic or Digest is treated as needing no authentication.
			return false;
		}
		if (authHeader != null) {
			// 認証に失敗した場合、エラー画面を出力.
			HttpdHeaders addHeader = new HttpdHeadersImpl();
			addHeader.addHeader("WWW-Authenticate", authHeader);
			// The 401 page carries the WWW-Authenticate challenge made by the matching scheme.
			WriteError.output(request, response, addHeader, 401, null);
			return true;
		}
		return false;
	}

	/**
	 * Gzipの設定を取得.
	 *
	 */
	private static final void putGzip(HttpdRequest req) {
		// The server section's gzip entry is converted to a boolean and decides gzip for this
		// request.
		IniFile config = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
		boolean flag = ConvIniParam
				.getBoolean(config.get("server", "gzip", 0));
		// Gzipの有効化.
		req.setGzip(flag);
	}

	/**
	 * コネクションのクローズ.
	 *
	 * @param conn
	 *            コネクション情報が格納されます.
	 */
	private void closeConnection(ConnectionInfo conn) {
		// コネクションを閉じる.
		if (conn != null) {
			conn.destroy();
		}
	}

	/**
	 * アクセスディレクトリがリクエストに含まれる場合.
	 *
	 * @param request
	 */
	private void addRequestURLByDirector(HttpdRequest request) throws Exception {
		String path = request.getUrlPath();
		// A path already ending in "/" is left unchanged.
		if(path.endsWith("/")) {
			return;
		}
		HttpdExecutionManager man = (HttpdExecutionManager) GlobalManager
				.getValue("PUBLIC_PAGE_MANAGER");
		// Example: "/docs" becomes "/docs/" when it is a directory. The public manager is checked
		// before the application manager, and a path that is not a directory in either stays as it
		// was.
		if (man.isDirectory(path)) {
			request.setUrlPath(path + "/");
			return;
		}
		man = (HttpdExecutionManager) GlobalManager
				.getValue("APPLICATION_PAGE_MANAGER");
		if (man.isDirectory(path)) {
			request.setUrlPath(path + "/");
			return;
		}
	}
}
