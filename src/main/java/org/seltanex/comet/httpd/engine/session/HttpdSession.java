package org.seltanex.comet.httpd.engine.session;

import org.seltanex.session.client.PSession;

/**
 * HTTPセッション.
 * 
 * スクリプトからは _$script$session として参照されます.
 */
public interface HttpdSession extends PSession {
}
