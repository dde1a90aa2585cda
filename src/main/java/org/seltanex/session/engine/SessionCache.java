/*
 * Stores sessions in MDBM under two kinds of record: one base record per session ID, and one value
 * record per session ID and child key. The base record holds a SessionChild binary with the last
 * update time and the list of child keys. A concurrent map of CacheValue per session ID serves
 * reads first: put and remove(sessionId, key) drop that entry, and get refills it from MDBM on a
 * miss. Each public operation trims the ID, checks its length against
 * PersistenceEngine.SESSION_KEY_LENGTH and holds the per-ID SessionIdLock while it touches MDBM
 * and the cache. The map, the lock and the timeouts are shared with the two monitor threads, and
 * the object counts as usable only while MDBM is open and both threads are running.
 */
package org.seltanex.session.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmOp;
import org.seltanex.util.ConvertParam;

/**
 * セッション情報のキャッシュ.
 */
class SessionCache {

	// Base-Session-Key.
	protected static final String BASE_SESSION_KEY = "@session@base:";

	// Value-Session-Key.
	protected static final String VALUE_SESSION_KEY = "@session@value:";

	/** デフォルトのキャッシュ生成時間(300秒). **/
	private static final long DEFAULT_DELETE_CACHE = 300000L;

	/** 最小キャッシュ生成時間(60秒). **/
	private static final long MIN_DELETE_CACHE = 60000L;

	/** 最大キャッシュ生成時間(1800秒). **/
	private static final long MAX_DELETE_CACHE = 1800000L;

	/** デフォルトのセッション生存時間(24時間). **/
	private static final long DEFAULT_DELETE_SESSION = 86400000L;

	/** 最小のセッション生存時間(30分). **/
	private static final long MIN_DELETE_SESSION = 1800000L;

	/** 最大のセッション生存時間(1週間). **/
	private static final long MAX_DELETE_SESSION = 604800000L;

	/**
	 * MDBMの情報.
	 */
	private MDbmOp mdbm = null;

	/**
	 * キャッシュ情報.
	 */
	private Map<String, CacheValue> cache = null;

	/**
	 * キャッシュ(メモリ)上でのセッション生存期間(ミリ秒).
	 */
	private long cacheTimeout = -1L;

	/**
	 * MDBM上でのセッション生存期間(ミリ秒).
	 */
	private long sessionTimeout = -1L;

	/**
	 * キャッシュ側のセッション監視スレッド.
	 */
	private CacheSessionMonThread cacheThread = null;

	/**
	 * MDBM側のセッション監視スレッド.
	 */
	private MDbmSessionMonThread sessionThread = null;

	/**
	 * セッションID単位のロック.
	 */
	private final SessionIdLock idLock = new SessionIdLock();

	/**
	 * プライベートコンストラクタ.
	 */
	@SuppressWarnings("unused")
	private SessionCache() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param mdbm Mdbmのインスタンス.
	 * @param cacheTimeout キャッシュセッション生存時間.
	 * @param sessionTimeout MDBMセッション生存時間.
	 */
	public SessionCache(final MDbmOp mdbm, long cacheTimeout, long sessionTimeout)
			throws Exception {
		if (mdbm == null || !mdbm.isUse()) {
			throw new IllegalArgumentException("無効なMDBMを設定しています");
		} else if (cacheTimeout <= -1L) {
			cacheTimeout = DEFAULT_DELETE_CACHE;
		} else if (cacheTimeout <= MIN_DELETE_CACHE) {
			cacheTimeout = MIN_DELETE_CACHE;
		} else if (cacheTimeout >= MAX_DELETE_CACHE) {
			cacheTimeout = MAX_DELETE_CACHE;
		}
		// The session timeout is clamped the same way: -1 becomes 86400000, 0 becomes 1800000,
		// 3600000 is kept, and 1000000000 becomes 604800000.
		if (sessionTimeout <= -1L) {
			sessionTimeout = DEFAULT_DELETE_SESSION;
		} else if (sessionTimeout <= MIN_DELETE_SESSION) {
			sessionTimeout = MIN_DELETE_SESSION;
		} else if (sessionTimeout >= MAX_DELETE_SESSION) {
			sessionTimeout = MAX_DELETE_SESSION;
		}
		this.mdbm = mdbm;
		this.cacheTimeout = cacheTimeout;
		this.sessionTimeout = sessionTimeout;
		// A concurrent map is used because both monitor threads receive this same map and lock.
		this.cache = new ConcurrentHashMap<String, CacheValue>();
		this.cacheThread = new CacheSessionMonThread(this.cache, this.idLock, this.cacheTimeout);
		this.sessionThread = new MDbmSessionMonThread(this.mdbm, this.cache, this.idLock, this.sessionTimeout);
	}

	@Override
	protected void finalize() throws Exception {
		// Lets an object that was never destroyed still stop its threads and close MDBM when it is
		// collected.
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {

		// session管理thread破棄.
		if (sessionThread != null) {
			// The threads are stopped before MDBM is closed and the cache is cleared. Nulling
			// these fields makes isUse false, so later calls throw IOException.
			sessionThread.stopThread();
		}
		sessionThread = null;

		// cache管理thread破棄.
		if (cacheThread != null) {
			cacheThread.stopThread();
		}
		cacheThread = null;

		// MDbm破棄.
		if (mdbm != null) {
			try {
				// Errors on close are swallowed, so the remaining fields are still reset.
				mdbm.seltanexDbm().close();
			} catch (Exception e) {
			}
		}
		mdbm = null;

		// Cache情報削除.
		if (cache != null) {
			cache.clear();
		}
		cache = null;

		// 各タイムアウト値をクリア.
		cacheTimeout = -1L;
		sessionTimeout = -1L;
	}

	/**
	 * 情報出力.
	 */
	public void put(String sessionId, String key, final byte[] value) throws Exception {
		// An empty or null value is rejected, as are a blank key and an ID of the wrong length.
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH || key == null
				|| (key = key.trim()).length() <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// セッションIDにlockを掛ける.
		idLock.lock(sessionId);
		try {

			// 指定セッションIDに対して、セッションが存在するか判定.
			SessionChild ch = null;
			byte[] b;
			// For the ID "abc" and the key "name", these keys become "@session@base:abc" and
			// "@session@value:abc.name".
			String skey = convertSessionKey(sessionId);
			String vKey = convertSessionValueKey(sessionId, key);
			// For a new session, the base record is written first, with the current time and one
			// child key, and then the value record.
			if (!mdbm.containsKey(skey)) {

				// 新しくセッションを生成して、セッションを登録.
				ch = new SessionChild();
				ch.getChild().add(key.getBytes("UTF8"));
				b = ch.toBinary();
				ch = null;

				// セッション情報とセッションチャイルド情報を設定.
				mdbm.put(skey, b);
				mdbm.put(vKey, value);

			} else {

				// キャッシュ上のセッション情報を切断.
				cache.remove(sessionId);

				// セッション情報を取得.
				b = (byte[]) mdbm.get(skey);
				// Because the cache entry was dropped above, the next get reads this session from
				// MDBM again.
				ch = new SessionChild(b);
				b = null;

				// セッション下位キーが存在するか判定(存在しない場合).
				if (!ch.containsKey(key)) {

					// セッションの差し替え時間を変更.
					ch.update();

					// 新しく子情報を追加.
					ch.getChild().add(key.getBytes("UTF8"));

					// セッションの更新情報を登録.
					b = ch.toBinary();
					// For a new child key, the refreshed time and the longer key list are written
					// back together as one base record.
					mdbm.put(skey, b);
					b = null;
				} else {
					// For a known child key, only the 8-byte time is rewritten in place and the
					// list stays unchanged. The value record is then overwritten.
					setSessionTime(mdbm, sessionId);
				}
				// 指定セッションキーと値情報を設定.
				mdbm.put(vKey, value);
			}
		} finally {

			// セッションIDのlockを解除.
			idLock.unlock(sessionId);
		}
	}

	/**
	 * 指定のセッションIDを削除.
	 */
	public void remove(String sessionId) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// セッションIDにlockを掛ける.
		idLock.lock(sessionId);
		// Only sessions that have a base record are removed. removeSession also drops the cache
		// entry and each value record in the list.
		try {

			// 指定セッションIDが存在してるか判別.
			if (mdbm.containsKey(convertSessionKey(sessionId))) {
				// セッション情報削除.
				removeSession(mdbm, cache, sessionId);
			}

		} finally {

			// セッションIDのlockを解除.
			idLock.unlock(sessionId);
		}
	}

	/**
	 * 指定のセッションIDと下位キーを削除.
	 */
	public void remove(String sessionId, String key) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH || key == null
				|| (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// セッションIDにlockを掛ける.
		idLock.lock(sessionId);
		try {

			// 指定セッションIDに対応する下位キーが存在してるか判別.
			String vKey = convertSessionValueKey(sessionId, key);
			// When the value record exists, the cache entry is dropped, the time refreshed and the
			// value removed. The key name stays in the base record's list, and removeSession later
			// skips it because it checks containsKey.
			if (mdbm.containsKey(vKey)) {

				// キャッシュ上のセッション情報を切断.
				cache.remove(sessionId);

				// セッションの差し替え時間を変更.
				setSessionTime(mdbm, sessionId);

				// 下位キーのセッション情報を削除.
				mdbm.remove(vKey);
			}

		} finally {

			// セッションIDのlockを解除.
			idLock.unlock(sessionId);
		}
	}

	/**
	 * 情報取得.
	 *
	 * @param sessionId セッションIDを設定します.
	 * @param key 情報キーを設定します.
	 * @return byte[] [null]の場合は存在しません.
	 */
	public byte[] get(String sessionId, String key) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH || key == null
				|| (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// 戻り情報.
		byte[] ret = null;

		// セッションIDにlockを掛ける.
		idLock.lock(sessionId);
		try {

			// キャッシュ側に情報が存在する場合.
			boolean cacheSessionFlag;
			// The flag records whether the session was cached on entry, which decides below
			// whether a new CacheValue is created.
			if (cacheSessionFlag = cache.containsKey(sessionId)) {

				// キャッシュ側の情報を取得.
				CacheValue cacheVal = cache.get(sessionId);

				// キャッシュ内の下位キー情報が存在するかチェック.
				int no = cacheVal.search(key);

				// 対象のキーが存在する場合.
				if (no >= 0) {

					// 指定セッションの更新時間を設定.
					setSessionTime(mdbm, sessionId);

					// セッションから情報を取得.
					ret = cacheVal.get(no);
				}
			}

			// 戻り情報がnull(取得できない場合).
			if (ret == null) {

				// MDBM側のセッションを取得.
				String vKey = convertSessionValueKey(sessionId, key);
				// On a cache miss, the value is read from MDBM, the session time is refreshed and
				// the value is copied into the cache for later reads.
				if (mdbm.containsKey(vKey)) {

					// 指定セッションの更新時間を設定..
					setSessionTime(mdbm, sessionId);

					// 情報を取得.
					ret = (byte[]) mdbm.get(vKey);

					// 取得が成功した場合.
					if (ret != null) {

						CacheValue cacheVal = null;

						// キャッシュ側のセッション情報が存在しない場合.
						if (!cacheSessionFlag) {

							// キャッシュ側のセッション用の情報を生成.
							cacheVal = new CacheValue();
							// The first value fetched for an uncached session creates its cache
							// entry.
							cache.put(sessionId, cacheVal);

						} else {
							// The session is already cached but lacks this key, so the key is
							// added to the existing CacheValue.
							cacheVal = cache.get(sessionId);
						}

						// キャッシュ側に対象のデータを追加.
						cacheVal.put(key, ret);
					}
				}
			}

		} finally {

			// セッションIDのlockを解除.
			idLock.unlock(sessionId);
		}

		// Returns null when neither the cache nor MDBM holds the key.
		return ret;
	}

	/**
	 * 指定セッションの最終更新時間を取得.
	 *
	 * @param sessionId セッションIDを設定.
	 * @return long ミリ秒で長値が返されます.
	 */
	public long getLastUpdateTime(String sessionId) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// 戻り情報.
		long ret = -1L;

		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// セッションIDにlockを掛ける.
		idLock.lock(sessionId);
		// Returns -1 when the session has no base record.
		try {

			// セッション更新時間を、MDBMから取得して返却.
			ret = getSessionTime(mdbm, sessionId);

		} finally {

			// セッションIDのlockを解除.
			idLock.unlock(sessionId);
		}

		return ret;
	}

	/**
	 * セッション情報が存在するかチェック.
	 *
	 * @param sessionId セッションIDを設定.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean containsKey(String sessionId) {
		if (!isUse()) {
			return false;
		} else if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH) {
			return false;
		}

		// セッションIDを設定.
		sessionId = toSessionId(sessionId);

		// セッションIDにlockを掛ける.
		boolean ret = false;

		// The lock sits inside the try, so an interrupt while waiting, or an MDBM error, yields
		// false instead of an exception.
		try {
			idLock.lock(sessionId);
			try {
				ret = mdbm.containsKey(convertSessionKey(sessionId));
			} finally {

				// セッションIDのlockを解除.
				idLock.unlock(sessionId);
			}
		} catch (Exception e) {
			return false;
		}
		return ret;
	}

	/**
	 * MDbmインスタンスを取得.
	 *
	 * @return MDbmOp
	 */
	public MDbmOp getMDbm() {
		// Returns null once the object is no longer usable.
		return isUse() ? mdbm : null;
	}

	/**
	 * SessionのDeleteTime取得.
	 *
	 * @return long
	 */
	public long getDeleteSessionTime() {
		return sessionTimeout;
	}

	/**
	 * このオブジェクトが生きているか判別.
	 *
	 * @return boolean [true]の場合、有効なオブジェクトです.
	 */
	public boolean isUse() {
		// Requires both monitor threads to be alive, so a stopped thread makes every public
		// operation refuse.
		return mdbm != null && mdbm.isUse() && cache != null && cacheThread != null && !cacheThread.isStop()
				&& sessionThread != null && !sessionThread.isStop();
	}

	/**
	 * 指定セッションの更新時間を取得.
	 *
	 * @param op Interface操作情報を設定します.
	 * @param key キー情報を設定します.
	 * @return long 更新時間が返されます.
	 */
	protected static final long getSessionTime(final MDbmOp op, String key) throws Exception {
		// Accepts either a bare session ID or a key that already has the base prefix.
		if (key == null || (key = key.trim()).length() <= 0) {
			return -1L;
		} else if (!key.startsWith(BASE_SESSION_KEY)) {
			key = convertSessionKey(key);
		}
		MDbmIO io = (MDbmIO) op.seltanexDbm();
		byte[] b = new byte[8];
		// Requests 8 bytes of the base record into b. A negative result is treated as no session
		// and gives -1.
		if (io.read(key.getBytes("UTF8"), b, 0, 0, 8) <= -1) {
			return -1L;
		}
		// SessionChild.toBinary writes lastMod as the first 8 bytes of the record, and this
		// decodes them as the update time.
		return ConvertParam.convertLong(0, b);
	}

	/**
	 * セッションを現在時間で更新.
	 *
	 * @param op Interface操作情報を設定します.
	 * @param key 対象のキーを設定します.
	 */
	protected static final void setSessionTime(final MDbmOp op, String key) throws Exception {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		} else if (!key.startsWith(BASE_SESSION_KEY)) {
			key = convertSessionKey(key);
		}
		MDbmIO io = (MDbmIO) op.seltanexDbm();
		// Writes the current time over the record's first 8 bytes without re-encoding the child
		// list. The cast above requires seltanexDbm() to be an MDbmIO.
		byte[] b = ConvertParam.convertLong(System.currentTimeMillis());
		io.write(key.getBytes("UTF8"), b, 0, 0, 8);
	}

	/**
	 * セッション情報を削除.
	 *
	 * @param op Interface操作情報を設定します.
	 * @param cache 対象のセッション情報管理を設定します.
	 * @param key 対象のセッションIDを設定します.
	 */
	protected static final void removeSession(final MDbmOp op, final Map<String, CacheValue> cache, String key)
			throws Exception {
		// Accepts an ID with or without the base prefix and strips the prefix, because the cache
		// and the value keys use the bare ID.
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		} else if (key.startsWith(BASE_SESSION_KEY)) {
			key = toSessionId(key);
		}

		// キャッシュ情報存在する場合は.
		if (cache.containsKey(key)) {
			// キャッシュ情報を削除.
			cache.remove(key);
		}

		// セッション情報を構成するキーを取得.
		String baseKey = convertSessionKey(key);

		// ベースのセッションキーが含まれている場合.
		if (op.containsKey(baseKey)) {

			// セッション情報を取得してSessionChildを構築.
			byte[] b = (byte[]) op.get(baseKey);
			// Each value record in the list is deleted if present, and the base record is deleted
			// last.
			SessionChild ch = new SessionChild(b);
			b = null;

			// 下位キー情報を削除.
			ArrayList<byte[]> lst = ch.getChild();
			int len = lst.size();
			String valKey;
			for (int i = 0; i < len; i++) {
				// Child keys are decoded as UTF-8, the same encoding put uses to store them.
				valKey = convertSessionValueKey(key, new String(lst.get(i), "UTF8"));
				// 下位キーが存在する場合は削除.
				if (op.containsKey(valKey)) {
					op.remove(valKey);
				}
			}

			// ベースのキーを削除.
			op.remove(baseKey);
		}

	}

	/**
	 * セッションIDを変換.
	 *
	 * @param name 対象のセッションIDを設定します.
	 * @return String 変換後のキーが返されます.
	 */
	protected static final String convertSessionKey(String name) {
		// For example, "abc" becomes "@session@base:abc".
		return new StringBuilder(BASE_SESSION_KEY).append(name).toString();
	}

	/**
	 * セッションKeyのベースを文字から取り出す.
	 *
	 * @param name 文字情報を設定します.
	 * @return String セッションID文字が返されます.
	 */
	protected static final String toSessionId(String name) {
		if (name.startsWith(BASE_SESSION_KEY)) {
			// For example, "@session@base:abc" gives "abc", while "abc" is returned as it is.
			return name.substring(BASE_SESSION_KEY.length());
		}
		return name;
	}

	/**
	 * 下位セッションKeyを変換.
	 *
	 * @param sessionId 対象のセッションIDを設定します.
	 * @param key 下位のキー情報を設定します.
	 * @return String 変換後のキーが返されます.
	 */
	protected static final String convertSessionValueKey(String sessionId, String key) {
		// For example, the session "abc" and the key "x" give "@session@value:abc.x".
		return VALUE_SESSION_KEY + sessionId + "." + key;
	}

}
