package org.seltanex.comet.httpd.engine.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;

import org.junit.Test;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;

/**
 * Digest認証の応答チェック(クライアントと同じ計算で応答を作る).
 */
public class HttpdAuthDigestTest {

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	private static String param(String header, String key) {
		int p = header.indexOf(key + "=\"") + key.length() + 2;
		return header.substring(p, header.indexOf('"', p));
	}

	private static HttpdRequest request(String method, String auth) {
		HttpdHeaders h = (HttpdHeaders) Proxy.newProxyInstance(HttpdHeaders.class.getClassLoader(),
				new Class<?>[] { HttpdHeaders.class },
				(o, m, a) -> "getHeader".equals(m.getName()) && "Authorization".equals(a[0]) ? auth : null);
		return (HttpdRequest) Proxy.newProxyInstance(HttpdRequest.class.getClassLoader(),
				new Class<?>[] { HttpdRequest.class },
				(o, m, a) -> "getMethod".equals(m.getName()) ? method : "getHeader".equals(m.getName()) ? h : null);
	}

	/** 作った応答だけを通し、パスワード・メソッド・realm・他のnonceの違いは通さない. **/
	@Test
	public void digestResponse() throws Exception {
		HttpdAuthElement emt = new HttpdAuthElement("/a/", HttpdAuthElement.AUTH_DIGEST, "area");
		HttpdAuthUsers users = new HttpdAuthUsers();
		users.put("bob", "secret");
		String chal = HttpdAuthDigest.getSendAuth(emt);
		assertTrue(chal.startsWith("Digest realm=\"area\""));
		String nonce = param(chal, "nonce");
		String ha1 = md5("bob:area:secret");
		String ha2 = md5("GET:/a/xAjax?x=1");
		String res = md5(ha1 + ":" + nonce + ":00000001:c0ffee:auth:" + ha2);
		String auth = "Digest username=\"bob\", realm=\"area\", nonce=\"" + nonce
				+ "\", uri=\"/a/xAjax?x=1\", cnonce=\"c0ffee\", nc=00000001, qop=auth, response=\"" + res
				+ "\", algorithm=MD5";
		HttpdRequest ok = request("GET", auth);
		assertTrue(HttpdAuthDigest.isAuth(ok, emt, users, ok.getHeader()));
		// 誤ったパスワード.
		HttpdAuthUsers other = new HttpdAuthUsers();
		other.put("bob", "wrong");
		assertFalse(HttpdAuthDigest.isAuth(ok, emt, other, ok.getHeader()));
		// 異なるメソッド.
		HttpdRequest post = request("POST", auth);
		assertFalse(HttpdAuthDigest.isAuth(post, emt, users, post.getHeader()));
		// 異なるrealm.
		HttpdAuthElement emt2 = new HttpdAuthElement("/a/", HttpdAuthElement.AUTH_DIGEST, "other");
		assertFalse(HttpdAuthDigest.isAuth(ok, emt2, users, ok.getHeader()));
		// このサーバが発行していないnonce.
		String fake = "1-" + md5("x");
		String res2 = md5(ha1 + ":" + fake + ":00000001:c0ffee:auth:" + ha2);
		HttpdRequest bad = request("GET", auth.replace(nonce, fake).replace(res, res2));
		assertFalse(HttpdAuthDigest.isAuth(bad, emt, users, bad.getHeader()));
		// Basic形式は通さない.
		HttpdRequest basic = request("GET", "Basic Ym9iOnNlY3JldA==");
		assertFalse(HttpdAuthDigest.isAuth(basic, emt, users, basic.getHeader()));
		assertTrue(HttpdAuthBasic.isAuth(basic, emt, users, basic.getHeader()));
	}
}
