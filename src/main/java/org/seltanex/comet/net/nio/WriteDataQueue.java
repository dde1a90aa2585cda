/*
 * A lock-guarded FIFO of ByteBuffer packets: append adds at the tail, appendHead at the front, and
 * getQueue removes from the front. All queue and flag access holds the private sync lock. destroy
 * empties the queue and clears the in-use flag that isUse reports, while reset only empties it.
 */
package org.seltanex.comet.net.nio;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * 書き込みデータバッファ.
 *
 */
public class WriteDataQueue {
    // 送信データキュー.
    private final LinkedList<ByteBuffer> queue = new LinkedList<ByteBuffer>();

    // 使用中フラグ.
    private boolean useConnectFlag = true;

    // 同期用オブジェクト.
    private final Object sync = new Object();

    /**
     * コンストラクタ.
     *
     */
    protected WriteDataQueue() {
    }

    @Override
    protected void finalize() throws Exception {
        // オブジェクト破棄.
        destroy();
    }

    /**
     * オブジェクト破棄.
     *
     */
    public void destroy() {
        synchronized (sync) {
            // バッファクリア.
            queue.clear();
            // No code here sets this back to true, so isUse stays false after destroy.
            useConnectFlag = false;
        }
    }

    /**
     * リセット.
     *
     */
    public void reset() {
        synchronized (sync) {
            queue.clear();
        }
    }

    /**
     * 送信キューにヘッドで送信パケットを追加.
     *
     * @param packet
     */
    public void appendHead(final ByteBuffer packet) {
        // Null packets are dropped, so the queue never holds null and a null from getQueue means
        // it was empty.
        if (packet != null) {
            synchronized (sync) {
                queue.addFirst(packet);
            }
        }
    }

    /**
     * 送信キューに送信パケットを追加.
     *
     * @param packet
     */
    public void append(final ByteBuffer packet) {
        if (packet != null) {
            synchronized (sync) {
                queue.add(packet);
            }
        }
    }

    /**
     * 送信キューからデータ取得.
     *
     * @return
     */
    public ByteBuffer getQueue() {
        ByteBuffer ret = null;
        synchronized (sync) {
            // Checking the size first keeps removeFirst from throwing on an empty list.
            if (queue.size() > 0) {
                ret = queue.removeFirst();
            }
        }
        return ret;
    }

    /**
     * 内部キューサイズを取得.
     *
     * @return
     */
    public int size() {
        int ret = 0;
        synchronized (sync) {
            // The count is a snapshot that other threads may change once the lock is released.
            ret = queue.size();
        }
        return ret;
    }

    /**
     * 使用中かチェック.
     *
     * @return
     */
    public boolean isUse() {
        synchronized (sync) {
            return useConnectFlag;
        }
    }
}
