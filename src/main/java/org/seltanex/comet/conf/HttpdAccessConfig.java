/*
 * Loads URL and mask pairs from the "access" section of an INI-style file into a UrlMaskList and
 * answers access checks against that list, reloading the file when its modification time changes.
 * open resolves the path and loads the file, close clears all state so isUse reports false, and
 * isMask looks at the file at most once every five seconds. All public methods are synchronized
 * because they share these fields.
 */
package org.seltanex.comet.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;

/**
 * HTTPDアクセス制御定義.
 * 
 * MEMO: CONF定義で記載されているアドレスとマッチするか否かをチェックします.
 *
 */
public class HttpdAccessConfig {
	/** 読み込みファイル名. **/
	private static final String READ_FILE = "conf/access.conf";
	
	/** WINDOWSのiniテストなどは、通常はUTF8で格納されている前提. **/
	private static final String CHARSET = "UTF8";
	
	/** ファイル監視チェック間隔. **/
	private static final long CHECK_TIME = 5000L;
	
	/** ログ出力. **/
	private static final Log LOG =
		LogFactory.getLog(HttpdAccessConfig.class);
	
	/** コンストラクタ. **/
	public HttpdAccessConfig() {}
	
	/** ファイル名. **/
	private String fileName = null;
	
	/** ファイルの最終更新日. **/
	private long lastUpdate = -1L;
	
	/** 最終チェック時間. **/
	private long lastCheckTime = -1L;
	
	/** 定義NAME/VALUEデータ. **/
	private UrlMaskList masks = null;
	
	/**
	 * ファイルを「default」でオープン.
	 * 
	 * @throws Exception
	 */
	public synchronized void open() throws Exception {
		open(READ_FILE);
	}
	
	/**
	 * ファイルのオープン.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public synchronized void open(final String fileName) throws Exception {
		this.fileName = FileUtil.getFullPath(fileName);
		// If the first load fails, close clears every field so isUse returns false, and then the
		// exception is passed on.
		try {
			this.reload();
		} catch(Exception e) {
			close();
			throw e;
		}
	}
	
	/**
	 * クローズ.
	 */
	public synchronized void close() {
		fileName = null;
		lastUpdate = -1L;
		lastCheckTime = -1L;
		masks= null;
	}
	
	/**
	 * 使用判別.
	 * 
	 * @return
	 */
	public synchronized boolean isUse() {
		if(fileName != null)
			return true;
		return false;
	}
	
	/**
	 * Httpdリクエストのアクセスチェック.
	 * 
	 * @param friendlyUrl URLパス情報.
	 * @param friendlyAddress IPアドレス.
	 * @return boolean [true]の場合、アクセス許可.
	 */
	public synchronized boolean isMask(final String friendlyUrl, final String friendlyAddress) {
		// 定義ファイルの監視.
		if(lastCheckTime + CHECK_TIME <= System.currentTimeMillis()) {
			long tm = FileUtil.getLastTime(fileName);
			boolean loaded = true;
			// When reload throws, lastCheckTime is not moved forward, so the next call checks the
			// file again at once instead of waiting five seconds.
			if(lastUpdate != tm) {
				try {
					// 定義ファイルを読み込み.
					reload();
				} catch(Exception e) {
					// 読み込みに失敗した場合は、現在の定義でチェック.
					LOG.error("アクセス制御チェック中にエラー", e);
					loaded = false;
				}
			}
			if(loaded) {
				lastCheckTime = System.currentTimeMillis();
			}
		}
		// アクセスコンバート.
		if(masks != null) {
			return masks.isMask(friendlyUrl, friendlyAddress);
		}
		// With no list loaded, every request passes.
		return true;
	}
	
	/**
	 * ファイルの読み込み.
	 * 
	 * @throws Exception
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null; 
		// A missing file changes nothing, so the previous masks and lastUpdate are kept.
		if(FileUtil.isFileExists(fileName)) {
			try {
				buf = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), CHARSET));
				
				Config conf = new Config();
				ReadIni.analisys(conf, buf);
				
				buf.close();
				buf = null;
				// lastUpdate is set only when createMasks succeeds, so a file that fails to build
				// keeps its old timestamp and is tried again at each check.
				long last = FileUtil.getLastTime(fileName);
				// 定義を作成.
				if(createMasks(conf)) {
					// 最後の描き込み用.
					this.lastUpdate = last;
				}
			} catch(Exception e) {
				throw e;
			} finally {
				if(buf != null) {
					try {
						buf.close();
					} catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * コンフィグ情報設定.
	 * 
	 * @param conf
	 * @return
	 */
	private final boolean createMasks(final Config conf) {
		boolean ret = true;
		int i = 0;
		try {
			UrlMaskList mks = null;
			// Urlとマスクは同じ数.
			int len = conf.size("access", "url");
			int len2 = conf.size("access", "mask");
			// Only whole pairs are used: with 3 urls and 2 masks, 2 entries are built.
			if(len >= len2) {
				len = len2;
			}
			// マスクリスト作成.
			mks = new UrlMaskList();
			for(i = 0; i < len; i ++) {
				UrlMask mask =
					new UrlMask(conf.get("access", "url", i),
							conf.get("access", "mask", i));
				mks.add(mask);
			}
			// The new list replaces the old one only after every entry is built, so a failure
			// keeps the previous list.
			masks = mks;
			
		} catch(Exception e) {
			// i + 1 is the 1-based number of the pair that failed.
			LOG.error("access.conf" + "エラー(" + (i + 1) + ")", e);
			ret = false;
		}
		return ret;
	}
}
