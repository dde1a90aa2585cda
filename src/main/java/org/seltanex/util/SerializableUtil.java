package org.seltanex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * シリアライズユーティリティ.
 */
public final class SerializableUtil {

	private SerializableUtil() {
	}

	/**
	 * オブジェクトをバイナリ変換.
	 *
	 * @param o
	 *            対象オブジェクト.
	 * @return byte[] バイナリ.
	 * @throws Exception 例外.
	 */
	public static final byte[] toBinary(final Serializable o) throws Exception {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bo);
		try {
			out.writeObject(o);
		} finally {
			out.close();
		}
		return bo.toByteArray();
	}

	/**
	 * バイナリをオブジェクト変換.
	 *
	 * @param b
	 *            バイナリ.
	 * @return Object オブジェクト.
	 * @throws Exception 例外.
	 */
	public static final Object toObject(final byte[] b) throws Exception {
		final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
