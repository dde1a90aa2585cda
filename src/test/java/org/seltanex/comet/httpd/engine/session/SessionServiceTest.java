package org.seltanex.comet.httpd.engine.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.comet.mdbm.SingleMDbm;
import org.seltanex.dbm.MDbmIO;
import org.seltanex.dbm.MDbmManager;
import org.seltanex.session.engine.PersistenceService;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.Xor128Random;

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
			HttpdSessionManager mgr = SessionService.getManager();
			HttpdSession s = mgr.getNewSession(rnd);
			String id = s.getSessionId();
			assertEquals(48, id.length());
			s.put("bin", new byte[] { 1, 2, 3 });
			s.put("num", Integer.valueOf(7));
			HttpdSession s2 = mgr.getSession(rnd, id);
			assertEquals(id, s2.getSessionId());
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) s2.get("bin"));
			assertEquals(7, s2.get("num"));

			// 削除したセッションの値は無い.
			mgr.removeSession(id);
			assertNull(mgr.getSession(rnd, id).get("num"));
			assertFalse(io.containsKey(("@session@value:" + id + ".num").getBytes("UTF8")));

			// 期限切れのセッションは監視スレッドが削除.
			HttpdSession e = mgr.getNewSession(rnd);
			e.put("a", "b");
			byte[] base = ("@session@base:" + e.getSessionId()).getBytes("UTF8");
			io.write(base, ConvertParam.convertLong(1000L), 0, 0, 8);
			for (int i = 0; i < 100 && io.containsKey(base); i++) {
				Thread.sleep(200L);
			}
			assertFalse(io.containsKey(base));
			assertNull(mgr.getSession(rnd, e.getSessionId()).get("a"));
		} finally {
			PersistenceService.getInstance().destroy();
		}
	}
}
