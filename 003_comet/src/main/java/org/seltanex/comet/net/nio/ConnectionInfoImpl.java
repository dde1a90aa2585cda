package org.seltanex.comet.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * NioElementを対象とした #ConnectionInfo実装.
 */
public class ConnectionInfoImpl implements ConnectionInfo {

	/** 対象要素. **/
	private final NioElement element;

	/** キープアライブタイムアウト(秒). **/
	private int timeout;

	/** キープアライブでの残り利用回数. **/
	private int count;

	/** コメット状態. **/
	private boolean cometFlag = false;

	/**
	 * コンストラクタ.
	 * 
	 * @param element
	 *            対象の要素を設定します.
	 */
	public ConnectionInfoImpl(NioElement element) {
		KeepAliveBean bean = KeepAliveFactory.getInstance().getBean();
		this.element = element;
		this.timeout = bean.getTime();
		this.count = bean.getCount();
	}

	/**
	 * 削除. 送信中のデータを送信し終えてから切断します.
	 */
	public void destroy() {
		SelectionKey key = element.getKey();
		if (element.isUse() && key != null && key.isValid()) {
			element.setCloseFlag(true);
			element.getSendBuffer().last();
			element.restartWrite();
		} else {
			element.destroy();
		}
	}

	/**
	 * クリア(コメット状態を解除).
	 */
	public void clear() {
		cometFlag = false;
	}

	/**
	 * コピー.
	 */
	public ConnectionInfo copy() throws Exception {
		ConnectionInfoImpl ret = new ConnectionInfoImpl(element);
		ret.timeout = timeout;
		ret.count = count;
		ret.cometFlag = cometFlag;
		return ret;
	}

	public NioElement getElement() {
		return element;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public int getCount() {
		return count;
	}

	/**
	 * 利用回数を1つ減らす.
	 */
	protected void countDown() {
		if (count > 0) {
			count--;
		}
	}

	public OutputStream getOutputStream() throws Exception {
		return new NioOutputStream().create(element);
	}

	public InputStream getInputStream() throws Exception {
		return new NioInputStream().create(element);
	}

	public InputStream getInputStream(long timeout) throws Exception {
		return new NioInputStream().create(element, timeout);
	}

	public InetAddress getInetAddress() {
		SocketChannel c = element.getChannel();
		return (c == null) ? null : c.socket().getInetAddress();
	}

	public int getPort() {
		SocketChannel c = element.getChannel();
		return (c == null) ? -1 : c.socket().getPort();
	}

	public void setCloseFlag(boolean closeFlag) {
		element.setCloseFlag(closeFlag);
	}

	/**
	 * コネクションが次のリクエストで再利用可能かチェック.
	 */
	public boolean recyclingConnection() {
		return count > 0 && !cometFlag && !element.isCloseFlag() && element.isUse();
	}

	public boolean isCloseFlag() {
		return element.isCloseFlag();
	}

	public boolean isUse() {
		return element.isUse();
	}

	public void cometOn() {
		cometFlag = true;
	}

	public boolean isComet() {
		return cometFlag;
	}
}
