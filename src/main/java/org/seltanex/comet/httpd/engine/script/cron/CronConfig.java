/*
 * Loads cron job definitions from a config file and reloads them when the file's modification time
 * changes. open resolves the path and forces an immediate check. size and get run that same
 * throttled check first, and report through out[0] whether the list was just replaced, so callers
 * can notice a reload between calls. Each job line is parsed into a CronBean, and lines that fail
 * parsing are logged and skipped.
 */
package org.seltanex.comet.httpd.engine.script.cron;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadConfigUtil;
import org.seltanex.util.FileUtil;

/**
 * CRON設定(conf/cron.conf).
 * 
 * [cron] の job=分 時 日 月 曜日 名前 を1件として読み込みます.
 * [*] は指定なし、「*」に「/N」を付けると N 毎(分・時・日のみ)です.
 * ファイルが更新された場合は読み直します.
 */
public class CronConfig {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(CronConfig.class);

	/** 設定ファイル. **/
	private static final String READ_FILE = "conf/cron.conf";

	/** 更新チェック間隔. **/
	private static final long CHECK_TIME = 1000L;

	/** 設定ファイル名(フルパス). **/
	private String fileName = null;

	/** 最終更新時間. **/
	private long lastUpdate = -1L;

	/** 最終チェック時間. **/
	private long lastCheckTime = -1L;

	/** CRON定義. **/
	private List<CronBean> beans = new ArrayList<CronBean>();

	/**
	 * コンストラクタ.
	 */
	public CronConfig() {
	}

	/**
	 * オープン.
	 *
	 * @throws Exception
	 */
	public synchronized void open() throws Exception {
		fileName = FileUtil.getFullPath(READ_FILE);
		// Resetting the check time lets the check below run at once instead of waiting out the
		// interval.
		lastCheckTime = -1L;
		check(new boolean[1]);
	}

	/**
	 * クローズ.
	 */
	public synchronized void close() {
		fileName = null;
		lastUpdate = -1L;
		beans = new ArrayList<CronBean>();
	}

	/**
	 * 定義数を取得.
	 *
	 * @param out
	 *            [0]に、設定を読み直した場合はtrueが設定されます.
	 * @return int 定義数が返されます.
	 */
	public synchronized int size(boolean[] out) {
		// Callers must pass an array of at least one element, since check always writes out[0].
		check(out);
		return beans.size();
	}

	/**
	 * 定義を取得.
	 *
	 * @param out
	 *            [0]に、設定を読み直した場合はtrueが設定されます.
	 * @param index
	 *            項番を設定します.
	 * @return CronBean 定義が返されます. 範囲外の場合はnullが返されます.
	 */
	public synchronized CronBean get(boolean[] out, int index) {
		check(out);
		return (index < 0 || index >= beans.size()) ? null : beans.get(index);
	}

	// 設定ファイルの更新チェック.
	private void check(boolean[] out) {
		out[0] = false;
		// The file is looked at no more than once per CHECK_TIME; a call 400 ms after the last
		// check returns with out[0] false.
		if (fileName == null || lastCheckTime + CHECK_TIME > System.currentTimeMillis()) {
			return;
		}
		lastCheckTime = System.currentTimeMillis();
		long tm = FileUtil.getLastTime(fileName);
		// An unchanged timestamp keeps the current list and reports no reload.
		if (tm == lastUpdate) {
			return;
		}
		List<CronBean> list = new ArrayList<CronBean>();
		// A time of -1 skips reading, so the current list is replaced by an empty one.
		if (tm != -1L) {
			try {
				Config conf = new Config();
				ReadConfigUtil.readConfig(conf, fileName);
				for (int i = 0, len = conf.size("cron", "job"); i < len; i++) {
					CronBean bean = create(conf.get("cron", "job", i));
					if (bean != null) {
						list.add(bean);
					}
				}
			} catch (Exception e) {
				LOG.error("cron設定の読み込みに失敗しました", e);
				// On a read error both the list and lastUpdate stay as they were, so the next
				// check after the interval tries again.
				return;
			}
		}
		LOG.info("cron設定を読み込みました(" + list.size() + "件)");
		lastUpdate = tm;
		beans = list;
		out[0] = true;
	}

	/**
	 * 1件の定義を解析.
	 *
	 * @param line
	 *            分 時 日 月 曜日 名前 を設定します.
	 * @return CronBean 定義が返されます. 不正な定義の場合はnullが返されます.
	 */
	protected static final CronBean create(String line) {
		String[] s = (line == null) ? new String[0] : line.trim().split("\\s+");
		// Exactly six whitespace-separated fields are required: minute, hour, day, month, weekday,
		// name.
		if (s.length != 6) {
			LOG.warn("cron定義[" + line + "]は不正です");
			return null;
		}
		// [0]:値, [1]:N毎.
		int[] min = field(s[0]), hour = field(s[1]), date = field(s[2]), month = field(s[3]), week = field(s[4]);
		// 0以下の間隔(N毎)と、月・曜日のN毎は受け付けない.
		if (min == null || hour == null || date == null || month == null || week == null || month[1] != -1
				|| week[1] != -1) {
			LOG.warn("cron定義[" + line + "]は不正です");
			return null;
		}
		return new CronBean(s[5], month[0], week[0], date[0], date[1], hour[0], hour[1], min[0], min[1]);
	}

	// 項目を解析([0]:値, [1]:N毎).
	private static final int[] field(String s) {
		try {
			if ("*".equals(s)) {
				return new int[] { -1, -1 };
			} else if (s.startsWith("*/")) {
				int n = Integer.parseInt(s.substring(2));
				return (n <= 0) ? null : new int[] { -1, n };
			}
			int n = Integer.parseInt(s);
			return (n < 0) ? null : new int[] { n, -1 };
		} catch (Exception e) {
			return null;
		}
	}
}
