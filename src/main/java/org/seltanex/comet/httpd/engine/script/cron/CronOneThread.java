/*
 * Runs one cron script by name on its own thread, named "cron-" plus that name. The shared
 * executions list holds the bean from construction until run ends, and isStop becomes true only
 * after that removal, so callers can see which jobs are running and which threads have finished.
 */
package org.seltanex.comet.httpd.engine.script.cron;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CRON 1件の実行スレッド.
 */
public class CronOneThread extends Thread {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(CronOneThread.class);

	/** 実行中リスト. **/
	private final List<CronBean> executions;

	/** 実行対象. **/
	private final CronBean bean;

	/** 終了フラグ. **/
	private volatile boolean stop = false;

	/**
	 * コンストラクタ.
	 *
	 * @param executions
	 *            実行中リストを設定します. 実行中はここに登録されます.
	 * @param bean
	 *            実行対象を設定します.
	 */
	public CronOneThread(List<CronBean> executions, CronBean bean) {
		super("cron-" + bean.getName());
		this.executions = executions;
		this.bean = bean;
		// The bean is listed as soon as the thread object exists, before start is called.
		executions.add(bean);
	}

	/** 実行. **/
	@Override
	public void run() {
		try {
			LOG.info("## cron(" + bean.getName() + ") - 開始");
			CronScript.execution(bean.getName());
			LOG.info("## cron(" + bean.getName() + ") - 終了");
		} catch (Throwable e) {
			// Catching Throwable means a failing script is only logged and the cleanup still runs.
			LOG.error("## cron(" + bean.getName() + ") - エラー", e);
		} finally {
			executions.remove(bean);
			stop = true;
		}
	}

	/**
	 * 終了しているかチェック.
	 *
	 * @return boolean [true]の場合、終了しています.
	 */
	public boolean isStop() {
		return stop;
	}
}
