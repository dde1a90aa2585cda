/*
 * Keeps one process-wide manager that opens a single local store per process. open builds a sector
 * store for a directory and hands that same sector store to both the key index (over the mapped
 * hash file) and the engine, then wraps the engine. getMDbm opens lazily from the config file
 * whenever nothing is held or the held store no longer reports itself in use. open and getMDbm are
 * synchronized on the singleton, so concurrent first calls create only one engine. The helper
 * methods wrap a store for string keys or give a transaction view that shares it.
 */
package org.seltanex.dbm;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadConfigUtil;
import org.seltanex.dbm.engine.M2Engine;
import org.seltanex.dbm.engine.M2Key;
import org.seltanex.dbm.engine.M2RawHash;
import org.seltanex.dbm.engine.M2Sector;

/**
 * MDbm管理.
 */
public class MDbmManager {

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(MDbmManager.class);

	/** MDbm定義ファイル. **/
	private static final String MDBM_CONF = "./conf/mdbm.conf";

	/** シングルトン. **/
	private static final MDbmManager SNGL = new MDbmManager();

	/** オープン中のMDbm. **/
	private MDbmIO mdbm = null;

	/** コンストラクタ. **/
	private MDbmManager() {
	}

	/**
	 * インスタンスを取得.
	 * 
	 * @return MDbmManager インスタンスが返されます.
	 */
	public static final MDbmManager getInstance() {
		return SNGL;
	}

	/**
	 * 指定ディレクトリのMDbmをオープン.
	 * 
	 * 既にオープン中の場合は何もしません.
	 * 
	 * @param dir
	 *            対象のディレクトリを設定します(存在しない場合は作成されます).
	 * @exception Exception 例外.
	 */
	public synchronized void open(String dir) throws Exception {
		// While the held store is still in use, the call returns early and ignores dir, even if it
		// names a different directory.
		if (mdbm != null && mdbm.isUse()) {
			return;
		} else if (dir == null || (dir = dir.trim()).length() <= 0) {
			// dir is trimmed before the check, so " data " opens "data" and a blank string is
			// rejected like null.
			throw new IllegalArgumentException("MDbmのディレクトリが設定されていません");
		}
		File f = new File(dir);
		// An existing directory is used as is; otherwise mkdirs creates it with any missing
		// parents.
		if (!f.isDirectory() && !f.mkdirs()) {
			throw new IOException("ディレクトリ(" + dir + ")の作成に失敗しました");
		}
		M2Sector sector = new M2Sector(dir);
		M2Engine engine = new M2Engine(new M2Key(new M2RawHash(dir), sector), sector);
		engine.setShutdown();
		mdbm = new MDbmIO(engine);
		LOG.info("## MDbm open:" + f.getCanonicalPath());
	}

	/**
	 * MDbmを取得.
	 * 
	 * オープンされていない場合は、./conf/mdbm.conf の[mdbm] directory をオープンします.
	 * 
	 * @return MDbm MDbmが返されます(mdbm.confが読めない場合はnull).
	 * @exception Exception 例外.
	 */
	public synchronized MDbm getMDbm() throws Exception {
		if (mdbm == null || !mdbm.isUse()) {
			Config conf = new Config();
			// An unreadable file or a missing [mdbm] section returns null instead of throwing, so
			// callers must check for null.
			if (!ReadConfigUtil.readConfig(conf, MDBM_CONF) || !conf.isSection("mdbm")) {
				LOG.warn("## " + MDBM_CONF + "の読み込みに失敗しました");
				return null;
			}
			// Passes the first directory value of [mdbm] to open, which throws if that value is
			// null or blank.
			open(conf.get("mdbm", "directory", 0));
		}
		return mdbm;
	}

	/**
	 * 文字列キーの操作オブジェクトを取得.
	 * 
	 * @param mdbm
	 *            対象のローカルMDbmを設定します.
	 * @return MDbmOp 操作オブジェクトが返されます.
	 */
	public MDbmOp getMDbmOp(MDbm mdbm) {
		// The cast accepts only the MDbmIO held here; a transaction view or another MDbm
		// implementation throws ClassCastException.
		return new MDbmOp((MDbmIO) mdbm);
	}

	/**
	 * トランザクション用のMDbmを取得.
	 * 
	 * @param mdbm
	 *            対象のMDbmを設定します.
	 * @return MDbm 対象MDbmを共有するMDbmが返されます(closeしても対象MDbmはクローズされません).
	 */
	public MDbm getTransaction(MDbm mdbm) {
		return new MDbmTransaction(mdbm);
	}
}
