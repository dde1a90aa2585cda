/*
 * Accepts loopback connections on a daemon thread, reads one line from each and keeps only those
 * equal to SendShutdown's command. The first valid command starts the shutdown action on a
 * separate thread. Its socket and any later ones wait in waits until execution finishes, and then
 * each gets the acknowledgement. execFlag and endFlag, both guarded by the instance lock, limit
 * the action to one run, and waitShutdown blocks on that lock until endFlag is set.
 */
package org.seltanex.shutdown;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * シャットダウンコマンド受信.
 * 
 * ループバックアドレスの指定ポートで{@link SendShutdown}からのコマンドを待ち、
 * 最初のコマンドで登録処理を1度だけ実行し、完了後に待っている全ての接続へ
 * 完了応答を返します. 完了後のコマンドには即時に完了応答を返します.
 */
public class ReceiveShutdown extends Thread {

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(ReceiveShutdown.class);

	/** コマンド受信タイムアウト. **/
	private static final int TIMEOUT = 5000;

	/** サーバソケット. **/
	private final ServerSocket server;

	/** シャットダウン処理. **/
	private final Runnable call;

	/** 完了待ちの接続. **/
	private final ArrayList<Socket> waits = new ArrayList<Socket>();

	/** 実行開始フラグ. **/
	private boolean execFlag = false;

	/** 完了フラグ. **/
	private boolean endFlag = false;

	/**
	 * コンストラクタ.
	 * 
	 * @param port
	 *            シャットダウンポートを設定します.
	 * @param call
	 *            シャットダウン処理を設定します.
	 * @exception Exception
	 *                ポートがオープンできない場合.
	 */
	public ReceiveShutdown(int port, Runnable call) throws Exception {
		// Binding to the loopback address accepts only connections from the same host, with a
		// backlog of 50 pending connections.
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.call = call;
		super.setDaemon(true);
		super.setName("ReceiveShutdown");
	}

	/**
	 * 受信処理.
	 */
	@Override
	public void run() {
		while (!server.isClosed()) {
			Socket s = null;
			try {
				s = server.accept();
				// The timeout keeps a client that connects but sends nothing from blocking the
				// accept loop for more than five seconds.
				s.setSoTimeout(TIMEOUT);
				String cmd = new BufferedReader(new InputStreamReader(s.getInputStream(),
						SendShutdown.CHARSET)).readLine();
				if (!SendShutdown.COMMAND.equals(cmd)) {
					close(s);
					continue;
				}
				synchronized (this) {
					if (endFlag) {
						ack(s);
						continue;
					}
					waits.add(s);
					if (execFlag) {
						continue;
					}
					execFlag = true;
				}
				// シャットダウン処理は別スレッドで実行(再送の接続も受け付ける).
				Thread t = new Thread() {
					/** シャットダウン処理を実行. **/
					public void run() {
						execution();
					}
				};
				t.start();
			} catch (Exception e) {
				// close() makes a blocked accept throw, so once the socket is closed that error is
				// expected and not logged.
				if (!server.isClosed()) {
					LOG.warn("shutdown受信エラー", e);
				}
				close(s);
			}
		}
	}

	/**
	 * シャットダウン完了まで待機.
	 * 
	 * @exception InterruptedException
	 *                割り込み.
	 */
	public synchronized void waitShutdown() throws InterruptedException {
		while (!endFlag) {
			wait();
		}
	}

	/**
	 * 受信を終了.
	 */
	public void close() {
		try {
			server.close();
		} catch (Exception e) {
		}
	}

	/**
	 * シャットダウン処理を実行し、待っている接続へ応答.
	 */
	private void execution() {
		try {
			// Throwable is caught so that endFlag is still set and waiting clients still get their
			// reply when the action fails.
			call.run();
		} catch (Throwable t) {
			LOG.error("シャットダウン処理でエラー", t);
		}
		synchronized (this) {
			endFlag = true;
			int len = waits.size();
			for (int i = 0; i < len; i++) {
				ack(waits.get(i));
			}
			waits.clear();
			notifyAll();
		}
	}

	/**
	 * 完了応答.
	 */
	private static void ack(Socket s) {
		try {
			s.getOutputStream().write((SendShutdown.ACK + "\n").getBytes(SendShutdown.CHARSET));
			s.getOutputStream().flush();
		} catch (Exception e) {
		}
		close(s);
	}

	/**
	 * クローズ.
	 */
	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}
}
