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
	 * 
	 * @return ConnectionInfo コピーされた情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public ConnectionInfo copy() throws Exception {
		ConnectionInfoImpl ret = new ConnectionInfoImpl(element);
		ret.timeout = timeout;
		ret.count = count;
		ret.cometFlag = cometFlag;
		return ret;
	}

	/**
	 * 要素を取得.
	 * 
	 * @return NioElement 対象の要素が返されます.
	 */
	public NioElement getElement() {
		return element;
	}

	/**
	 * キープアライブタイムアウトを設定.
	 * 
	 * @param timeout
	 *            タイムアウト(秒)を設定します.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * キープアライブタイムアウトを取得.
	 * 
	 * @return long タイムアウト(秒)が返されます.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * キープアライブでの残り利用回数を取得.
	 * 
	 * @return int 残り利用回数が返されます.
	 */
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

	/**
	 * アウトプットストリームを取得.
	 * 
	 * @return OutputStream アウトプットストリームが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public OutputStream getOutputStream() throws Exception {
		return new NioOutputStream().create(element);
	}

	/**
	 * インプットストリームを取得.
	 * 
	 * @return InputStream インプットストリームが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public InputStream getInputStream() throws Exception {
		return new NioInputStream().create(element);
	}

	/**
	 * インプットストリームを取得.
	 * 
	 * @param timeout
	 *            受信タイムアウト(ミリ秒)を設定します.
	 * @return InputStream インプットストリームが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public InputStream getInputStream(long timeout) throws Exception {
		return new NioInputStream().create(element, timeout);
	}

	/**
	 * 接続先アドレスを取得.
	 * 
	 * @return InetAddress 接続先アドレスが返されます. 切断済みの場合はnull.
	 */
	public InetAddress getInetAddress() {
		SocketChannel c = element.getChannel();
		return (c == null) ? null : c.socket().getInetAddress();
	}

	/**
	 * 接続先ポートを取得.
	 * 
	 * @return int 接続先ポートが返されます. 切断済みの場合は-1.
	 */
	public int getPort() {
		SocketChannel c = element.getChannel();
		return (c == null) ? -1 : c.socket().getPort();
	}

	/**
	 * クローズフラグを設定.
	 * 
	 * @param closeFlag
	 *            [true]の場合、送信後に切断します.
	 */
	public void setCloseFlag(boolean closeFlag) {
		element.setCloseFlag(closeFlag);
	}

	/**
	 * コネクションが次のリクエストで再利用可能かチェック.
	 * 
	 * @return boolean [true]の場合、再利用可能です.
	 */
	public boolean recyclingConnection() {
		return count > 0 && !cometFlag && !element.isCloseFlag() && element.isUse();
	}

	/**
	 * クローズフラグを取得.
	 * 
	 * @return boolean [true]の場合、送信後に切断します.
	 */
	public boolean isCloseFlag() {
		return element.isCloseFlag();
	}

	/**
	 * 処理中チェック.
	 * 
	 * @return boolean [true]の場合、要素は使用中です.
	 */
	public boolean isUse() {
		return element.isUse();
	}

	/**
	 * コメット状態をONにする.
	 */
	public void cometOn() {
		cometFlag = true;
	}

	/**
	 * コメット状態かチェック.
	 * 
	 * @return boolean [true]の場合、コメット状態です.
	 */
	public boolean isComet() {
		return cometFlag;
	}
}
