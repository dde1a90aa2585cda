package org.seltanex.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 実行シーケンス.
 */
public class SequenceSync {

	/** シーケンス. **/
	private final AtomicInteger seq = new AtomicInteger(0);

	/**
	 * 次のシーケンス番号を取得(0以上、最大値の次は0).
	 *
	 * @return int シーケンス番号.
	 */
	public int get() {
		return seq.getAndIncrement() & Integer.MAX_VALUE;
	}
}
