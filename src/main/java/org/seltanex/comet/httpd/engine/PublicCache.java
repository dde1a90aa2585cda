/*
 * Holds the process-wide cache of public file contents keyed by path. The ConcurrentHashMap is
 * shared with a PublicCacheChildThread, which starts when the singleton is created and later
 * evicts or reloads entries. A lookup loads a file into the cache on its first request and extends
 * the entry's expiry on each later hit.
 */
package org.seltanex.comet.httpd.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.util.FileUtil;

/**
 * Publicキャッシュ用.
 */
class PublicCache {
	private static final Log LOG = LogFactory.getLog(PublicCache.class);

	/** インスタンス. **/
	private static final PublicCache SNGL = new PublicCache();

	/** マネージャ. **/
	private Map<String, PublicCacheChild> manager = null;

	/** 監視情報. **/
	private PublicCacheChildThread thread = null;

	/**
	 * コンストラクタ.
	 */
	private PublicCache() {
		// Failures are logged and swallowed so the singleton is still created; manager or thread
		// may then remain null.
		try {
			// キャッシュマネージャを生成.
			manager = new ConcurrentHashMap<String, PublicCacheChild>();
			// スレッド化.
			thread = new PublicCacheChildThread(manager);

		} catch(Exception e) {
			// 例外が発生しても後続で何とかなる可能性があるので、
			// 基本処理継続する.
			LOG.error("error", e);
		}
	}

	/**
	 * インスタンス取得.
	 * 
	 * @return
	 */
	public final static PublicCache getInstance() {
		return SNGL;
	}

	/**
	 * データを取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public byte[] getData(final String path) throws Exception {
		PublicCacheChild ch = get(path);
		if(ch == null) {
			return null;
		}
		return ch.getData();
	}

	/**
	 * 最終更新日を取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public long getLastTime(final String path) throws Exception {
		PublicCacheChild ch = get(path);
		if(ch == null) {
			return -1L;
		}
		return ch.getLastUpdateTime();
	}

	/**
	 * 情報を取得.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private PublicCacheChild get(String path) throws Exception {
		// Keys are trimmed, so " a.js" and "a.js" share one entry. A null or blank path throws
		// IllegalArgumentException.
		if(path == null || (path=path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		PublicCacheChild ret = null;
		
		if((ret = manager.get(path)) == null) {
			
			// 存在しない場合はnull.
			if(!FileUtil.isFileExists(path)) {
				
			}
			// 読み込み権限がない場合はエラー.
			else if(!FileUtil.isRead(path)) {
				// A missing file yields null and is not cached; an existing but unreadable one
				// raises HttpdStateException 403 to the caller.
				throw new HttpdStateException(403, "指定パス[" + path + "]は読み込み権限がありません");
			}
			// キャッシュ.
			else {
				ret = new PublicCacheChild(path
					, FileUtil.getFile(path), FileUtil.getLastTime(path));
				if(LOG.isDebugEnabled()) {
					LOG.debug("## 指定ファイル[" + path + "]をキャッシュしました");
				}
				manager.put(path, ret);
			}
		}
		// キャッシュがある.
		else {
			// A hit moves the expiry to 15 minutes from now; the contents themselves are refreshed
			// only by the watcher thread.
			ret.update();
		}
		return ret;
	}

	/**
	 * 利用中かチェック.
	 * 
	 * @return
	 */
	public boolean isUse() {
		return !thread.isStop();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if(thread != null) {
			thread.destroy();
		}
	}

}
