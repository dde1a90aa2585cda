/*
 * Exercises MDbmIO, the store MDbmManager hands out for a folder, through put, get, remove,
 * partial read and write, key enumeration, size, and reopening from disk. Data lives in files
 * named N.sct2 in the folder. The tests check that a large value spills into 2.sct2, and that a
 * lookup needing a missing file fails with an IOException. Each test opens through the same helper
 * and closes in finally.
 */
package org.seltanex.dbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MDbm(M2Engine)の規則. pomで mdbm.hash=8 (256ハッシュ), mdbm.sector.file=10000 とします.
 */
public class MDbmIOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the manager on the folder and returns its store as MDbmIO; calling it again after
	 * close reopens the same files.
	 */
	private static MDbmIO open(File dir) throws Exception {
		MDbmManager.getInstance().open(dir.getPath());
		return (MDbmIO) MDbmManager.getInstance().getMDbm();
	}

	private static byte[] b(String s) throws Exception {
		return s.getBytes("UTF8");
	}

	/** 多数キー(同一ハッシュの連結あり)の put/get/remove, 列挙, １セクターを超えるキーと値, 再オープン. **/
	@Test
	public void manyKeysLongKeyIterationAndReopen() throws Exception {
		File dir = tmp.newFolder("mdbm");
		// Both sizes exceed one sector, so the long key and value each span several.
		byte[] longKey = new byte[1500];
		byte[] longValue = new byte[3000];
		Arrays.fill(longKey, (byte) 'k');
		new Random(1).nextBytes(longValue);
		MDbmIO db = open(dir);
		try {
			// 2000 keys over 256 hashes put about 8 in each chain.
			for (int i = 0; i < 2000; i++) {
				db.put(b("key" + i), b("value" + i));
			}
			db.put(b("key5"), b("new5"));
			db.put(longKey, longValue);
			// Removes i = 0, 3, ..., 1998, which is 667 keys. That leaves 1333 plus the long key,
			// so size must be 1334.
			for (int i = 0; i < 2000; i += 3) {
				db.remove(b("key" + i));
			}
			// 値の一部の読み書き(セクター境界をまたぐ).
			assertEquals(2, db.write(longKey, new byte[] { 1, 2 }, 495, 0, 2));
			longValue[495] = 1;
			longValue[496] = 2;
			byte[] part = new byte[4];
			assertEquals(4, db.read(longKey, part, 494, 0, 4));
			assertArrayEquals(Arrays.copyOfRange(longValue, 494, 498), part);
			// A missing key reads -1 rather than a byte count.
			assertEquals(-1, db.read(b("none"), part, 0, 0, 4));
			// The second round repeats every check after close and reopen.
			for (int n = 0; n < 2; n++) {
				Set<String> expect = new HashSet<String>();
				for (int i = 0; i < 2000; i++) {
					byte[] v = db.get(b("key" + i));
					if (i % 3 == 0) {
						assertNull(v);
						assertFalse(db.containsKey(b("key" + i)));
					} else {
						assertEquals(i == 5 ? "new5" : "value" + i, new String(v, "UTF8"));
						expect.add("key" + i);
					}
				}
				assertArrayEquals(longValue, db.get(longKey));
				expect.add(new String(longKey, "UTF8"));
				assertEquals(expect.size(), db.size());
				Set<String> keys = new HashSet<String>();
				for (Enumeration<byte[]> e = db.elements(); e.hasMoreElements();) {
					// add returns false on a repeat, so each key must be listed exactly once.
					assertTrue(keys.add(new String(e.nextElement(), "UTF8")));
				}
				assertEquals(expect, keys);
				// クローズして再オープン.
				db.close();
				assertFalse(db.isUse());
				db = open(dir);
			}
			// 再オープン後の追加は既存の値を壊さない(使用フラグの永続化).
			for (int i = 0; i < 500; i++) {
				db.put(b("more" + i), b("m" + i));
			}
			for (int i = 1; i < 2000; i += 3) {
				assertEquals("value" + i, new String(db.get(b("key" + i)), "UTF8"));
			}
			assertArrayEquals(longValue, db.get(longKey));
		} finally {
			db.close();
		}
	}

	/** １ファイルが一杯になると２つ目のファイルに続く. **/
	@Test
	public void growsIntoSecondFile() throws Exception {
		File dir = tmp.newFolder("mdbm");
		// 6,000,000 bytes is more than the first data file holds, which the file check after the
		// put confirms.
		byte[] big = new byte[6000000];
		new Random(2).nextBytes(big);
		MDbmIO db = open(dir);
		try {
			db.put(b("small"), b("x"));
			assertEquals(Set.of("1.sct2"), sct2(dir));
			db.put(b("big"), big);
			assertEquals(Set.of("1.sct2", "2.sct2"), sct2(dir));
			db.close();
			db = open(dir);
			assertArrayEquals(big, db.get(b("big")));
			assertEquals("x", new String(db.get(b("small")), "UTF8"));
		} finally {
			db.close();
		}
	}

	/** 読めないデータファイル(２つ目のファイルが無い)の検索は例外になり、止まらない. **/
	@Test(timeout = 20000)
	public void lookupInMissingFileThrows() throws Exception {
		File dir = tmp.newFolder("mdbm");
		MDbmIO db = open(dir);
		try {
			// With the big value filling the first file, x is expected in 2.sct2. After that file
			// is deleted, get must throw an IOException naming (2) rather than hang, and the
			// timeout catches a hang.
			db.put(b("big"), new byte[6000000]);
			db.put(b("x"), b("y"));
			db.close();
			assertTrue(new File(dir, "2.sct2").delete());
			db = open(dir);
			try {
				db.get(b("x"));
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("(2)"));
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Collects the names of the .sct2 data files in the folder.
	 */
	private static Set<String> sct2(File dir) {
		Set<String> ret = new HashSet<String>();
		for (String s : dir.list()) {
			if (s.endsWith(".sct2")) {
				ret.add(s);
			}
		}
		return ret;
	}
}
