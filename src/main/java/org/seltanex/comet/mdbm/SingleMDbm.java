/*
 * Holds one process-wide MDbm reference in an atomic slot that createMDbm fills once and the
 * getters read. createMDbm either takes the MDbmManager's own store or, in console mode, connects
 * to a remote store described by the ini configuration. getMDbm(boolean) wraps an MDbmIO in a
 * transaction for writers, while readers get the shared reference directly.
 */
package org.seltanex.comet.mdbm;

import java.net.InetAddress;

import org.seltanex.comet.conf.IniFile;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.dbm.service.client.MDbmDriverManager;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * MultiKeyNoSql の設定管理.
 *
 */
public class SingleMDbm {
	// シングルトンの実体生成.
	private static final SingleMDbm SNGL = new SingleMDbm();

	// MDbm.
	private final AtomicOBJECT<MDbm> mdbm = new AtomicOBJECT<MDbm>();

	/**
	 * プライベートコンストラクタ.
	 */
	private SingleMDbm() {
	}

	/**
	 * このモジュールのインスタンスを取得.
	 *
	 * @return SingleMDbm SingleMDbmのインスタンスが返されます.
	 */
	public static final SingleMDbm getInstance() {
		return SNGL;
	}

	/**
	 * MDbmを生成しておく.
	 */
	public boolean createMDbm(boolean console) throws Exception {
		return privateCreateMDbm(console);
	}

	/**
	 * MDbmの参照を取得.
	 *
	 * @return MDbm MDbmが取得されます.
	 */
	public MDbm getMDbm() throws Exception {
		return privateGetMDbm();
	}

	/**
	 * MDbmの参照を取得.
	 *
	 * @return
	 */
	public MDbm getMDbm(boolean readOnly) throws Exception {
		// MDBMを生成(読み込み専用の場合はトランザクションにしない).
		MDbm ret = privateGetMDbm();
		// Only writers on an MDbmIO get a transaction; read-only callers and other MDbm types
		// receive the stored reference unchanged.
		if (!readOnly && ret instanceof MDbmIO) {
			ret = MDbmManager.getInstance().getTransaction(ret);
		}
		return ret;
	}

	/**
	 * MDbmを作成済みかチェック.
	 *
	 * @return boolean [true]の場合、MDbmは作成済みです.
	 */
	public boolean isCreate() {
		if (privateGetMDbm() != null) {
			return true;
		}
		return false;
	}

	/**
	 * シングルMultiKeyNoSqlを生成.
	 *
	 * @param console
	 * @return
	 */
	private boolean privateCreateMDbm(boolean console) throws Exception {
		// MDBMの一意性を保つために、nullの場合は新しく作成、そうでない場合は、
		// falseを返す.
		if (mdbm.get() == null) {
			// Outside console mode the store from MDbmManager is used.
			if(!console) {
				mdbm.set(MDbmManager.getInstance().getMDbm());
			}else{

				IniFile config = (IniFile)GlobalManager.getInstance().get("CONFIG_MANAGER");
				// When the mdbm flag is false nothing is stored, yet true is still returned, so
				// isCreate stays false.
				if(ConvIniParam.getBoolean(config.get("mdbm", "flag", 0))) {
					// リモートモード.
					InetAddress addr = ConvIniParam.getInetAddress(
						config.get("mdbm", "bind-addr", 0));
					int port = ConvIniParam.getInt(
						config.get("mdbm", "bind-port", 0));
					if(addr == null) {
						addr = InetAddress.getByName("127.0.0.1");
					}
					// Any negative port is normalised to -1 before connecting.
					if(port <= -1) {
						port = -1;
					}
					// 接続.
					mdbm.set(MDbmDriverManager.getConnection(addr, port));
				}
			}
			return true;
		}
		// false means a store was already present and was left in place.
		return false;
	}

	/**
	 * シングルMDbmを取得.
	 *
	 * @return
	 */
	private MDbm privateGetMDbm() {
		return mdbm.get();
	}
}
