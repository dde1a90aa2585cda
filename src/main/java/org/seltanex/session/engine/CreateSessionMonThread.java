/*
 * Background loop that drops IDs from the pending-creation map once their recorded time is at
 * least timeout milliseconds old. CreateSession builds it with its own map and a 30-second
 * timeout, and the constructor starts the thread immediately.
 */
package org.seltanex.session.engine;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * セッション生成監視.
 * 
 * 
 */
class CreateSessionMonThread extends LoopThread {
	// ログ.
	private static final Log LOG = LogFactory
			.getLog(CreateSessionMonThread.class);

	// セッションキャッシュの保持タイムアウト時間.
	private long timeout = -1L;

	// キャッシュ情報.
	private Map<String, Long> map = null;

	/**
	 * コンストラクタ.
	 */
	private CreateSessionMonThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param map
	 * @param timeout
	 * @throws Exception
	 */
	public CreateSessionMonThread(Map<String, Long> map, long timeout)
			throws Exception {
		this.map = map;
		this.timeout = timeout;
		startThread();
	}

	/**
	 * スレッド破棄.
	 */
	@Override
	protected void clear() {
		map = null;
	}

	/**
	 * super用の実行処理.
	 */
	@Override
	protected boolean execution() throws Exception {
		// An empty map costs a 500 ms idle wait before the next pass.
		if (map.size() <= 0) {
			Thread.sleep(500L);
			return false;
		}

		// One pass costs a single 50 ms pause and removes every expired key.
		Thread.sleep(50L);
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Long time = map.get(key);
			// An entry recorded at 1000 with timeout 30000 is removed on the first pass at or
			// after 31000.
			if (time + this.timeout <= System.currentTimeMillis()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("## 生成セッション管理から[")
							.append(key).append("]を削除").toString());
				}
				keys.remove();
			}
		}
		return false;
	}
}
