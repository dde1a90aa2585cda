/*
 * Builds an HTTP response header in memory and writes it to a connection's output stream just
 * before the body. create checks the connection and URL, closes any previous response, and records
 * version, status and stream; baseHeader starts the buffer with the status line and the Server,
 * Date and Connection headers; pushHeader and pushHeaders append more, with Content-Length held
 * aside. getOutputStream then finishes the header by choosing Content-Type, chunked or fixed
 * length and the no-cache headers, writes it once and returns the stream. close flushes and closes
 * that stream only if getOutputStream was called, then resets every field so the object can be
 * reused.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.OutputStream;

import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.httpd.HttpdErrorDef;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdVersionDef;
import org.seltanex.comet.httpd.engine.HttpdTimestamp;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * HTTPd形式でのOutputStreamにWriteに対して、自動生成を行うヘルパー.
 */
public class NetWriteHttpd {

	/** 文字エンコード. **/
	private static final String CHARSET = "UTF8";

	/** 改行. **/
	private static final String ENTER = "\r\n";

	/** レスポンス対象のURL. **/
	private String url = null;
	
	/** アウトプットストリーム. **/
	private OutputStream outputStream = null;
	
	/** ヘッダ情報. **/
	private StringBuilder cacheHeader = null;

	/** コンテントレングス情報. **/
	private String contentLength = null;
	
	/** GZIP圧縮モード. **/
	private boolean gzipFlag = false;
	
	/** 非キャッシュモード. **/
	private boolean notCacheFlag = false;
	
	/** クローズモード. **/
	private boolean closeFlag = true;
	
	/** キープアライブモード. **/
	private boolean keepAliveFlag = false;
	
	/** チャンクモード. **/
	private boolean chunkedFlag = true;
	
	/** HTTPドバージョン. **/
	private String version = null;
	
	/** HTTPdのステータスモード. **/
	private int state = 200;
	
	/** オブジェクト使用フラグ. **/
	private boolean useFlag = false;
	
	/** OUTPUT実行チェン. **/
	private boolean outputStreamFlag = false;
	
	/**
	 * HTTPdOutputStream取得.
	 *
	 * @param connectionInfo
	 *            対象のコネクション情報を設定します.
	 * @param url
	 *            対象のURLを設定します.
	 * @param state
	 *            HTTPdステータス情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void create(ConnectionInfo connectionInfo, String url, int state)
		throws Exception {
		create(connectionInfo, url, state, null, false);
	}
	/**
	 * HTTPdOutputStream取得.
	 *
	 * @param connectionInfo
	 *            対象のコネクション情報を設定します.
	 * @param url
	 *            対象のURLを設定します.
	 * @param state
	 *            HTTPdステータス情報を設定します.
	 * @param version
	 *            対象のバージョンを設定します(1.1 or 1.0).
	 * @exception Exception
	 *                例外.
	 */
	public void create(ConnectionInfo connectionInfo, String url, int state, String version)
		throws Exception {
		create(connectionInfo, url, state, version, false);
	}
	/**
	 * HTTPdOutputStream取得.
	 *
	 * @param connectionInfo
	 *            対象のコネクション情報を設定します.
	 * @param url
	 *            対象のURLを設定します.
	 * @param state
	 *            HTTPdステータス情報を設定します.
	 * @param version
	 *            対象のバージョンを設定します(1.1 or 1.0).
	 * @param keepAliveFlag
	 *            keepAliveモードを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void create(ConnectionInfo connectionInfo, String url, int state, String version,
		boolean keepAliveFlag) throws Exception {
		// The connection must report isUse true, and the URL must be non-blank after trimming;
		// both checks throw before any previous response state is discarded.
		if (connectionInfo == null || connectionInfo.isUse() == false) {
			throw new IOException("コネクションオブジェクトは無効です");
		}
		if (url == null || (url = url.trim()).length() <= 0) {
			throw new IOException("URLは不正です");
		}
		
		// 前回オブジェクトの破棄.
		close();
		
		// バージョン補正.
		if (version == null || (version = version.trim()).length() <= 0) {
			// A null or blank version becomes 1.1, which later decides both the Connection header
			// and whether chunked framing is allowed.
			version = "1.1";
		}
		// バージョンをセット.
		this.version = version;
		
		// keepAliveモードをセット.
		this.keepAliveFlag = keepAliveFlag;
		
		// ステータスをセット.
		this.state = state;
		
		// アウトプットストリームをセット.
		outputStream = connectionInfo.getOutputStream();
		
		// URLをセット.
		this.url = url;
		
		// 使用トラグ.
		useFlag = true;
	}
	
	/**
	 * クリア.
	 */
	public void clear() {
		// Restores the same values as the field initializers; closeFlag goes back to true, so a
		// new response sends Connection: close unless closeOff is called before baseHeader.
		url = null;
		outputStream = null;
		cacheHeader = null;
		contentLength = null;
		gzipFlag = false;
		notCacheFlag = false;
		closeFlag = true;
		keepAliveFlag = false;
		chunkedFlag = true;
		version = null;
		state = 200;
		useFlag = false;
		outputStreamFlag = false;
	}
	
	/**
	 * クローズ.
	 */
	public void close() {
		// outputStreamFlag is set only by getOutputStream, so a response whose stream was never
		// requested leaves the connection's stream open; flush and close failures are ignored so
		// clear still runs.
		if(outputStreamFlag) {
			try {
				outputStream.flush();
			}catch(Exception e) {}
			try {
				outputStream.close();
			}catch(Exception e) {}
		}
		clear();
	}

	/**
	 * HTTPヘッダ情報をベースとして作成.
	 */
	public void baseHeader() {
		// Must be called before pushHeader or pushHeaders, because outputHeader drops every header
		// while cacheHeader is null; calling it again replaces any buffer already started.
		outputHttp(version, state);
	}
	
	/**
	 * ヘッダ情報を追加.
	 * 
	 * @param key
	 *            プッシュ対象のキーを設定します.
	 * @param value
	 *            プッシュ対象の値を設定します.
	 */
	public void pushHeader(String key, String value) {
		outputHeader(key, value);
	}
	
	/**
	 * HTTPdＨｅａｄｅｒオブジェクトの追加.
	 * 
	 * @param header
	 *            追加対象のHeadersを設定します.
	 */
	public void pushHeaders(HttpdHeaders header) {
		// Each key is written once per stored value, so a key whose size is 2 yields two separate
		// header lines in index order.
		if (header == null) {
			return;
		}
		String[] key;
		int lenJ;
		int len;
		if ((key = header.getKeys()) != null && (len = key.length) > 0) {
			for (int i = 0; i < len; i++) {
				if ((lenJ = header.size(key[i])) > 0) {
					for (int j = 0; j < lenJ; j++) {
						outputHeader(key[i], header.getHeader(key[i], j));
					}
				}
			}
		}
	}
	
	/**
	 * キャッシュオフ.
	 */
	public void cacheOff() {
		this.notCacheFlag = true;
	}
	
	/**
	 * クローズON.
	 */
	public void closeOn() {
		// closeOn and closeOff only change the Connection header when called before baseHeader,
		// since outputHttp reads closeFlag at the moment it builds the buffer.
		this.closeFlag = true;
	}
	
	/**
	 * クローズOFF.
	 */
	public void closeOff() {
		this.closeFlag = false;
	}
	
	/**
	 * GZIP設定.
	 * 
	 * @param mode
	 */
	public void setGzip(boolean mode) {
		// gzipFlag only steers framing in writeHeader: with version 1.1 it forces chunked and the
		// held Content-Length is never written; no Content-Encoding header is added here.
		this.gzipFlag = mode;
	}
	
	/**
	 * クローズモードかチェック.
	 * 
	 * @return
	 */
	public boolean isClose() {
		return closeFlag;
	}
	
	/**
	 * チャンクモードかチェック.
	 * 
	 * @return
	 */
	public boolean isChunked() {
		// Meaningful only after getOutputStream, because writeHeader recomputes chunkedFlag;
		// before that it holds the default true.
		return chunkedFlag;
	}
	
	/**
	 * 対象のOutputStreamを取得.
	 * 
	 * @return OutputStream OutputStreamを取得します.
	 * @throws Exception
	 */
	public OutputStream getOutputStream() throws Exception {
		OutputStream ret = null;
		// The first call with a pending header writes it and writeHeader nulls cacheHeader, so
		// later calls return the same stream without writing the header again; both branches mark
		// the stream for closing.
		if (cacheHeader != null) {
			writeHeader();
			ret = outputStream;
			outputStreamFlag = true;
		} else {
			ret = outputStream;
			outputStreamFlag = true;
		}
		return ret;
	}

	/**
	 * ヘッダ情報が書き込み状態かチェック.
	 * 
	 * @return boolean [true]の場合、ヘッダ情報が書き込み状態です.
	 */
	public boolean isWriteHeader() {
		// True between baseHeader and the first getOutputStream, while the header is still held in
		// memory and unsent.
		return cacheHeader != null;
	}

	/**
	 * ヘッダ情報が存在しているかチェック.
	 * 
	 * @param key
	 *            対象のキーを設定します.
	 * @return boolean [true]の場合、キーに対してヘッダ情報が存在します.
	 */
	public boolean isHeader(String key) {
		// This is a substring test on "key: " over the buffered text; Content-Length never matches
		// because it is kept in contentLength rather than in cacheHeader.
		if (key == null || (key = key.trim()).length() <= 0) {
			return false;
		}
		if (cacheHeader == null
			|| cacheHeader.indexOf(key + ": ") == -1) {
			return false;
		}
		return true;
	}
	
	/**
	 * コンテントレングスが存在するかチェック.
	 * 
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isContentLength() {
		return contentLength != null;
	}
	
	/**
	 * オブジェクトを使用中かチェック.
	 * 
	 * @return
	 */
	public boolean useObject() {
		return useFlag;
	}

	/**
	 * HTTPステータスヘッダ情報を追加.
	 * 
	 * @param version
	 * @param state
	 */
	private void outputHttp(String version, int state) {
		// Produces a first line such as "HTTP/1.1 200 " plus the HttpdErrorDef message, a space
		// and CRLF; any version other than exactly 1.1 always gets Connection: close.
		cacheHeader = new StringBuilder();
		cacheHeader.append("HTTP/").append(version)
			.append(" ").append(state).append(" ")
			.append(HttpdErrorDef.convertErrorMessage(state))
			.append(" ").append(ENTER);
		outputHeader("Server", HttpdVersionDef.getPrintServerName());
		outputHeader("Date", HttpdTimestamp.getNowTimestamp());
		if (!"1.1".equals(version)) {
			// connection情報取得.
			outputHeader("Connection", "close");
		} else if (closeFlag == true) {
			// connection情報取得.
			outputHeader("Connection", "close");
		} else {
			// connection情報取得.
			outputHeader("Connection", "Keep-Alive");
		}
	}

	/**
	 * キャッシュ関連を無効.
	 * 
	 */
	private void notCache() {
		if (cacheHeader != null && !isHeader("Expires")
			&& !isHeader("Pragma")) {
			outputHeader("Expires", HttpdTimestamp.getTimestamp(0L));
			outputHeader("Pragma", "no-cache");
			if (!isHeader("Last-Modified")) {
				outputHeader("Last-Modified",
					HttpdTimestamp.getNowTimestamp());
			}
			outputHeader("Cache-Control", "private");
			outputHeader("Cache-Control", "no-cache");
			outputHeader("Cache-Control", "no-store");
			outputHeader("Cache-Control", "max-age=0");
		}
	}

	/**
	 * HTTPヘッダ情報を追加.
	 * 
	 * @param key
	 * @param value
	 */
	private void outputHeader(String key, String value) {
		// Blank keys or values are skipped after trimming; Content-Length is held aside so
		// writeHeader can decide whether to send it, and a later Content-Length replaces an
		// earlier one.
		if (key == null || (key = key.trim()).length() <= 0 || value == null || (value = value.trim()).length() <= 0) {
			return;
		}
		if (cacheHeader != null) {
			if (key.equals("Content-Length") == true) {
				contentLength = key + ": " + value;
			} else {
				cacheHeader.append(key).append(": ").append(value)
					.append(ENTER);
			}
		}
	}
	
	/**
	 * ヘッダ情報を書き込み.
	 * 
	 * @throws Exception
	 */
	private void writeHeader() throws Exception {
		// Steps run in a fixed order: Content-Type, then framing, then no-cache headers, then the
		// blank line that ends the header, which must come last.
		try {
			if(cacheHeader != null) {
				// http content-type が設定されていない場合は、ヘッダから
				// サブ情報を自動設定.
				if (!isContentType(cacheHeader)) {
					// エラーの場合は [text/html; charset=utf-8] を設定.
					if(state >= 400) {
						// A status of 400 or above without a Content-Type gets text/html with
						// UTF-8; lower statuses derive the type from the URL.
						cacheHeader.append("Content-Type").append(": ")
							.append("text/html; charset=utf-8").append(ENTER);
					}else {
						// content_Type未設定の場合は、mime設定を参考に設定する.
						noSetByContentType(cacheHeader, url);
					}
				}
				
				// HTTPバージョンチェック.
				if ("1.1".equals(version) && gzipFlag == true) {
					// HTTP/1.1 with gzip always goes chunked, and any held Content-Length is left
					// out of the header.
					chunkedFlag = true;
					// chunkedチェック.
					if (cacheHeader.indexOf("Transfer-Encoding:") == -1) {
						cacheHeader.append("Transfer-Encoding: chunked")
							.append(ENTER);
					}
				} else {
					// Trace for 1.1 without gzip: a held Content-Length writes its line and turns
					// chunking off, so a known length wins; without one chunkedFlag stays true and
					// Transfer-Encoding: chunked is added.
					if(keepAliveFlag){
						chunkedFlag = true;
					}
					// 基本サイズ固定に伴い設定.
					if (contentLength != null) {
						cacheHeader.append(contentLength).append(ENTER);
						chunkedFlag = false;
					}
					// httpd1.0の場合は、コンテントレングスのみ有効.
					if (!"1.1".equals(version)) {
						keepAliveFlag = false;
						chunkedFlag = false;
					}
					// chunkedチェック.
					if (chunkedFlag) {
						// The Transfer-Encoding search avoids a second line when the caller
						// already pushed one.
						if (cacheHeader.indexOf("Transfer-Encoding:") == -1) {
							cacheHeader.append("Transfer-Encoding: chunked").append(ENTER);
						}
					}
				}
				if (notCacheFlag) {
					// 非キャッシュの場合.
					notCache();
				}
				// The empty CRLF ends the header block, so notCache has to run before it.
				cacheHeader.append(ENTER);
				
				// ヘッダ情報をメモリ上から解放しつつ取得.
				String hd = cacheHeader.toString();
				// cacheHeader is cleared before the write, so even when writing fails a later
				// getOutputStream does not send the header again.
				cacheHeader = null;
				byte[] writeHd = hd.getBytes(CHARSET);
				hd = null;
	
				// 対象の内容を設定.
				outputStream.write(writeHd, 0, writeHd.length);
				writeHd = null;
			}
		} catch (Exception e) {
			// On a failed write the stream is flushed and this object's reference dropped before
			// rethrowing; the stream itself is not closed here.
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (Exception e2) {}
				outputStream = null;
			}
			throw e;
		}
	}
	
	/**
	 * httpdヘッダ情報にcontent_Typeなどが設定されていない場合の処理.
	 * 
	 * @param buf
	 * @param url
	 */
	private static final void noSetByContentType(StringBuilder buf,
		String url) {
		// The URL is reduced to its file name: no dot or a .ms ending gives text/xml, .mhtml gives
		// text/html, and anything else is looked up in the MimeConfig stored in GlobalManager
		// under MIME_TYPE.
		url = FileUtil.getFileName(url);

		// ComeTの場合.
		if (url.indexOf(".") == -1 || url.endsWith(".ms") == true) {
			buf.append("Content-Type").append(": ")
				.append("text/xml; charset=utf-8")
				.append(ENTER);

			// MHTMLの場合.
		} else if (url.endsWith(".mhtml") == true) {
			buf.append("Content-Type").append(": ")
				.append("text/html; charset=utf-8")
				.append(ENTER);

			// mime設定参考の場合.
		} else {
			// mime設定から対象の拡張子mimeを取得.
			MimeConfig conf = (MimeConfig) GlobalManager
				.getValue("MIME_TYPE");
			String mime = conf.getNameByMimeType(url);

			// textの場合はutf-8対応.
			if (mime.indexOf("xml") != -1 || mime.indexOf("html") != -1) {
				buf.append("Content-Type").append(": ")
					.append(mime).append("; charset=utf-8").append(ENTER);
			} else {
				buf.append("Content-Type").append(": ").append(mime)
					.append(ENTER);
			}
		}
	}
	
	/**
	 * httpdヘッダのContent-Typeが設定されているかチェック.
	 * 
	 * @param buf
	 * @return
	 */
	private static final boolean isContentType(StringBuilder buf) {
		// The search includes the colon and space, matching the exact format outputHeader writes.
		if (buf.indexOf("Content-Type: ") == -1) {
			// ヘッダ情報にContent-Typeの指定がない場合.
			return false;
		}
		return true;
	}
	
}
