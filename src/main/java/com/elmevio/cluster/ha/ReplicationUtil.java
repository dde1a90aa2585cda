/*
 * Validates and reads the fixed header that ReplicationValue lays out at the start of each
 * replication binary: two magic bytes, a 4-byte total length at offset 2, an 8-byte sequence ID at
 * 6, an 8-byte creation time at 14 and a 4-byte type at 22. Every check signals failure by
 * throwing IllegalArgumentException rather than returning a flag. The getters and setSequenceId
 * test only the array length, so callers run checkReplicationProtocol first when the magic number
 * and stored length must also hold. The private constructor keeps the class from being
 * instantiated.
 */
package com.elmevio.cluster.ha;

import org.seltanex.util.ConvertParam;

/**
 * レプリケーションプロトコルチェック.
 *
 */
public abstract class ReplicationUtil {
	/** コンストラクタ. **/
	private ReplicationUtil() {}
	
	/**
	 * 対象のバイナリがレプリケーションプロトコルかチェック.
	 * 
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void checkReplicationProtocol(byte[] binary) throws Exception {
		// Passing -1 skips the type comparison in the two-argument check.
		checkReplicationProtocol(binary, -1);
	}

	/**
	 * 対象のバイナリがレプリケーションプロトコルかチェック.
	 * 
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @param type
	 *            レプリケーション種別をチェックしたい場合に設定します(不要な場合は-1を設定).
	 * @exception Exception
	 *                例外.
	 */
	public static final void checkReplicationProtocol(byte[] binary, int type) throws Exception {
		// サイズが少ない場合は、NG.
		if (binary == null || binary.length <= ReplicationValue.MIN_LENGTH) {
			// The test is <=, so a binary must be longer than the 26-byte header, and one of
			// exactly 26 bytes is rejected.
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}

		// マジックナンバーがNGの場合は、NG.
		if (binary[0] != ReplicationValue.MAGIC_NO[0] || binary[1] != ReplicationValue.MAGIC_NO[1]) {
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}
		
		// バイナリの長さが異なる場合.
		int allLength = ConvertParam.convertInt(ReplicationValue.ALL_LENGTH_OFFSET, binary);
		// The stored total must equal the array length exactly; for example, a 40-byte array must
		// carry 40 at offset 2.
		if (allLength != binary.length) {
			throw new IllegalArgumentException("対象の全バイナリ長は不正な長さです");
		}
		
		// Any negative type, not only -1, turns this comparison off.
		if (type >= 0) {
			int t = ConvertParam.convertInt(ReplicationValue.REPLICATION_OFFSET, binary);
			if (t != type) {
				throw new IllegalArgumentException("対象のバイナリは指定レプリケーションタイプと一致しません(" + t + "/" + type + ")");
			}
		}
	}

	/**
	 * レプリケーションプロトコルのシーケンスIDを設定.
	 * 
	 * @param binary
	 * @param id
	 * @exception Exception
	 *                例外.
	 */
	public static final void setSequenceId(byte[] binary, long id) throws Exception {
		// Zero is accepted here; only negative IDs are refused.
		if(id <= -1L) {
			throw new IllegalArgumentException("不正なシーケンスIDです");
		}
		// 簡易チェック.
		if (binary == null || binary.length <= ReplicationValue.MIN_LENGTH) {
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}
		// Writes the ID into the caller's array in place at offset 6, leaving the magic number and
		// the length field as they were.
		ConvertParam.convertLong(binary, ReplicationValue.SEQUENCE_ID_OFFSET, id);
	}

	/**
	 * レプリケーションプロトコルのシーケンスIDを取得.
	 * 
	 * @param binary
	 * @return
	 * @exception Exception
	 *                例外.
	 */
	public static final long getSequenceId(byte[] binary) throws Exception {
		// 簡易チェック.
		if (binary == null || binary.length <= ReplicationValue.MIN_LENGTH) {
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}
		return ConvertParam.convertLong(ReplicationValue.SEQUENCE_ID_OFFSET, binary);
	}

	/**
	 * レプリケーションプロトコルの作成時間を取得.
	 * 
	 * @param binary
	 * @return
	 * @exception Exception
	 *                例外.
	 */
	public static final long getCreateTime(byte[] binary) throws Exception {
		// 簡易チェック.
		if (binary == null || binary.length <= ReplicationValue.MIN_LENGTH) {
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}
		return ConvertParam.convertLong(ReplicationValue.CREATE_TIME_OFFSET, binary);
	}

	/**
	 * レプリケーションプロトコルのオペレーション種別を取得.
	 * 
	 * @param binary
	 * @return
	 * @exception Exception
	 *                例外.
	 */
	public static final int getReplicationType(byte[] binary) throws Exception {
		// 簡易チェック.
		if (binary == null || binary.length <= ReplicationValue.MIN_LENGTH) {
			throw new IllegalArgumentException("対象のバイナリはレプリケーションプロトコルではありません");
		}
		// Reads the same field at offset 22 that checkReplicationProtocol compares against its
		// type argument.
		return ConvertParam.convertInt(ReplicationValue.REPLICATION_OFFSET, binary);
	}
}
