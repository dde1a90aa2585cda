package com.elmevio.cluster.ha;

/**
 * レプリケーション要求値の共通Interface.
 *
 */
public interface ReplicationValue {
	
	// レプリケーションの共通ヘッダ情報.
	// マジックナンバー: 1Byte + 1Byte.
	// バイナリデータの全長: 4Byte. 
	// シーケンスID: 8Byte.
	// オペレーションID作成日: 8Byte.
	// オペレーション種別: 4Byte.
	// 最小オブジェクト長は、26Byte.
	/** マジックナンバー. **/
	public static final byte[] MAGIC_NO = new byte[] {0x42, 0x4D};
	/** マジックナンバーの位置. **/
	public static final int MAGIC_NO_OFFSET = 0; 
	
	/** 全バイナリ領域の位置. **/
	public static final int ALL_LENGTH_OFFSET = 2;
	/** シーケンスIDの位置. **/
	public static final int SEQUENCE_ID_OFFSET = 6;
	/** 作成日の位置. **/
	public static final int CREATE_TIME_OFFSET = 14;
	/** オペレーション種別の位置. **/
	public static final int REPLICATION_OFFSET = 22;
	
	/** 最小バイナリ領域の長さ. **/
	public static final int MIN_LENGTH = 26;

	/**
	 * レプリケーション種別取得.
	 * 
	 * @return
	 */
	public int type();
	
	/**
	 * レプリケーション種別の文字列取得.
	 * 
	 * @return
	 */
	public String typString();
	
	/**
	 * レプリケーションエクスポート.
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte[] exportReplication() throws Exception;
}
