/*
 * Replaces the session placeholder in public JavaScript text with the requesting client's session
 * id.
 */
package org.seltanex.comet.httpd.engine;

import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.engine.session.HttpdSession;
import org.seltanex.util.StringUtil;

/**
 * publicのjavascript環境変数変換.
 * [${_seltanex-session}]を、リクエストのセッションIDに置き換えます.
 */
public class EnvJavascript {

	/** セッションID変数. **/
	public static final String SESSION_ID = "${_seltanex-session}";

	/**
	 * コンストラクタ.
	 */
	private EnvJavascript() {}

	/**
	 * javascriptの環境変数を変換.
	 *
	 * @param request
	 *            リクエストを設定します.
	 * @param js
	 *            対象のjavascriptを設定します.
	 * @return String 変換されたjavascriptが返されます.
	 * @throws Exception
	 */
	public static final String convert(HttpdRequest request, String js) throws Exception {
		// When the text is null or has no placeholder, it is returned unchanged and the session is
		// never looked up.
		if (js == null || js.indexOf(SESSION_ID) == -1) {
			return js;
		}
		HttpdSession session = request.getSession();
		// Without a session the placeholder is replaced by an empty string.
		String id = (session == null) ? "" : session.getSessionId();
		return StringUtil.changeString(js, SESSION_ID, id);
	}
}
