package org.seltanex.comet.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * HTTP待ち受けサーバ.
 */
public class NetServerImpl implements HttpServer {

	/** サーバチャネル. **/
	private ServerSocketChannel channel = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param localAddr
	 *            バインドアドレスを設定します[nullの場合は全てのアドレス].
	 * @param port
	 *            ポート番号を設定します.
	 * @param maxConnect
	 *            最大接続数(backlog)を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NetServerImpl(InetAddress localAddr, int port, int maxConnect) throws Exception {
		channel = ServerSocketChannel.open();
		try {
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(true);
			channel.socket().bind(new InetSocketAddress(localAddr, port), maxConnect);
		} catch (Exception e) {
			destroy();
			throw e;
		}
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (channel != null) {
			try {
				channel.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isClosed() {
		return channel == null || !channel.isOpen();
	}

	/**
	 * 待ち受けチャネルを取得.
	 * 
	 * @return ServerSocketChannel 非ブロッキングのチャネルが返されます.
	 */
	public ServerSocketChannel channel() {
		return channel;
	}

	/**
	 * オプションを取得.
	 * 
	 * @return Object SSLではないためnullが返されます.
	 */
	public Object option() {
		return null;
	}
}
