/*
 * Resolves request paths to script files, classifies scripts by the suffix of their names, builds
 * Script objects, and runs the script that answers an HTTP request. execution trims the URL path
 * and runs ".mttml" templates directly. For any other path it tries, in order, a plain ".ms" file,
 * the same name with "Controller" appended, and an ".mhtml" page, then dispatches on the type that
 * getScriptFileType derives from the name. Before a target runs, executionFilter runs the nearest
 * readable "filter.ms" found up the directory tree, and a filter that produces output or returns
 * "redirect" or "forward" ends the request. A script reports an HTTP error by returning a string
 * that starts with "error", which resultError turns into an HttpdStateException.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.HttpdTimestamp;
import org.seltanex.comet.httpd.engine.comet.CometManager;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * スクリプトマネージャー.
 *
 */
public abstract class ScriptManager {

	/**
	 * The private constructor and the abstract modifier together keep the class from being
	 * instantiated; every member is static.
	 */
	private ScriptManager() {
	}

	/** ロギング. **/
	private static final Log LOG = LogFactory.getLog(ScriptManager.class);

	/** default拡張子(.ms). **/
	public static final String SCRIPT_PLUS = ".ms";

	/** default拡張子(.mhtml). **/
	public static final String SCRIPT_HTML_PLUS = ".mhtml";

	/** default拡張子(.mttml). **/
	public static final String TEMPLATE_PLUS = ".mttml";

	/** フィルタースクリプト名. **/
	public static final String FILTER_NAME = "filter";

	/** Comet用スクリプト. **/
	public static final String SCRIPT_BY_COMET = "Comet";

	/** Trigger用スクリプト. **/
	public static final String SCRIPT_BY_TRIGGER = "Trigger";

	/** Ajax用スクリプト. **/
	public static final String SCRIPT_BY_AJAX = "Ajax";

	/** Report用スクリプト. **/
	public static final String SCRIPT_BY_REPORT = "Report";

	/** Controller用スクリプト. **/
	public static final String SCRIPT_BY_CONTROLLER = "Controller";

	/** Rpc用スクリプト. **/
	public static final String SCRIPT_BY_RPC = "Rpc";

	/** 内部用スクリプト. **/
	public static final String SCRIPT_BY_INNER = "Inner";

	/** フィルタースクリプト. **/
	public static final String SCRIPT_BY_FILTER = "Filter";

	/** SCRIPTファイルタイプなし. **/
	public static final int SCRIPT_TYPE_BY_NOT = -1;

	/** SCRIPTファイルタイプ:Comet用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_COMET = 0;

	/** SCRIPTファイルタイプ:Trigger用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_TRIGGER = 1;

	/** SCRIPTファイルタイプ:Ajax用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_AJAX = 2;

	/** SCRIPTファイルタイプ:Controller用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_CONTROLLER = 3;

	/** SCRIPTファイルタイプ:Rpc用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_RPC = 4;

	/** SCRIPTファイルタイプ:report用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_REPORT = 6;

	/** SCRIPTファイルタイプ:html用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_HTML = 10;

	/** SCRIPTファイルタイプ:model用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_MODEL = 20;

	/** SCRIPTファイルタイプ:lib用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_LIB = 30;

	/** SCRIPTファイルタイプ:内部用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_INNER = 31;

	/** SCRIPTファイルタイプ:filter用のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_FILTER = 98;

	/** SCRIPTファイルタイプ:その他のスクリプト. **/
	public static final int SCRIPT_TYPE_BY_ETC = 99;

	/**
	 * Scriptの取得設定.
	 *
	 * @param name
	 *            SCRIPTのパス名を指定します。
	 * @param dir
	 *            基本ディレクトリパスを設定します。
	 * @return Script Scriptが取得されます.
	 */
	public static final Script getScript(String name, String dir) throws Exception {
		// Null or blank names are rejected, and the name is trimmed in place so the suffix checks
		// below ignore surrounding spaces.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定されたスクリプトパスは不正です");
		}

		Script ret;
		// key is the name without a trailing ".ms", e.g. "/app/cartController.ms" becomes
		// "/app/cartController"; the mhtml and template branches pass the full name instead.
		String key = cutScriptPlus(name);
		// Only a name ending exactly in "/filter", with no extension, takes this branch.
		if (name.endsWith("/" + ScriptManager.FILTER_NAME)) {
			ret = new FilterScript(key, dir);
		} else if (name.endsWith(SCRIPT_HTML_PLUS)) {
			ret = new MhtmlScript(name, dir);
		} else if (name.endsWith(TEMPLATE_PLUS)) {
			ret = new TemplateScript(name);
		} else {
			// ".ms" is added back because getScriptFileType classifies only names with that
			// extension, e.g. "/a/listAjax" is checked as "/a/listAjax.ms" and gives
			// SCRIPT_TYPE_BY_AJAX.
			int type = ScriptManager.getScriptFileType(key + SCRIPT_PLUS);
			switch (type) {
			case SCRIPT_TYPE_BY_COMET:
				ret = new CometScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_TRIGGER:
				ret = new TriggerScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_CONTROLLER:
				ret = new ControllerScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_REPORT:
				ret = new ReportScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_AJAX:
				ret = new AjaxScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_RPC:
				ret = new RpcScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_INNER:
				ret = new InnerScript(key, dir);
				break;
			case SCRIPT_TYPE_BY_FILTER:
				ret = new FilterScript(key, dir);
				break;
			// Also reached for SCRIPT_TYPE_BY_NOT, so any name without a known suffix becomes an
			// EtcScript.
			default:
				ret = new EtcScript(key, dir);
				break;
			}
		}

		return ret;
	}

	/**
	 * 対象スクリプトの実行.
	 *
	 * @param request
	 *            リクスエストが設定されます.
	 * @param response
	 *            レスポンスが設定されます.
	 * @param appDirectory
	 *            対象ディレクトリを設定します.
	 */
	public static final void execution(HttpdRequest request, HttpdResponse response, String appDirectory)
			throws Exception {
		String path;

		// trimScriptPath removes ".ms" or ".mhtml" in any letter case and turns a trailing "/"
		// into ".../index", so the lookups below always add the extension themselves.
		path = trimScriptPath(request.getUrlPath());
		if (path == null) {
			throw new HttpdStateException(404, "指定パス[" + request.getUrlPath() + "]の内容は存在しません");
		}

		try {
			// ".mttml" survives trimScriptPath, so templates skip the file lookup and typing and
			// take their Last-Modified value from TemplateScript.getTime.
			if (path.endsWith(TEMPLATE_PLUS)) {
				// リクエスト情報.
				response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
				// HttpCacheを有効.
				response.setHttpCache(true);
				// クローズはさせない.
				response.setHttpClose(false);
				// Filter実行.
				if (executionFilter(response, path, request, appDirectory)) {
					// The filter already answered (output, redirect or forward), so the template
					// itself is not run.
					return;
				}
				// スクリプトの実行情報を構築.
				HashMap<String, Object> params = new HashMap<String, Object>();

				// セッション設定.
				response.setCookieSession(request);

				// 最終更新を追加.
				response.getHeader().setHeader("Last-Modified",
						HttpdTimestamp.getTimestamp(TemplateScript.getTime(path)));

				// The script receives request and response under these fixed keys; TargetScript
				// reads the response back from "_$script$response" when it serves a page-cache
				// hit.
				params.put("_$script$request", request);
				params.put("_$script$response", response);
				// 対象スクリプトを実行.
				Object res = TargetScript.executionScript(path, request, params);
				// エラーが出た場合は例外.
				resultError(path, res);
				// 出力が無い場合も空の内容で返す.
				emptyOutput(response);
				return;
			}

			// 対象スクリプトを取得.
			String fullPath = appDirectory + path.substring(1, path.length());

			// 対象スクリプトが存在しない.
			if (!FileUtil.isFileExists(fullPath + SCRIPT_PLUS)) {
				// さらにControllerを疑う(Controllerを付加)
				String controllerPath = path + "Controller";
				// Second try, e.g. "/shop/cart" becomes "<appDirectory>shop/cartController.ms";
				// substring(1) drops the leading "/" because appDirectory is joined directly in
				// front of it.
				fullPath = appDirectory + controllerPath.substring(1, controllerPath.length());
				if (!FileUtil.isFileExists(fullPath + SCRIPT_PLUS)) {
					// さらにhtmlを疑う.
					path += SCRIPT_HTML_PLUS;
					// Last try is an ".mhtml" page; this existence check uses fullPath as is,
					// because path already carries the extension.
					fullPath = appDirectory + path.substring(1, path.length());
					if (!FileUtil.isFileExists(fullPath)) {
						// 存在しない.
						throw new HttpdStateException(404, "指定パス[" + request.getUrlPath() + "]の内容は存在しません");
					}
				} else {
					// 拡張子付き.
					path = controllerPath + SCRIPT_PLUS;
					// path now names the Controller script with its extension, so
					// getScriptFileType below classifies it as a Controller.
					fullPath += SCRIPT_PLUS;
				}
			} else {
				// 拡張子付き.
				path += SCRIPT_PLUS;
				// A plain ".ms" file is preferred over a Controller with the same base name, which
				// is in turn preferred over an ".mhtml" page.
				fullPath += SCRIPT_PLUS;
			}
			// The file exists but cannot be read, which gives 403 rather than 404.
			if (!FileUtil.isRead(fullPath)) {
				throw new HttpdStateException(403, "指定パス[" + request.getUrlPath() + "]は読み込み権限がありません");
			}

			// スクリプト更新時間.
			long time = FileUtil.getLastTime(fullPath);

			fullPath = null;

			// The type comes only from the name; a resolved ".mhtml" path gives SCRIPT_TYPE_BY_NOT
			// and is handled in the default branch.
			int type = getScriptFileType(path);
			switch (type) {

			// comet用スクリプト.
			case SCRIPT_TYPE_BY_COMET:
				// スクリプトの実行が可能.
				// リクスエストからBodyは削除.
				request.setBody(null);
				// CometManagerに登録.
				CometManager man = (CometManager) GlobalManager.getValue("COMET_MANAGER");
				// A comet request is not answered here: its body is cleared, a copy is queued with
				// the CometManager stored under "COMET_MANAGER", and the connection is marked to
				// stay open, with no response created.
				man.cometRequest(request.copy());
				// コネクションを閉じないようにする.
				request.getConnectionInfo().cometOn();
				if (LOG.isDebugEnabled()) {
					LOG.debug("set Comet..." + "groupId:" + request.getQuery().getParam("groupId"));
				}
				break;

			// Inner and Filter scripts exist on disk but cannot be requested directly, so a
			// request for one gets 403.
			case SCRIPT_TYPE_BY_INNER:
			case SCRIPT_TYPE_BY_FILTER:
				throw new HttpdStateException(403, "指定パス[" + path + "]の内容はアクセスできません");

			// Trigger/Ajax/Report/Controller/Rpcのスクリプト.
			case SCRIPT_TYPE_BY_TRIGGER:
			// These five types share one flow: set up the response, run the filter, run the
			// script, turn "error..." results into exceptions, and make sure some output exists.
			case SCRIPT_TYPE_BY_AJAX:
			case SCRIPT_TYPE_BY_REPORT:
			case SCRIPT_TYPE_BY_CONTROLLER:
			case SCRIPT_TYPE_BY_RPC:
				// リクエスト情報.
				response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
				// HttpCacheを有効.
				response.setHttpCache(true);
				// クローズはさせない.
				response.setHttpClose(false);

				// Filter実行.
				if (executionFilter(response, path, request, appDirectory)) {
					return;
				}

				// HttpCacheの有効化.
				if (type == SCRIPT_TYPE_BY_AJAX ||
						type == SCRIPT_TYPE_BY_REPORT ||
						type == SCRIPT_TYPE_BY_RPC) {
					response.setHttpCache(true);
				}

				// スクリプトの実行情報を構築.
				HashMap<String, Object> params = new HashMap<String, Object>();

				// セッション設定.
				response.setCookieSession(request);

				// 最終更新を追加.
				response.getHeader().setHeader("Last-Modified", HttpdTimestamp.getTimestamp(time));

				params.put("_$script$request", request);
				params.put("_$script$response", response);
				// 対象スクリプトを実行.
				Object res = TargetScript.executionScript(path, request, params);
				// エラーが出た場合は例外.
				resultError(path, res);
				// 出力が無い場合も空の内容で返す.
				emptyOutput(response);
				break;

			// Unlike the other branches, response.create here receives the resolved ".mhtml" path
			// instead of the URL path.
			default:
				// .mhtmlのみ実行.
				if (path.endsWith(SCRIPT_HTML_PLUS)) {
					// リクエスト情報.
					response.create(request, path, request.getKeepAliveTimeout(), request.getKeepAliveCount());
					// HttpCacheを有効.
					response.setHttpCache(true);
					// クローズはさせない.
					response.setHttpClose(false);
					// Filter実行.
					if (executionFilter(response, path, request, appDirectory)) {
						return;
					}

					// スクリプトの実行情報を構築.
					params = new HashMap<String, Object>();

					// セッション設定.
					response.setCookieSession(request);

					// 最終更新を追加.
					response.getHeader().setHeader("Last-Modified", HttpdTimestamp.getTimestamp(time));

					params.put("_$script$request", request);
					params.put("_$script$response", response);
					// 対象スクリプトを実行.
					res = TargetScript.executionScript(path, request, params);
					// エラーが出た場合は例外.
					resultError(path, res);
					// An ".mhtml" page that printed nothing still sends an empty body.
					emptyOutput(response);
				} else {
					// 存在しないスクリプト.
					throw new HttpdStateException(404, "指定パス[" + path + "]の内容は存在しません");
				}
			}
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		}
	}

	/**
	 * スクリプト名から拡張子を除去.
	 *
	 * @param name
	 *            対象のスクリプト名.
	 * @return String 拡張子が除去された名前が返されます.
	 */
	public static final String cutScriptPlus(String name) {
		// 拡張子が.msの場合は取り除く.
		if (name.endsWith(SCRIPT_PLUS)) {
			// Case-sensitive, unlike trimScriptPath; e.g. "a/b.ms" gives "a/b", while "a/b.MS" is
			// returned unchanged.
			return name.substring(0, name.length() - SCRIPT_PLUS.length());
		}
		return name;
	}

	/**
	 * スクリプトパスをトリムする.
	 *
	 * @param path
	 *            スクリプトパスを設定します.
	 * @return String スクリプトパスがリターンされます.
	 */
	public static final String trimScriptPath(String path) {
		// The lower-cased copy is used only for the suffix tests, so the returned path keeps its
		// original case, e.g. "/x/Page.MS" gives "/x/Page" and "/docs/" gives "/docs/index".
		String lower = path.toLowerCase();
		if (path.endsWith("/")) {
			return path + "index";
		} else if (lower.endsWith(SCRIPT_PLUS)) {
			path = path.substring(0, path.length() - SCRIPT_PLUS.length());
		} else if (lower.endsWith(SCRIPT_HTML_PLUS)) {
			path = path.substring(0, path.length() - SCRIPT_HTML_PLUS.length());
		}
		return path;
	}

	/**
	 * 指定パスからフィルタータイプのスクリプトを検索.
	 *
	 * @param path
	 *            対象のスクリプトのパスからフィルタータイプのスクリプトを検索します. フィルタータイプのスクリプトは、対象のパスに一致する、フィルタースクリプトのみチェックされます.
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @return String スクリプトパスが取得されます. 取得できない場合はnullが返されます.
	 */
	public static final String searchFilterPath(String path, String dir) throws Exception {
		// Each pass removes the last name segment, checks for "filter.ms" in that directory, then
		// strips the trailing "/" and repeats, so the filter nearest to the script wins over those
		// further up.
		while (true) {
			// ファイル名を削除.
			path = path.substring(0, path.length() - FileUtil.getFileName(path).length());
			// フィルタースクリプトのパス.
			String filterPath = path + ScriptManager.FILTER_NAME + SCRIPT_PLUS;
			// フルパス.
			String fullPath = FileUtil.getFullPath(dir + filterPath);
			// フィルタースクリプトが存在し読込権限があれば、対象をチェック.
			if (FileUtil.isFileExists(fullPath) && FileUtil.isRead(fullPath)) {
				// 独自のフィルターが存在するので、ここで処理.
				return filterPath;
			}
			// Stops once only "/" or nothing is left, returning null when no readable filter
			// exists at any level.
			if (path.length() <= 1) {
				return null;
			}
			// Removing the trailing "/" lets the next getFileName call strip the parent
			// directory's name.
			path = path.substring(0, path.length() - 1);
		}
	}

	/**
	 * スクリプトファイルタイプを取得.
	 *
	 * @param name
	 *            対象のスクリプトを設定します.
	 * @return int スクリプトファイルタイプが返されます. ScriptManager.SCRIPT_TYPE_***の内容が返されます.
	 */
	public static final int getScriptByAllTyep(String name) {
		// ".mhtml" is reported as HTML before any extension is added; bare names get ".ms", so
		// "/x/userRpc" gives SCRIPT_TYPE_BY_RPC.
		if (name.endsWith(SCRIPT_HTML_PLUS)) {
			return SCRIPT_TYPE_BY_HTML;
		}
		if (!name.endsWith(ScriptManager.SCRIPT_PLUS)) {
			name += ScriptManager.SCRIPT_PLUS;
		}
		return getScriptFileType(name);
	}

	/**
	 * スクリプトファイルタイプを取得.
	 *
	 * @param name
	 *            対象のスクリプトファイル名を設定します.
	 * @return int スクリプトファイルタイプが返されます. ScriptManager.SCRIPT_TYPE_***の内容が返されます.
	 */
	public static final int getScriptFileType(String name) {
		if (name == null || (name = name.trim()).length() <= 0) {
			return SCRIPT_TYPE_BY_NOT;
		}
		String check = null;
		// Only ".ms" names are typed; anything else, including ".mhtml", gives SCRIPT_TYPE_BY_NOT.
		if (!name.endsWith(SCRIPT_PLUS)) {
			return SCRIPT_TYPE_BY_NOT;
		}
		check = name.substring(0, name.length() - SCRIPT_PLUS.length());
		// The part before ".ms" is matched case-sensitively in this order and the first match
		// wins; no branch returns HTML, MODEL, LIB or ETC.
		if (check.endsWith(SCRIPT_BY_COMET)) {
			return SCRIPT_TYPE_BY_COMET;
		} else if (check.endsWith(SCRIPT_BY_TRIGGER)) {
			return SCRIPT_TYPE_BY_TRIGGER;
		} else if (check.endsWith(SCRIPT_BY_AJAX)) {
			return SCRIPT_TYPE_BY_AJAX;
		} else if (check.endsWith(SCRIPT_BY_REPORT)) {
			return SCRIPT_TYPE_BY_REPORT;
		} else if (check.endsWith(SCRIPT_BY_CONTROLLER)) {
			return SCRIPT_TYPE_BY_CONTROLLER;
		} else if (check.endsWith(SCRIPT_BY_RPC)) {
			return SCRIPT_TYPE_BY_RPC;
		} else if (check.endsWith(SCRIPT_BY_INNER)) {
			return SCRIPT_TYPE_BY_INNER;
		} else if (check.endsWith(SCRIPT_BY_FILTER)) {
			return SCRIPT_TYPE_BY_FILTER;
		}
		// A lowercase "filter.ms" does not end with "Filter" and lands here, so a direct request
		// for it reaches execution's default branch and gets 404.
		return SCRIPT_TYPE_BY_NOT;
	}

	/**
	 * スクリプトファイルタイプを文字で取得.
	 *
	 * @param type
	 *            スクリプトファイルタイプを設定します.
	 * @return String スクリプトファイルタイプ文字が取得されます.
	 */
	public static final String getTypeByString(int type) {
		// Types with no case of their own fall through to "etc".
		switch (type) {
		case SCRIPT_TYPE_BY_COMET:
			return "comet";
		case SCRIPT_TYPE_BY_TRIGGER:
			return "trigger";
		case SCRIPT_TYPE_BY_REPORT:
			return "report";
		case SCRIPT_TYPE_BY_AJAX:
			return "ajax";
		case SCRIPT_TYPE_BY_CONTROLLER:
			return "controller";
		case SCRIPT_TYPE_BY_RPC:
			return "rpc";
		case SCRIPT_TYPE_BY_MODEL:
			return "model";
		case SCRIPT_TYPE_BY_LIB:
			return "lib";
		case SCRIPT_TYPE_BY_INNER:
			return "inner";
		case SCRIPT_TYPE_BY_FILTER:
			return "etc";
		case SCRIPT_TYPE_BY_HTML:
			return "html";
		case SCRIPT_TYPE_BY_ETC:
		default:
			return "etc";
		}
	}

	/**
	 * 対象が、スクリプトかチェック.
	 *
	 * @param name
	 *            対象のスクリプトパスを設定します.
	 * @return boolean [true]の場合、スクリプトの内容です.
	 */
	public static final boolean isScript(String name) {
		// Matches case-insensitively and accepts only ".ms" and ".mhtml", not ".mttml" templates.
		if (name != null && (name = name.trim()).length() > 0) {
			name = name.toLowerCase();
			if (name.endsWith(".ms") || name.endsWith(".mhtml")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * スクリプトに一致するフィルター処理を行う.
	 *
	 * @param response
	 *            対象のレスポンスオブジェクトを設定します.
	 * @param path
	 *            対象のスクリプトのパスを設定します.
	 * @param request
	 *            対象のリクエストオブジェクトを設定します.
	 * @param appDirectory
	 *            対象ディレクトリを設定します.
	 * @return boolean [true]の場合、フィルター処理中です.
	 */
	private static final boolean executionFilter(HttpdResponse response, String path, HttpdRequest request,
			String appDirectory) throws Exception {
		// フィルター対象のスクリプトがある場合は実行.
		String filterPath = searchFilterPath(path, appDirectory);
		// When no filter is found, the caller goes on to run the target script.
		if (filterPath == null) {
			return false;
		}
		String fullPath = FileUtil.getFullPath(appDirectory + filterPath);
		// 存在確認.
		if (!FileUtil.isFileExists(fullPath) || !FileUtil.isRead(fullPath)) {
			return false;
		}

		// スクリプトの実行情報を構築.
		HashMap<String, Object> params = new HashMap<String, Object>();

		// セッション設定.
		response.setCookieSession(request);

		// 最終更新を追加.
		response.getHeader().addHeader("Last-Modified", HttpdTimestamp.getTimestamp(FileUtil.getLastTime(fullPath)));

		// The filter receives the same request and response keys as the target, so it can write
		// the response itself.
		params.put("_$script$request", request);
		params.put("_$script$response", response);
		// 対象スクリプトを実行.
		Object res = TargetScript.executionScript(filterPath, request, params);
		// エラー系の結果は、対象スクリプトを実行せずにエラーとする.
		resultError(filterPath, res);
		// 出力は行われた場合はtrue.
		if (response.isOutputStream() || "redirect".equals(res) || "forward".equals(res)) {
			// True only when the filter wrote output or returned "redirect" or "forward". Any
			// other result lets the target run.
			// 出力が無い場合も空の内容で返す.
			emptyOutput(response);
			return true;
		}
		return false;
	}

	// 出力の無いスクリプトは空の内容で返す(出力が無いとレスポンスは返されない).
	private static final void emptyOutput(HttpdResponse response) throws Exception {
		// Touches the writer only when nothing has been output yet, so existing output is left as
		// it is.
		if (!response.isOutputStream()) {
			response.getPrint();
		}
	}

	/**
	 * スクリプト処理でエラー系に割当てられている場合.
	 *
	 * @param path
	 *            対象のスクリプトパスが設定されます.
	 * @param res
	 *            対象の処理されたResponse値が設定されます.
	 */
	private static final void resultError(String path, Object res) throws Exception {
		// Only String results are examined: e.g. "error404" gives 404, while "error" or "errorX"
		// fails to parse and gives 500; any other result returns normally.
		if (res != null && res instanceof String && ((String) res).startsWith("error")) {
			String s = (String) res;
			s = s.substring("error".length());
			int state = -1;
			try {
				state = Integer.parseInt(s);
			} catch (Exception e) {
				state = 500;
			}
			throw new HttpdStateException(state, "指定パス[" + path + "]の処理でエラーが発生しました");
		}
	}

}
