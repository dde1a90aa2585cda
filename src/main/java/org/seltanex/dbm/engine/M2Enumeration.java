/*
 * Walks the engine's keys by passing the previous cursor back into engine.next. It caches one
 * lookahead result, so repeated hasMoreElements calls do not skip keys.
 */
package org.seltanex.dbm.engine;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * キーの列挙.
 */
class M2Enumeration implements Enumeration<byte[]> {

	/** 対象エンジン. **/
	private M2Engine engine = null;

	/** 検索情報. **/
	private M2NextKey next = null;

	/** 先読み状態(0=未読, 1=あり, -1=終端). **/
	private int state = 0;

	/**
	 * コンストラクタ.
	 * 
	 * @param engine
	 *            対象のエンジンを設定します.
	 */
	public M2Enumeration(M2Engine engine) {
		this.engine = engine;
	}

	/** 次のキーが存在するかチェック. **/
	@Override
	public boolean hasMoreElements() {
		if (state == 0) {
			try {
				next = engine.next(next);
			} catch (Exception e) {
				// A failed lookup is treated as the end of the keys, so the enumeration stops
				// without reporting the error.
				next = null;
			}
			state = (next == null) ? -1 : 1;
		}
		return state == 1;
	}

	/** 次のキーを取得. **/
	@Override
	public byte[] nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		// Resets the state so that the next check fetches the key after this one.
		state = 0;
		return next.getKey();
	}
}
