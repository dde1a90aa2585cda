package org.seltanex.dbm.engine;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * lockオブジェクト.
 */
class M2Lock {
	/** lockオブジェクト外のwaitミリ秒. **/
	private static final long SLEEP_TIME = 1L;

	/** lock管理. **/
	private final Set<Integer> manager = new ConcurrentSkipListSet<Integer>();

	/** コンストラクタ. **/
	public M2Lock() {}
	
	/**
	 * lock要求.
	 * @param code 対象のlockコードを設定します.
	 * @throws InterruptedException 例外.
	 */
	public void lock(int code)
		throws InterruptedException {
		// Locks are held per masked hash, not per key, and they are not reentrant. Locking a held
		// code again from the same thread never returns.
		Integer key = code & M2RawHash.MASK_HASH;
		while(true) {
			// 追加できた場合のみlock取得.
			if(manager.add(key)) {
				return;
			}
			// Polls every millisecond instead of waiting on a monitor.
			Thread.sleep(SLEEP_TIME);
		}
	}
	
	/**
	 * unlock要求.
	 * @param code 対象のlockコードを設定します.
	 */
	public void unlock(int code) {
		manager.remove(code & M2RawHash.MASK_HASH);
	}
}
