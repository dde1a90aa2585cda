/*
 * スタブ: MDbmサービスの代替(CsvToIndexMdbm -mR 用).
 *
 * プログラム本来のMDbmサービスは存在しないため、その小さな代替です.
 * プロジェクトディレクトリで起動し、conf/mdbm.conf の [mdbm] directory のストアを MDbmManager でオープンして、
 * bind-addr / bind-port (デフォルトはループバック / MDbmDriverManager.DEFAULT_PORT) で
 * MDbmDriverManager のプロトコル(put, close)に応答します. 停止は Ctrl-C (ストアは終了時にクローズされます).
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.conf.ReadConfigUtil;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.client.MDbmDriverManager;

/**
 * MDbmサービスの代替(スタブ).
 */
public class MDbmService {

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(MDbmService.class);

	/** 対象MDbm. **/
	private final MDbm mdbm;

	/** サーバソケット. **/
	private final ServerSocket server;

	/**
	 * プロジェクトディレクトリで起動.
	 *
	 * @param args
	 *            起動引数(未使用).
	 * @throws Exception
	 *             例外.
	 */
	public static void main(String[] args) throws Exception {
		Config conf = new Config();
		if (!ReadConfigUtil.readConfig(conf, "./conf/mdbm.conf") || !conf.isSection("mdbm")) {
			System.out.println("./conf/mdbm.conf の読み込みに失敗しました");
			System.exit(1);
		}
		InetAddress addr = ConvIniParam.getInetAddress(conf.get("mdbm", "bind-addr", 0));
		MDbmService service = new MDbmService(MDbmManager.getInstance().getMDbm(),
				addr == null ? InetAddress.getLoopbackAddress() : addr,
				ConvIniParam.getInt(conf.get("mdbm", "bind-port", 0)));
		System.out.println("MDbmService: " + service.server.getLocalSocketAddress());
		service.run();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param mdbm
	 *            対象のMDbmを設定します.
	 * @param addr
	 *            バインドアドレスを設定します.
	 * @param port
	 *            バインドポートを設定します(-1の場合はデフォルト, 0の場合は空きポート).
	 * @throws Exception
	 *             例外.
	 */
	public MDbmService(MDbm mdbm, InetAddress addr, int port) throws Exception {
		this.mdbm = mdbm;
		this.server = new ServerSocket();
		server.bind(new InetSocketAddress(addr, port <= -1 ? MDbmDriverManager.DEFAULT_PORT : port));
	}

	/**
	 * 接続の受付(closeされるまで).
	 */
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread() {
					/** 接続の処理. **/
					@Override
					public void run() {
						connection(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				if (!server.isClosed()) {
					LOG.warn("## accept-error", e);
				}
			}
		}
	}

	/** １接続の処理. **/
	private void connection(Socket socket) {
		try {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					int cmd = in.readUnsignedByte();
					if (cmd == MDbmDriverManager.COMMAND_CLOSE) {
						out.writeByte(MDbmDriverManager.RESULT_SUCCESS);
						out.flush();
						return;
					}
					String error = null;
					if (cmd == MDbmDriverManager.COMMAND_PUT) {
						byte[] key = MDbmDriverManager.readBinary(in);
						byte[] value = MDbmDriverManager.readBinary(in);
						try {
							mdbm.put(key, value);
						} catch (Exception e) {
							error = String.valueOf(e.getMessage());
						}
					} else {
						// 不明なコマンドは以降の内容が読めないため切断.
						error = "不明なコマンド(" + cmd + ")";
					}
					if (error == null) {
						out.writeByte(MDbmDriverManager.RESULT_SUCCESS);
					} else {
						out.writeByte(MDbmDriverManager.RESULT_ERROR);
						MDbmDriverManager.writeBinary(out, error.getBytes("UTF8"));
					}
					out.flush();
					if (cmd != MDbmDriverManager.COMMAND_PUT) {
						return;
					}
				}
			} finally {
				socket.close();
			}
		} catch (EOFException e) {
			// 切断.
		} catch (Exception e) {
			LOG.warn("## connection-error", e);
		}
	}
}
