/*
 * Writes an access.conf with url and mask rules to a temp file, loads it with HttpdAccessConfig
 * and probes isMask, where true means the address may fetch the URL. A URL with no rule is open.
 * /admin/ is listed twice and either mask admits a client. Masks are given as CIDR, a dotted
 * netmask, a single address and *.
 */
package org.seltanex.comet.conf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * アクセス制御(access.conf)のテスト.
 */
public class UrlMaskListTest {

	@Test
	public void accessConf() throws Exception {
		File f = File.createTempFile("access", ".conf");
		f.deleteOnExit();
		Files.write(f.toPath(), ("[access]\nurl=/admin/\nmask=192.168.1.0/24\nurl=/admin/\n"
				+ "mask=127.0.0.1\nurl=/*.csv\nmask=10.0.0.0/255.0.0.0\nurl=/open/\nmask=*\n")
				.getBytes("UTF8"));
		HttpdAccessConfig ac = new HttpdAccessConfig();
		ac.open(f.getAbsolutePath());
		assertTrue(ac.isMask("/index.html", "8.8.8.8"));
		assertTrue(ac.isMask("/admin/a.html", "192.168.1.77"));
		assertTrue(ac.isMask("/admin/a.html", "127.0.0.1"));
		assertFalse(ac.isMask("/admin/a.html", "192.168.2.1"));
		// The IPv6 loopback matches neither IPv4 mask for /admin/.
		assertFalse(ac.isMask("/admin/", "::1"));
		assertTrue(ac.isMask("/data/x.csv", "10.1.2.3"));
		assertFalse(ac.isMask("/data/x.csv", "11.1.2.3"));
		assertTrue(ac.isMask("/data/x.csvx", "11.1.2.3"));
		assertTrue(ac.isMask("/open/x", "1.2.3.4"));
	}
}
