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
		setting(o);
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
		setting(o);
	}
	
	/**
	 * 設定内容を文字列で取得.
	 * 
	 * @return String 取得された内容が返される.
	 */
	@Override
	public String toString() {
		// An empty holder yields "null".
		return ((Object) get()) + "";
	}
	
	/**
	 * Object設定.
	 * 
	 * @param o
	 *            対象のオブジェクトを設定.
	 */
	private void setting(T o) {
		// 更新が成功するまで繰り返す.
		boolean cmp;
		T n;
		// The loop repeats only if another thread replaced the value between the read and
		// compareAndSet. On exit o is stored and the last writer wins.
		do {
			n = ato.get();
			cmp = ato.compareAndSet(n, o);
		} while (cmp == false);
	}
}
