package org.seltanex.comet.net.nio;

/**
 * HTTPリクエストデータ受信後の実行キュー(受信スレッドからNioPoolThreadへ).
 */
public class ReceiveLinkQueue extends IsReadQueue {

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
