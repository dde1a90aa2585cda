/*
 * Runs the script for one request: it turns the path into a Script through the factory stored
 * globally under "WEBAPP_FACTORY" and answers a page-cache hit directly. Otherwise it builds a
 * fresh SimpleScriptContext, fills it through CacheScriptManager, createContext and ScriptDef, and
 * runs the script with the params. A normal finish or an end-script ScriptException commits the
 * BaseModel, and any other failure rolls it back. Once the try block is entered, the finally block
 * closes the model's record and calls CacheScriptManager.exitScript.
 */
package org.seltanex.comet.httpd.engine.script;

import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.script.scripts.PageCache;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * アプリケーション呼び出し.
 * 
 */
public class TargetScript {
	/** ログ. */
	private static final Log LOG = LogFactory.getLog(TargetScript.class);

	/**
	 * スクリプト実行.
	 * 
	 * @param path
	 *            リクエストファイル名が渡されます.
	 * @param request
	 *            リクエスト情報が渡されます.
	 * @param params
	 *            スクリプトに渡すパラメータが渡されます.
	 * @return Object スクリプトの実行結果が返ります.
	 */
	public static final Object executionScript(String path, HttpdRequest request, HashMap<String, Object> params)
			throws Exception {

		if (request == null) {
			// リクエスト情報が取れない場合.
			throw new HttpdStateException(400, "不正なリクエストを受信しました");
		}

		// デバッグログ.
		long allTime = System.currentTimeMillis();
		// アプリケーションファクトリ.
		WebAppScriptFactory factory = getFactory();
		// pathの正規化.
		path = path.trim();
		// path keeps only the part before the file name, so path + name gives the request path
		// without ".ms". For example, if name is "index.ms", "/app/index.ms" becomes path "/app/"
		// and name "index".
		String name = FileUtil.getFileName(path);
		path = path.substring(0, path.length() - name.length());
		if (name.indexOf(".") != -1 && name.endsWith(".ms")) {
			name = name.substring(0, name.length() - ".ms".length());
		}
		Script script = factory.getApplication(path + name);
		if (script == null) {
			throw new HttpdStateException(500,
					"対象パス[" + path + name + "]スクリプトの読み込みに失敗しました");
		}

		// デバッグログ:実行時メッセージ.
		String acName = path + name;

		// デバッグログ:time番号.
		long time = -1L;

		// pageCache (ページ単位. 出力先のレスポンスはparamsにあるため、paramsがnullの場合は使わない).
		String cache = params == null ? null : PageCache.getInstance().get(acName);
		// A page-cache hit is printed straight to the response taken from params under
		// "_$script$response". It returns "exit-script" without creating a context or model and
		// without calling exitScript.
		if (cache != null) {
			HttpdResponse res = (HttpdResponse)params.get("_$script$response");
			res.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");
			res.getPrint().print(cache);
			return "exit-script";
		}

		// 戻り値.
		Object ret = null;

		// コンテキスト.
		ScriptContext context = null;

		// baseModel.
		BaseModel baseModel = new BaseModelImpl();

		// paramsのnullチェックおよび、スクリプトの使用タイプをセット.
		if (params == null) {
			// A new map is made so the type marker can always be set; a caller passing null
			// therefore never sees it.
			params = new HashMap<String, Object>();
		}
		params.put("__$type$script", "script");

		// スクリプト実行.
		try {

			// Timing runs only with debug logging on; otherwise time stays -1 and is never read.
			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis();
			}

			// 新しいコンテキストを生成.
			context = new SimpleScriptContext();

			// 新しいコンテキストのbindingにモジュールのbindingを設定.
			// coreApiのbindingを新しいコンテキストのスコープ[100]に設定.
			CacheScriptManager.getInstance().script(context);

			// baseModelの動作セット(バインディングにセット).
			createContext(path, request, context, baseModel);

			// directoryの設定.
			ScriptDef.setDirectoryByBindings(context);

			if (LOG.isDebugEnabled()) {
				time = (System.currentTimeMillis() - time);
				LOG.debug("## init(" + acName + ") = " + time + "msec");
				time = System.currentTimeMillis();
			}

			// スクリプト実行.
			ret = script.getScript().execution(context, params);

			if (LOG.isDebugEnabled()) {
				time = (System.currentTimeMillis() - time);
				LOG.debug("## script(" + acName + ") = " + time + "msec");
				time = System.currentTimeMillis();
			}

			// コミット処理.
			if (baseModel.isCreate()) {
				// A commit happens only if the script actually created the model's record, as
				// reported by isCreate.
				baseModel.commit();
			}

			if (LOG.isDebugEnabled()) {
				time = (System.currentTimeMillis() - time);
				LOG.debug("## commit(" + acName + ") = " + time + "msec");
			}

		} catch (ScriptException sc) {
			// EndScript marks a deliberate early end of the script. Any other ScriptException
			// rolls back and is rethrown wrapped in BaseScriptException, and a rollback failure is
			// swallowed so the script's error is the one reported.
			if (!EndScript.isEndScript(sc)) {
				// [ScriptExceptionEnd]以外の場合.
				if (baseModel.isCreate()) {
					try {
						baseModel.rollback();
					} catch (Exception e) {
					}
				}
				throw new BaseScriptException(sc);
			}

			// 正常にスクリプト終了した場合.
			ret = EndScript.getEndByResult(context);
			if (LOG.isDebugEnabled()) {
				time = (System.currentTimeMillis() - time);
				LOG.debug("## script(e)(" + acName + ") = " + time + "msec");
				time = System.currentTimeMillis();
			}

			// コミット処理.
			if (baseModel.isCreate()) {
				// An exception thrown by this commit is not caught by the sibling catch below, so
				// no rollback runs; only the finally cleanup does.
				baseModel.commit();
			}

			if (LOG.isDebugEnabled()) {
				time = (System.currentTimeMillis() - time);
				LOG.debug("## commit(e)(" + acName + ") = " + time + "msec");
			}

		} catch (Exception e) {

			// Non-script failures roll back the same way but are rethrown unchanged.
			if (baseModel.isCreate()) {
				try {
					baseModel.rollback();
				} catch (Exception i) {
				}
			}
			throw e;

		} finally {
			// レコード解放.
			if (baseModel.isCreate()) {
				// Close errors are ignored so exitScript below still runs.
				try {
					baseModel.getRecord().close();
				} catch (Exception ee) {
				}
			}
			baseModel = null;
			// スクリプトの解放.
			CacheScriptManager.getInstance().exitScript();

			// 終了ログ.
			if (LOG.isDebugEnabled()) {
				// Total time counts from method entry, including the factory lookup.
				LOG.debug("... readScript:" + acName + " - [" + (System.currentTimeMillis() - allTime) + "ms]");
			}

		}

		return ret;
	}

	// コンテキスト設定.
	private static void createContext(String path, HttpdRequest req, ScriptContext ctx, BaseModel baseModel)
			throws Exception {
		// Request data goes into ENGINE_SCOPE under "_$script$" keys. The session is bound only
		// when present, so scripts may find that key missing.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put("_$script$base_model", baseModel);
		bindings.put("_$script$path", path);
		bindings.put("_$script$header", req.getHeader());

		HttpdSession session = req.getSession();
		if (session != null) {
			bindings.put("_$script$session", session);
		}

		// リクエストのクエリ情報を[_$script$query]としてセット.
		pushRequestParams(bindings, req.getQuery());

	}

	// アプリケーションファクトリ取得.
	private static final WebAppScriptFactory getFactory() {
		// The factory is fetched from GlobalManager on each call; any other object under this key
		// makes the cast throw ClassCastException.
		return (WebAppScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY");
	}

	// このパスへのリクエストパラメータ設定.
	private final static void pushRequestParams(Bindings bindings, HttpdParams params) {
		bindings.put("_$script$query", ScriptDef.getQuery(params));
	}
}
