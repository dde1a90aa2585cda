/*
 * Builds one HTTP response for an NIO connection and writes its status line, headers and body
 * through NetWriteHttpd. create() first resets every field with clear(), then decides gzip from
 * the request's Accept-Encoding values and the MIME config, decides keep-alive, and records
 * whether the client is 127.0.0.1. The first getOutput() call writes the status line and headers
 * once and wraps the stream in gzip and/or chunked encoding, so state, headers, cache, gzip and
 * close settings only take effect if set before it. getPrint() wraps getOutput(). flushAndClose()
 * finishes the body, or sends an empty Content-Length 0 response if nothing was written, then
 * clears the instance for reuse.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.HttpdCookie;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.comet.httpd.engine.session.HttpdSessionManager;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.comet.net.nio.NetWriteHttpd;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;

/**
 * Httpdレスポンス処理.
 */
public class HttpdResponseImpl implements HttpdResponse {
	// httpdのステータスコード.
	protected int state = 200;
	// バージョン.
	protected String version = "1.1";
	// コネクション情報.
	private ConnectionInfo connectionInfo = null;
	// ヘッダ情報.
	private final HttpdHeadersImpl header = new HttpdHeadersImpl();
	// NIO出力オブジェクト.
	private final NetWriteHttpd output = new NetWriteHttpd();
	// Httpキャッシュ許可フラグ.
	protected boolean cacheMode = false;

	// gzip使用フラグ.
	protected boolean gzipFlag = true;
	// gzip名称.
	protected String gzipName = null;

	// リクエストURL.
	private String requestURL = null;

	// OutputStream.
	private OutputStream outputStream = null;
	// PrintWriter.
	private PrintWriter printWriter = null;

	// クローズフラグ.
	private boolean closeFlag = true;

	// リクエストのkeep-aliveが有効かチェック.
	private boolean requestKeepAlive = false;

	// リクエスト情報.
	private HttpdRequest request = null;

	// 接続先がLocalHost(127.0.0.1)かチェック.
	private boolean localhostFlag = false;

	/**
	 * インスタンス生成の作成/初期化.
	 *
	 * @param request  リクエスト情報設定(keep-aliveが有効の場合設定を行います).
	 * @param url      リクエストURLを設定します.
	 * @param timeout  keep-aliveの単位時間を設定します.
	 * @param count    keep-aliveの繰り返し数を設定します.
	 * @return Response Httpdレスポンス情報が返されます.
	 */
	public HttpdResponse create(final HttpdRequest request, final String url, final long timeout, final int count) throws Exception {
		// ステータスコード200で生成する.
		return create(request, url, 200, timeout, count);
	}

	/**
	 * インスタンス生成の作成/初期化.
	 *
	 * @param request  リクエスト情報設定(keep-aliveが有効の場合設定を行います).
	 * @param url      リクエストURLを設定します.
	 * @param state    HTTPステータスを設定します.
	 * @param timeout  keep-aliveの単位時間を設定します.
	 * @param count    keep-aliveの繰り返し数を設定します.
	 * @return Response Httpdレスポンス情報が返されます.
	 */
	public HttpdResponse create(final HttpdRequest request, final String url,  final int state, final long timeout, final int count) throws Exception {
		// 要素チェック.
		if(request == null || request.getConnectionInfo() == null ||
			request.getConnectionInfo().isUse() == false) {
			// Throws before clear(), so a rejected call leaves the previous response state
			// untouched.
			throw new IOException("引数は不正です");
		}

		// 情報をクリア.
		clear();

		// リクエストURLを設定.
		requestURL = url;
		// ステータスコードを設定.
		this.state = state;
		// コネクションを設定.
		connectionInfo = request.getConnectionInfo();

		// リクエストヘッダからEncode情報を取得.
		final String encode = request.getHeader().getHeader("Accept-Encoding");

		// Key-Valueがある場合.
		if(encode != null) {
			// chkFlag ends true only when request.isGzip() holds and some Accept-Encoding value
			// contains "gzip"; otherwise gzip is turned off below.
			final HttpdHeaders requestHeader = request.getHeader();
			final int len = requestHeader.size("Accept-Encoding");
			boolean chkFlag = false;

			// リクエスト内容からgzip設定を取得
			if(request.isGzip()) {
				// Values are scanned in order and the first one containing "gzip" as a substring
				// wins, so "deflate, gzip" matches and Content-Encoding is always the plain name
				// "gzip".
				for(int i = 0; i < len; i ++) {
					String enc = requestHeader.getHeader("Accept-Encoding", i);
					// gzipを格納.
					if(enc != null && enc.indexOf("gzip") != -1) {
						enc = enc.trim();
						// 正しいgzip名称ではない.
						if(enc.length() <= 0) {
							gzipName = null;
							chkFlag = false;
							break;

						// 正しいgzip名称.
						}else {
							// Content-Encoding には gzip を返す.
							gzipName = "gzip";
							chkFlag = true;
							break;
						}
					}
				}
			}

			// 対応してないgzip名.
			if(chkFlag == false) {
				// Reached when the request does not allow gzip or no Accept-Encoding value
				// mentions it.
				gzipName = null;

			// 対応可能なgzip名.
			}else {
				// mimeType拡張子条件でgzip拡張部分を取得.
				final MimeConfig mimeType = (MimeConfig)GlobalManager.getValue(
					"MIME_TYPE");

				// 拡張部分を取得.
				String extension = null;
				// The extension is whatever follows the last dot in the whole URL, e.g.
				// "/js/app.min.js" gives "js" and the lookup key "gzip.js"; a URL without a dot
				// gives the key "gzip.".
				int p = url.lastIndexOf(".");
				if(p != -1) {
					extension = url.substring(p + 1);
				}
				if(extension == null || (extension = extension.trim()).length() <= 0) {
					extension = "";
				}

				// gzip拡張部分を取得.
				final String t = mimeType.get("gzip." + extension);

				// gzip対応拡張部分ではない場合.
				if(ConvIniParam.getBoolean(t) == false) {
					// Gzip stays on only when the MIME config value for that key parses as true
					// through ConvIniParam.getBoolean.
					gzipName = null;
				}
			}

		// gzip対象外の場合.
		}else {
			gzipName = null;
		}

		// バージョンを取得.
		version = request.getVersion();

		// HTTP/1.1でkeep-aliveが要求されている場合.
		if("1.1".equals(version) &&
			request.getHeader().isKeepAlive()) {
			// 但し、keep-alive定義が存在する場合のみ有効.
			if(timeout > 0L && count > 0) {
				// Keep-alive needs HTTP/1.1, a keep-alive request header, and a positive timeout
				// and count; the request is kept so getOutput can read its timeout and count for
				// the Keep-Alive header.
				requestKeepAlive = true;
				this.request = request;
			}else {
				requestKeepAlive = false;
				this.request = null;
			}
		}else {
			// The request field keeps the null set by clear() on this path.
			requestKeepAlive = false;
		}

		// 127.0.0.1からのアクセスの場合は、trueを設定.
		if("127.0.0.1".equals(connectionInfo.getInetAddress().getHostAddress())) {
			localhostFlag = true;
		}else {
			localhostFlag = false;
		}

		// 基本的にはclose.
		setHttpClose(true);

		// レスポンスを返す.
		return this;
	}

	/**
	 * レスポンスリソースをクリア.
	 *
	 */
	@Override
	public void clear() {
		// Returns every field to its default and closes the NetWriteHttpd so useObject() is false
		// again; create() and flushAndClose() both call this, which lets one instance serve many
		// responses.
		header.clear();
		this.output.close();

		this.state = 200;
		this.version = "1.1";
		this.connectionInfo = null;
		this.cacheMode = false;

		this.gzipFlag = true;
		this.gzipName = null;

		this.requestURL = null;

		this.outputStream = null;
		this.printWriter = null;

		this.closeFlag = true;

		this.requestKeepAlive = false;

		this.request = null;

		this.localhostFlag = false;
	}

	/**
	 * リソースをフラッシュしてクローズ.
	 *
	 */
	@Override
	public void flushAndClose() {
		// フラッシュ.
		flush();
		// finish() writes the gzip trailer into the chunked stream before it is closed; any
		// failure is ignored.
		if(outputStream instanceof GZIPOutputStream) {
			try {
				((GZIPOutputStream)outputStream).finish();
			}catch(Exception e) {}
		}

		// レスポンス要素を破棄.
		if(destroyByNoOutputStream() == false) {
			// This branch runs only when a body was started; the writer is closed before the raw
			// stream so its buffered characters are written first.
			if(printWriter != null) {
				try {
					printWriter.close();
				} catch(Exception e) {}
			}
			if(outputStream != null) {
				try {
					outputStream.close();
				}catch(Exception e) {}
			}
		}
		// The NetWriteHttpd is released on both paths, whether or not a body was written.
		this.output.close();

		// クリア.
		clear();
	}

	/**
	 * 出力ストリームをフラッシュ.
	 *
	 */
	@Override
	public void flush() {
		// The writer is flushed before the stream so its buffered characters reach the stream
		// before the stream itself flushes.
		if(printWriter != null) {
			try {
				printWriter.flush();
			}catch(Exception e) {}
		}
		if(outputStream != null) {
			try {
				outputStream.flush();
			}catch(Exception e) {}
		}
	}

	/**
	 * ステータスコード設定. <br>
	 * このメソッドはgetOutput()を呼び出されるまでは有効です. <br>
	 * <br>
	 * @param state ステータスコードを設定します. <br>
	 *              int. <br>
	 */
	@Override
	public void setState(final int state) {
		// The value is read only when the status line is built, in getOutput() or
		// destroyByNoOutputStream().
		this.state = state;
	}

	/**
	 * ステータスコード取得.
	 *
	 */
	@Override
	public int getState() {
		return state;
	}

	/**
	 * バージョン設定.
	 */
	@Override
	public void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * バージョン取得.
	 *
	 */
	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * gzip使用フラグ設定. <br>
	 * このメソッドはgetOutput()を呼び出されるまでは有効です. <br>
	 * <br>
	 * HTTP/1.1の場合のみ使用可能となります. <br>
	 * <br>
	 * @param flag gzip使用フラグを設定します. <br>
	 *             falseの場合はgzipは使用しません. <br>
	 */
	@Override
	public void setGzip(final boolean flag) {
		this.gzipFlag = flag;
	}

	/**
	 * gzip使用フラグ取得. <br>
	 * <br>
	 * HttpdのリクエストKey-Value(Accept-Encoding)のgzipの <br>
	 * 条件でこの設定値を扱います. <br>
	 * <br>
	 * @return boolean gzip使用フラグが返されます. <br>
	 *                 falseの場合gzipは使用しません. <br>
	 */
	@Override
	public boolean getGzip() {
		// gzipName存在しない場合は、gzipは使用しない.
		if(gzipName == null) {
			// Gzip is used only when create() accepted it and setGzip(false) has not been called.
			return false;
		}
		return gzipFlag;
	}

	/**
	 * cache-control mode設定. <br>
	 * <br>
	 * このメソッドはgetOutput()を呼び出されるまでは有効です. <br>
	 * <br>
	 * @param cache cache-controlを有効にする場合は、 <br>
	 *              trueを設定します. <br>
	 */
	@Override
	public void setHttpCache(final boolean cache) {
		this.cacheMode = cache;
	}

	/**
	 * cache-control mode取得. <br>
	 * <br>
	 * @return boolean trueの場合は、cacheが有効です. <br>
	 *                 falseの場合は無効です. <br>
	 */
	@Override
	public boolean getHttpCache() {
		return this.cacheMode;
	}

	// CookieSessionを作成.
	public void setCookieSession(final HttpdRequest request) throws Exception {
		// リクエスト情報が存在しない場合.
		if(request == null) {
			return;
		}

		final boolean chk;
		// クッキーがセットされている場合.
		if(request.isCookie()) {
			// A session cookie is written only when the request already carried a cookie or its
			// URL path holds a session id.
			chk = true;

		// hashIDがある場合.
		}else if(HttpdRequestImpl.isSessionId(request.getUrlPath())) {
			chk = true;

		// セッション対象ではない場合.
		}else {
			chk = false;
		}

		if(chk) {
			// セッション定義が存在する場合.
			final HttpdSession session = request.getSession();
			if(session != null) {
				int len = 0;
				// 既にSet-Cookieが登録されている場合は削除.
				if((len = header.size("Set-Cookie")) > 0) {
					// Walks backwards so removing index i does not shift the indices still to be
					// visited; this keeps at most one seltanex-session Set-Cookie header.
					for(int i = len - 1; i >= 0; i --) {
						final String value = header.getHeader("Set-Cookie", i);
						if(value != null && value.indexOf("seltanex-session=") != -1) {
							header.removeHeader("Set-Cookie", i);
						}
					}
				}

				// セッション管理を取得.
				final HttpdSessionManager sessionManager =
					(HttpdSessionManager)GlobalManager.getValue(
							"SESSION_MANAGER");

				// セッションキーをセット.
				final long time = System.currentTimeMillis() + sessionManager.getDeleteTime();
				// Expiry is the current time plus the session manager's delete time, with the
				// cookie path "/".
				final String value = HttpdCookie.createCookie("seltanex-session", 
						session.getSessionId(), "/", time);
				header.addHeader("Set-Cookie", value);
			}
		}
	}

	/**
	 * ヘッダ情報を取得.
	 *
	 */
	@Override
	public HttpdHeaders getHeader() {
		// Returns the live header object; headers added after the first getOutput() call are not
		// sent.
		return header;
	}

	/**
	 * リクエストやレスポンスをdestroyで破棄するように切り替え.
	 *
	 */
	@Override
	public void setDestroyByClose(final boolean mode) {
		try {
			// Tells the connection whether it is destroyed when closed; failures, including a null
			// connection before create(), are ignored.
			connectionInfo.setCloseFlag(mode);
		}catch(Exception e) {}
	}

	/**
	 * リクエストがkeep-aliveかチェック.
	 *
	 */
	@Override
	public boolean isRequestKeepAlive() {
		return requestKeepAlive;
	}

	/**
	 * HttpdのClose設定を行う. <br>
	 * <br>
	 * @param closeFlag trueの場合は、close処理が行われます. <br>
	 *                  falseの場合はkeep-aliveでの処理になります. <br>
	 */
	@Override
	public void setHttpClose(final boolean closeFlag) {
		// create() sets this to true, so a caller wanting keep-alive must set false before
		// getOutput().
		this.closeFlag = closeFlag;
	}

	/**
	 * HTTPのClose設定を取得.
	 *
	 */
	@Override
	public boolean getHttpClose() {
		return closeFlag;
	}

	/**
	 * レスポンスをストリームで返す. <br>
	 * <br>
	 * @return OutputStream OutputStreamが返されます. <br>
	 * @exception Exception 例外.
	 */
	@Override
	public OutputStream getOutput()
		throws Exception {

		// PrintWriterが存在する場合.
		if(printWriter != null) {
			// Once getPrint() has built its writer, the raw stream is no longer handed out, so the
			// two kinds of output cannot be mixed.
			return null;
		}

		// どの処理よりも先に使用する.
		if(outputStream == null) {
			// keep-alive設定を作成.
			final boolean keepFlag = !closeFlag;
			// chunkedを使用するか.
			boolean chkFlag = false;

			// NetWriteHttpdが設定されていない場合.
			if(output.useObject() == false) {
				// Status line values and the keep-alive flag are fixed here, so later setState or
				// setVersion calls do not change what is sent.
				output.create(connectionInfo, this.requestURL,
					state, version, keepFlag);

				// クローズ設定.
				if(closeFlag) {
					// clientでcloseが行われる場合.
					output.closeOn();
					// Closing was requested, so the connection is marked to be destroyed after
					// this response.
					setDestroyByClose(true);

				// 複数アクセス時は, keep-alive処理.
				}else if(requestKeepAlive) {
					// keep-aliveにする.
					output.closeOff();
					// With a timeout of 5 and a count of 100 the header list gains the two values
					// "timeout=5" and "max=100" under Keep-Alive.
					header.addHeader("Keep-Alive",
							"timeout=" + request.getKeepAliveTimeout());
					header.addHeader("Keep-Alive",
							"max=" + request.getKeepAliveCount());
					setDestroyByClose(false);

				// serverでcloseが行われる場合.
				}else {
					// Keep-alive was not requested, or not configured, so the server closes the
					// connection even though closeFlag is false.
					output.closeOn();
					setDestroyByClose(true);
				}

				// ベースヘッダを設定.
				output.baseHeader();
				// httpHeaderがnullじゃない場合.
				if(header != null) {
					// User headers are pushed after the base headers and before the cache-off
					// headers.
					output.pushHeaders(header);
				}
				// cacheの拒絶.
				if(cacheMode) {
					output.cacheOff();
				}
				// HTTP1.1で、gzip対応してる場合.
				if("1.1".equals(version) &&
					getGzip()) {
					// Content-Encoding is only written here, in the first getOutput() call, so
					// setGzip after that has no effect on the headers.
					output.pushHeader("Content-Encoding", gzipName);
					output.setGzip(true);
				}
			}
			// 出力先を取得.
			final OutputStream os = output.getOutputStream();
			// chunkedの設定を取得.
			chkFlag = output.isChunked();

			// gzipが設定されていれば処理(HTTP/1.1のみ、常にchunkedで出力).
			if("1.1".equals(version) && getGzip()) {
				// The compressed length is unknown in advance, so gzip output is always chunked,
				// whatever isChunked() reports.
				outputStream = new GZIPOutputStream(new ChunkedOutputStream(os));

			// gzipが設定されていない場合.
			}else {
				// chunkedの場合.
				if(chkFlag) {
					outputStream = new ChunkedOutputStream(os);
				// content-lengthの場合.
				}else {
					// Without gzip or chunking the NetWriteHttpd stream is returned as is.
					outputStream = os;
				}
			}
		}
		return outputStream;
	}

	/**
	 * レスポンスをPrintWriterで返す. <br>
	 * <br>
	 * @return printWriter PrintWriterが返されます. <br>
	 * @exception Exception I/O例外.
	 */
	@Override
	public PrintWriter getPrint()
		throws Exception {
		if(printWriter == null) {
			// getOutput() runs before printWriter is assigned, so its null check does not block
			// this first call.
			printWriter = new PrintWriter(
				new OutputStreamWriter(getOutput(), "UTF8"));
		}
		return printWriter;
	}

	/**
	 * 接続先が、LocalHost(127.0.0.1)かチェック.
	 *
	 */
	public boolean isLocalHost() {
		return localhostFlag;
	}

	/**
	 * outPutStreamで出力したかチェック.
	 *
	 */
	@Override
	public boolean isOutputStream() {
		// True once output.create() has run, i.e. once headers have been prepared for sending.
		return output.useObject();
	}

	// OutputStreamで出力されていない情報を破棄.
	private boolean destroyByNoOutputStream() {
		// When no body was ever requested, a headers-only response with Content-Length 0 is sent
		// and true is returned so flushAndClose skips closing the null streams; no
		// Content-Encoding header is added here.
		if(isOutputStream() == false) {
			try {
				// keep-alive設定を作成.
				final boolean keepFlag = !closeFlag;

				// NetWriteHttpdを作成.
				output.create(connectionInfo, this.requestURL,
					state, version, keepFlag);

				// クローズ設定.
				if(closeFlag) {
					// clientでcloseが行われる場合.
					output.closeOn();
					setDestroyByClose(true);

				// 複数アクセス時は, keep-alive処理.
				}else if(requestKeepAlive) {
					// keep-aliveにする.
					output.closeOff();
					header.addHeader("Keep-Alive",
							"timeout=" + request.getKeepAliveTimeout());
					header.addHeader("Keep-Alive",
							"max=" + request.getKeepAliveCount());
					setDestroyByClose(false);

				// serverでcloseが行われる場合.
				}else {
					output.closeOn();
					setDestroyByClose(true);
				}

				// header[Content-Length]を0に変更する.
				header.setHeader("Content-Length", "0");

				// ベースヘッダを設定.
				output.baseHeader();
				// httpHeaderがnullじゃない場合.
				if(header != null) {
					output.pushHeaders(header);
				}

				// cacheの拒絶.
				if(cacheMode) {
					output.cacheOff();
				}

				// 出力先を取得.
				final OutputStream out = output.getOutputStream();
				// Flushing and closing pushes the headers out before the NetWriteHttpd is
				// released; any failure is ignored and true is still returned.
				out.flush();
				out.close();
				output.close();
			}catch(Exception e) {}
			return true;
		}
		return false;
	}	

}
