/*
 * Serves static files from the public directory under the server directory, and answers the
 * existence, readability, directory and timestamp queries for them. Each query first resolves the
 * URL path through getUsePath. getUsePath maps the path onto the public directory, picks an index
 * file for paths ending in "/", and returns null for names that escape the directory. get then
 * rewrites the request URL to the resolved file and writes headers and body. .js, .css and .ico
 * files come from the shared PublicCache singleton, and other files are read straight from disk.
 */
package org.seltanex.comet.httpd.engine;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.seltanex.comet.httpd.HttpdExecutionManager;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;
import org.seltanex.util.nativeio.NativeIOInstance;

/**
 * 共通のpublicリソースの管理.
 *
 */
class HttpdPublicManager implements HttpdExecutionManager {

	// このサイズ以上の場合はgzip圧縮.
	private static final long NOT_GZIP_LENGTH = 1024L;

	// このサイズ以上の場合は分割して送信.
	private static final long ONE_WRITE_BY_LENGTH = 8192L;

	// publicディレクトリパス.
	private String publicDirectory = null;

	/**
	 * コンストラクタ.
	 */
	private HttpdPublicManager() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param currentDirectory
	 * @throws Exception
	 */
	public HttpdPublicManager(final String currentDirectory) throws Exception {
		publicDirectory = ScriptDef.trimCurrentDirectory(currentDirectory) + "public/";
	}

	/**
	 * ファイナライズ.
	 */
	@Override
	protected void finalize() throws Exception {
		publicDirectory = null;
	}

	/**
	 * パスの情報を取得.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void get(final HttpdRequest request, final HttpdResponse response) throws Exception {
		String path;
		try {
			// 対象のパスを取得.
			// favicon.icoの場合は、public/img/ がデフォルトディレクトリとなる.
			path = getUsePath(request.getUrlPath());
			// getUsePath returns null only for names outside the public directory; a missing file
			// inside it still passes this check.
			if (path == null) {
				throw new HttpdStateException(404, "指定パスは存在しません");
			}

			// urlマッピング.
			pushUrl(request, path);

			// ファイルの内容を取得して送信します.
			// 拡張子がjsまたはcss またはicoの場合は、ファイル種別ごとにcache化されている.
			if (isJsOrCssOrIco(path)) {
				// Reading through the cache loads the file on first use and extends the entry's
				// expiry; null means the file does not exist.
				byte[] data = PublicCache.getInstance().getData(path);
				if (data != null) {
					long time = PublicCache.getInstance().getLastTime(path);

					// resopnseを作成.
					response.create(request,
							request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());

					// セッションCookie要求の場合.
					response.setCookieSession(request);

					// 最終更新日作成.
					response.getHeader().setHeader("Last-Modified", HttpdTimestamp.getTimestamp(time));

					// コネクションを維持.
					response.setHttpClose(false);

					// もしjsの場合はjavascriptの環境変数修正.
					if (path.toLowerCase().endsWith(".js")) {
						// .js content is decoded as UTF-8, rewritten by EnvJavascript for this
						// request and re-encoded into a new array, so the cached bytes stay as
						// loaded and Content-Length below matches the converted size.
						String js = new String(data, "UTF8");
						js = EnvJavascript.convert(request, js);
						data = js.getBytes("UTF8");
						js = null;
					}

					// データ長設定.
					response.getHeader().setHeader("Content-Length", String.valueOf(data.length));

					// 小さいデータの場合は圧縮しない.
					if (data.length < NOT_GZIP_LENGTH) {
						// Bodies under NOT_GZIP_LENGTH, e.g. a 900-byte stylesheet, are sent
						// uncompressed; larger ones keep the response's existing gzip setting.
						response.setGzip(false);
					}

					// 送信.
					OutputStream out = null;
					try {
						out = response.getOutput();
						out.write(data);
						out.flush();
						out.close();
						// out is nulled after a successful close, so the finally block closes it
						// only when writing failed.
						out = null;
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
							}
						}
					}

				} else {
					// 消えたファイルは404.
					throw new HttpdStateException(404, "指定パスは存在しません");
				}
			}
			// その他のファイルの場合.
			else {
				// resopnseを作成.
				response.create(request,
						request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());

				// セッションCookie要求の場合.
				response.setCookieSession(request);

				// 最終更新日作成.
				response.getHeader().setHeader("Last-Modified",
						HttpdTimestamp.getTimestamp(FileUtil.getLastTime(path)));

				// 送信データ長設定.
				long flen = FileUtil.getLength(path);
				response.getHeader().setHeader("Content-Length", String.valueOf(flen));

				// コネクションを維持.
				response.setHttpClose(false);

				// 小さいデータの場合は圧縮しない.
				if (flen < NOT_GZIP_LENGTH) {
					response.setGzip(false);
				}

				// 大きいファイルの場合は、直接送信.
				if (flen >= ONE_WRITE_BY_LENGTH) {
					// Files of ONE_WRITE_BY_LENGTH bytes or more, e.g. exactly 8192, are copied in
					// 1024-byte chunks instead of being loaded into memory whole.
					InputStream in = null;
					OutputStream out = null;
					try {
						in = NativeIOInstance.inputStream(path);
						out = response.getOutput();
						byte[] bin = new byte[1024];
						int len;
						while (true) {
							// A read of 0 bytes just loops again; only -1 (end of stream) flushes,
							// closes both streams and leaves the loop.
							if ((len = in.read(bin)) <= 0) {
								if (len <= -1) {
									out.flush();
									out.close();
									out = null;
									in.close();
									in = null;
									break;
								}
							} else {
								out.write(bin, 0, len);
							}
						}
					} finally {
						// Closes whatever the loop left open, swallowing close errors so the
						// exception that interrupted the copy is the one that propagates.
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
							}
						}
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
							}
						}
					}
				}
				// 一括で送り込む場合.
				else {
					OutputStream out = null;
					try {
						out = response.getOutput();
						out.write(FileUtil.getFile(path));
						out.flush();
						out.close();
						out = null;
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
							}
						}
						out = null;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		}
	}

	/**
	 * 更新日を取得.
	 *
	 * @param path
	 * @return
	 */
	public long getFileTime(final String path) {
		// -1 covers an unresolved path, a cached-type file that is absent, and any exception from
		// the cache lookup, such as its 403 for an unreadable file.
		String name = getUsePath(path);
		if (name == null) {
			return -1L;
		}

		// jsやcssやicoの場合.
		if (isJsOrCssOrIco(name)) {
			try {
				return PublicCache.getInstance().getLastTime(name);
			} catch (Exception e) {
			}
		} else if (FileUtil.isFileExists(name) && FileUtil.isRead(name)) {
			return FileUtil.getLastTime(name);
		}
		return -1L;
	}

	/**
	 * publicディレクトリで対象のパスが存在するかチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isPath(final String path) {
		String name = getUsePath(path);
		if (name == null) {
			return false;
		}

		// jsやcssやicoの場合.
		if (isJsOrCssOrIco(name)) {
			try {
				// Asking the cache loads an existing file into it, so this check also fills the
				// cache; a last-modified time of 0 or less counts as not present.
				if (PublicCache.getInstance().getLastTime(name) > 0L) {
					return true;
				}
				return false;
			} catch (Exception e) {
			}
		} else if (FileUtil.isFileExists(name)) {
			// Other files only need to exist here; readability is answered separately by isRead.
			return true;
		}
		return false;
	}

	/**
	 * 対象のパスがディレクトリかチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isDirectory(String path) {
		// This does not go through getUsePath, so no index or favicon mapping applies, only the
		// containment check.
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		path = publicDirectory + path;
		if (!isPublicPath(path)) {
			return false;
		}
		if (FileUtil.isDirExists(path)) {
			return true;
		}
		return false;
	}

	/**
	 * 読み込み権限があるかチェック.
	 *
	 * @param path
	 * @return
	 */
	public boolean isRead(final String path) {
		String name = getUsePath(path);
		if (name == null) {
			return false;
		}

		// jsやcssやicoの場合.
		if (isJsOrCssOrIco(name)) {
			boolean ret = false;
			try {
				ret = PublicCache.getInstance().getLastTime(name) > 0L;
			} catch (Exception e) {
				ret = false;
			}
			return ret;
		} else if (FileUtil.isFileExists(name)) {
			return FileUtil.isRead(name);
		}
		return false;
	}

	// 対象のパス情報を取得.
	private final String getUsePath(final String path) {
		String ptr;
		String name;

		// For "/favicon.ico", public/img/favicon.ico is preferred and public/favicon.ico is used
		// when the former does not exist.
		if ("/favicon.ico".endsWith(path)) {
			ptr = publicDirectory + "img/" +
					"/favicon.ico".substring(1, "/favicon.ico".length());

			if (!FileUtil.isFileExists(ptr)) {
				ptr = publicDirectory + "/favicon.ico".substring(1, "/favicon.ico".length());
			}
			name = ptr;
		} else {
			if (path.startsWith("/")) {
				name = publicDirectory + path.substring(1, path.length());
			} else {
				name = publicDirectory + path;
			}
			// A path such as "../conf/app.ini" resolves outside the public directory and yields
			// null.
			if (!isPublicPath(name)) {
				return null;
			}
			// indexなどをサポートしている場合.
			if (name.endsWith("/")) {
				// A path ending in "/" is tried against each HttpdDef.INDEX_HTML name in order;
				// the first existing file wins, and with none the directory path itself is
				// returned.
				int len = HttpdDef.INDEX_HTML.length;
				for (int i = 0; i < len; i++) {
					ptr = name + HttpdDef.INDEX_HTML[i];
					if (FileUtil.isFileExists(ptr)) {
						name = ptr;
						ptr = null;
						break;
					}
				}
			}
		}
		return name;
	}

	// publicディレクトリ配下のパスかチェック.
	private final boolean isPublicPath(final String name) {
		try {
			// Both paths are canonicalized so ".." segments are resolved before comparing.
			// Appending the separator stops a sibling prefix match: with base /srv/public,
			// /srv/public2/a.js fails while /srv/public/a.js passes. Any IO error counts as
			// outside.
			String base = new File(publicDirectory).getCanonicalPath();
			String target = new File(name).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	// urlマッピング.
	private final void pushUrl(final HttpdRequest request, String path) throws Exception {
		// publicの絶対ディレクトリを取得.
		String publicPath = FileUtil.getFullPath(publicDirectory);

		// pathの絶対ディレクトリを取得.
		path = FileUtil.getFullPath(path);

		// urlを取得.
		path = path.substring(publicPath.length(), path.length());

		// windowsの場合はurlパスとして\を/に変換.
		path = StringUtil.changeString(path, "\\", "/");

		// 先頭が"/"でない場合は付加.
		if (!path.startsWith("/")) {
			// The URL is the full file path minus the full public path, e.g. public at
			// /srv/app/public and file /srv/app/public/js/a.js give "/js/a.js". Backslashes become
			// "/", so the request then carries the resolved path, including any chosen index file.
			path = "/" + path;
		}

		// urlマッピングの設定.
		request.setUrlPath(path);
	}

	/**
	 * jsまたはcssまたはicoの拡張子かチェック.
	 *
	 * @param name
	 * @return
	 */
	private final static boolean isJsOrCssOrIco(String name) {
		// Lower-casing makes the match case-insensitive, so "APP.JS" is also served from the
		// cache.
		name = name.toLowerCase();
		if (name.endsWith(".js") || name.endsWith(".css") || name.endsWith(".ico")) {
			return true;
		}
		return false;
	}
}
