package org.seltanex.comet.net.nio;

/**
 * キープアライブ情報.
 */
public class KeepAliveBean {

	/** タイムアウト(秒). **/
	private final int time;

	/** 1コネクションでの最大リクエスト数. **/
	private final int count;

	/**
	 * コンストラクタ.
	 * 
	 * @param time
	 *            タイムアウト(秒)を設定します.
	 * @param count
	 *            最大リクエスト数を設定します.
	 */
	public KeepAliveBean(int time, int count) {
		this.time = time;
		this.count = count;
	}

	/**
	 * タイムアウト(秒)を取得.
	 * 
	 * @return int タイムアウトが返されます.
	 */
	public int getTime() {
		return time;
	}

	/**
	 * 最大リクエスト数を取得.
	 * 
	 * @return int 最大リクエスト数が返されます.
	 */
	public int getCount() {
		return count;
	}
}
