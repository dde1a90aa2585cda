package org.seltanex.comet.httpd.engine.auth;

/**
 * 認証要素(URL毎).
 */
public class HttpdAuthElement {
	/** Basic認証. **/
	public static final int AUTH_BASIC = 0;

	/** Digest認証. **/
	public static final int AUTH_DIGEST = 1;

	/** 対象URL(前方一致). **/
	private final String url;

	/** 認証タイプ. **/
	private final int authType;

	/** realm. **/
	private final String realm;

	/**
	 * コンストラクタ.
	 *
	 * @param url
	 *            対象URL(前方一致)を設定します.
	 * @param authType
	 *            認証タイプ(0:Basic, 1:Digest)を設定します.
	 * @param realm
	 *            realmを設定します.
	 */
	public HttpdAuthElement(String url, int authType, String realm) {
		this.url = url;
		this.authType = authType;
		this.realm = realm;
	}

	/**
	 * 対象URLを取得.
	 *
	 * @return String 対象URLが返されます.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 認証タイプを取得.
	 *
	 * @return int 認証タイプ(0:Basic, 1:Digest)が返されます.
	 */
	public int getAuthType() {
		return authType;
	}

	/**
	 * realmを取得.
	 *
	 * @return String realmが返されます.
	 */
	public String getRealm() {
		return realm;
	}
}
