/*
 * Wraps one validated session ID and a PersistenceEngine, turning typed values into tagged byte
 * arrays for storage and back again. put writes a one-byte type tag (1 for a UTF-8 string, 2 for
 * raw bytes, 3 for a Java-serialized object) followed by the payload and hands it to the engine
 * under this session's ID. get reads that tag back to choose the decoding. The object keeps no
 * element data of its own, so every call passes the session ID to the engine.
 */
package org.seltanex.session.client.local;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.seltanex.session.client.PSession;
import org.seltanex.session.engine.PersistenceEngine;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.SerializableUtil;

/**
 * ネットワークセッション.
 * 
 * 
 */
class PSessionLocalImpl implements PSession {

	/** postのタイプ. **/
	private static final int VALUE_TYPE_STRING = 1;

	/**
	 * Tag for byte arrays, which are stored as given without conversion.
	 */
	private static final int VALUE_TYPE_BINARY = 2;

	/**
	 * Tag for any other Serializable value, converted through SerializableUtil.
	 */
	private static final int VALUE_TYPE_OBJECT = 3;

	private String sessionId = null;
	private PersistenceEngine engine = null;

	/**
	 * コンストラクタ.
	 */
	private PSessionLocalImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param sessionId
	 * @param engine
	 * @throws Exception
	 */
	public PSessionLocalImpl(String sessionId, PersistenceEngine engine)
			throws Exception {
		// The ID is trimmed before the length check and stored trimmed, so an ID padded with
		// spaces is accepted when exactly 48 characters remain.
		if (sessionId == null
				|| (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH
				|| engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.sessionId = sessionId;
		this.engine = engine;
	}

	/**
	 * セッション内の要素を設定します.
	 * 
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void put(String key, final Object value) throws Exception {
		// Keys are trimmed, so "user" and " user " address the same element; null values, empty
		// strings and empty byte arrays are refused rather than stored.
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		} else if (value == null) {
			throw new IllegalArgumentException("指定された要素は不正です");
		} else if (value instanceof String && ((String) value).length() <= 0) {
			throw new IllegalArgumentException("指定された要素は不正です");
		} else if (value instanceof byte[] && ((byte[]) value).length <= 0) {
			throw new IllegalArgumentException("指定された要素は不正です");
		} else if (!(value instanceof Serializable) || (value instanceof Map)
				|| value instanceof List) {
			// Maps and Lists are refused outright, and every other value must implement
			// Serializable to reach the object branch below.
			throw new IllegalArgumentException("指定された要素はシリアライズ可能な形式ではありません");
		}
		final ArrayBinary buf = new ArrayBinary();

		byte[] valBin = null;
		// 文字列.
		if (value instanceof String) {
			// A string "ab" is stored as the three bytes 1, 'a', 'b'.
			valBin = ((String) value).getBytes("UTF8");
			buf.write(new byte[] { (byte) VALUE_TYPE_STRING });
			buf.write(valBin);
		}
		// バイナリ.
		else if (value instanceof byte[]) {
			buf.write(new byte[] { (byte) VALUE_TYPE_BINARY });
			buf.write((byte[]) value);
		}
		// シリアライズ.
		else {
			// The value is serialized before anything is written, so a serialization failure
			// leaves the engine untouched.
			valBin = SerializableUtil.toBinary((Serializable) value);
			buf.write(new byte[] { (byte) VALUE_TYPE_OBJECT });
			buf.write(valBin);
		}

		engine.put(sessionId, key, buf.getBinary());
	}

	/**
	 * セッション内の要素を削除します.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void remove(String key) throws Exception {
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		}
		engine.remove(sessionId, key);
	}

	/**
	 * セッション内の要素を取得します.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public Object get(String key) throws Exception {
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		}
		byte[] bin = engine.get(sessionId, key);
		if (bin == null) {
			return null;
		}
		Object ret = null;
		// The first byte is the tag, masked to the range 0 to 255, and the rest is the body; a
		// stored {1, 'a', 'b'} gives type 1 and body "ab".
		final int type = ((int) bin[0]) & 0x0ff;
		int len = bin.length - 1;
		byte[] body = new byte[len];
		System.arraycopy(bin, 1, body, 0, len);
		bin = null;
		// Any tag other than 1, 2 or 3 leaves ret null, the same result a missing key gives.
		if (type == VALUE_TYPE_STRING) {
			ret = new String(body, "UTF8");
		} else if (type == VALUE_TYPE_BINARY) {
			ret = body;
		} else if (type == VALUE_TYPE_OBJECT) {
			ret = SerializableUtil.toObject(body);
		}
		return ret;
	}

	/**
	 * セッションIDを取得します.
	 * 
	 * @return String
	 */
	public String getSessionId() throws Exception {
		return sessionId;
	}

	/**
	 * データの最終更新日時を取得します.
	 * @return long 最終更新された日時、また存在しない場合は「-1」が返されます.
	 * @throws Exception
	 */
	public long getUpdateTime() throws Exception {
		// The interface documents -1 when no data exists for the session.
		return engine.getLastUpdateTime(sessionId);
	}
}
