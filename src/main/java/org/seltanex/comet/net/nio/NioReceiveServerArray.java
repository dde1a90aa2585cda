package org.seltanex.comet.net.nio;

import org.seltanex.util.atomic.AtomicINT;

/**
 * 複数のスレッドを繋いだ受信処理.
 */
class NioReceiveServerArray {
	// 最小サイズ.
	private static final int MIN_SIZE = 1;
	
	// 受信処理を行うスレッド群.
	private NioReceiveServer[] recvs = null;
	
	// サイズ.
	private int size = 0;
	
	// シーケンス.
	private final AtomicINT seq = new AtomicINT(0);
	
	/** コンストラクタ. */
	@SuppressWarnings("unused")
	private NioReceiveServerArray() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param queue   nullの場合は、IllegalArgumentExceptionが発生します.
	 * @param size 1以下の場合は、1で初期化されます.
	 * @exception Exception IOエラーです.
	 */
	public NioReceiveServerArray(ReceiveLinkQueue queue, int size)
		throws Exception {
		
		if(queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// サイズを取得.
		if (size <= MIN_SIZE) {
			// A size of 0 or below becomes 1, so the array always has at least one server and the
			// lookup in setElement never indexes an empty array.
			size = MIN_SIZE;
		}
		
		// 各スレッドを生成.
		NioReceiveServer[] rv = new NioReceiveServer[size];
		for(int i = 0; i < size; i ++) {
			// Every receive server gets the same queue, so received data ends up in one place
			// whichever server handled it.
			rv[i] = new NioReceiveServer(queue);
		}
		
		// 生成したものを格納.
		recvs = rv;
		
		// サイズを設定.
		this.size = size;
	}
	
	/**
	 * ファイナライズ.
	 * 
	 * @exception Exception
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄処理.
	 */
	public void destroy() {
		int len = recvs.length;
		for(int i = 0; i < len; i ++) {
			if(recvs[i] != null) {
				recvs[i].destroy();
			}
		}
	}
	
	/**
	 * 受信設定.
	 * 
	 * シーケンス順に選んだNioReceiveServerに対して、
	 * 受信要素を登録します.
	 * 
	 * @param element
	 * @throws Exception
	 */
	public void setElement(NioElement element)
		throws Exception {
		
		if(element == null) {
			return;
		}
		
		// 登録先NioReceiveServerを決定.
		int no = seq.get();
		// The index stays within 0 to size-1 because a value at or above size is reset to 0 before
		// it is used.
		if(no >= size) {
			no = 0;
			seq.set(1);
		} else {
			seq.inc();
		}
		
		// 登録.
		recvs[no].setElement(element);
	}

}
