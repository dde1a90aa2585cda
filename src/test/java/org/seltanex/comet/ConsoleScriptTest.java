package org.seltanex.comet;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * コンソール(mscript)のテスト. プロジェクトディレクトリで別JVMとして実行する.
 */
public class ConsoleScriptTest {

	/** プロジェクトを作成. **/
	static File project(String... db) throws Exception {
		File dir = TestProject.create("console", db);
		TestProject.write(dir, "lib/calc.ms", "function twice(x) { return x * 2; }\n");
		return dir;
	}

	/** 標準入力を与えてコンソールを実行し、出力を返す. **/
	static String console(File dir, String input, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = ConsoleScript.class.getName();
		System.arraycopy(args, 0, cmd, 1, args.length);
		TestProject.write(dir, "stdin.txt", input);
		assertEquals(0, TestProject.exit(TestProject.java(dir, cmd).redirectInput(new File(dir, "stdin.txt"))
				.redirectOutput(new File(dir, "stdout.txt")).start()));
		return TestProject.read(dir, "stdout.txt");
	}

	@Test
	public void interactive() throws Exception {
		File dir = project();
		String out = console(dir, "1+2\nvar a = 5\nfunction f(x) { return x * a; }\nf(2)\nvar b = ;\n"
				+ "twice(21)\n!list\n!view\n?\n!mem\n!gc\nprintln('out ' + 7)\n1 + \\\n30\n"
				+ "var w = new java.io.FileWriter('lib/calc.ms'); w.write('function twice(x) { return x * 3; }'); w.close()\n"
				+ "!reload\ntypeof a\ntwice(5)\nexit\nnever()\n");
		assertTrue(out, out.contains("engineName:"));
		assertTrue(out, out.contains("$>3\n"));
		assertTrue(out, out.contains("$>10\n"));
		assertTrue(out, out.contains("syntax error"));
		assertTrue(out, out.contains("$>42\n"));
		assertTrue(out, out.contains("[f]"));
		assertTrue(out, out.contains("[a]"));
		assertTrue(out, out.contains("** help"));
		assertTrue(out, out.contains("total:"));
		assertTrue(out, out.contains("out 7\n"));
		assertTrue(out, out.contains("$>$>31\n"));
		assertTrue(out, out.contains("success reload"));
		assertTrue(out, out.contains("$>undefined\n"));
		// 変更した lib は !reload で読み直される.
		assertTrue(out, out.contains("$>15\n"));
		assertTrue(out, out.contains("success exit"));
		assertFalse(out, out.contains("never"));
		// 入力の終端でも終了する.
		assertTrue(console(dir, "1+1\n").contains("$>2\n"));
	}

	@Test
	public void batchRunsFilesAsOneScriptToTheLog() throws Exception {
		File dir = project();
		TestProject.write(dir, "a.js", "print('from a'); var x = twice(3);\n");
		TestProject.write(dir, "b.js", "println('b ' + (x + 1)); _exit(); println('not reached');\n");
		String out = console(dir, "", "a.js", "b.js");
		assertTrue(out, out.contains("from a"));
		assertTrue(out, out.contains("b 7"));
		assertFalse(out, out.contains("not reached"));
		assertFalse(out, out.contains("## error"));
	}

	@Test
	public void modelSavesAndExitCommits() throws Exception {
		TestProject.postgreTable("console_item", "id bigint primary key, name varchar(255), t timestamp");
		File dir = project("postgre");
		TestProject.write(dir, "model/ConsoleItemModel.ms",
				"ConsoleItem.byName = function(n) { return this.first(\"$name = ?\", [n]); };\n");
		assertTrue(console(dir, "ConsoleItem.save({name: 'row1', t: new Date(1000)})\nexit\n").contains("$>true\n"));
		// 終了(EOF)ではコミットしない.
		console(dir, "ConsoleItem.save({name: 'row2'})\n");
		// JSのDateは日付として保存される.
		String out = console(dir, "ConsoleItem.byName('row1').name\nConsoleItem.count()\n"
				+ "ConsoleItem.byName('row1').t.getTime()\n");
		assertTrue(out, out.contains("$>row1\n$>1\n$>1000\n"));
	}
}
