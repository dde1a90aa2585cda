package org.seltanex.dbm.service.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dbm.MDbm;

/**
 * リモートMDbmへの接続.
 * 
 * 通信内容:
 * 要求 [コマンド(1)][キー長(4)][キー][要素値長(4)][要素値] (CLOSEはコマンドのみ),
 * 応答 [結果(1)] (エラーの場合は続けて [メッセージ長(4)][メッセージ(UTF-8)]).
 */
public class MDbmDriverManager {

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(MDbmDriverManager.class);

	/** デフォルトのポート番号. **/
	public static final int DEFAULT_PORT = 3335;

	/** コマンド: put. **/
	public static final int COMMAND_PUT = 1;

	/** コマンド: close. **/
	public static final int COMMAND_CLOSE = 2;

	/** 結果: 正常. **/
	public static final int RESULT_SUCCESS = 0;

	/** 結果: エラー. **/
	public static final int RESULT_ERROR = 1;

	/** 接続タイムアウト(ミリ秒). **/
	private static final int TIMEOUT = 5000;

	/** コンストラクタ. **/
	private MDbmDriverManager() {
	}

	/**
	 * [長さ(4)][バイナリ] を送信.
	 * 
	 * @param out
	 *            送信先を設定します.
	 * @param b
	 *            対象のバイナリを設定します.
	 * @exception IOException IO例外.
	 */
	public static final void writeBinary(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	/**
	 * [長さ(4)][バイナリ] を受信.
	 * 
	 * @param in
	 *            受信元を設定します.
	 * @return byte[] 受信したバイナリが返されます.
	 * @exception IOException IO例外.
	 */
	public static final byte[] readBinary(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/**
	 * リモートMDbmに接続.
	 * 
	 * @param addr
	 *            接続先アドレスを設定します.
	 * @param port
	 *            接続先ポートを設定します(-1の場合はデフォルト).
	 * @return MDbm リモートMDbmが返されます(接続できない場合はnull).
	 */
	public static final MDbm getConnection(InetAddress addr, int port) {
		if (port <= 0) {
			port = DEFAULT_PORT;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(addr, port), TIMEOUT);
			return new MDbmRemote(socket);
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ee) {
			}
			LOG.warn("## MDbmサービス(" + addr.getHostAddress() + ":" + port + ")に接続できません: " + e);
			return null;
		}
	}
}
