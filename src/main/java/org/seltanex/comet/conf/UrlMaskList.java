package org.seltanex.comet.conf;

import java.util.ArrayList;

/**
 * URLアクセス制御定義一覧.
 */
public class UrlMaskList {

	/** 定義一覧. **/
	private final ArrayList<UrlMask> list = new ArrayList<UrlMask>();

	/**
	 * 定義を追加.
	 * 
	 * @param mask
	 *            対象の定義を設定します.
	 */
	public void add(UrlMask mask) {
		list.add(mask);
	}

	/**
	 * アクセスチェック.
	 * 
	 * URLに該当する定義が存在する場合は、いずれかの定義のアドレスに一致した場合のみ許可します.
	 * 該当する定義が存在しない場合は許可します.
	 * 
	 * @param url
	 *            URLパスを設定します.
	 * @param address
	 *            IPアドレスを設定します.
	 * @return boolean [true]の場合、アクセス許可.
	 */
	public boolean isMask(String url, String address) {
		boolean target = false;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			UrlMask m = list.get(i);
			if (m.isUrl(url)) {
				if (m.isAddress(address)) {
					return true;
				}
				target = true;
			}
		}
		return !target;
	}
}
