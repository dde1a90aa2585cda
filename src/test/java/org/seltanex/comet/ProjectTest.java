package org.seltanex.comet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * プロジェクト生成のテスト.
 */
public class ProjectTest {

	@Test
	public void createsPostgreProject() throws Exception {
		File dir = Files.createTempDirectory("proj").toFile();
		assertEquals(0, TestProject.project(dir, new File(TestProject.INSTALL).getAbsolutePath(), "postgre"));
		assertTrue(new File(dir, "application").isDirectory());
		assertTrue(new File(dir, "public/js").isDirectory());
		assertTrue(new File(dir, "conf/base.conf").isFile());
		assertTrue(new File(dir, "conf/record.conf").isFile());
		assertTrue(new File(dir, "mserver").isFile());
		assertTrue(new File(dir, "mscript").isFile());
		String[] jars = new File(dir, "jar").list();
		assertEquals(1, jars.length);
		assertTrue(jars[0].startsWith("postgresql"));
	}

	@Test
	public void helpCreatesNothing() throws Exception {
		File dir = Files.createTempDirectory("proj").toFile();
		assertEquals(0, TestProject.project(dir, new File(TestProject.INSTALL).getAbsolutePath(), "help"));
		assertEquals(0, dir.list().length);
		// 引数なしはエラー.
		assertNotEquals(0, TestProject.project(dir));
		assertEquals(0, dir.list().length);
	}
}
