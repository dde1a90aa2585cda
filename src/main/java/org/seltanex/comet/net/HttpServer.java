package org.seltanex.comet.net;

import java.nio.channels.ServerSocketChannel;

/**
 * 待ち受けサーバ定義.
 */
public interface HttpServer {

	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isClosed();

	/**
	 * 待ち受けチャネルを取得.
	 * 
	 * @return ServerSocketChannel 非ブロッキングのチャネルが返されます.
	 */
	public ServerSocketChannel channel();

	/**
	 * オプションを取得.
	 * 
	 * @return Object SSLの場合はSslOption、それ以外はnullが返されます.
	 */
	public Object option();
}
