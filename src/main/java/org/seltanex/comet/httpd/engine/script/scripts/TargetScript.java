/*
 * Runs one application script for a request and returns its result. It loads the script from the
 * ApplicationScriptFactory stored in GlobalManager under "WEBAPP_FACTORY" and, when the page cache
 * holds the page, prints the cached HTML instead of running it. Otherwise it builds a new Rhino
 * context whose engine-scope bindings carry the model, path, header, session and query, executes
 * the script with the caller's params, and commits the BaseModel transaction, or rolls it back on
 * failure. CacheScriptManager's script() and exitScript() calls bracket each execution, with the
 * exit in finally. An EndScript exception counts as normal completion, and its result is read from
 * the context.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdParams;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.comet.httpd.engine.script.BaseScriptException;
import org.seltanex.comet.httpd.engine.script.EndScript;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;

/**
 * 対象スクリプト呼び出し処理.
 *
 */
public class TargetScript {
	/** ロギング. **/
	private static final Log LOG = LogFactory.getLog(TargetScript.class);

	/**
	 * スクリプトの実行.
	 *
	 * @param path
	 *            対象のスクリプトを設定します.
	 * @param request
	 *            リクエスト変数を設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @return Object 実行した結果が返されます.
	 */
	public static final Object executionScript(String path, HttpdRequest request, HashMap<String, Object> params)
			throws Exception {

		// Request値が存在しない場合.
		if (request == null) {
			// Checked before the factory or the page cache is touched; a missing request gives
			// 400.
			throw new HttpdStateException(400, "不正なリクエストを受信しました");
		}

		long allTime = System.currentTimeMillis();

		// アプリケーションファクトリーを取得.
		ApplicationScriptFactory factory = getFactory();

		// スクリプトパスからスクリプトオブジェクトを取得.
		path = path.trim();

		// Splits the path into a directory and a name and drops a trailing ".ms", e.g.
		// "/a/listAjax.ms" becomes "/a/" plus "listAjax", and the factory is asked for
		// "/a/listAjax"; ".mhtml" names keep their extension.
		String name = FileUtil.getFileName(path);
		path = path.substring(0, path.length() - name.length());
		if (name.indexOf(".") != -1 && name.endsWith(ScriptManager.SCRIPT_PLUS)) {
			name = name.substring(0, name.length() - ScriptManager.SCRIPT_PLUS.length());
		}

		// スクリプトを取得.
		Script script = factory.getApplication(path + name);

		// A script the factory cannot supply gives 500.
		if (script == null) {
			throw new HttpdStateException(500,
					"対象パス[" + path + name + "]スクリプトの読み込みに失敗しました");
		}

		// スクリプトの時間測定名を作成.
		final String acName = path + name;
		// time stays -1 unless debug logging is on; it holds only the intervals reported in the
		// log.
		long time = -1L;

		// pageCacheが存在する場合は、キャッシュの内容を出力して、そのまま終了.
		String cache;
		// The page cache is keyed by the page path without ".mhtml". A hit bypasses the context,
		// the transaction and CacheScriptManager, and requires the caller to have put the response
		// under "_$script$response".
		if (params != null && (cache = PageCache.getInstance().get(ScriptManager.trimScriptPath(acName))) != null) {

			HttpdResponse res = ((HttpdResponse) params.get("_$script$response"));

			// Content-Typeを設定.
			res.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");

			// スクリプトの内容を出力.
			res.getPrint().print(cache);
			return "exit-script";
		}

		Object ret = null;
		// コンテキスト作成.
		ScriptContext context = null;
		// コミットオブジェクト作成.
		BaseModel baseModel = new BaseModelImpl();

		// Null params are accepted on this path; the cache check above needs them for the response.
		if (params == null) {
			params = new HashMap<String, Object>();
		}

		// バインドパラメータに明示的にScript種別を設定.
		params.put("__$type$script", "script");

		try {
			// DEBUGログ出力の場合.
			if (LOG.isDebugEnabled()) {
				// 現在時刻を追加.
				time = System.currentTimeMillis();
			}

			// Each call gets a new context, so the bindings set below belong to this execution
			// only.
			context = new RhinoSimpleScriptContext();

			// スクリプトStart.
			CacheScriptManager.getInstance().script();

			// コンテキスト作成.
			createContext(path, request, context, baseModel);
			// Runs after createContext has filled the engine-scope bindings.
			ScriptDef.setDirectoryByBindings(context);

			// コンテキスト作成がDEBUGレベルの場合.
			if (LOG.isDebugEnabled()) {
				// スクリプトの初期化終了時間.
				time = System.currentTimeMillis() - time;
				LOG.debug("## init(" + acName + ") = " + time + "msec");
				// 現在時刻を取得.
				time = System.currentTimeMillis();
			}

			// スクリプトの実行.
			ret = script.getScript().execution(context, params);

			// スクリプトの実行が完了したら、、実行時間のデバッグを表示.
			if (LOG.isDebugEnabled()) {
				// スクリプトの実行時間.
				time = System.currentTimeMillis() - time;
				LOG.debug("## script(" + acName + ") = " + time + "msec");
				// 現在時刻を取得.
				time = System.currentTimeMillis();
			}

			// コミットによるコネクションが存在する場合.
			if (baseModel.isCreate()) {
				// コミット処理.
				baseModel.commit();
			}

			// コミットが完了したらデバッグログを表示.
			if (LOG.isDebugEnabled()) {
				// スクリプトのコミット時間.
				time = System.currentTimeMillis() - time;
				LOG.debug("## commit(" + acName + ") = " + time + "msec");
			}
		} catch (ScriptException sc) {
			// 未処理のExceptionの場合.
			if (!EndScript.isEndScript(sc)) {
				// ロールバック.
				if (baseModel.isCreate()) {
					// A failing rollback is ignored so that the script's own error is what reaches
					// the caller.
					try {
						baseModel.rollback();
					} catch (Exception e) {
					}
				}
				// Script errors other than EndScript are wrapped in BaseScriptException after the
				// rollback.
				throw new BaseScriptException(sc);
			}
			// EndSriptの為、Resultを取得して返す.
			ret = EndScript.getEndByResult(context);

			// EndScriptの実行時間.
			if (LOG.isDebugEnabled()) {
				// スクリプトの実行時間.
				time = System.currentTimeMillis() - time;
				// The EndScript path is timed and committed just like a normal finish.
				LOG.debug("## script(e)(" + acName + ") = " + time + "msec");
				// 現在時刻を取得.
				time = System.currentTimeMillis();
			}

			// コミットによるコネクションが存在する場合.
			if (baseModel.isCreate()) {
				// コミット処理.
				baseModel.commit();
			}

			// コミットが完了したらデバッグログを表示.
			if (LOG.isDebugEnabled()) {
				// スクリプトのコミット時間.
				time = System.currentTimeMillis() - time;
				LOG.debug("## commit(e)(" + acName + ") = " + time + "msec");
			}
		} catch (Exception e) {
			// Exceptions that are not script errors trigger the same rollback and are rethrown
			// unchanged.
			if (baseModel.isCreate()) {
				try {
					baseModel.rollback();
				} catch (Exception ee) {
				}
			}
			throw e;
		} finally {
			// コミットによるコネクションが存在する場合.
			if (baseModel.isCreate()) {
				// クローズ処理.
				try {
					// Whenever the model was created, its record is closed after commit, rollback
					// or error alike, and any failure to close is ignored.
					baseModel.getRecord().close();
				} catch (Exception e) {
				}
			}
			baseModel = null;
			// スクリプトEnd.
			CacheScriptManager.getInstance().exitScript();
			if (LOG.isDebugEnabled()) {
				// Logs the total time, including context setup, execution and commit.
				LOG.debug("... " + "readScript:" + acName + " - [" + (System.currentTimeMillis() - allTime) + "ms]");
			}
		}
		return ret;
	}

	/**
	 * スクリプトのコンテキストを作成.
	 *
	 * @param path
	 *            現在のスクリプトを設定します.
	 * @param req
	 *            HttpdRequestが設定されます.
	 * @param ctx
	 *            スクリプトのキャッシュ関係で参照される、ScriptContextが設定されます.
	 * @param baseModel
	 *            BaseModelが設定されます.
	 */
	private static void createContext(String path, HttpdRequest req, ScriptContext ctx, BaseModel baseModel)
			throws Exception {
		// コンテキストを作成.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);

		// BaseModelを設定.
		bindings.put("_$script$base_model", baseModel);

		// 現在のスクリプトパスを設定.
		bindings.put("_$script$path", path);

		// ヘッダ変数を設定.
		bindings.put("_$script$header", req.getHeader());

		// セッションが設定されている場合.
		HttpdSession session = req.getSession();
		// Scripts see "_$script$session" only when the request carries a session.
		if (session != null) {
			// セッション変数を設定.
			bindings.put("_$script$session", session);
		}

		// パラメータを設定.
		pushRequestParams(bindings, req.getQuery());
	}

	/**
	 * GlobalManagerから、ApplicationScriptFactoryを取得.
	 *
	 * @return ApplicationScriptFactory ApplicationScriptFactoryが返されます.
	 */
	private static final ApplicationScriptFactory getFactory() {
		// The factory must already be stored in GlobalManager under "WEBAPP_FACTORY", or the cast
		// yields null and getApplication fails.
		return (ApplicationScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY");
	}

	/**
	 * リクエストオブジェクトをスクリプトに設定.
	 *
	 * @param bindings
	 *            コンテキストから参照変数を取得します.
	 * @param params
	 *            リクエストオブジェクトを設定します.
	 */
	private static final void pushRequestParams(Bindings bindings, HttpdParams params) {
		// The query is exposed to scripts as the object built by ScriptDef.getQuery, not as the
		// raw HttpdParams.
		bindings.put("_$script$query", ScriptDef.getQuery(params));
	}

}
