/*
 * Gives a view over a shared MDbm: close drops only this view's reference, and put is refused once
 * this view is closed or the shared store stops being in use.
 */
package org.seltanex.dbm;

/**
 * 共有MDbmを利用するトランザクション用MDbm.
 * 
 * closeしても共有MDbmはクローズされず、このオブジェクトのみ使用不可となります.
 */
class MDbmTransaction implements MDbm {

	/** 共有MDbm. **/
	private MDbm mdbm = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param mdbm
	 *            共有MDbmを設定します.
	 */
	MDbmTransaction(MDbm mdbm) {
		this.mdbm = mdbm;
	}

	/** 要素を設定. **/
	@Override
	public void put(byte[] key, byte[] value) throws Exception {
		if (!isUse()) {
			throw new IllegalStateException("既にクローズされています");
		}
		mdbm.put(key, value);
	}

	/** クローズ. **/
	@Override
	public void close() throws Exception {
		mdbm = null;
	}

	/** 使用チェック. **/
	@Override
	public boolean isUse() {
		// Reading the field once means a close on another thread cannot null it between the check
		// and the call.
		MDbm m = mdbm;
		return m != null && m.isUse();
	}
}
