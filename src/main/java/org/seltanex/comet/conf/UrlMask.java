/*
 * One access rule that pairs a URL pattern with an allowed address range. The constructor turns
 * the mask text into a byte array and a bit mask of the same length. isUrl tests whether the rule
 * covers a path, and isAddress compares masked bytes. A mask of "*" leaves both arrays null, which
 * allows every address.
 */
package org.seltanex.comet.conf;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * URLとアクセス許可アドレス(マスク)の定義.
 * 
 * urlは先頭一致(「*」を含む場合はワイルドカード)、maskは「アドレス」「アドレス/ビット数」
 * 「アドレス/ネットマスク」または「*」で記載します.
 */
public class UrlMask {

	/** URL定義. **/
	private final String url;

	/** ワイルドカードURLのパターン(「*」を含まない場合はnull). **/
	private final Pattern pattern;

	/** 許可アドレス. **/
	private final byte[] addr;

	/** マスク(アドレスと同じ長さ). **/
	private final byte[] mask;

	/**
	 * コンストラクタ.
	 * 
	 * @param url
	 *            URL定義を設定します.
	 * @param mask
	 *            許可アドレス定義を設定します.
	 * @exception Exception
	 *                定義が不正な場合.
	 */
	public UrlMask(String url, String mask) throws Exception {
		if (url == null || (url = url.trim()).length() <= 0 || mask == null
				|| (mask = mask.trim()).length() <= 0) {
			throw new IllegalArgumentException("url/maskの定義は不正です");
		}
		this.url = url;
		this.pattern = url.indexOf("*") == -1 ? null
				: Pattern.compile(("\\Q" + url + "\\E").replace("*", "\\E.*\\Q"));
		// 全てのアドレス.
		if ("*".equals(mask)) {
			this.addr = null;
			this.mask = null;
			return;
		}
		int p = mask.indexOf("/");
		// InetAddress.getByName also accepts host names, which it resolves through DNS.
		this.addr = InetAddress.getByName((p == -1) ? mask : mask.substring(0, p)).getAddress();
		this.mask = new byte[addr.length];
		// Without a "/" every bit is compared, so the rule allows exactly one address.
		int bits = addr.length * 8;
		if (p != -1) {
			String m = mask.substring(p + 1).trim();
			// A mask containing "." or ":" is read as a dotted netmask and must be the same
			// address family as the address.
			if (m.indexOf(".") != -1 || m.indexOf(":") != -1) {
				byte[] b = InetAddress.getByName(m).getAddress();
				if (b.length != addr.length) {
					throw new IllegalArgumentException("maskの定義は不正です:" + mask);
				}
				System.arraycopy(b, 0, this.mask, 0, b.length);
				return;
			}
			bits = Integer.parseInt(m);
			// The bit count must lie between 0 and 32 for IPv4, or between 0 and 128 for IPv6.
			if (bits < 0 || bits > addr.length * 8) {
				throw new IllegalArgumentException("maskの定義は不正です:" + mask);
			}
		}
		for (int i = 0; i < bits; i++) {
			// This sets the leading bits one at a time. For example, 20 bits on IPv4 gives the
			// mask FF FF F0 00.
			this.mask[i >> 3] |= (byte) (0x80 >> (i & 7));
		}
	}

	/**
	 * URLが定義対象かチェック.
	 * 
	 * @param path
	 *            URLパスを設定します.
	 * @return boolean [true]の場合、定義対象です.
	 */
	public boolean isUrl(String path) {
		// Plain URLs match by prefix, while wildcard URLs must match the full path.
		return pattern == null ? path.startsWith(url) : pattern.matcher(path).matches();
	}

	/**
	 * アドレスが許可対象かチェック.
	 * 
	 * @param address
	 *            IPアドレスを設定します.
	 * @return boolean [true]の場合、許可対象です.
	 */
	public boolean isAddress(String address) {
		if (addr == null) {
			return true;
		}
		byte[] b;
		try {
			b = InetAddress.getByName(address).getAddress();
		} catch (Exception e) {
			// An address that cannot be parsed is denied.
			return false;
		}
		// An IPv4 client never matches an IPv6 rule, and an IPv6 client never matches an IPv4
		// rule.
		if (b.length != addr.length) {
			return false;
		}
		for (int i = 0; i < b.length; i++) {
			// Only the bits set in the mask are compared.
			if ((b[i] & mask[i]) != (addr[i] & mask[i])) {
				return false;
			}
		}
		return true;
	}
}
