/*
 * ReceiveShutdown replies only after its shutdown action finishes, so timeout bounds both the
 * connection and the wait for that action. Any failure, whether a timeout, a closed connection or
 * another reply, yields false.
 */
package org.seltanex.shutdown;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * シャットダウンコマンド送信.
 * 
 * ループバックアドレスの指定ポートへ接続し、{@link #COMMAND}を1行送信して
 * サーバからの{@link #ACK}(シャットダウン完了)を待ちます.
 */
public class SendShutdown {

	/** シャットダウンコマンド. **/
	public static final String COMMAND = "SELTANEX-SHUTDOWN";

	/** 完了応答. **/
	public static final String ACK = "OK";

	/** 文字コード. **/
	protected static final String CHARSET = "UTF8";

	/**
	 * シャットダウン送信.
	 * 
	 * @param port
	 *            シャットダウンポートを設定します.
	 * @param timeout
	 *            接続/応答待ちのタイムアウト(ミリ秒)を設定します.
	 * @return boolean [true]の場合、サーバがシャットダウンを完了しました.
	 */
	public boolean send(int port, int timeout) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
			s.setSoTimeout(timeout);
			OutputStream o = s.getOutputStream();
			// The trailing newline ends the line the receiver reads with readLine, and both sides
			// use the same CHARSET.
			o.write((COMMAND + "\n").getBytes(CHARSET));
			o.flush();
			String res = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET))
					.readLine();
			return ACK.equals(res);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}
}
