package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicReference;

/**
 * アトミック更新処理.
 * 
 * @param <T>
 *            このクラスのデータ内容を設定します.
 */
public class AtomicOBJECT<T> {
	
	/** アトミック処理. **/
	private final AtomicReference<T> ato = new AtomicReference<T>();
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public AtomicOBJECT() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param o
	 *            デフォルト設定するデータ.
	 */
	public AtomicOBJECT(T o) {
		ato.set(o);
	}
	
	/**
	 * 値を取得.
	 * 
	 * @return データが返される.
	 */
	public T get() {
		return ato.get();
	}
	
	/**
	 * 値を設定.
	 * 
	 * @param o
	 *            設定するデータ.
	 */
	public void set(T o) {
		ato.set(o);
	}
}
