/*
 * Holds one session's cached elements as a list of key and byte-array pairs plus a last-access
 * time. Lookups scan the list linearly by key. Every put, keyed remove and keyed get refreshes
 * that time, so reads as well as writes keep the session from being evicted by
 * CacheSessionMonThread, which compares getLastTime with its timeout.
 */
package org.seltanex.session.engine;

import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.ReadAtomicList;

/**
 * キャッシュセッション情報.
 * 
 * 
 */
class CacheValue {

	// 最終更新日時.
	private final AtomicLONG lastMod = new AtomicLONG(-1L);

	// 要素情報.
	private final ReadAtomicList values =
			new ReadAtomicList();

	/**
	 * コンストラクタ.
	 */
	protected CacheValue() {
		// Set at construction so that a new, still-empty value already has a valid timestamp.
		lastMod.set(System.currentTimeMillis());
	}

	/**
	 * ファイナライズ.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクト廃棄.
	 * 
	 */
	public void destroy() {
		// -1 marks a destroyed value.
		lastMod.set(-1L);
		values.clear();
	}

	/**
	 * セッションキーに対するチェック処理.
	 * 
	 * @param key
	 * @return
	 */
	protected int search(final String key) {
		int n, len;
		CacheChild ch;
		// Null slots are skipped, and the returned index is a list position that shifts after any
		// remove, so it is valid only until the list next changes.
		for (n = 0, len = values.size(); n < len; n++) {
			ch = (CacheChild) values.get(n);
			if (ch == null) {
				continue;
			}
			if (key.equals(ch.getKey())) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * 最終更新日時を取得.
	 * 
	 * @return
	 */
	private long getLastMod() {
		return lastMod.get();
	}

	/**
	 * 最終更新日時を更新.
	 */
	private void updateLastMod() {
		lastMod.set(System.currentTimeMillis());
	}

	/**
	 * キーに対する要素を追加.
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, byte[] value) {
		// Null or blank keys and null or empty values are ignored silently, without touching the
		// timestamp.
		if (key == null || (key = key.trim()).length() <= 0 || value == null
				|| value.length <= 0) {
			return;
		}

		int n = search(key);
		// A new key is appended; an existing key keeps its position and only its bytes are
		// replaced.
		if (n <= -1) {
			CacheChild ch = new CacheChild(key, value);
			values.add(ch);
		} else {
			((CacheChild) values.get(n)).setValue(value);
		}
		updateLastMod();
	}

	/**
	 * キーに対する要素を削除.
	 * 
	 * @param key
	 */
	public void remove(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}

		int n = search(key);
		if (n >= 0) {
			values.remove(n);
		}
		// The timestamp is refreshed even when the key was absent.
		updateLastMod();
	}

	/**
	 * 項番に対する要素を削除.
	 * 
	 * @param no
	 */
	protected void remove(final int no) {
		// An out-of-range index returns without refreshing the timestamp.
		if (no <= -1 || no >= values.size()) {
			return;
		}
		values.remove(no);
		updateLastMod();
	}

	/**
	 * キーに対する要素を取得.
	 * 
	 * @param key
	 */
	public byte[] get(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return null;
		}

		byte[] ret = null;
		int n = search(key);
		if (n >= 0) {
			ret = ((CacheChild) values.get(n)).getValue();
		}
		// Refreshed on every lookup, including misses; containsKey below does not refresh it.
		updateLastMod();
		return ret;
	}

	/**
	 * 項番に対する要素を取得.
	 * 
	 * @param no
	 */
	protected byte[] get(final int no) {
		if (no <= -1 || no >= values.size()) {
			return null;
		}
		byte[] ret = null;
		CacheChild ch = (CacheChild) values.get(no);
		if (ch != null) {
			ret = ch.getValue();
		}
		updateLastMod();
		return ret;
	}

	/**
	 * キーが存在するかチェック.
	 * 
	 * @param key
	 */
	public boolean containsKey(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return false;
		}
		if (search(key) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * セッション数を取得.
	 * 
	 * @return
	 */
	public int size() {
		return values.size();
	}

	/**
	 * セッション最終更新日時を取得.
	 * 
	 * @return
	 */
	public long getLastTime() {
		return getLastMod();
	}
}
