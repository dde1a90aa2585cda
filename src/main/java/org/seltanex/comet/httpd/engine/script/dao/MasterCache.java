/*
 * Stores named values in a concurrent map and, at construction, hands that same map and a clamped
 * lifetime in milliseconds to a MasterCacheMonitor. Keys are trimmed on every call except
 * containsKey, and null or blank keys are ignored. Values stored with putByCache are wrapped in a
 * MasterCacheChild, which clearCache can empty while keeping the key. destroy stops the monitor
 * and then empties the map.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * マスタ用キャッシュ.
 */
public class MasterCache {

	/**
	 * デフォルト破棄時間をセット.
	 */
	private static final long DEF_DESTROY_TIME = (1000L * 60L * 5L);

	/**
	 * マスターの破棄最小時間.
	 */
	private static final long MIN_DESTROY_TIME = 30000L;

	/**
	 * マスターの破棄最大時間.
	 */
	private static final long MAX_DESTROY_TIME = (1000L * 60L * 60L * 24L * 31L);

	/**
	 * キャッシュ.
	 */
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	/**
	 * マスタキャッシュモニター
	 */
	private MasterCacheMonitor mon = null;

	/**
	 * コンストラクタ.
	 *
	 */
	public MasterCache() throws Exception {
		// The default is 300000 ms (5 minutes), which the clamp below leaves unchanged.
		this(DEF_DESTROY_TIME);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param destroyTime
	 *            破棄時間をセット.
	 */
	public MasterCache(long destroyTime) throws Exception {
		// Any negative time means the maximum of 31 days (2678400000 ms). Zero, or any value up to
		// 30000 such as 10000, becomes 30000. Anything at or above the maximum is cut to it.
		if (destroyTime <= -1L) {
			destroyTime = MAX_DESTROY_TIME;
		} else if (destroyTime <= MIN_DESTROY_TIME) {
			destroyTime = MIN_DESTROY_TIME;
		} else if (destroyTime >= MAX_DESTROY_TIME) {
			destroyTime = MAX_DESTROY_TIME;
		}
		// The monitor gets this very map, so both objects see the same entries.
		mon = new MasterCacheMonitor(cache, destroyTime);
	}

	/**
	 * GCリセット.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (mon != null) {
			mon.destroy();
		}
		if (cache != null) {
			cache.clear();
		}
		// With the monitor reference dropped, a second destroy call only clears the map again.
		mon = null;
	}

	/**
	 * キャッシュクリア.
	 */
	public void clear() {
		cache.clear();
	}

	/**
	 * キャッシュセット.
	 *
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// The key is trimmed before storing, so " a " and "a" name the same entry. Null values are
		// dropped, since ConcurrentHashMap does not accept them.
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		} else if (value == null) {
			return;
		}
		cache.put(key, value);
	}

	/**
	 * キャッシュセット.
	 *
	 * @param key
	 * @param value
	 */
	public void putByCache(String key, Object value) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		// The value is not null-checked here, because the map holds the wrapper and never the
		// value itself.
		cache.put(key, new MasterCacheChild(value));
	}

	/**
	 * キャッシュ情報を破棄.
	 *
	 * @param key
	 */
	public void clearCache(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		// Only entries stored with putByCache are emptied. Entries from put are left untouched,
		// and the key stays in the map in every case.
		Object o = cache.get(key);
		if (o instanceof MasterCacheChild) {
			((MasterCacheChild) o).clearValue();
		}
	}

	/**
	 * 指定キーのキャッシュを削除.
	 *
	 * @param key
	 */
	public void remove(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		cache.remove(key);
	}

	/**
	 * キャッシュ取得.
	 *
	 * @param key
	 * @return Object [値が無い場合null]
	 */
	public Object get(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return null;
		}
		return cache.get(key);
	}

	/**
	 * キーが存在するかチェック.
	 *
	 * @param key
	 * @return boolean [true]の場合、登録されています.
	 */
	public boolean containsKey(String key) {
		return cache.containsKey(key);
	}

	/**
	 * キャッシュ数を取得.
	 *
	 * @return
	 */
	public int size() {
		return cache.size();
	}

	/**
	 * キー情報一覧を取得.
	 *
	 * @return
	 */
	public Object[] getKeys() {
		// Returns a snapshot array of the keys present at the time of the call.
		return cache.keySet().toArray();
	}

}
