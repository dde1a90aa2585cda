/*
 * Drives HttpdResponseImpl over a fake connection and checks that a gzip body flushed halfway
 * still decodes to the whole text. A dynamic proxy stands in for ConnectionInfo and captures all
 * output in a byte buffer, which is then parsed as an HTTP reply.
 */
package org.seltanex.comet.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.seltanex.comet.TestProject;
import org.seltanex.comet.TestProject.Res;
import org.seltanex.comet.conf.MimeConfig;
import org.seltanex.comet.net.nio.ConnectionInfo;
import org.seltanex.manager.GlobalManager;

/**
 * レスポンス出力のテスト.
 */
public class HttpdResponseImplTest {

	/** gzip出力の途中でflushしても、続きを書き込める. **/
	@Test
	public void gzipFlushMidResponse() throws Exception {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The proxy returns the capture buffer for getOutputStream and the loopback address for
		// getInetAddress. Among boolean methods it returns true only for isUse, and it returns
		// null for everything else.
		final ConnectionInfo conn = (ConnectionInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConnectionInfo.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String n = m.getName();
						if ("getOutputStream".equals(n)) {
							return sent;
						} else if ("getInetAddress".equals(n)) {
							return InetAddress.getLoopbackAddress();
						}
						return m.getReturnType() == boolean.class ? Boolean.valueOf("isUse".equals(n)) : null;
					}
				});
		HttpdRequestImpl req = new HttpdRequestImpl() {
			@Override
			public ConnectionInfo getConnectionInfo() {
				return conn;
			}
		};
		// A MimeConfig is put only when none is registered, so one set by another test stays in
		// place.
		if (GlobalManager.getValue("MIME_TYPE") == null) {
			GlobalManager.getInstance().put("MIME_TYPE", new MimeConfig());
		}
		req.create();
		req.setHttpVersion("HTTP/1.1");
		HttpdResponseImpl res = new HttpdResponseImpl();
		res.create(req, "/a.txt", 0L, 0);
		// Setting gzipName directly makes the response compress its body, which the
		// Content-Encoding check below confirms.
		res.gzipName = "gzip";
		OutputStream out = res.getOutput();
		out.write("hello ".getBytes("UTF8"));
		// The flush in the middle must not finish the gzip stream, or the body would not decode as
		// one stream holding both writes.
		res.flush();
		out.write("world".getBytes("UTF8"));
		res.flushAndClose();
		Res r = TestProject.response(new ByteArrayInputStream(sent.toByteArray()), false);
		assertEquals("gzip", r.header("Content-Encoding"));
		assertEquals("hello world",
				new String(new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes(), "UTF8"));
	}
}
