package org.seltanex.comet.httpd;

/**
 * HTTPステータス例外.
 */
public class HttpdStateException extends Exception {
	private static final long serialVersionUID = 1L;

	/** HTTPステータス. **/
	private final int state;

	/** エラーメッセージ. **/
	private final String errorMessage;

	/**
	 * コンストラクタ.
	 * 
	 * @param state
	 *            HTTPステータスを設定します.
	 */
	public HttpdStateException(int state) {
		this(state, null);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param state
	 *            HTTPステータスを設定します.
	 * @param message
	 *            エラーメッセージを設定します.
	 */
	public HttpdStateException(int state, String message) {
		super(message == null ? ("state:" + state) : ("state:" + state + " " + message));
		this.state = state;
		this.errorMessage = message;
	}

	/**
	 * HTTPステータスを取得.
	 * 
	 * @return int HTTPステータスが返されます.
	 */
	public int getState() {
		return state;
	}

	/**
	 * エラーメッセージを取得.
	 * 
	 * @return String エラーメッセージが返されます.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
