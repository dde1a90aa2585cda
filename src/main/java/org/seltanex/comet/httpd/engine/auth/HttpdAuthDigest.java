/*
 * Checks HTTP Digest credentials with MD5. It parses the Authorization parameters and requires a
 * known user, the configured realm and a nonce this process issued. It then recomputes the
 * expected response from the stored password and compares it with the one sent. Nonces have the
 * form "hexTime-md5(hexTime:SECRET)", so they are verified without stored state. SECRET is
 * regenerated on each start, so nonces from an earlier run fail.
 */
package org.seltanex.comet.httpd.engine.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.net.nio.NetReadHttpd;

/**
 * Digest認証(RFC 2617, MD5).
 */
public class HttpdAuthDigest {

	/** nonce用の秘密値(起動毎). **/
	private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

	/**
	 * コンストラクタ.
	 */
	private HttpdAuthDigest() {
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
		// This reuses Basic's helper with the "Digest " prefix, so the same trimming, case rules
		// and null-users rule apply.
		String auth = HttpdAuthBasic.getCredentials(users, headers, "Digest ");
		if (auth == null) {
			return false;
		}
		Map<String, String> params = NetReadHttpd.analysisParam(auth, 0, ',');
		String user = params.get("username");
		String nonce = params.get("nonce");
		String pass = users.getPassword(user);
		// The username, nonce, uri and response must all be present, and the realm must equal the
		// configured one exactly, before any hashing.
		if (pass == null || nonce == null || params.get("uri") == null || params.get("response") == null
				|| !element.getRealm().equals(params.get("realm")) || !isNonce(nonce)) {
			return false;
		}
		// HA1 is MD5(user:realm:password) and HA2 is MD5(method:uri), both hex.
		String ha1 = md5(user + ":" + element.getRealm() + ":" + pass);
		String ha2 = md5(request.getMethod() + ":" + params.get("uri"));
		String qop = params.get("qop");
		String res;
		// Without qop the short form MD5(HA1:nonce:HA2) is used; with qop, nc and cnonce are
		// placed between the nonce and qop.
		if (qop == null) {
			res = md5(ha1 + ":" + nonce + ":" + ha2);
		} else {
			res = md5(ha1 + ":" + nonce + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + qop + ":" + ha2);
		}
		// md5 produces lowercase hex, and the case-insensitive compare also accepts clients that
		// send uppercase.
		return res.equalsIgnoreCase(params.get("response"));
	}

	/**
	 * WWW-Authenticateの内容を取得.
	 *
	 * @param element
	 *            認証要素を設定します.
	 * @return String WWW-Authenticateの内容が返されます.
	 */
	public static final String getSendAuth(HttpdAuthElement element) {
		// The nonce embeds the issue time in hex: at 255 ms it would be "ff-" followed by
		// md5("ff:" + SECRET).
		String time = Long.toHexString(System.currentTimeMillis());
		return "Digest realm=\"" + element.getRealm() + "\", qop=\"auth\", nonce=\"" + time + "-"
				+ md5(time + ":" + SECRET) + "\", algorithm=MD5";
	}

	// このサーバが発行したnonceかチェック.
	private static final boolean isNonce(String nonce) {
		// The split is at the first hyphen, which is safe because the hex time part contains none.
		int p = nonce.indexOf("-");
		return p != -1 && md5(nonce.substring(0, p) + ":" + SECRET).equals(nonce.substring(p + 1));
	}

	// MD5(16進数).
	private static final String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder buf = new StringBuilder();
			for (byte x : b) {
				// Each byte becomes two lowercase hex digits, high nibble first. Masking with 0x0f
				// drops sign extension, so byte -1 gives "ff".
				buf.append(Character.forDigit((x >> 4) & 0x0f, 16)).append(Character.forDigit(x & 0x0f, 16));
			}
			return buf.toString();
		} catch (Exception e) {
			// Every Java platform is required to provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
