/*
 * Checks that CronConfig.create returns null for lines it rejects and a config otherwise. It
 * expects six tokens, five schedule fields and then the name, so "0 0 * * * x" yields the name x.
 */
package org.seltanex.comet.httpd.engine.script.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * CRON定義の読み込み. 実行タイミングは起動したサーバで(PagesServerTest.z1Cron).
 */
public class CronScheduleTest {

	@Test
	public void refused() {
		// 0以下の間隔、数値でない項目、月のN毎、項目数違いは読み込み時に拒否.
		assertNull(CronConfig.create("*/0 * * * * x"));
		assertNull(CronConfig.create("a * * * * x"));
		assertNull(CronConfig.create("0 0 * */2 * x"));
		assertNull(CronConfig.create("0 0 * * x"));
		assertEquals("x", CronConfig.create("0 0 * * * x").getName());
	}
}
