/*
 * Provides a spin lock per name: lock keeps adding the name to a concurrent set, sleeping 1 ms
 * between tries, and unlock removes it. Null or empty names skip locking, and a second lock on the
 * same name by the same thread waits forever.
 */
package org.seltanex.session.engine;

import java.util.concurrent.ConcurrentSkipListSet;

// スレッド制御情報.
class SessionIdLock {
	private static final long SLEEP_TIME = 1L;
	private final ConcurrentSkipListSet<String> manager = new ConcurrentSkipListSet<String>();

	public SessionIdLock() {
	}

	public void lock(String name) throws InterruptedException {
		if (name != null && name.length() > 0) {
			for (;;) {
				// addは原子的に登録し、未登録だった場合のみtrueを返す.
				if (manager.add(name)) {
					break;
				}
				// An interrupt during the sleep propagates as InterruptedException, and the name
				// stays unregistered.
				Thread.sleep(SLEEP_TIME);
			}
		}
	}

	public void unlock(String name) {
		if (name != null && name.length() > 0) {
			manager.remove(name);
		}
	}
}
