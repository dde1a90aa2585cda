/*
 * Holds long-poll requests, grouped by their groupId parameter, until a trigger for that group or
 * a deadline arrives. A trigger hands every waiting request of the group to a fixed thread pool,
 * which runs the comet script and sends its output. A monitor thread every 100 ms removes expired
 * requests and has the pool send them empty responses. The groups map is shared by the request,
 * trigger, monitor and destroy threads and is guarded by synchronizing on it. Each element is
 * removed under that lock before it is handed on, so trigger and timeout cannot both answer the
 * same element.
 */
package org.seltanex.comet.httpd.engine.comet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.WriteError;
import org.seltanex.comet.httpd.engine.script.BaseScriptException;
import org.seltanex.comet.httpd.engine.script.scripts.ScriptManager;
import org.seltanex.comet.httpd.engine.script.scripts.TargetScript;
import org.seltanex.comet.net.HttpdResponseImpl;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;

/**
 * Cometマネージャ.
 * 
 * ...Comet.ms へのリクエストを、パラメータ[groupId]のグループ毎に待機させ、
 * 同じグループの...Trigger.ms が実行された時(trigger)に、プールスレッドでCometスクリプトを実行して返信します.
 * 待機がタイムアウト([server] comet-timeout 秒)した場合は、空の内容を返信します.
 */
public class CometManager {
	/** ロギング. **/
	private static final Log LOG = LogFactory.getLog(CometManager.class);

	/** デフォルトプールサイズ. **/
	private static final int DEFAULT_POOL_SIZE = 10;

	/** デフォルトタイムアウト(秒). **/
	private static final long DEFAULT_TIMEOUT = 30L;

	/** グループIDのパラメータ名. **/
	public static final String GROUP_ID = "groupId";

	/** プールサイズ. **/
	private final int poolSize;

	/** タイムアウト(ミリ秒). **/
	private final long timeout;

	/** 実行プール. **/
	private final ExecutorService pool;

	/** タイムアウト監視. **/
	private final ScheduledExecutorService monitor;

	/** 待機リクエスト(グループID毎). **/
	private final Map<String, List<CometElement>> groups = new HashMap<String, List<CometElement>>();

	/**
	 * コンストラクタ.
	 */
	public CometManager() {
		// The default gives a pool of 10 threads.
		this(DEFAULT_POOL_SIZE);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param poolSize
	 *            Comet実行プールサイズを設定します.
	 */
	public CometManager(int poolSize) {
		this.poolSize = poolSize;
		// The timeout is read once here, so configuration changes after construction are not seen.
		this.timeout = getConfigTimeout();
		// Daemon threads keep the pool and monitor from holding the JVM open at shutdown.
		this.pool = Executors.newFixedThreadPool(this.poolSize, daemon("comet"));
		this.monitor = Executors.newSingleThreadScheduledExecutor(daemon("comet-timeout"));
		// The check repeats 100 ms after each run ends, so a deadline may be noticed up to about
		// 100 ms late, plus the run time.
		this.monitor.scheduleWithFixedDelay(new Runnable() {
			/** タイムアウトを監視. **/
			public void run() {
				checkTimeout();
			}
		}, 100L, 100L, TimeUnit.MILLISECONDS);
	}

	// デーモンスレッドを作成するファクトリ.
	private static final ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			/** デーモンスレッドを作成. **/
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	// [server] comet-timeout(秒)を取得.
	private static final long getConfigTimeout() {
		long ret = -1L;
		IniFile conf = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
		if (conf != null) {
			ret = ConvIniParam.getLong(conf.get("server", "comet-timeout", 0));
		}
		// A value at or below zero, including the -1 used when no configuration is registered,
		// falls back to 30 seconds. For example, comet-timeout=5 gives 5000 ms.
		return ((ret <= 0L) ? DEFAULT_TIMEOUT : ret) * 1000L;
	}

	/**
	 * プールサイズを取得.
	 *
	 * @return int プールサイズが返されます.
	 */
	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * Cometリクエストを待機登録.
	 *
	 * @param request
	 *            対象のリクエストを設定します.
	 */
	public void cometRequest(HttpdRequest request) {
		// A missing groupId maps to the empty string and names are trimmed, so " a " and "a" share
		// a group.
		String groupId = getGroupId(request.getQuery().getParam(GROUP_ID));
		synchronized (groups) {
			List<CometElement> list = groups.get(groupId);
			if (list == null) {
				list = new ArrayList<CometElement>();
				groups.put(groupId, list);
			}
			// The deadline is absolute: the registration time plus the timeout in milliseconds.
			list.add(new CometElement(request, System.currentTimeMillis() + timeout));
		}
	}

	/**
	 * 指定グループの待機リクエストに対して、Cometスクリプトを実行.
	 *
	 * @param groupId
	 *            対象のグループIDを設定します.
	 */
	public void trigger(String groupId) {
		List<CometElement> list;
		synchronized (groups) {
			// The whole list is taken under the lock, so requests registered after this point wait
			// for the next trigger. The scripts run outside the lock.
			list = groups.remove(getGroupId(groupId));
		}
		if (list != null) {
			for (CometElement em : list) {
				pool.execute(executionTask(em.request, true));
			}
		}
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// The monitor stops first so it queues no new timeout tasks. Waiting requests get no
		// response; their connections are destroyed, and each failure is ignored so every
		// connection is still tried.
		monitor.shutdownNow();
		pool.shutdownNow();
		synchronized (groups) {
			for (List<CometElement> list : groups.values()) {
				for (CometElement em : list) {
					try {
						em.request.getConnectionInfo().destroy();
					} catch (Exception e) {
					}
				}
			}
			groups.clear();
		}
	}

	// タイムアウトしたリクエストには空の内容を返す.
	private void checkTimeout() {
		long now = System.currentTimeMillis();
		List<HttpdRequest> out = new ArrayList<HttpdRequest>();
		synchronized (groups) {
			Iterator<List<CometElement>> it = groups.values().iterator();
			while (it.hasNext()) {
				List<CometElement> list = it.next();
				// Iterating backwards keeps remove(i) from shifting elements not yet visited.
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).timeout <= now) {
						out.add(list.remove(i).request);
					}
				}
				// Empty lists are dropped so groups whose requests have all expired do not stay in
				// the map.
				if (list.isEmpty()) {
					it.remove();
				}
			}
		}
		// Tasks are submitted after the lock is released, so sending does not block registration
		// or triggers.
		for (HttpdRequest req : out) {
			pool.execute(executionTask(req, false));
		}
	}

	// プールで実行する処理.
	private static final Runnable executionTask(final HttpdRequest request, final boolean script) {
		return new Runnable() {
			/** Cometスクリプトを実行して返信. **/
			public void run() {
				execution(request, script);
			}
		};
	}

	/**
	 * Cometスクリプトを実行して返信.
	 *
	 * @param request
	 *            対象のリクエストを設定します.
	 * @param script
	 *            [false]の場合、タイムアウトとして空の内容を返信します.
	 */
	private static final void execution(HttpdRequest request, boolean script) {
		HttpdResponse response = new HttpdResponseImpl();
		try {
			response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
			// A timed-out request skips the script and gets only the created response, with an
			// empty body.
			if (script) {
				response.setCookieSession(request);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("_$script$request", request);
				params.put("_$script$response", response);
				// The request and response reach the script under fixed parameter names. The
				// script path is the trimmed URL path with ScriptManager.SCRIPT_PLUS appended.
				TargetScript.executionScript(ScriptManager.trimScriptPath(request.getUrlPath()) + ScriptManager.SCRIPT_PLUS,
						request, params);
			}
			response.flushAndClose();
		} catch (Exception e) {
			// HttpdStateException supplies its own status and message. BaseScriptException keeps
			// 500 but reports the script's message, two <BR> tags and its location info. Anything
			// else is 500 with the exception's message.
			int state = 500;
			String msg = e.getMessage();
			if (e instanceof HttpdStateException) {
				state = ((HttpdStateException) e).getState();
				msg = ((HttpdStateException) e).getErrorMessage();
			} else if (e instanceof BaseScriptException) {
				String info = ((BaseScriptException) e).getErrorScriptInfo();
				msg = ((BaseScriptException) e).getScriptException().getMessage() + "<BR><BR>" + (info == null ? "" : info);
			}
			LOG.error("## comet error(url:" + request.getUrlPath() + ")", e);
			try {
				// The error page goes to a new response object. If that also fails, the connection
				// is destroyed as a last step.
				WriteError.output(request, new HttpdResponseImpl(), null, state, msg);
			} catch (Exception ee) {
				try {
					request.getConnectionInfo().destroy();
				} catch (Exception eee) {
				}
			}
		}
	}

	// グループIDを取得.
	private static final String getGroupId(String groupId) {
		return (groupId == null) ? "" : groupId.trim();
	}

	/**
	 * 待機要素.
	 */
	private static final class CometElement {
		/** リクエスト. **/
		final HttpdRequest request;

		/** タイムアウト時間. **/
		final long timeout;

		/**
		 * The deadline is an absolute time in milliseconds, compared directly with the current
		 * time by checkTimeout.
		 */
		CometElement(HttpdRequest request, long timeout) {
			this.request = request;
			this.timeout = timeout;
		}
	}
}
