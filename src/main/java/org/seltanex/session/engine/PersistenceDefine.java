package org.seltanex.session.engine;

/**
 * セッション共通定義.
 *
 */
public class PersistenceDefine {
	
	/** セッションバージョン. **/
	public static final String VERSION = "b1.01";
	
	/** バインドポート. **/
	public static final int BIND_PORT = 3111;
	
	/** 最大接続数. **/
	public static final int MAX_CONNECT = 150;
	
	/** プール数. **/
	public static final int POOL_LENGTH = 50;
	
	/** シャットダウン用バインドポート. **/
	public static final int BIND_SHUTDOWN_PORT = BIND_PORT - 10;
	
	/** 定義されたセッションキーの長さ. **/
	public static final int SESSION_KEY_LENGTH = 48;
	
	/**
	 * コンストラクタ.
	 */
	private PersistenceDefine() {}
	
	
	/** プロトコルヘッダ. **/
	public static final byte[] PROTOCOL_HEADER = {
					'p',         's',         'e'
				};

	/** プロトコルヘッダの長さ. **/
	public static final int PROTOCOL_HEADER_LENGTH = PROTOCOL_HEADER.length;
	
	/** プロトコル部の総長さ. **/
	public static final int PROTOCOL_OFFSET = PROTOCOL_HEADER_LENGTH + 1 + 1 + 1 + 1;

}
