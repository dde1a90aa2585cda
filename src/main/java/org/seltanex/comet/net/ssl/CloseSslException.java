/*
 * Unchecked exception that SslElement.write throws when wrapping outgoing data reports the SSL
 * connection as closed.
 */
package org.seltanex.comet.net.ssl;

/**
 * SSLクローズ例外.
 */
public class CloseSslException extends RuntimeException {
	private static final long serialVersionUID = -2231559940568921889L;
	public CloseSslException() {
		super();
	}
	
	public CloseSslException(String msg) {
		super(msg);
	}
	
	public CloseSslException(Exception e) {
		super(e);
	}
	
	public CloseSslException(String msg, Exception e) {
		super(msg, e);
	}
	
}
