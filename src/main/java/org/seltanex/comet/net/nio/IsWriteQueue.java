package org.seltanex.comet.net.nio;

/**
 * 書き込み待ちキュー(ワーカーから受信スレッドへ).
 */
public class IsWriteQueue extends IsReadQueue {
}
