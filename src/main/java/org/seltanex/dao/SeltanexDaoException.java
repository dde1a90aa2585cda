package org.seltanex.dao;

/**
 * Dao例外.
 */
public class SeltanexDaoException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 *            メッセージを設定します.
	 */
	public SeltanexDaoException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param cause
	 *            原因を設定します.
	 */
	public SeltanexDaoException(Throwable cause) {
		super(cause);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 *            メッセージを設定します.
	 * @param cause
	 *            原因を設定します.
	 */
	public SeltanexDaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
