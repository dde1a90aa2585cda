package org.seltanex.comet.net.nio;

import java.util.LinkedList;

/**
 * HTTPリクエストデータ受信後の実行キュー(受信スレッドからNioPoolThreadへ).
 */
public class ReceiveLinkQueue {

	/** キュー. **/
	private final LinkedList<NioElement> queue = new LinkedList<NioElement>();

	/**
	 * 追加.
	 * 
	 * @param element
	 *            対象の要素を設定します.
	 */
	public void append(NioElement element) {
		if (element != null) {
			synchronized (queue) {
				queue.add(element);
				queue.notify();
			}
		}
	}

	/**
	 * 取得(指定時間まで待機).
	 * 
	 * @param timeout
	 *            待機時間(ミリ秒)を設定します.
	 * @return NioElement 存在しない場合はnullが返されます.
	 * @exception InterruptedException
	 *                割り込み.
	 */
	public NioElement getQueue(long timeout) throws InterruptedException {
		synchronized (queue) {
			if (queue.isEmpty()) {
				queue.wait(timeout);
			}
			return queue.poll();
		}
	}
}
