package org.seltanex.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.seltanex.shutdown.ReceiveShutdown;
import org.seltanex.shutdown.SendShutdown;

/**
 * シャットダウンコマンドのテスト.
 */
public class ShutdownTest {

	/** 子JVMでShutdownを実行して終了コードを返す. **/
	private static int runShutdown(int port) throws Exception {
		File dir = Files.createTempDirectory("shutdown").toFile();
		File conf = new File(dir, "conf");
		conf.mkdirs();
		File[] list = new File(System.getProperty("install.dir"), "conf").listFiles();
		for (int i = 0; i < list.length; i++) {
			Files.copy(list[i].toPath(), new File(conf, list[i].getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		return TestProject.java(dir, Shutdown.class.getName(), String.valueOf(port)).inheritIO().start().waitFor();
	}

	@Test
	public void shutdown() throws Exception {
		int port = TestProject.freePort();
		// サーバ無し: -1で終了.
		assertEquals(255, runShutdown(port));

		final AtomicInteger count = new AtomicInteger();
		ReceiveShutdown r = new ReceiveShutdown(port, new Runnable() {
			public void run() {
				count.incrementAndGet();
			}
		});
		r.start();
		try {
			// 受信側あり: 0で終了し、処理は1度だけ.
			assertEquals(0, runShutdown(port));
			r.waitShutdown();
			assertTrue(new SendShutdown().send(port, 5000));
			assertEquals(1, count.get());
		} finally {
			r.close();
		}
	}
}
