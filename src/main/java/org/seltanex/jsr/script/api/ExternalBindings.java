/*
 * One shared Bindings instance whose contents are kept per thread. Every map operation goes to the
 * calling thread's own HashMap, which is created on first access, so threads that share this
 * instance never see each other's values.
 */
package org.seltanex.jsr.script.api;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/**
 * 外部バインディング.
 * 
 * API読み込み時に、Javaから渡す値をスレッド毎に保持します.
 * これをENGINE_SCOPEとして実行したスクリプトのトップレベル定義は
 * ローカルスコープ(ApiManager.getLocal())に格納され、APIマップになります.
 */
public class ExternalBindings extends AbstractMap<String, Object> implements Bindings {

	/** スレッド毎の内容. **/
	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	/** シングルトン. **/
	private static final ExternalBindings SNGL = new ExternalBindings();

	/**
	 * コンストラクタ.
	 */
	private ExternalBindings() {
	}

	/**
	 * インスタンスを取得.
	 * 
	 * @return ExternalBindings インスタンスが返されます.
	 */
	public static final ExternalBindings getInstance() {
		return SNGL;
	}

	/** 要素を設定. **/
	@Override
	public Object put(String name, Object value) {
		return VALUES.get().put(name, value);
	}

	/** 要素を取得. **/
	@Override
	public Object get(Object key) {
		return VALUES.get().get(key);
	}

	/** キーの存在チェック. **/
	@Override
	public boolean containsKey(Object key) {
		return VALUES.get().containsKey(key);
	}

	/** 要素を削除. **/
	@Override
	public Object remove(Object key) {
		return VALUES.get().remove(key);
	}

	/** クリア. **/
	@Override
	public void clear() {
		// Removes the thread's map entirely; the next access starts a fresh empty one, so pooled
		// threads do not keep old values.
		VALUES.remove();
	}

	/** 要素の一覧を取得. **/
	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		// Returns a live view of the calling thread's map only, so size and iteration inherited
		// from AbstractMap are also per thread.
		return VALUES.get().entrySet();
	}
}
