/*
 * Checks HTTP Basic credentials. It takes the Authorization header after a case-insensitive "Basic
 * " prefix, Base64-decodes it as UTF-8 "user:password", and compares the password with the one
 * stored for that user. It also builds the challenge header value, and it shares its
 * header-extraction helper with the Digest check.
 */
package org.seltanex.comet.httpd.engine.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;

/**
 * Basic認証.
 */
public class HttpdAuthBasic {

	/**
	 * コンストラクタ.
	 */
	private HttpdAuthBasic() {
	}

	/**
	 * 認証チェック.
	 *
	 * @param request
	 *            リクエストを設定します.
	 * @param element
	 *            認証要素を設定します.
	 * @param users
	 *            認証ユーザを設定します.
	 * @param headers
	 *            リクエストヘッダを設定します.
	 * @return boolean [true]の場合、認証されました.
	 */
	public static final boolean isAuth(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders headers) {
		String auth = getCredentials(users, headers, "Basic ");
		if (auth == null) {
			return false;
		}
		String s;
		try {
			// Invalid Base64 throws; the exception is caught so malformed credentials simply fail.
			s = new String(Base64.getDecoder().decode(auth.trim()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return false;
		}
		// The split is at the first colon, so passwords may contain colons: "bob:a:b" gives user
		// "bob" and password "a:b".
		int p = s.indexOf(":");
		if (p == -1) {
			return false;
		}
		String pass = users.getPassword(s.substring(0, p));
		return pass != null && pass.equals(s.substring(p + 1));
	}

	// Authorizationの指定方式(例:"Basic ")の後の内容. ユーザが無いか方式が異なる場合はnull.
	static final String getCredentials(HttpdAuthUsers users, HttpdHeaders headers, String scheme) {
		String auth = headers.getHeader("Authorization");
		// The header is trimmed before the prefix test, and regionMatches(true, ...) ignores case,
		// so "basic xyz" also yields "xyz". A null users object makes every check fail.
		if (users == null || auth == null || !(auth = auth.trim()).regionMatches(true, 0, scheme, 0, scheme.length())) {
			return null;
		}
		return auth.substring(scheme.length());
	}

	/**
	 * WWW-Authenticateの内容を取得.
	 *
	 * @param element
	 *            認証要素を設定します.
	 * @return String WWW-Authenticateの内容が返されます.
	 */
	public static final String getSendAuth(HttpdAuthElement element) {
		return "Basic realm=\"" + element.getRealm() + "\"";
	}
}
