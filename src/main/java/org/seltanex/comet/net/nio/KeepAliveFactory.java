/*
 * Holds one process-wide pair of keep-alive settings, starting at 3 and 100, that set can replace
 * at any time; getBean returns a new KeepAliveBean snapshot of both values on each call.
 */
package org.seltanex.comet.net.nio;

import org.seltanex.util.atomic.AtomicINT;

public class KeepAliveFactory {
	private static final int DEF_TIME = 3;
	private static final int DEF_COUNT = 100;
	
	private final AtomicINT time = new AtomicINT(-1);
	private final AtomicINT count = new AtomicINT(-1);
	
	private static final KeepAliveFactory SNGL = new KeepAliveFactory();
	
	/**
	 * インスタンス生成.
	 * 
	 * @return
	 */
	public static final KeepAliveFactory getInstance() {
		return SNGL;
	}
	
	/**
	 * コンストラクタ.
	 */
	private KeepAliveFactory() {
		time.set(DEF_TIME);
		count.set(DEF_COUNT);
	}
	
	/**
	 * キープアライブの設定.
	 * 
	 * @param time
	 * @param count
	 */
	public void set(int time, int count) {
		// The two values are stored separately, so a getBean call running between these lines can
		// pair the new time with the old count.
		this.time.set(time);
		this.count.set(count);
	}

	/**
	 * キープアライブ情報を取得.
	 * 
	 * @return
	 */
	public KeepAliveBean getBean() {
		return new KeepAliveBean(
			time.get(), count.get());
	}
}
