/*
 * Bulk-loads a line-oriented text file into an MDbm store obtained from SingleMDbm. main turns the
 * arguments into a CsvToIndexMdbmBean and opens the store, either directly or in remote mode after
 * loading conf/mdbm. With a header file, getHeader loads the column names first, and each CSV row
 * becomes a record of the form "[{'name':'value',...}];" keyed by the column at the given index.
 * Without one, each line is split at its first comma into key and JSON-like data. Every record is
 * stored as UTF-8 key and value bytes, and progress plus final count and error totals are printed.
 */
package org.seltanex.comet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.seltanex.comet.conf.IniFile;
import org.seltanex.comet.conf.StartupConfig;
import org.seltanex.comet.mdbm.SingleMDbm;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dbm.MDbm;
import org.seltanex.manager.GlobalManager;

/**
 * MDBMに対して、CSVファイルを高速インポート.
 *
 */
public class CsvToIndexMdbm {
	/** 引数. */
	private static final String ARGS_CSV = "-f";
	private static final String ARGS_HEADER = "-h";
	private static final String ARGS_KEY_HEAD = "-k";
	private static final String ARGS_INDEX = "-i";
	private static final String ARGS_MODE = "-m";
	private static final String ARGS_CHARSET = "-c";

	/** リモートで接続. */
	private static final String MODE_CONNECT_REMOTE = "R";

	/** デフォルト・キャラクタセット. */
	private static final String DEFAULT_CHARSET = "WINDOWS-31J";

	/**
	 * メイン処理.
	 *
	 * @param args
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public static final void main(final String[] args) throws Exception {
		// モジュール起動情報を取得.
		final CsvToIndexMdbmBean bean = getCsvToIndexMdbmBean(args);
		// A null bean means no arguments, "--help", an option with an empty value, a negative
		// index or no -f file; all of these print help and stop.
		if (bean == null) {
			viewHelp();
			return;
		}

		// 渡したパラメータ情報を出力.
		System.out.println("*** Csv2Index by MDBM. ***");
		System.out.println();
		System.out.println("csvFile:" + bean.getCsv());
		System.out.println("keyHead:" + bean.getKeyHead());
		System.out.println();
		if (bean.getHead() != null) {
			// パラメータが足りない場合.
			if (bean.getIndex() <= -1) {
				viewHelp();
				return;
			}
			System.out.println("headFile:" + bean.getHead());
			System.out.println("index:" + bean.getIndex());
		} else {
			System.out.println("headFile:直接入力モード");
		}
		System.out.println("charset:" + bean.getCharset());
		System.out.println();

		// MDBMオープンモードを取得.
		MDbm mdbm = null;
		// Only the first letter of the mode matters: anything starting with "R" selects remote,
		// while any other value, or no -m at all, opens the store directly.
		if(bean.getMode() != null){
			if(bean.getMode().startsWith(MODE_CONNECT_REMOTE)){
				// リモートで接続.
				System.out.println("MDBMに対して、リモート接続で処理します");
				// リモート接続先をconf/mdbm.confから登録.
				IniFile conf = new IniFile();
				// In remote mode the settings are read from conf/mdbm and registered in
				// GlobalManager under "CONFIG_MANAGER" before the store is opened.
				StartupConfig.readConfig(conf, "conf/", "mdbm");
				GlobalManager.getInstance().put("CONFIG_MANAGER", conf);
				// インデックスでMDBMをオープン.
				SingleMDbm.getInstance().createMDbm(true);
				// MDBMを取得.
				mdbm = SingleMDbm.getInstance().getMDbm();
			}else{
				// デフォルトでは、直接MDBMに接続.
				System.out.println("MDBMに対して、直接接続で処理します");
				// インデックスでMDBMをオープン.
				SingleMDbm.getInstance().createMDbm(false);
				// MDBMを取得.
				mdbm = SingleMDbm.getInstance().getMDbm();
			}
		}else{
			// デフォルトでは、直接MDBMに接続.
			System.out.println("MDBMに対して、直接接続で処理します");
			// インデックスでMDBMをオープン.
			SingleMDbm.getInstance().createMDbm(false);
			// MDBMを取得.
			mdbm = SingleMDbm.getInstance().getMDbm();
		}
		// If opening failed, getMDbm leaves this null and the import stops before the input file
		// is touched.
		if(mdbm == null){
			// MDBMの取得に失敗.
			System.out.println("MDBMのオープンに失敗しました.");
			return;
		}
		System.out.println();

		// Header names must be loaded before the loop, because every CSV row is checked against
		// getHeaderData. getHeader throws out of main if the header file has no usable line.
		if (bean.getHead() != null) {
			// ヘッダデータを取得
			getHeader(bean);
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(bean.getCsv()), bean.getCharset()));

			// time marks the start of the whole run for the final total, while nextTime marks the
			// start of each 3000-record lap shown in the progress line.
			final long time = System.currentTimeMillis();
			long nextTime = System.currentTimeMillis();
			int cnt = 0;
			int viewCnt = 0;
			int errorCnt = 0;
			System.out.print("進行:");
			for (;;) {
				String one = br.readLine();
				if (one == null) {
					break;
				}
				// Lines are trimmed, and blank lines are skipped without counting as errors.
				one = one.trim();
				if (one.length() <= 0) {
					continue;
				}
				String data = null;
				String key = null;

				// ＣＳＶデータの場合.
				if (bean.getHead() != null) {
					final String[] headerKeys = bean.getHeaderData();
					final ArrayList<String> olst = DbUtil.cutCsv(false, one, ",");
					// データ長が一致しない場合.
					if (olst == null || olst.size() != headerKeys.length) {
						errorCnt++;
						continue;
					}
					// データ作成.
					final int len = olst.size();
					final StringBuilder buf = new StringBuilder();
					buf.append("[{");
					for (int i = 0; i < len; i++) {
						if (i != 0) {
							buf.append(",");
						}
						buf.append("'").append(headerKeys[i]).append("':");
						String value = olst.get(i);
						value = value.trim();
						// Values that are non-empty and not already single-quoted are wrapped in
						// quotes, except ones starting with "new Date(", which pass through raw.
						// Quoted values are appended as they are, empty ones as ''. With header
						// names h1,h2 and row `1,abc` the result is `[{'h1':'1','h2':'abc'}];`.
						if (value.length() > 0 && value.startsWith("'") == false) {
							if (value.startsWith("new Date(")) {
								buf.append(olst.get(i));
							} else {
								buf.append("'").append(olst.get(i)).append("'");
							}
						} else {
							buf.append(value.length() > 0 ? olst.get(i) : "''");
						}
					}
					buf.append("}];");
					data = buf.toString();
					// The key is the trimmed value of the column chosen with -i; it is also kept
					// in the record itself.
					key = olst.get(bean.getIndex()).trim();
				} else {
					// JSON形式の場合.
					int p = one.indexOf(",");
					if (p <= -1) {
						errorCnt++;
						continue;
					}
					key = one.substring(0, p);
					key = key.trim();
					data = one.substring(p + 1).trim();

					// [ と ] が無い場合は、[～]で括る(jsonのデータ形式の場合).
					if (data.startsWith("[") == false && data.endsWith("]") == false) {
						data = "[" + data + "]";
					}

					// 最終に;が無い場合は;を付ける.
					if (!data.endsWith(";")) {
						data = data + ";";
					}
				}

				// キーを付加.
				if (key.startsWith("'") && key.endsWith("'")
						|| key.startsWith("\"") && key.endsWith("\"")) {
					// One matching pair of surrounding single or double quotes is removed, so 'k1'
					// and "k1" both become k1.
					key = key.substring(1, key.length() - 1);
				}
				if(bean.getKeyHead() != null){
					// keyHead always ends with "." after argument parsing, so -kitem with key 42
					// is stored as item.42.
					key = bean.getKeyHead() + key;
				}

				// MDBMに登録.
				mdbm.put(key.getBytes("UTF8"), data.getBytes("UTF8"));

				cnt++;
				viewCnt++;
				// A block mark is printed every 100 records. Because viewCnt resets at 100, cnt is
				// tested only at multiples of 100, and every 3000th record also prints the lap
				// time in milliseconds and starts a new line.
				if (viewCnt >= 100) {
					System.out.print("■");
					if (cnt >= 3000 && cnt % 3000 == 0) {
						System.out.print("-" + (System.currentTimeMillis() - nextTime) + "msec"
								+ "\n　　 ");
						nextTime = System.currentTimeMillis();
					}
					viewCnt = 0;
				}
			}
			System.out.println("\n exit : " + cnt +  " - " + (System.currentTimeMillis() - time) + "msec...");
			System.out.println("error :" + errorCnt);
			mdbm.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * ヘルプメッセージを展開.
	 */
	private static final void viewHelp() {
		System.out.println("csv2mdbm [-f] [-k] [-h] [-i] [-m]");
		System.out.println("     [-f] CSVファイルを指定します.          ※必須");
		System.out.println("     [-k] Keyに付加するヘッダ名を設定します.※CSV:必須");
		System.out.println("     [-h] ヘッダCSVファイルを設定します.    ※CSV:必須");
		System.out.println("     [-i] Index項番を設定します.            ※CSV:必須");
		System.out.println("     [-c] charsetを設定します.defaultは[WINDOWS-31J]です.");
		System.out.println("     [-m] 接続モードを設定します.");
		System.out.println("          B 直接MDBMに接続します.");
		System.out.println("          R リモート接続します.");
		System.out.println("            また接続モードを設定しない場合は、Bと同じです.");
		System.out.println();
		System.out.println(" また、[-h][-i]を除外した場合、１行データを直接データセット");
		System.out.println(" します.このときのIndexは、先頭からカンマまでの文字が、");
		System.out.println(" となります.そして、そのIndex値は格納データから除外されます.");
		System.out.println(" また、この条件は、JSON形式のデータを直接セットする場合に有効です.");
		System.out.println();
		System.out.println(" １行データをCSVデータセットする場合は、「※CSV:必須」個所が");
		System.out.println(" 必須入力となります.");
	}

	/**
	 * モジュール起動情報を取得.
	 *
	 * @param args
	 *            コマンド引数を設定します.
	 * @return
	 */
	private static final CsvToIndexMdbmBean getCsvToIndexMdbmBean(final String[] args) {
		// Each option is a single token with its value attached, for example "-fdata.csv". A bare
		// "-f" followed by a separate value has an empty remainder and makes the whole parse
		// return null.
		if (args.length <= 0 || "--help".equals(args[0])) {
			return null;
		}
		final CsvToIndexMdbmBean ret = new CsvToIndexMdbmBean();
		int len = args.length;
		String s;
		for (int i = 0; i < len; i++) {
			if (args[i] == null) {
				continue;
			}
			// Tokens are matched by prefix. Unknown tokens are ignored, and a repeated option
			// overwrites the earlier value.
			if ((s = args[i].trim()).length() <= 0) {
				continue;
			} else if (s.startsWith(ARGS_CSV)) {
				// csvファイル.
				if ((s = s.substring(ARGS_CSV.length()).trim()).length() <= 0) {
					return null;
				}
				ret.setCsv(s);
			} else if (s.startsWith(ARGS_HEADER)) {
				// headerファイル.
				if ((s = s.substring(ARGS_HEADER.length()).trim()).length() <= 0) {
					return null;
				}
				ret.setHead(s);
			} else if (s.startsWith(ARGS_INDEX)) {
				// index.
				if ((s = s.substring(ARGS_INDEX.length()).trim()).length() <= 0) {
					return null;
				}
				final int index = ConvIniParam.getInt(s);
				// A negative result from ConvIniParam.getInt is rejected, so a stored index is
				// always zero or more.
				if (index <= -1) {
					return null;
				}
				ret.setIndex(index);
			} else if (s.startsWith(ARGS_KEY_HEAD)) {
				// keyHead.
				if ((s = s.substring(ARGS_KEY_HEAD.length()).trim()).length() <= 0) {
					return null;
				}
				// A "." is appended unless already present, so "-kitem" and "-kitem." both give
				// the prefix "item.".
				if (s.endsWith(".") == false) {
					s = s + ".";
				}
				ret.setKeyHead(s);
			} else if(s.startsWith(ARGS_MODE)){
				// mode.
				if ((s = s.substring(ARGS_MODE.length()).trim()).length() > 0) {
					ret.setMode(s);
				}
			} else if (s.startsWith(ARGS_CHARSET)) {
				// charset.
				if ((s = s.substring(ARGS_CHARSET.length()).trim()).length() > 0) {
					ret.setCharset(s);
				}
			}
		}

		// 必須項目をチェック.
		if (ret.getCsv() == null) {
			return null;
		}

		// デフォルトチャールセットをセット.
		if (ret.getCharset() == null) {
			ret.setCharset(DEFAULT_CHARSET);
		}

		return ret;
	}

	/**
	 * ヘッダデータを取得.
	 *
	 * @param bean
	 */
	private static final void getHeader(final CsvToIndexMdbmBean bean) throws Exception {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(bean.getHead()),
					bean.getCharset()));
			// Only the first non-blank line is used as the header. Each name is converted with
			// DbUtil.convertDBNameByJavaName, and the loop then breaks.
			for (String s;;) {
				if ((s = br.readLine()) == null) {
					break;
				} else if ((s = s.trim()).length() <= 0) {
					continue;
				}
				// 切り出し.
				final ArrayList<String> lst = DbUtil.cutCsv(false, s, ",");
				final int len = lst.size();
				// An empty split result is reported as an invalid header size.
				if (len <= 0) {
					throw new IOException("ヘッダＣＳＶのサイズ不正");
				}
				// ヘッダ情報を変換.
				final String[] headerLst = new String[len];
				for (int i = 0; i < len; i++) {
					headerLst[i] = DbUtil.convertDBNameByJavaName(false, lst.get(i));
				}
				// ヘッダ情報をセット.
				bean.setHeaderData(headerLst);
				break;
			}
			// Closing here and clearing the reference keeps the finally block from closing the
			// reader a second time.
			br.close();
			br = null;
			// A header file made only of blank lines leaves the header unset and is rejected here.
			if (bean.getHeaderData() == null) {
				throw new IOException("ヘッダ内容は不正です");
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}

		}
	}
}
