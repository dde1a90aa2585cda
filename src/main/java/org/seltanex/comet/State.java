/*
 * Process-wide holder, as a single shared instance, for a lifecycle state code and the time it
 * last changed. It starts as NONE with time -1 until state(int) is first called. The setter
 * accepts any int and stamps the current time, and toString maps the codes to labels, giving "不明"
 * for values with no constant.
 */
package org.seltanex.comet;

import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * 状態定義.
 */
public class State {

	/** 定義無し. **/
	public static final int NONE = -1;

	/** 起動中. **/
	public static final int START_UP = 0;

	/** 正常起動. **/
	public static final int SUCCESS = 1;

	/** 停止中. **/
	public static final int IS_SHUTDOWN = 2;

	/** 計画停止. **/
	public static final int PLAN_STOP = 3;

	// シングルトンインスタンス.
	private static final State SNGL = new State();

	/** 現在の状態. **/
	private final AtomicINT state = new AtomicINT(NONE);

	/** 状態が変化した時間. **/
	private final AtomicLONG time = new AtomicLONG(-1L);

	/**
	 * コンストラクタ.
	 */
	private State() {
	}

	/**
	 * インスタンス取得.
	 *
	 * @return
	 */
	public static final State getInstance() {
		return SNGL;
	}

	/**
	 * 状態をセット.
	 *
	 * @param state
	 */
	public void state(final int state) {
		// State and time are two separate atomic writes, so a concurrent reader may briefly see
		// the new state paired with the previous time.
		this.state.set(state);
		time.set(System.currentTimeMillis());
	}

	/**
	 * 状態を取得.
	 *
	 * @return
	 */
	public int state() {
		return state.get();
	}

	/**
	 * 状態が変化した時間を取得.
	 *
	 * @return
	 */
	public long time() {
		return time.get();
	}

	@Override
	public String toString() {
		// Reads the current state once and returns its label.
		return toString(state());
	}

	/**
	 * stateに対応するメッセージを取得.
	 *
	 * @param state
	 * @return
	 */
	public String toString(final int state) {
		// -1 has its own label, and any other value not listed here falls through to "不明".
		switch (state) {
		case START_UP:
			return "起動中";
		case SUCCESS:
			return "正常起動";
		case IS_SHUTDOWN:
			return "停止中";
		case PLAN_STOP:
			return "計画停止";
		case NONE:
			return "未定義";
		}
		return "不明";
	}
}
