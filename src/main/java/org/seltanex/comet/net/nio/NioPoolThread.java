/*
 * Worker loop for received connections. Each execution call waits on the shared ReceiveLinkQueue
 * and marks itself active while it handles one element. It parses a request with NetReadHttpd and
 * passes it to the callback with a sequence value and a new response. The ConnectionInfoImpl
 * attached to an element is created on its first request and reused later, so the remaining
 * keep-alive count carries across requests. A parse failure gets a 400 reply and a close. A
 * recyclable connection with buffered data is queued again.
 */
package org.seltanex.comet.net.nio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.net.HttpReceiveCallback;
import org.seltanex.comet.net.HttpdRequestImpl;
import org.seltanex.comet.net.HttpdResponseImpl;
import org.seltanex.util.SequenceSync;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.thread.LoopThread;

/**
 * 受信データを処理するワーカースレッド.
 * 
 * 実行キューから要素を取得し、リクエストを解析してコールバックを呼び出します.
 * 処理後、キープアライブで再利用できる要素は次の受信を待ちます.
 */
class NioPoolThread extends LoopThread {

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(NioPoolThread.class);

	/** キュー待機時間. **/
	private static final long WAIT = 1000L;

	/** コールバック. **/
	private HttpReceiveCallback call = null;

	/** 実行キュー. **/
	private ReceiveLinkQueue queue = null;

	/** アクティブ数. **/
	private AtomicINT activeLength = null;

	/** 実行シーケンス. **/
	private SequenceSync seq = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param call
	 *            コールバックを設定します.
	 * @param queue
	 *            実行キューを設定します.
	 * @param activeLength
	 *            アクティブ数を設定します.
	 * @param seq
	 *            実行シーケンスを設定します.
	 * @param no
	 *            スレッド番号を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NioPoolThread(HttpReceiveCallback call, ReceiveLinkQueue queue,
			AtomicINT activeLength, SequenceSync seq, int no) throws Exception {
		this.call = call;
		this.queue = queue;
		this.activeLength = activeLength;
		this.seq = seq;
		super.setName("NioPoolThread-" + no);
		// The thread starts inside the constructor, so every field is assigned before it.
		super.startThread();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		super.stopThread();
	}

	/** クリア処理. **/
	@Override
	protected void clear() {
	}

	/**
	 * 実行処理.
	 * 
	 * @return boolean 常に[true]が返されます.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected boolean execution() throws Exception {
		NioElement em = queue.getQueue(WAIT);
		if (em == null) {
			// キューで待機済みのため、続けて待機はしない.
			return true;
		}
		// The finally block lowers the active count even when processing throws.
		activeLength.inc();
		try {
			executionElement(em);
		} finally {
			activeLength.remove(1);
		}
		return true;
	}

	/**
	 * 例外処理.
	 * 
	 * @param e
	 *            発生した例外を設定します.
	 */
	@Override
	protected void toException(Throwable e) {
		LOG.warn("error", e);
	}

	/**
	 * 1リクエストの処理.
	 */
	private void executionElement(NioElement em) throws Exception {
		// Skips elements that were released while they waited in the queue.
		if (!em.isUse()) {
			return;
		}
		ConnectionInfoImpl conn;
		// 切断で破棄される場合があるため1回だけ取得.
		Object o = em.getObject();
		// A new info reads its keep-alive time and count from KeepAliveFactory.
		if (o instanceof ConnectionInfoImpl) {
			conn = (ConnectionInfoImpl) o;
		} else {
			conn = new ConnectionInfoImpl(em);
			em.setObject(conn);
		}
		// 前回のレスポンス送信済みの送信バッファを初期化.
		SendBuffer sb = em.getSendBuffer();
		// The buffer is reset only when it is marked last and empty, so unsent bytes of a previous
		// response are kept.
		if (sb.isLast() && sb.length() <= 0) {
			sb.reset();
		}

		// リクエスト解析.
		HttpdRequestImpl req = new HttpdRequestImpl();
		req.create();
		InputStream in = null;
		try {
			// 処理待ちの間に切断された場合も不正なリクエストとして破棄.
			in = conn.getInputStream();
			NetReadHttpd.read(req, in);
		} catch (IOException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("bad request", e);
			}
			badRequest(conn);
			return;
		} finally {
			// 読み込み済みデータを破棄.
			if (in != null) {
				in.close();
			}
		}
		req.setConnectionInfo(conn);
		// Each parsed request uses up one keep-alive use. For example, with a count of 2 the
		// second request brings it to 0 and recyclingConnection turns false.
		conn.countDown();

		// 実行.
		call.execution(conn, seq.get(), req, new HttpdResponseImpl());

		// キープアライブの場合は、次のリクエストを待つ.
		if (conn.recyclingConnection()) {
			// Buffered bytes that are already waiting are requeued at once. The execution flag is
			// set before the append so the element is marked as in progress.
			em.setExecutionFlag(false);
			if (em.isReceiveBuffer() && !em.isExecutionFlag()) {
				em.setExecutionFlag(true);
				queue.append(em);
			}
		}
	}

	/**
	 * 不正なリクエストの場合は400を返して切断.
	 */
	private static void badRequest(ConnectionInfoImpl conn) {
		try {
			// Errors while writing the 400 reply are ignored, because the connection is destroyed
			// either way.
			if (conn.isUse()) {
				NetWriteHttpd out = new NetWriteHttpd();
				out.create(conn, "/", 400, "1.0");
				out.baseHeader();
				out.pushHeader("Content-Length", "0");
				out.getOutputStream();
				out.close();
			}
		} catch (Exception e) {
		}
		// While the key is valid, destroy marks the send buffer last so queued output is flushed
		// before the close. Otherwise it closes the element at once.
		conn.destroy();
	}
}
