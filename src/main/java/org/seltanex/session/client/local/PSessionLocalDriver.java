/*
 * Builds a session manager over the local persistence engine: the shared PersistenceService is
 * initialized with the given MDbm, or with its default when null, and its engine is wrapped in a
 * PSessionLocalManagerImpl.
 */
package org.seltanex.session.client.local;

import org.seltanex.dbm.MDbm;
import org.seltanex.session.client.PSessionManager;
import org.seltanex.session.engine.PersistenceService;

/**
 * ローカル(MDbm)セッションの接続.
 */
public class PSessionLocalDriver {

	/**
	 * セッションマネージャを取得.
	 * 
	 * @param mdbm
	 *            セッションを格納するローカルMDbmを設定します.
	 *            nullの場合は、./conf/mdbm.conf のMDbmが使用されます.
	 * @return PSessionManager セッションマネージャが返されます.
	 * @exception Exception 例外.
	 */
	public static final PSessionManager getConnection(MDbm mdbm) throws Exception {
		PersistenceService service = PersistenceService.getInstance();
		if (mdbm == null) {
			service.init();
		} else {
			service.init(mdbm);
		}
		return new PSessionLocalManagerImpl(service.getEngine());
	}
}
