/*
 * Builds URL-prefix authentication rules and a user list from the configuration and registers both
 * globally. Later lookups pick the longest configured prefix of a path. init reads the [auth] url,
 * type and realm entries by index, so the i-th type and realm go with the i-th url.
 */
package org.seltanex.comet.httpd.engine.auth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.IniFile;
import org.seltanex.manager.GlobalManager;

/**
 * 認証マネージャ.
 * 
 * 設定([auth] url, type, realm の組と [users] user=名前:パスワード)から
 * AUTH_MANAGER と USERS_MANAGER を登録します.
 */
public class HttpdAuthManager {
	/** ロギング. **/
	private static final Log LOG = LogFactory.getLog(HttpdAuthManager.class);

	/** 認証要素. **/
	private final List<HttpdAuthElement> elements = new ArrayList<HttpdAuthElement>();

	/**
	 * 設定から認証マネージャを登録.
	 * 
	 * [auth] にurlが無い場合は何も登録しません(認証なし).
	 *
	 * @param ini
	 *            設定を設定します.
	 */
	public static final void init(IniFile ini) {
		// The number of url entries drives the loop. With none, neither manager is registered.
		int len = ini.size("auth", "url");
		if (len <= 0) {
			return;
		}
		HttpdAuthManager man = new HttpdAuthManager();
		for (int i = 0; i < len; i++) {
			String url = ini.get("auth", "url", i);
			String type = ini.get("auth", "type", i);
			String realm = ini.get("auth", "realm", i);
			// Blank urls are skipped, and the type and realm at the same index are ignored with
			// them.
			if (url == null || (url = url.trim()).length() <= 0) {
				continue;
			}
			// Any type other than "digest" (trimmed, case-insensitive), including a missing one,
			// means Basic.
			int authType = ("digest".equalsIgnoreCase(type == null ? null : type.trim())) ? HttpdAuthElement.AUTH_DIGEST
					: HttpdAuthElement.AUTH_BASIC;
			man.elements.add(new HttpdAuthElement(url, authType,
					(realm == null || (realm = realm.trim()).length() <= 0) ? url : realm));
			LOG.info("## auth:" + url + " (" + ((authType == HttpdAuthElement.AUTH_BASIC) ? "basic" : "digest") + ")");
		}
		HttpdAuthUsers users = new HttpdAuthUsers();
		for (int i = 0, n = ini.size("users", "user"); i < n; i++) {
			String s = ini.get("users", "user", i);
			// p > 0 rejects entries with no colon or an empty name. The split is at the first
			// colon, so passwords may contain colons. A repeated name overwrites the earlier one
			// in the map.
			int p = (s == null) ? -1 : s.indexOf(":");
			if (p > 0) {
				users.put(s.substring(0, p).trim(), s.substring(p + 1).trim());
			}
		}
		GlobalManager.getInstance().put("AUTH_MANAGER", man);
		GlobalManager.getInstance().put("USERS_MANAGER", users);
	}

	/**
	 * URLに対する認証要素を取得.
	 *
	 * @param urlPath
	 *            対象のURLを設定します.
	 * @return HttpdAuthElement 認証要素が返されます. 認証不要の場合はnullが返されます.
	 */
	public HttpdAuthElement getElement(String urlPath) {
		if (urlPath == null) {
			return null;
		}
		HttpdAuthElement ret = null;
		for (HttpdAuthElement em : elements) {
			// The longest prefix wins: with "/a" and "/a/b", the path "/a/b/c" gets "/a/b". Ties
			// keep the earlier entry because of the strict <. The test is plain startsWith, so
			// "/a" also matches "/ab".
			if (urlPath.startsWith(em.getUrl()) && (ret == null || ret.getUrl().length() < em.getUrl().length())) {
				ret = em;
			}
		}
		return ret;
	}
}
