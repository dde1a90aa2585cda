/*
 * Background loop that expires values held in a shared cache map. Each pass walks the keys, and
 * for every MasterCacheChild whose last access time plus the destroy time has passed, it calls
 * clearValue. Values that are null or not a MasterCacheChild, and children whose last access time
 * is -1, are left alone.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.Iterator;
import java.util.Map;

import org.seltanex.util.thread.LoopThread;

/**
 * マスタデータ監視スレッド.
 */
class MasterCacheMonitor extends LoopThread {
	/** 処分するまでの時間(ミリ秒) **/
	private long time = -1L;
	/** キャッシュ. **/
	private Map<String, Object> cache = null;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param cache キャッシュ.
	 * @param destroyTime 処分するまでの時間[ms]を設定します.
	 * @throws Exception 例外.
	 */
	protected MasterCacheMonitor(Map<String, Object> cache, long destroyTime) throws Exception {
		super();
		this.time = destroyTime;
		this.cache = cache;
		// スレッド開始.
		startThread();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/** 処分処理. **/
	public void destroy() {
		super.stopThread();
	}
	
	/** クリア処理. **/
	@Override
	protected void clear() {
		cache = null;
		time = -1L;
	}
	
	/**
	 * 実行処理.
	 * 
	 * @return boolean [true]の場合、何か処理を行った.
	 */
	@Override
	protected boolean execution() throws Exception {
		if(cache.size() <= 0) {
			return false;
		}
		String key;
		Object o;
		MasterCacheChild ch;
		// Each entry costs a 30 ms sleep, so a pass over 100 entries takes about three seconds;
		// the walk ends early once the thread is stopped.
		for(Iterator<String> it = cache.keySet().iterator();
			it.hasNext() && super.isStop() == false;) {
			key = it.next();
			o = cache.get(key);
			if(o == null || (o instanceof MasterCacheChild) == false) {
				Thread.sleep(30L);
				continue;
			}
			ch = (MasterCacheChild)o;
			if(ch.getLastAccessTime() == -1L) {
				Thread.sleep(30L);
				continue;
			} else if(ch.getLastAccessTime() + time <= System.currentTimeMillis()) {
				ch.clearValue();
			}
			Thread.sleep(30L);
		}
		// Returns true whenever the cache was not empty at the start of the pass.
		return true;
	}
}
