/*
 * Static accessors for runtime figures. Network pooling counts come from the NetService of the
 * HttpdEngine registered as "HTTPD", and DB connection counts come from the RecordFactory
 * registered as "DBMS_POOL". Both are looked up in GlobalManager on every call, so those entries
 * must be registered before any getter runs. The process ID and CPU usage are cached in the single
 * shared instance. The process ID is read once, and CPU usage is refreshed at most once per
 * NEXT_TIME window.
 */
package org.seltanex.comet;

import org.seltanex.comet.httpd.engine.HttpdEngine;
import org.seltanex.comet.net.NetService;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.rawio.Cpu;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicDOUBLE;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * CPU情報を取得.
 */
public class MSystem {

	/** 取得のための次の時間. **/
	private static final long NEXT_TIME = 3000L;

	/**
	 * ネット・サービス詳細を取得.
	 *
	 * @return
	 */
	private static final NetService netService() {
		// The engine is fetched from GlobalManager on each call, so a replaced "HTTPD" entry takes
		// effect immediately.
		return ((HttpdEngine) GlobalManager.getInstance().get("HTTPD")).getNetService();
	}

	/**
	 * レコードファクトリを取得.
	 *
	 * @return
	 */
	private static final RecordFactory recordFactory() {
		return (RecordFactory) GlobalManager.getInstance().get("DBMS_POOL");
	}

	/**
	 * Net今使用しているバイナリコネクション数を取得.
	 *
	 * @return
	 */
	public static int getNetUsePooling() {
		return netService().getNioService().getUsePooling();
	}

	/**
	 * Net今使用しているActiveバイナリコネクション数を取得.
	 *
	 * @return
	 */
	public static int getNetActivePooling() {
		return netService().getNioService().getActivePooling();
	}

	/**
	 * 最大ＤＢコネクション数を取得.
	 *
	 * @return
	 */
	public static int getDbMax() {
		return recordFactory().getConnectionManager().getMax();
	}

	/**
	 * 現在のアクティブ・ＤＢコネクション数を取得.
	 *
	 * @return
	 */
	public static int getDbActives() {
		return recordFactory().getConnectionManager().getActives();
	}

	/**
	 * 現在のアイドルＤＢコネクション数を取得.
	 *
	 * @return
	 */
	public static int getDbIdle() {
		return recordFactory().getConnectionManager().getIdle();
	}

	/**
	 * CPU使用率を取得.
	 */
	public static final double useCpu() {
		return getInstance()._useCpu();
	}

	/**
	 * プロセスIDを取得.
	 *
	 * @return
	 */
	public static final int getProcessId() {
		return getInstance()._getProcessId();
	}

	/** 取得したCPU使用率. **/
	private final AtomicDOUBLE useCpu = new AtomicDOUBLE(0D);

	/** 取得したプロセスID. **/
	private final AtomicINT processId = new AtomicINT(-1);

	/** プロセスIDの確保確認. **/
	private final AtomicBOOL processIdFlag = new AtomicBOOL(false);

	/** 取得のための次の時間を取得. **/
	private final AtomicLONG next = new AtomicLONG(-1L);

	// シングルトンインスタンス.
	private static final MSystem SNGL = new MSystem();

	/**
	 * インスタンス取得.
	 */
	protected static final MSystem getInstance() {
		return SNGL;
	}

	/**
	 * プロセスIDを取得.
	 *
	 * @return
	 */
	private int _getProcessId() {
		// After the first successful read the flag is set, and later calls return the cached ID
		// without calling Cpu again.
		if (processIdFlag.get()) {
			return processId.get();
		}
		processId.set(Cpu.getProcessId());
		processIdFlag.set(true);
		return processId.get();
	}

	/**
	 * CPU使用率を取得.
	 *
	 * @return
	 */
	private double _useCpu() {
		// 一定間隔毎で取得.
		final long t = System.currentTimeMillis();
		// next starts at -1, so the first call always reads Cpu. For example, after a read at
		// t=10000, calls before t=13000 return the cached value, and the first call at or after
		// 13000 reads again.
		if (t >= next.get() + NEXT_TIME) {
			useCpu.set(Cpu.useCpu());
			next.set(t);
		}
		return useCpu.get();
	}
}
