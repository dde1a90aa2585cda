/*
 * Checks the two ReadScriptPlus entry points on literal scripts. convert with true appends
 * _isExitTo(); inside catch blocks and drops // comments. directInclude resolves @include names
 * against an application folder under a given base path and splices the file text in place. Each
 * assertion compares the full output string, so any added or lost whitespace fails it.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ReadScriptPlusの変換テスト.
 */
public class ReadScriptPlusTest {

	@Test
	public void catchIsInstrumentedOnlyAsWord() throws Exception {
		// 名前の一部の catch は変換しない(catch 節の変換はサーバのテストの _exit).
		String s = "var catchCount=0; var o={a:1}; var mycatch={b:2};";
		// The input comes back unchanged because catch appears only inside the identifiers
		// catchCount and mycatch.
		assertEquals(s, ReadScriptPlus.convert(true, s));
	}

	/**
	 * In each pair the comment text from // up to the newline is removed, while the space before
	 * it and the newline stay, as in "a / b; // c\n" becoming "a / b; \n".
	 */
	@Test
	public void commentsAreCutOutsideStringsAndRegex() throws Exception {
		// 引用符を含む正規表現の後の catch も変換する.
		assertEquals("s.replace(/\"/g, '');try{}catch(e){_isExitTo();}", ReadScriptPlus.convert(true, "s.replace(/\"/g, '');try{}catch(e){}"));
		// 正規表現リテラル内の // はコメントではない.
		assertEquals("var re = /a\\//; foo(); \nbar();",
				ReadScriptPlus.convert(true, "var re = /a\\//; foo(); // c\nbar();"));
		// "\\" で終わる文字列の後のコメントと catch も処理される.
		assertEquals("var s = \"a\\\\\"; \ntry{}catch(e){_isExitTo();}",
				ReadScriptPlus.convert(true, "var s = \"a\\\\\"; // c\ntry{}catch(e){}"));
		// 割り算は正規表現扱いしない.
		assertEquals("var x = a / b; \ny();", ReadScriptPlus.convert(true, "var x = a / b; // c\ny();"));
	}

	@Test
	public void directIncludeOnLastLineAndMhtml() throws Exception {
		File dir = Files.createTempDirectory("inc").toFile();
		new File(dir, "application").mkdirs();
		Files.write(new File(dir, "application/inc.ms").toPath(), "X();".getBytes());
		Files.write(new File(dir, "application/page.mhtml").toPath(), "<b><%= y %></b>".getBytes());
		// The base path ends in a slash and the included files sit in its application folder; the
		// name inc is read from inc.ms there.
		String cur = dir.getAbsolutePath() + "/";
		// 最終行の @include の後ろが落ちない.
		assertEquals("a();X();b();", ReadScriptPlus.directInclude(cur, "a();@include(\"inc\");b();"));
		// 終端の無い最後の @include のファイルが無い場合は落とす.
		assertEquals("a();", ReadScriptPlus.directInclude(cur, "a();@include(\"none\")"));
		// .mhtml はそのままの名前で読み、HTMLを出力するスクリプトにする.
		assertEquals("a();\nhttpPrint(\"<b>\");httpPrint( y );httpPrint(\"<\\x2fb>\");",
				ReadScriptPlus.directInclude(cur, "a();\n@include(\"page.mhtml\");"));
	}
}
