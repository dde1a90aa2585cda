/*
 * Resolves a request path to a loaded application script and runs it for one HTTP request, either
 * through an instance (constructor, then execution) or in one static call (executionScript). A
 * page path first goes to PageCache; on a hit the cached HTML is written to the response and the
 * script is skipped. Otherwise a fresh SimpleScriptContext gets the shared API bindings from
 * CacheScriptManager, then the per-request base model, path, header, session and query from
 * createContext. The script then runs, and its BaseModel is committed, rolled back or closed
 * depending on how the run ends.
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
 * スクリプト呼び出し.
 *
 */
public class TargetScript {

	/** ログ出力. */
	private static final Log LOG = LogFactory
			.getLog(TargetScript.class);

	/** スクリプトな実行コンテキストマップ. **/
	private ScriptContext context = null;

	/** 実行スクリプト. **/
	private Script script = null;

	/** リクエストパラメータ. **/
	private HttpdRequest request = null;

	/** パス. **/
	private String path = null;

	/** アクセススクリプト名. **/
	private String accessName = null;

	/** 返却値. **/
	private Object result = null;

	/** アクセス時間. **/
	private long accessTime = -1L;

	// 内部のみ.
	private TargetScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            パスを設定します.
	 * @param request
	 *            対象のリクエストパラメータ.
	 */
	public TargetScript(String path, HttpdRequest request) throws Exception {
		// リクエストがnullの場合.
		if (request == null) {
			// A null request is rejected with status 400 before any path work or factory lookup.
			throw new HttpdStateException(400,
					"不正なリクエストを受信しました");
		}

		// 現在のアクセス時間を取得.
		accessTime = System.currentTimeMillis();

		// The factory comes from GlobalManager under "WEBAPP_FACTORY" and is what maps "directory
		// + name" to a Script.
		final WebAppScriptFactory factory = getFactory();

		// If FileUtil.getFileName returns "list.ms" for "/app/user/list.ms", path becomes
		// "/app/user/" and the lookup key becomes "/app/user/list".
		path = path.trim();
		// 対象パスとファイル名を取得.
		String name = FileUtil.getFileName(path);
		// パスを取得.
		path = path.substring(0, path.length() - name.length());

		// Only a trailing ".ms" is removed: "list.js" stays "list.js", and a name with no dot is
		// used unchanged.
		if (name.indexOf(".") != -1) {
			if (name.endsWith(".ms")) {
				name = name.substring(0, name.length() - ".ms".length());
			}
		}

		// パスの読み込み.
		final Script script = factory.getApplication(path + name);
		// スクリプトの読み込みに失敗.
		if (script == null) {
			// A null from the factory is reported as status 500 with the combined lookup key in
			// the message.
			throw new HttpdStateException(500, "対象パス[" + path
					+ name + "]スクリプトの読み込みに失敗しました");
		}

		// The context stays null until execution builds one, so getScriptContext returns null
		// before the first run.
		this.context = null;
		this.script = script;
		// The request is held so execution can bind its header, session and query, and so
		// getSession can delegate to it.
		this.request = request;

		// The field keeps only the directory part that was split off the name, not the full lookup
		// key.
		this.path = path;
		// accessName is the lookup key without ".ms" used for the page cache and in log lines.
		this.accessName = path + name;
	}

	/**
	 * ファイナライズ.
	 *
	 */
	@Override
	protected void finalize() throws Exception {
		accessTime = -1L;
		context = null;
		script = null;
		request = null;
		path = null;
		result = null;
		accessName = null;
	}

	/**
	 * 処理を実行.
	 *
	 * @param params
	 *            実行パラメータを設定します.
	 * @return Object 処理結果が返されます.
	 *
	 */
	public Object execution(HashMap<String, Object> params) throws Exception {
		// time is only read and updated while debug logging is enabled, where it is reused as
		// start time and then elapsed time per phase.
		long time = -1L;

		// パスから生成されるスクリプトキャッシュが存在する場合.
		String cache = params == null ? null : PageCache.getInstance().get(accessName);
		// The page cache is looked up by the page path without ".ms". It is used only when params
		// are given, since they hold the response under "_$script$response".
		if (cache != null) {
			// 内容を通知.
			HttpdResponse res = (HttpdResponse) params
					.get("_$script$response");
			// A cache hit returns "exit-script" at once: no BaseModel is created, the result field
			// is not set and exitScript is not called.
			res.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");
			res.getPrint().print(cache);
			return "exit-script";
		}

		Object ret = null;
		// Commit, rollback and record close below each run only when isCreate reports true for
		// this model.
		BaseModel baseModel = new BaseModelImpl();
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// The caller's map is changed in place; this marker is added before the script sees the
		// parameters.
		params.put("__$type$script", "script");
		try {
			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis();
			}
			// The context is stored in the field, so it stays visible through getScriptContext
			// after the run. CacheScriptManager.script must come before createContext: it installs
			// the engine-scope Bindings object that createContext then fills, and reversing them
			// would leave the request entries in a Bindings object that gets replaced.
			this.context = new SimpleScriptContext();
			// スクリプトで使用するBindingsをセットアップ.
			CacheScriptManager.getInstance().script(context);
			// 実行に対するパラメータをcontextにセット.
			createContext(path, request, context, baseModel);
			// baseDirectoryを作成.
			ScriptDef.setDirectoryByBindings(context);

			// Each debug block logs the phase just finished and restarts the clock, giving
			// separate init, script and commit timings.
			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## init(")
						.append(accessName)
						.append(") = ").append(time).append("msec").toString());
				time = System.currentTimeMillis();
			}

			// Scriptを実行.
			ret = script.getScript().execution(context, params);

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## script(")
						.append(accessName)
						.append(") = ").append(time).append("msec").toString());
				time = System.currentTimeMillis();
			}

			// Work done through the model is committed only after the script returns normally.
			if (baseModel.isCreate()) {
				baseModel.commit();
			}

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## commit(")
						.append(accessName)
						.append(") = ").append(time).append("msec").toString());
			}
		} catch (ScriptException sc) {
			// A ScriptException recognised by EndScript counts as a normal early exit: its result
			// is read from the context and the model is still committed.
			if (EndScript.isEndScript(sc)) {
				ret = EndScript.getEndByResult(context);

				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug(new StringBuilder("## script(e)(")
							.append(accessName)
							.append(") = ").append(time).append("msec").toString());
					time = System.currentTimeMillis();
				}

				if (baseModel.isCreate()) {
					baseModel.commit();
				}

				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug(new StringBuilder("## commit(e)(")
							.append(accessName)
							.append(") = ").append(time).append("msec").toString());
				}
			} else {
				// Any other script failure rolls back, ignoring rollback errors so the original
				// failure is the one wrapped and thrown.
				if (baseModel.isCreate()) {
					try {
						baseModel.rollback();
					} catch (Exception e) {
					}
				}
				// This BaseScriptException is not caught by the sibling catch (Exception) below,
				// so no second rollback runs.
				throw new BaseScriptException(sc);
			}
		} catch (Exception e) {
			// Non-script exceptions, including a failed commit, roll back and are rethrown
			// unchanged.
			if (baseModel.isCreate()) {
				try {
					baseModel.rollback();
				} catch (Exception ne) {
				}
			}
			throw e;
		} finally {
			// The model's record is closed on every outcome, with close errors ignored so they
			// cannot hide the result or the exception.
			if (baseModel.isCreate()) {
				try {
					baseModel.getRecord().close();
				} catch (Exception ne) {
				}
			}
			baseModel = null;

			// The total is measured from accessTime, set in the constructor, so it includes the
			// script lookup as well as the run.
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("... readScript:")
						.append(accessName)
						.append(" - [").append(System.currentTimeMillis()
								- accessTime).append("ms]").toString());
			}

			// Runs on every path once the try block is entered, so local API data set up for this
			// run does not outlast it.
			CacheScriptManager.getInstance().exitScript();
		}
		// Set only on normal or EndScript completion; a failed run leaves the previous value in
		// place.
		result = ret;
		return ret;
	}

	/**
	 * テンプレートを呼び出して実行する(１回のみ).
	 *
	 * @param path
	 *            対象のテンプレートのパスを設定します.
	 * @param request
	 *            対象のリクエストを設定します.
	 * @param params
	 *            合わせて渡すパラメータを設定します.
	 * @return Object 処理結果が返されます.
	 *
	 */
	public static final Object executionScript(String path,
			HttpdRequest request, HashMap<String, Object> params)
			throws Exception {
		// リクエストがnullの場合.
		if (request == null) {
			// Repeats the constructor's path handling without creating an instance; all state
			// lives in locals for this single call.
			throw new HttpdStateException(400,
					"不正なリクエストを受信しました");
		}

		long time = -1L;
		// allTime starts before the script lookup, so the final debug total covers lookup, init,
		// run and commit.
		long allTime = System.currentTimeMillis();

		final WebAppScriptFactory factory = getFactory();

		path = path.trim();
		// 対象パスとファイル名を取得.
		String name = FileUtil.getFileName(path);
		// パスを取得.
		path = path.substring(0, path.length() - name.length());

		if (name.indexOf(".") != -1) {
			if (name.endsWith(".ms")) {
				name = name.substring(0, name.length() - ".ms".length());
			}
		}

		// パスの読み込み.
		final Script script = factory.getApplication(path + name);
		// スクリプトの読み込みに失敗.
		if (script == null) {
			throw new HttpdStateException(500, "対象パス[" + path
					+ name + "]スクリプトの読み込みに失敗しました");
		}

		// The same key serves the page cache lookup and the log lines.
		final String acName = path + name;

		// パスから生成されるスクリプトキャッシュが存在する場合.
		String cache = params == null ? null : PageCache.getInstance().get(acName);
		// The script is loaded before this check, so a missing script fails with 500 even when
		// cached HTML exists for the page.
		if (cache != null) {
			// 内容を通知.
			HttpdResponse res = (HttpdResponse) params
					.get("_$script$response");
			res.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");
			res.getPrint().print(cache);
			return "exit-script";
		}

		Object ret = null;
		// The context is declared outside the try so the EndScript handler can read the result
		// from it.
		ScriptContext context = null;
		BaseModel baseModel = new BaseModelImpl();
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// As in execution, the caller's map receives the marker before the script runs.
		params.put("__$type$script", "script");
		try {
			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis();
			}
			context = new SimpleScriptContext();
			// スクリプトで使用するBindingsをセットアップ.
			CacheScriptManager.getInstance().script(context);
			// 実行に対するパラメータをcontextにセット.
			createContext(path, request, context, baseModel);
			// baseDirectoryを作成.
			ScriptDef.setDirectoryByBindings(context);

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## init(")
						.append(acName).append(") = ").append(time).append("msec")
						.toString());
				time = System.currentTimeMillis();
			}

			// Scriptを実行.
			ret = script.getScript().execution(context, params);

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## script(")
						.append(acName).append(") = ").append(time).append("msec")
						.toString());
				time = System.currentTimeMillis();
			}

			if (baseModel.isCreate()) {
				baseModel.commit();
			}

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug(new StringBuilder("## commit(")
						.append(acName).append(") = ").append(time).append("msec")
						.toString());
			}
		} catch (ScriptException sc) {
			if (EndScript.isEndScript(sc)) {
				// An EndScript exit is treated as success, so the result comes from the context
				// and the model is committed.
				ret = EndScript.getEndByResult(context);

				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug(new StringBuilder("## script(e)(")
							.append(acName).append(") = ").append(time).append("msec")
							.toString());
					time = System.currentTimeMillis();
				}

				if (baseModel.isCreate()) {
					baseModel.commit();
				}

				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug(new StringBuilder("## commit(e)(")
							.append(acName).append(") = ").append(time).append("msec")
							.toString());
				}
			} else {
				if (baseModel.isCreate()) {
					try {
						baseModel.rollback();
					} catch (Exception e) {
					}
				}
				// Non-EndScript failures are wrapped after a best-effort rollback.
				throw new BaseScriptException(sc);
			}
		} catch (Exception e) {
			if (baseModel.isCreate()) {
				try {
					baseModel.rollback();
				} catch (Exception ne) {
				}
			}
			throw e;
		} finally {
			// The record is closed on success and on failure, with close errors ignored.
			if (baseModel.isCreate()) {
				try {
					baseModel.getRecord().close();
				} catch (Exception ne) {
				}
			}
			baseModel = null;
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("... readScript:")
						.append(acName)
						.append(" - [")
						.append(System.currentTimeMillis() - allTime)
						.append("ms]").toString());
			}
		}
		return ret;
	}

	/**
	 * ScriptContextを取得.
	 *
	 * @return ScriptContext 対象のScriptContextが返されます.
	 */
	public ScriptContext getScriptContext() {
		// Returns the context of the most recent execution call, or null if none has run.
		return context;
	}

	/**
	 * HttpSessionを取得.
	 *
	 * @return HttpdSession HttpSessionが返されます.
	 */
	public HttpdSession getSession() throws Exception {
		// Delegates to the request given to the constructor; the static path never creates an
		// instance, so this applies only to instance use.
		return request.getSession();
	}

	/**
	 * 対象のパスを取得.
	 *
	 * @return String 対象のパスが返されます.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 結果を取得.
	 *
	 * @return Object 結果が返されます.
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * コンテキストを生成.
	 *
	 * @param path
	 * @param req
	 * @param ctx
	 * @param baseModel
	 */
	private static void createContext(
			String path,
			HttpdRequest req, ScriptContext ctx, BaseModel baseModel)
			throws Exception {
		// These are the engine-scope Bindings installed by CacheScriptManager.script, so the
		// entries below land in that same object.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);

		// 基底モデル.
		bindings.put("_$script$base_model", baseModel);

		// パス.
		bindings.put("_$script$path", path);

		// httpHeader取得.
		bindings.put("_$script$header", req.getHeader());

		// httpSession.
		HttpdSession session = req.getSession();
		// When there is no session the key is left out entirely, not bound to null.
		if (session != null) {
			bindings.put("_$script$session", session);
		}

		// リクエストのparamsをセットアップ.
		pushRequestParams(bindings, req.getQuery());
	}

	/**
	 * WebAppScriptFactoryを取得.
	 *
	 * @return WebAppScriptFactory WebAppScriptFactoryが返されます.
	 */
	private static final WebAppScriptFactory getFactory() {
		// WebAppScriptFactoryを取得.
		return (WebAppScriptFactory)
				GlobalManager.getValue("WEBAPP_FACTORY");
	}

	/**
	 * リクエストのqueryマップをスクリプトコンテキストに追加.
	 *
	 * @param bindings
	 *            BINDINGパラメータを設定します.
	 * @param params
	 *            リクエストのクエリー・ボディ情報をもつHttpdParamsクラスを設定します.
	 */
	private static final void pushRequestParams(Bindings bindings,
			HttpdParams params) {

		// The query is converted by ScriptDef.getQuery before binding, so scripts see that form
		// rather than the raw HttpdParams.
		bindings.put("_$script$query", ScriptDef.getQuery(params));

	}
}
