/*
 * Keeps one process-wide PersistenceEngineImpl behind a singleton and builds it on the first init
 * call. The no-argument init reads the MDBM definition file and opens its directory through
 * MDbmManager. It then hands the resulting MDbm to init(MDbm), which checks it and builds the
 * engine with timeouts from the session settings file, or with -1 for both when that file or
 * section is missing. All lifecycle methods and getEngine synchronize on the instance, and
 * getEngine returns null before init and after destroy.
 */
package org.seltanex.session.engine;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadConfigUtil;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmManager;

/**
 * 永続化サービス.
 */
public class PersistenceService {

	// ログ.
	private static final Log LOG = LogFactory.getLog(PersistenceService.class);

	/** セッション情報を格納するMDBM情報定義ファイル. **/
	private static final String MDBM_CONF = "./conf/mdbm.conf";

	/** Session情報キャッシュ設定. **/
	private static final String SESSION_CONF = "./conf/session.conf";

	/** PersistenceServiceの単一インスタンス. **/
	private static final PersistenceService SNGL = new PersistenceService();

	/**
	 * PersistenceEngineのインスタンス.
	 */
	private PersistenceEngineImpl engine = null;

	/** コンストラクタ. **/
	private PersistenceService() {
	}

	/**
	 * PersistenceServiceの取得.
	 * 
	 * @return PersistenceService 単一インスタンスが返却されます.
	 */
	public static final PersistenceService getInstance() {
		return SNGL;
	}

	/**
	 * マシン起動時に呼び出されます.
	 * 
	 */
	public synchronized void init() throws Exception {
		// Once an engine exists, further init calls do nothing, so the MDBM directory is opened
		// only once.
		if (engine == null) {
			Config conf = new Config();
			// If the file cannot be read, the section check is skipped and the call fails before
			// any MDBM is opened.
			if (!ReadConfigUtil.readConfig(conf, MDBM_CONF) || !conf.isSection("mdbm")) {
				throw new IOException("mdbm.confの読み込みに失敗しました");
			}
			MDbmManager.getInstance().open(conf.get("mdbm", "directory", 0));
			conf = null;
			MDbm mdbm = MDbmManager.getInstance().getMDbm();
			// Calling the synchronized overload here is fine because the monitor is reentrant for
			// this thread.
			init(mdbm);
		}
	}

	/**
	 * マシン起動時に呼び出されます.
	 * 
	 */
	public synchronized void init(final MDbm mdbm) throws Exception {
		if (engine == null) {
			LOG.info("## PersistenceService - 生成.");
			if (mdbm == null || !mdbm.isUse()) {
				throw new IllegalArgumentException("指定MDBMは不正です");
			} else if (!(mdbm instanceof MDbmIO)) {
				throw new IllegalArgumentException("MDbmはRemote及びTransactionでは扱えません");
			}
			try {
				Config conf = new Config();
				// Both timeouts are read with index 0, and the constructor receives them as given,
				// without clamping here.
				if (ReadConfigUtil.readConfig(conf, SESSION_CONF) && conf.isSection("session")) {
					engine = new PersistenceEngineImpl(MDbmManager.getInstance().getMDbmOp(mdbm),
							conf.getInt("session", "cacheTime", 0), conf.getInt("session", "sessionTime", 0));
				} else {
					engine = new PersistenceEngineImpl(MDbmManager.getInstance().getMDbmOp(mdbm), -1, -1);
				}
			} catch (Exception e) {
				// Leaves engine null on failure so that a later init call can try again.
				engine = null;
				throw e;
			}
		}
	}

	/**
	 * マシン停止時に呼び出されます.
	 * 
	 */
	public synchronized void destroy() {
		if (engine != null) {
			LOG.info("## PersistenceService - 破棄.");
			try {
				// Any failure while destroying the engine is swallowed, so the field is still
				// cleared.
				engine.destroy();
			} catch (Exception e) {
			}
		}
		engine = null;
	}

	/**
	 * アクセス情報を取得.
	 * 
	 * @return PersistenceEngine アクセスI/Fが返されます.
	 */
	public synchronized PersistenceEngine getEngine() {
		return engine;
	}
}
