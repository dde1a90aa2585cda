package org.seltanex.comet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * プロジェクト生成のテスト.
 */
public class ProjectTest {

	/** インストールディレクトリ. **/
	static final String INSTALL = System.getProperty("install.dir", "target/install");

	/** 作業ディレクトリを指定して別JVMで実行. **/
	static int run(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Project.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start().waitFor();
	}

	@Test
	public void createsPostgreProject() throws Exception {
		File dir = Files.createTempDirectory("proj").toFile();
		assertEquals(0, run(dir, new File(INSTALL).getAbsolutePath(), "postgre"));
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
		assertEquals(0, run(dir, new File(INSTALL).getAbsolutePath(), "help"));
		assertEquals(0, dir.list().length);
		// 引数なしはエラー.
		assertNotEquals(0, run(dir));
		assertEquals(0, dir.list().length);
	}
}
