/*
 * Generates projects in a child JVM through TestProject.create and then inspects the directory the
 * generator filled. A postgre project must get the application, public and conf trees, both
 * launcher files and exactly one driver jar. A help run must leave the directory empty.
 */
package org.seltanex.comet;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * プロジェクト生成のテスト.
 */
public class ProjectTest {

	@Test
	public void createsPostgreProject() throws Exception {
		File dir = TestProject.create("proj", "postgre");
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
		// create has already asserted exit code 0, so help succeeds but writes nothing into the
		// project directory.
		File dir = TestProject.create("proj", "help");
		assertEquals(0, dir.list().length);
		// 引数なしはエラー.
		assertNotEquals(0, TestProject.project(dir));
		assertEquals(0, dir.list().length);
	}
}
