/*
 * Thread that releases an engine's key and sector objects, run directly by destroy or registered
 * as a JVM shutdown hook.
 */
package org.seltanex.dbm.engine;

/**
 * シャットダウン用.
 */
class M2EngineShutdown extends Thread {
	M2Engine engine = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param engine 対象engineを設定します.
	 */
	protected M2EngineShutdown(M2Engine engine) {
		this.engine = engine;
	}

	/**
	 * 強制終了処理.
	 */
	@Override
	public void run() {
		if (engine != null) {
			engine.destroyObject();
		}
		// Dropping the reference makes a later run, such as the hook firing after an explicit
		// destroy, do nothing.
		engine = null;
	}
}
