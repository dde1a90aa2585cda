package org.seltanex.comet.httpd.engine.script.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRON定義の実行タイミング(どの分に実行されるか).
 */
public class CronScheduleTest {
	private static CronTiemrThread timer;
	private static Method use;

	@BeforeClass
	public static void open() throws Exception {
		timer = new CronTiemrThread();
		use = CronTiemrThread.class.getDeclaredMethod("useExecution", boolean.class, Calendar.class, CronBean.class);
		use.setAccessible(true);
	}

	@AfterClass
	public static void close() {
		timer.destroy();
	}

	// 2024年 month月 day日 hour:minute に実行されるか(2024/4/1は月曜).
	private static boolean fires(String line, int month, int day, int hour, int minute) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2024, month - 1, day, hour, minute, 0);
		return use.invoke(timer, false, cal, CronConfig.create(line)) != null;
	}

	@Test
	public void minute() throws Exception {
		assertEquals(true, fires("30 * * * * x", 4, 2, 7, 30));
		assertEquals(false, fires("30 * * * * x", 4, 2, 7, 31));
		assertEquals(true, fires("*/15 * * * * x", 4, 2, 7, 45));
		assertEquals(false, fires("*/15 * * * * x", 4, 2, 7, 50));
	}

	@Test
	public void hour() throws Exception {
		// 時だけ指定した場合は0分.
		assertEquals(true, fires("* 4 * * * x", 4, 2, 4, 0));
		assertEquals(false, fires("* 4 * * * x", 4, 2, 4, 5));
		assertEquals(false, fires("* 4 * * * x", 4, 2, 5, 0));
		assertEquals(true, fires("0 */6 * * * x", 4, 2, 12, 0));
		assertEquals(false, fires("0 */6 * * * x", 4, 2, 13, 0));
	}

	@Test
	public void dayMonthWeek() throws Exception {
		assertEquals(true, fires("0 0 15 * * x", 4, 15, 0, 0));
		assertEquals(false, fires("0 0 15 * * x", 4, 16, 0, 0));
		assertEquals(true, fires("0 0 */5 * * x", 4, 10, 0, 0));
		assertEquals(false, fires("0 0 */5 * * x", 4, 11, 0, 0));
		// 月だけ指定した場合は毎日0時0分.
		assertEquals(true, fires("* * * 3 * x", 3, 9, 0, 0));
		assertEquals(false, fires("* * * 3 * x", 3, 9, 1, 0));
		assertEquals(false, fires("* * * 3 * x", 4, 9, 0, 0));
		// 曜日(0:日曜).
		assertEquals(true, fires("0 9 * * 1 x", 4, 1, 9, 0));
		assertEquals(false, fires("0 9 * * 1 x", 4, 2, 9, 0));
		assertEquals(true, fires("0 9 * * 0 x", 4, 7, 9, 0));
		// 何も指定しない定義は実行しない.
		assertEquals(false, fires("* * * * * x", 4, 1, 0, 0));
	}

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
