/*
 * Runs the session layer against a real MDbm store in a temporary folder, opened the same way the
 * server does. It then creates, reads, removes and expires sessions through the manager from
 * SessionService.getManager(). Values are checked both through the session API and directly in the
 * store, whose keys take the forms @session@value:id.name and @session@base:id. A second test
 * builds the created-session monitor by reflection and waits for it to empty a map of stale ids.
 */
package org.seltanex.comet.httpd.engine.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.mdbm.SingleMDbm;
import org.seltanex.dbm.MDbm;
import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.session.engine.PersistenceService;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.Xor128Random;
import org.seltanex.util.thread.LoopThread;

/**
 * セッション: サーバと同じく MDbm をオープンして SingleMDbm, SessionService.getManager() で接続.
 * 値の型、削除、期限切れ(要求を越えて残ることと再起動後はサーバのテスト).
 */
public class SessionServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void valuesRemoveAndExpiry() throws Exception {
		MDbmManager.getInstance().open(tmp.newFolder("mdbm").getPath());
		SingleMDbm.getInstance().createMDbm(false);
		MDbmIO io = (MDbmIO) MDbmManager.getInstance().getMDbm();
		BaseRandom rnd = new Xor128Random();
		try {
			// 読み込み専用はストアそのもの、書き込み用は共有するトランザクション.
			assertSame(io, SingleMDbm.getInstance().getMDbm(true));
			MDbm tr = SingleMDbm.getInstance().getMDbm(false);
			assertNotSame(io, tr);
			tr.close();
			// Closing the write transaction leaves the store itself open.
			assertTrue(io.isUse());
			HttpdSessionManager mgr = SessionService.getManager();
			HttpdSession s = mgr.getNewSession(rnd);
			String id = s.getSessionId();
			// Session ids produced with this random source are 48 characters long.
			assertEquals(48, id.length());
			s.put("bin", new byte[] { 1, 2, 3 });
			s.put("num", Integer.valueOf(7));
			// Looking the id up again returns the values put earlier, with the byte array and the
			// Integer keeping their types.
			HttpdSession s2 = mgr.getSession(rnd, id);
			assertEquals(id, s2.getSessionId());
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) s2.get("bin"));
			assertEquals(7, s2.get("num"));

			// 削除したセッションの値は無い.
			mgr.removeSession(id);
			// After removeSession, getSession with the old id still returns a session object, but
			// the value is gone and its key is absent from the store.
			assertNull(mgr.getSession(rnd, id).get("num"));
			assertFalse(io.containsKey(("@session@value:" + id + ".num").getBytes("UTF8")));

			// 期限切れのセッションは監視スレッドが削除.
			HttpdSession e = mgr.getNewSession(rnd);
			e.put("a", "b");
			byte[] base = ("@session@base:" + e.getSessionId()).getBytes("UTF8");
			// Overwrites the first 8 bytes of the session's base record with a long so the monitor
			// thread treats the session as expired; the loop below then waits for that record to
			// disappear.
			io.write(base, ConvertParam.convertLong(1000L), 0, 0, 8);
			// Polls every 200 ms for at most 100 rounds, about 20 seconds.
			for (int i = 0; i < 100 && io.containsKey(base); i++) {
				Thread.sleep(200L);
			}
			assertFalse(io.containsKey(base));
			assertNull(mgr.getSession(rnd, e.getSessionId()).get("a"));
		} finally {
			PersistenceService.getInstance().destroy();
		}
	}

	/** 生成セッション監視: １回の走査で期限切れの生成IDを全て削除する. **/
	@Test
	public void createdIdsExpireInOnePass() throws Exception {
		Map<String, Long> map = new ConcurrentHashMap<String, Long>();
		// Every id gets the value 0, and the test expects one scan to remove all 200.
		for (int i = 0; i < 200; i++) {
			map.put("id" + i, Long.valueOf(0L));
		}
		Constructor<?> c = Class.forName("org.seltanex.session.engine.CreateSessionMonThread")
				.getConstructor(Map.class, long.class);
		// setAccessible lets this test call the constructor from another package.
		c.setAccessible(true);
		// start is never called here, so the test relies on the thread running once constructed.
		LoopThread t = (LoopThread) c.newInstance(map, 1000L);
		try {
			// Waits at most 20 rounds of 100 ms, two seconds in all.
			for (int i = 0; i < 20 && !map.isEmpty(); i++) {
				Thread.sleep(100L);
			}
			assertTrue(map.isEmpty());
		} finally {
			t.stopThread();
		}
	}
}
