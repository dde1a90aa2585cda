package org.seltanex.comet.httpd.engine.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * 認証ユーザ.
 */
public class HttpdAuthUsers {
	/** ユーザ名とパスワード. **/
	private final Map<String, String> users = new HashMap<String, String>();

	/**
	 * ユーザを追加.
	 *
	 * @param user
	 *            ユーザ名を設定します.
	 * @param password
	 *            パスワードを設定します.
	 */
	public void put(String user, String password) {
		users.put(user, password);
	}

	/**
	 * パスワードを取得.
	 *
	 * @param user
	 *            ユーザ名を設定します.
	 * @return String パスワードが返されます. 存在しない場合はnullが返されます.
	 */
	public String getPassword(String user) {
		return users.get(user);
	}
}
