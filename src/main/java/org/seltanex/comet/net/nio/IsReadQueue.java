package org.seltanex.comet.net.nio;

import java.util.LinkedList;

/**
 * 受信登録待ちキュー(accept側から受信スレッドへ).
 * 
 * IsWriteQueue, ReceiveLinkQueueの元となるキューです.
 */
public class IsReadQueue {

	/** キュー. **/
	protected final LinkedList<NioElement> queue = new LinkedList<NioElement>();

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
				// 待機中の取得を起こす.
				queue.notify();
			}
		}
	}

	/**
	 * 取得.
	 * 
	 * @return NioElement 存在しない場合はnullが返されます.
	 */
	public NioElement getQueue() {
		synchronized (queue) {
			return queue.poll();
		}
	}
}
