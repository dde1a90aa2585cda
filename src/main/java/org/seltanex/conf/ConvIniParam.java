package org.seltanex.conf;

import java.net.InetAddress;

/**
 * iniパラメータ変換.
 */
public final class ConvIniParam {

	private ConvIniParam() {
	}

	/**
	 * int変換.
	 *
	 * @param s
	 *            値.
	 * @return int 変換結果. null、変換できない場合は-1.
	 */
	public static final int getInt(final String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * long変換.
	 *
	 * @param s
	 *            値.
	 * @return long 変換結果. null、変換できない場合は-1.
	 */
	public static final long getLong(final String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * boolean変換.
	 *
	 * @param s
	 *            値.
	 * @return boolean "true"の場合のみtrue.
	 */
	public static final boolean getBoolean(final String s) {
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	/**
	 * InetAddress変換.
	 *
	 * @param s
	 *            値.
	 * @return InetAddress 変換結果. 空、解決できない場合はnull.
	 */
	public static final InetAddress getInetAddress(final String s) {
		if (s == null || s.trim().length() <= 0) {
			return null;
		}
		try {
			return InetAddress.getByName(s.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
