package org.seltanex.util.thread;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ループスレッド.
 * execution()を停止されるまで繰り返し、終了時にclear()を呼び出す.
 */
public abstract class LoopThread extends Thread {
	private static final Log LOG = LogFactory.getLog(LoopThread.class);

	/** 何も処理しなかった場合の待機時間(ミリ秒). **/
	private static final long WAIT = 50L;

	/** 停止フラグ. **/
	private final AtomicBoolean stop = new AtomicBoolean(false);

	/**
	 * コンストラクタ.
	 */
	protected LoopThread() {
		super.setDaemon(true);
	}

	/**
	 * スレッド開始.
	 *
	 * @throws Exception 例外.
	 */
	public void startThread() throws Exception {
		super.start();
	}

	/**
	 * スレッド停止.
	 * 別スレッドから呼ばれた場合は、clear()も呼び出して
	 * 待機中のIO(selector等)を閉じる.
	 */
	public void stopThread() {
		if (stop.getAndSet(true)) {
			return;
		}
		super.interrupt();
		if (Thread.currentThread() != this) {
			clear();
		}
	}

	/**
	 * 停止しているか.
	 *
	 * @return boolean [true]の場合、停止しています.
	 */
	public boolean isStop() {
		return stop.get();
	}

	/** 停止されるまで実行処理を繰り返す. **/
	@Override
	public final void run() {
		while (!stop.get()) {
			try {
				// 何も処理しなかった場合は少し待機.
				if (!execution()) {
					Thread.sleep(WAIT);
				}
			} catch (Throwable t) {
				// 停止による例外は通知しない.
				if (!stop.get()) {
					toException(t);
				}
			}
		}
		clear();
	}

	/**
	 * クリア処理.
	 */
	protected abstract void clear();

	/**
	 * 実行処理.
	 *
	 * @return boolean [true]の場合、何か処理を行った.
	 * @throws Exception 例外.
	 */
	protected abstract boolean execution() throws Exception;

	/**
	 * 例外処理.
	 *
	 * @param t
	 *            発生した例外.
	 */
	protected void toException(final Throwable t) {
		LOG.warn("error", t);
	}
}
