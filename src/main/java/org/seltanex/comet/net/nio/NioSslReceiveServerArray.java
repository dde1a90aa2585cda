package org.seltanex.comet.net.nio;

import org.seltanex.util.atomic.AtomicINT;

/**
 * 複数のスレッドを繋いだ受信処理.
 */
class NioSslReceiveServerArray {
	// 最小サイズ.
	private static final int MIN_SIZE = 1;
	
	// 受信処理を行うスレッド群.
	private NioSslReceiveServer[] recvs = null;
	
	// サイズ.
	private int size = 0;
	
	// シーケンス.
	private final AtomicINT seq = new AtomicINT(0);
	
	/** コンストラクタ. */
	@SuppressWarnings("unused")
	private NioSslReceiveServerArray() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param queue   nullの場合は、IllegalArgumentExceptionが発生します.
	 * @param size 1以下の場合は、1で初期化されます.
	 * @exception Exception IOエラーです.
	 */
	public NioSslReceiveServerArray(ReceiveLinkQueue queue, int size)
		throws Exception {
		
		if(queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// サイズを取得.
		if (size <= MIN_SIZE) {
			// A size of 0 or below becomes 1, so the index lookup in setElement always has a
			// server to use.
			size = MIN_SIZE;
		}
		
		// 各スレッドを生成.
		NioSslReceiveServer[] rv = new NioSslReceiveServer[size];
		for(int i = 0; i < size; i ++) {
			// All SSL receive servers share one queue.
			rv[i] = new NioSslReceiveServer(queue);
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
	 * 
	 */
	public void destroy() {
		// No null check is needed because the constructor fills every slot or throws.
		int len = recvs.length;
		for(int i = 0; i < len; i ++) {
			recvs[i].destroy();
		}
	}
	
	/**
	 * 受信設定.
	 * 
	 * @param element
	 * @throws Exception
	 */
	public void setElement(NioElement element)
		throws Exception {
		
		if(element == null) {
			return;
		}
		
		// 登録先NioSslReceiveServerを決定.
		int no = seq.get();
		// An index at or above size resets to 0, which keeps it within 0 to size-1.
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
