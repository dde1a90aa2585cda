/*
 * A background LoopThread that walks the shared cache map. It drops entries whose file is gone or
 * whose expiry deadline has passed, and reloads entries whose file's last-modified time changed.
 */
package org.seltanex.comet.httpd.engine;

import java.util.Iterator;
import java.util.Map;

import org.seltanex.util.FileUtil;
import org.seltanex.util.thread.LoopThread;

/**
 * publicキャッシュチェック.
 */
class PublicCacheChildThread extends LoopThread {

	/**
	 * マネージャ.
	 */
	private Map<String, PublicCacheChild> manager = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param manager
	 * @throws Exception
	 */
	public PublicCacheChildThread(final Map<String, PublicCacheChild> manager) 
		throws Exception {
		// manager is assigned before startThread, so the first pass already has the map.
		this.manager = manager;
		// スレッド起動.
		super.startThread();
	}
	
	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		destroy();
	}
	/**
	 * 廃棄.
	 */
	public void destroy() {
		super.stopThread();
	}

	/**
	 * クリア.
	 */
	@Override
	protected void clear() {
		manager = null;
	}

	/**
	 * キャッシュ内容を監視.
	 */
	@Override
	protected boolean execution() throws Exception {
		Iterator<String> itr = manager.keySet().iterator();
		String key;
		byte[] bin;
		PublicCacheChild ch;
		long time = -1L;
		// Sleeps 100 ms per entry to spread file checks out, and ends the pass early once the
		// thread is asked to stop.
		while(itr.hasNext() && !super.isStop()) {
			Thread.sleep(100L);
			key = itr.next();
			if((ch = manager.get(key)) == null) {
				continue;
			}
			time = -1L;
			// 存在しない場合はキャッシュ削除.
			if(!FileUtil.isFileExists(ch.getPath())) {
				// Removing through the key-set iterator removes the entry from the concurrent map
				// itself.
				itr.remove();
				continue;
			}
			// キャッシュ時間を過ぎた場合はキャッシュ削除.
			else if(ch.getUpdateTime() <= System.currentTimeMillis()) {
				itr.remove();
				continue;
			}
			// 最終更新日が異なっている場合はキャッシュ化.
			else if((time = FileUtil.getLastTime(
				ch.getPath())) != ch.getLastUpdateTime()) {
				// Any difference in time, older or newer, reloads the whole file and replaces both
				// bytes and time.
				bin = FileUtil.getFile(ch.getPath());
				ch.set(bin, time);
			}
		}
		return false;
	}
}
