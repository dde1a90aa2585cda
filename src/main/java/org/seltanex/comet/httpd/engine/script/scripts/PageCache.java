package org.seltanex.comet.httpd.engine.script.scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.StringUtil;

/**
 * ページキャッシュ処理.
 * 
 * 有効にする場合は、メイン処理のindex.mhtmlの -1 番目に下記のような感じでして下さい.
 * 
 * <<content
 * <% @cache@=10 %>
 * content>>
 * 
 * ○指定項目の説明
 * 
 * @cache@ # このページのレスポンスをキャッシュするためのキーワードです. = # [=]以降に秒数を設定します. # ここ
 *         では、10秒以内の間、cache処理が実行されます. # 以下の制約があります. @cache@ に続くデーターが １行 内に # 最低でも -1
 *         以上の値を指定しないと処理されません.
 * 
 * ○注意点.
 * 
 * 例えば、もしパス情報が「/」aaa.mhtml」の場合は、次にアクセスするときには、
 * アクセス先のパスは「/」aaa」になって下さい.
 * 
 * 存在するファイル範囲でindex.mhtmlに置き換えて実行します.
 */
public class PageCache {
	/** ページキャッシュ時に表示されるログレベルです * */
	private static final Log LOG = LogFactory.getLog(PageCache.class);

	/** メソッドID. **/
	public static final String OUTPUT_METHOD = "$pageCache";

	/** デフォルトキャッシュ時間(30秒). **/
	private static final long DEFAULT_CACHE_TIME = 30;

	/** 解析対象ヘッダ. **/
	private static final String CACHE_HEADER = "@cache@";

	/** シングルトンオブジェクト. **/
	private static final PageCache SNGL = new PageCache();

	/** マネージャ. **/
	private final Map<String, PageCacheChild> manager = new ConcurrentHashMap<String, PageCacheChild>();

	/**
	 * コンストラクタ.
	 * 
	 */
	private PageCache() {

	}

	/**
	 * インスタンス取得.
	 * 
	 * @return
	 */
	public static final PageCache getInstance() {
		return SNGL;
	}

	/**
	 * 登録.
	 * 
	 * @param url
	 *            URLを設定します. index.mhtmlに関しては削除して下さい.
	 * @param time
	 *            キャッシュ秒を設定します.
	 * @param cache
	 *            キャッシュするレスポンスを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void set(String url, long time, String cache) throws Exception {
		// index.mhtmlの場合は、削除.
		if (url == null || (url = url.trim()).length() <= 0 || cache == null || cache.length() <= 0) {
			// A url and a non-empty cache are required.
			throw new IllegalArgumentException("引数は不正です");
		} else if (url.endsWith("/index.mhtml")) {
			// For example, "/a/index.mhtml" is stored as "/a/", which is the same key get produces
			// from "/a/index".
			url = url.substring(0, url.length() - "index.mhtml".length());
		}
		if (time <= 0) {
			// A time of zero or less falls back to 30 seconds.
			time = DEFAULT_CACHE_TIME;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("## 指定URL[").append(url).append("]を").append(time).append("秒間ページキャッシュしました").toString());
		}
		// Expiry is absolute in milliseconds: for 10 seconds it is now + 10000. An existing entry
		// for the same url is replaced.
		PageCacheChild ch = new PageCacheChild(System.currentTimeMillis() + (time * 1000), cache);
		manager.put(url, ch);
	}

	/**
	 * 取得.
	 * 
	 * @param url
	 *            URLを設定します. index.mhtmlに関しては削除して下さい.
	 * @return String キャッシュが取得できた場合は、設定したデータストリングが 返されます.
	 * @throws Exception
	 *             例外.
	 */
	public String get(String url) throws Exception {
		// indexの場合は、削除.
		if (url == null || (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (url.endsWith("/index")) {
			url = url.substring(0, url.length() - "index".length());
		}

		// 取得.
		PageCacheChild ch = manager.get(url);

		// 取得できた場合.
		if (ch != null) {
			// 取得時間チェック.
			if (System.currentTimeMillis() < ch.getLostTime()) {
				// 破棄時間を越えていない場合.
				return ch.getCache();
			}
			// 破棄対象.
			if (LOG.isDebugEnabled()) {
				// Expired entries are removed only when they are looked up.
				LOG.debug(new StringBuilder("## 指定URL[").append(url).append("]のページキャッシュを破棄しました").toString());
			}
			// 削除 (その間に登録された新しいキャッシュは残す).
			manager.remove(url, ch);
		}
		// Returns null both for a miss and for an expired entry.
		return null;
	}

	/**
	 * キャッシュモードかどうかを調べる.
	 * 
	 * @param data
	 *            実行スクリプトが渡されます.
	 * @return long キャッシュ時間が返されます. -1 の場合、データが取得できなかった場合です.
	 * @throws Exception
	 *             例外.
	 */
	protected long analysisCacheMode(final String[] data) throws Exception {
		// Only data[0] is examined, and the @cache@ keyword must be on its first line.
		if (data == null || data.length <= 0 || data[0].length() <= 0) {
			return -1L;
		}
		// コード内に取得キーワードを取得.
		int p = data[0].toLowerCase().indexOf(CACHE_HEADER);
		// The keyword is matched case-insensitively against a lowercased copy.
		if (p <= -1) {
			return -1L;
		}
		// 終端を取得.
		int end = data[0].indexOf("\n");
		// The line end is the first '\n', or the first '\r' if there is none. Without any line
		// break the result is -1 even if the keyword is present.
		if (end <= -1) {
			end = data[0].indexOf("\r");
			if (end <= -1) {
				return -1L;
			}
		}
		// From this point the first line is cut from data[0] (its line break is kept), even if the
		// value later turns out to be invalid.
		if (end < p) {
			return -1L;
		}

		// 対象情報を取得.
		String line = data[0].substring(0, end);

		// 抽出されたデータ情報を削除.
		data[0] = data[0].substring(end);

		// 数値項目を作成.
		int eq = line.indexOf("=", p);
		if (eq <= -1) {
			// A keyword with no '=' uses the 30-second default.
			return DEFAULT_CACHE_TIME;
		}
		// 数値化.
		long ret = DEFAULT_CACHE_TIME;
		try {
			// All text from after '=' to the line end must trim to a long. For example,
			// "@cache@=10" gives 10; any other text after the number gives 30.
			ret = Long.parseLong(StringUtil.trim(line.substring(eq + 1, end)));
		} catch (Exception e) {
			ret = DEFAULT_CACHE_TIME;
		}
		// Negative values become 30, but 0 is returned as 0.
		if (ret <= -1)
			ret = DEFAULT_CACHE_TIME;
		return ret;
	}

}
