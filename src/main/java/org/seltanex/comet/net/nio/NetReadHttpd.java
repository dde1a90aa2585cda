/*
 * Parses one HTTP request from an InputStream into an HttpdRequestImpl. read does the work in
 * order: it skips blank lines, checks the request line, decodes the path and query, and reads
 * header lines up to the first empty line. It then reads a body sized by Content-Length and,
 * depending on Content-Type, adds form-urlencoded or multipart fields to the request's query
 * parameters. The helpers are static and keep no state. Malformed input, bad escapes and an early
 * end of stream all surface as IOException.
 */
package org.seltanex.comet.net.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.seltanex.comet.httpd.HttpdBinary;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.net.HttpdRequestImpl;

/**
 * HTTPリクエストをInputStreamから読み込み、HttpdRequestImplに設定するヘルパー.
 * 
 * リクエストライン、ヘッダ、クエリ、ボディ(Content-Length)、
 * application/x-www-form-urlencoded と multipart/form-data のパラメータを解析します.
 */
public class NetReadHttpd {

	/** 文字エンコード. **/
	private static final String CHARSET = "UTF8";

	/** メソッド名. **/
	private static final Pattern METHOD = Pattern.compile("[A-Z]+");

	/** HTTPバージョン. **/
	private static final Pattern VERSION = Pattern.compile("HTTP/\\d\\.\\d");

	/**
	 * コンストラクタ.
	 */
	private NetReadHttpd() {
	}

	/**
	 * リクエストを読み込み.
	 * 
	 * @param req
	 *            設定先のリクエストを設定します.
	 * @param in
	 *            読み込み元を設定します.
	 * @exception IOException
	 *                不正なリクエスト、または受信エラー.
	 */
	public static final void read(HttpdRequestImpl req, InputStream in) throws IOException {
		// リクエストライン(先頭の空行は無視).
		String line;
		// readLine throws at end of stream, so this loop cannot spin on a closed connection.
		while ((line = readLine(in)).length() <= 0) {
		}
		// Splitting on single spaces demands exactly three tokens, so "GET  / HTTP/1.1" with a
		// double space gives four and is rejected.
		String[] list = line.split(" ");
		if (list.length != 3 || !METHOD.matcher(list[0]).matches()
				|| !VERSION.matcher(list[2]).matches()) {
			throw new IOException("不正なリクエストラインです:" + line);
		}
		String uri = list[1];
		if (!uri.startsWith("/")) {
			throw new IOException("不正なURIです:" + uri);
		}
		req.setMethod(list[0]);
		req.setHttpVersion(list[2]);
		int p = uri.indexOf("?");
		// A literal '+' in the path is escaped first so URLDecoder keeps it as '+'. For example,
		// "/a+b" stays "/a+b", while '+' in the query becomes a space.
		req.setUrlPath(decode(((p == -1) ? uri : uri.substring(0, p)).replace("+", "%2B"),
				CHARSET));
		if (p != -1) {
			analysisQuery(req.getQuery(), uri.substring(p + 1), CHARSET);
		}

		// ヘッダ.
		while ((line = readLine(in)).length() > 0) {
			// Requiring p > 0 rejects lines with no colon and lines that start with one. Only the
			// first colon splits, so "Host: x:8080" keeps "x:8080" as the value.
			p = line.indexOf(":");
			if (p <= 0) {
				throw new IOException("不正なヘッダです:" + line);
			}
			req.getHeader().addHeader(line.substring(0, p).trim(), line.substring(p + 1).trim());
		}

		// ボディ.
		byte[] body = readBody(req, in);
		// The raw body is stored even when fields are parsed from it. Null means there was no
		// Content-Length.
		req.setBody(body);
		if (body == null) {
			return;
		}
		String type = req.getHeader().getHeader("Content-Type");
		if (type == null) {
			return;
		}
		String lower = type.toLowerCase();
		HashMap<String, String> param = analysisParam(type);
		// Only text after the first ';' of Content-Type is searched, so "text/plain;
		// charset=Shift_JIS" overrides UTF8 while a bare type keeps it.
		String charset = (param.get("charset") == null) ? CHARSET : param.get("charset");
		// Content types other than these two leave only the raw body set.
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			// ISO-8859-1 maps each byte to one char, so percent escapes reach decode intact and
			// are then decoded with charset.
			analysisQuery(req.getQuery(), new String(body, "ISO-8859-1"), charset);
		} else if (lower.startsWith("multipart/form-data")) {
			if (param.get("boundary") == null) {
				throw new IOException("boundaryが存在しません");
			}
			analysisMultipart(req.getQuery(), body, param.get("boundary"), charset);
		}
	}

	/**
	 * クエリ形式(a=b&amp;c=d)を解析してパラメータに追加.
	 * 
	 * @param params
	 *            追加先を設定します.
	 * @param query
	 *            クエリを設定します.
	 * @param charset
	 *            文字コードを設定します.
	 * @exception IOException
	 *                不正なエンコードの場合.
	 */
	public static final void analysisQuery(HttpdParams params, String query, String charset)
			throws IOException {
		// Empty pairs such as the gap in "a=1&&b=2" are skipped, and "=x" with an empty key is
		// dropped. A key without '=' gets "". Only the first '=' splits, so "a=b=c" gives a ->
		// "b=c".
		String[] list = query.split("&");
		for (int i = 0; i < list.length; i++) {
			if (list[i].length() <= 0) {
				continue;
			}
			int p = list[i].indexOf("=");
			String k = (p == -1) ? list[i] : list[i].substring(0, p);
			if (k.length() > 0) {
				params.addParam(decode(k, charset),
						(p == -1) ? "" : decode(list[i].substring(p + 1), charset));
			}
		}
	}

	/**
	 * multipart/form-data を解析してパラメータに追加.
	 * 
	 * ファイル(filename指定あり)はHttpdBinary、それ以外は文字列で追加します.
	 */
	private static final void analysisMultipart(HttpdParams params, byte[] body, String boundary,
			String charset) throws IOException {
		// The first delimiter may come after a preamble. p then sits on the CRLF that follows it,
		// which makes the first header line empty, and that line is skipped at 934.
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int p = indexOf(body, delim, 0);
		if (p == -1) {
			throw new IOException("multipartの区切りが存在しません");
		}
		p += delim.length;
		byte[] next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		// 終端[--]まで繰り返す.
		while (p + 1 < body.length && !(body[p] == '-' && body[p + 1] == '-')) {
			// A part's headers end at the first blank line after p, and its data runs up to the
			// next CRLF plus delimiter. Trace with boundary X and body
			// "--X\r\n<headers>\r\n\r\nhi\r\n--X--": the data is "hi", and p = e + 5 lands on
			// "--", which ends the loop.
			int h = indexOf(body, new byte[] { '\r', '\n', '\r', '\n' }, p);
			int e = (h == -1) ? -1 : indexOf(body, next, h + 4);
			if (e == -1) {
				throw new IOException("multipartの形式が不正です");
			}
			// パートヘッダ.
			String name = null;
			String fileName = null;
			String type = "application/octet-stream";
			String[] lines = new String(body, p, h - p, charset).split("\r\n");
			for (int i = 0; i < lines.length; i++) {
				int c = lines[i].indexOf(":");
				if (c <= 0) {
					continue;
				}
				String k = lines[i].substring(0, c).trim();
				String v = lines[i].substring(c + 1).trim();
				if ("Content-Disposition".equalsIgnoreCase(k)) {
					HashMap<String, String> m = analysisParam(v);
					name = m.get("name");
					fileName = m.get("filename");
				} else if ("Content-Type".equalsIgnoreCase(k)) {
					type = v;
				}
			}
			byte[] data = new byte[e - (h + 4)];
			System.arraycopy(body, h + 4, data, 0, data.length);
			// Parts without a name are dropped. A filename, even an empty one, makes an
			// HttpdBinary whose type is the part's Content-Type or application/octet-stream.
			if (name != null) {
				if (fileName != null) {
					params.addParam(name, new HttpdBinary(fileName, type, data));
				} else {
					params.addParam(name, new String(data, charset));
				}
			}
			p = e + next.length;
		}
	}

	/**
	 * ヘッダ値の「a; b=c; d="e"」形式のパラメータを解析.
	 * 
	 * @param value
	 *            ヘッダ値を設定します.
	 * @return HashMap<String,String> 小文字のキーと値が返されます.
	 */
	private static final HashMap<String, String> analysisParam(String value) {
		// The token before the first ';' is ignored, so "multipart/form-data; boundary=abc" gives
		// {boundary=abc}. Without a ';' the map is empty, so lookups return null.
		int i = value.indexOf(";");
		return (i == -1) ? new HashMap<String, String>() : analysisParam(value, i + 1, ';');
	}

	/**
	 * 「b=c[区切り]d="e"」形式のパラメータを開始位置から解析(Digest認証のAuthorizationでも使用).
	 * 
	 * @param value
	 *            対象の文字列を設定します.
	 * @param i
	 *            最初のキーの開始位置を設定します.
	 * @param sep
	 *            区切り文字を設定します.
	 * @return HashMap<String,String> 小文字のキーと値が返されます.
	 */
	public static final HashMap<String, String> analysisParam(String value, int i, char sep) {
		HashMap<String, String> ret = new HashMap<String, String>();
		int len = value.length();
		while (i < len) {
			// Parsing stops once no '=' remains after i. Keys are trimmed and lowercased, while
			// values keep their case.
			int eq = value.indexOf("=", i);
			if (eq == -1) {
				break;
			}
			String k = value.substring(i, eq).trim().toLowerCase();
			String v;
			int j = eq + 1;
			while (j < len && value.charAt(j) == ' ') {
				j++;
			}
			int q;
			// For a quoted value the separator search starts after the closing quote, so
			// name="a;b" keeps "a;b" whole. An unclosed quote takes the rest of the string and
			// ends the loop.
			if (j < len && value.charAt(j) == '"') {
				q = value.indexOf("\"", j + 1);
				if (q == -1) {
					q = len;
				}
				v = value.substring(j + 1, q);
				q = value.indexOf(sep, q);
			} else {
				q = value.indexOf(sep, j);
				v = value.substring(j, (q == -1) ? len : q).trim();
			}
			ret.put(k, v);
			if (q == -1) {
				break;
			}
			i = q + 1;
		}
		return ret;
	}

	/**
	 * ボディを読み込み.
	 */
	private static final byte[] readBody(HttpdRequestImpl req, InputStream in) throws IOException {
		String cl = req.getHeader().getHeader("Content-Length");
		// Without Content-Length no body is read and null is returned. "0" gives an empty array,
		// so Content-Type parsing still runs.
		if (cl == null) {
			return null;
		}
		int len;
		try {
			len = Integer.parseInt(cl.trim());
		} catch (Exception e) {
			throw new IOException("不正なContent-Lengthです:" + cl);
		}
		if (len < 0) {
			throw new IOException("不正なContent-Lengthです:" + cl);
		}
		return readFully(in, len);
	}

	/**
	 * 指定長を読み込み.
	 */
	private static final byte[] readFully(InputStream in, int len) throws IOException {
		byte[] ret = new byte[len];
		int off = 0;
		// Loops until exactly len bytes have arrived, because one read may return fewer.
		while (off < len) {
			int n = in.read(ret, off, len - off);
			if (n <= -1) {
				throw new IOException("受信データが不足しています");
			}
			off += n;
		}
		return ret;
	}

	/**
	 * 1行読み込み(改行コードは除く).
	 */
	private static final String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		// Reads byte by byte up to LF. A trailing CR is removed below, so both CRLF and a bare LF
		// end a line.
		while ((b = in.read()) != '\n') {
			if (b <= -1) {
				throw new IOException("受信データが不足しています");
			}
			buf.write(b);
		}
		byte[] bin = buf.toByteArray();
		int len = bin.length;
		if (len > 0 && bin[len - 1] == '\r') {
			len--;
		}
		return new String(bin, 0, len, CHARSET);
	}

	/**
	 * URLデコード.
	 */
	private static final String decode(String s, String charset) throws IOException {
		try {
			// Bad escapes such as "%zz" or a trailing '%' raise IllegalArgumentException, which is
			// rethrown as IOException so callers treat them as a bad request.
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException e) {
			throw new IOException("不正なURLエンコードです:" + s);
		}
	}

	/**
	 * バイナリ検索.
	 */
	private static final int indexOf(byte[] src, byte[] target, int off) {
		// len is the last start index that can hold target. If target is longer than src, len is
		// negative and -1 is returned.
		int len = src.length - target.length;
		for (int i = off; i <= len; i++) {
			int j = 0;
			while (j < target.length && src[i + j] == target[j]) {
				j++;
			}
			if (j == target.length) {
				return i;
			}
		}
		return -1;
	}
}
