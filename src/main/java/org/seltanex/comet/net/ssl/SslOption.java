/*
 * Turns the [ssl] config section into a TLS server context, a bind address and a port. create
 * returns null when keystore is missing or blank. Otherwise it loads a keystore of the platform
 * default type and uses one password, empty when absent, for both the store and its keys. It then
 * builds a TLS context from the store's key managers. Each getSSLEngine call makes a new
 * server-mode engine from that one shared context.
 */
package org.seltanex.comet.net.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.seltanex.conf.Config;

/**
 * SSLオプション.
 * 
 * [ssl]セクションの keystore(キーストアファイル[JDKの標準形式]), password(キーストアと鍵のパスワード),
 * address(バインドアドレス[省略時は全て]), port(省略時は3443) を読み込みます.
 */
public class SslOption {

	/** デフォルトSSLポート. **/
	private static final int DEF_PORT = 3443;

	/** SSLコンテキスト. **/
	private final SSLContext context;

	/** バインドアドレス. **/
	private final InetAddress address;

	/** ポート番号. **/
	private final int port;

	/** キーストアファイル. **/
	private final String keystore;

	/**
	 * コンストラクタ.
	 */
	private SslOption(SSLContext context, InetAddress address, int port, String keystore) {
		this.context = context;
		this.address = address;
		this.port = port;
		this.keystore = keystore;
	}

	/**
	 * コンフィグからSSLオプションを生成.
	 * 
	 * @param conf
	 *            コンフィグを設定します.
	 * @return SslOption [ssl] keystore が定義されていない場合はnullが返されます.
	 * @exception Exception
	 *                キーストアが読み込めない場合.
	 */
	public static final SslOption create(Config conf) throws Exception {
		String keystore = get(conf, "keystore");
		if (keystore == null) {
			return null;
		}
		String password = get(conf, "password");
		String addr = get(conf, "address");
		// getInt gives -1 when the port is missing or not a number, so 0 and negatives fall back
		// to DEF_PORT; for example "abc" becomes -1 and then 3443.
		int port = conf.getInt("ssl", "port", 0);
		char[] pw = (password == null) ? new char[0] : password.toCharArray();

		// キーストアを読み込み.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keystore);
		try {
			// The finally block closes the file even when load fails on a wrong password or an
			// unreadable format.
			ks.load(in, pw);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make init use the platform defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		// An address that cannot be resolved throws UnknownHostException out of create.
		return new SslOption(ctx, (addr == null) ? null : InetAddress.getByName(addr),
				(port <= 0) ? DEF_PORT : port, keystore);
	}

	/**
	 * [ssl]セクションの値を取得.
	 */
	private static final String get(Config conf, String key) {
		String ret = conf.get("ssl", key, 0);
		// The value is trimmed, so a whitespace-only entry counts as missing.
		if (ret == null || (ret = ret.trim()).length() <= 0) {
			return null;
		}
		return ret;
	}

	/**
	 * バインドアドレスを取得.
	 * 
	 * @return InetAddress nullの場合は全てのアドレスです.
	 */
	public InetAddress getSslAddress() {
		return address;
	}

	/**
	 * ポート番号を取得.
	 * 
	 * @return int ポート番号が返されます.
	 */
	public int getSslPort() {
		return port;
	}

	/**
	 * サーバモードのSSLEngineを新しく取得.
	 * 
	 * @return SSLEngine SSLEngineが返されます.
	 */
	public SSLEngine getSSLEngine() {
		SSLEngine ret = context.createSSLEngine();
		ret.setUseClientMode(false);
		return ret;
	}

	/** 文字列化. **/
	@Override
	public String toString() {
		return "ssl[" + ((address == null) ? "*" : address.getHostAddress()) + ":" + port
				+ " keystore:" + keystore + "]";
	}
}
