package org.seltanex.comet.net;

import java.net.InetAddress;

import org.seltanex.comet.net.ssl.SslOption;

/**
 * HTTPS待ち受けサーバ.
 */
public class NetSslServerImpl extends NetServerImpl {

	/** SSLオプション. **/
	private final SslOption option;

	/**
	 * コンストラクタ.
	 * 
	 * @param option
	 *            SSLオプションを設定します.
	 * @param localAddr
	 *            バインドアドレスを設定します[nullの場合は全てのアドレス].
	 * @param port
	 *            ポート番号を設定します.
	 * @param maxConnect
	 *            最大接続数(backlog)を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NetSslServerImpl(SslOption option, InetAddress localAddr, int port, int maxConnect)
			throws Exception {
		super(localAddr, port, maxConnect);
		this.option = option;
	}

	/**
	 * オプションを取得.
	 * 
	 * @return Object SSLオプション(SslOption)が返されます.
	 */
	@Override
	public Object option() {
		return option;
	}
}
