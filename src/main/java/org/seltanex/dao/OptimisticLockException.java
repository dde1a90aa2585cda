/*
 * Thrown by SeltanexDao.save when an update that carries an optimistic lock value changes no row.
 */
package org.seltanex.dao;

/**
 * オプティミスティックロック例外.
 */
public class OptimisticLockException extends SeltanexDaoException {
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 *
	 * @param message
	 *            メッセージを設定します.
	 */
	public OptimisticLockException(String message) {
		super(message);
	}
}
