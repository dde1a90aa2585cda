/*
 * Bounded pool of JDBC connections. getConnection waits up to WAIT_TIME for a free slot, then
 * reuses an idle connection or opens a new one with autocommit off. The connection comes wrapped
 * in a proxy whose close rolls back and returns it to the pool. The actives count and the idle
 * list are guarded by the idle list's monitor, and release wakes any waiters. destroy closes only
 * the idle connections.
 */
package org.seltanex.dao.dbms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedList;

/**
 * コネクションプール.
 * 取得したコネクションのclose()で、物理接続はプールに戻されます.
 */
public class ConnectionManager {
	/** 取得待ち時間(ミリ秒). **/
	private static final long WAIT_TIME = 30000L;

	/** 接続URL. **/
	private final String url;
	/** ユーザ名. **/
	private final String user;
	/** パスワード. **/
	private final String password;
	/** 最大接続数. **/
	private final int max;
	/** アイドル接続. **/
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	/** 利用中接続数. **/
	private int actives = 0;

	/**
	 * コンストラクタ.
	 *
	 * @param url
	 *            接続URLを設定します.
	 * @param user
	 *            ユーザ名を設定します.
	 * @param password
	 *            パスワードを設定します.
	 * @param max
	 *            最大接続数を設定します.
	 */
	public ConnectionManager(String url, String user, String password, int max) {
		this.url = url;
		this.user = user;
		this.password = password;
		// A max of zero or below becomes 1.
		this.max = max <= 0 ? 1 : max;
	}

	/**
	 * コネクションを取得(autoCommit=false).
	 *
	 * @return Connection コネクションが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Connection getConnection() throws Exception {
		Connection c = null;
		synchronized (idle) {
			// The deadline is fixed once, so wakeups do not extend the total wait. Each wait uses
			// only the time remaining.
			long end = System.currentTimeMillis() + WAIT_TIME;
			// Waits only when nothing is idle and all slots are taken. For example, with max 2,
			// two connections out and none idle, the caller blocks.
			while (idle.isEmpty() && actives >= max) {
				long w = end - System.currentTimeMillis();
				if (w <= 0L) {
					throw new java.sql.SQLException("コネクションの取得がタイムアウトしました");
				}
				idle.wait(w);
			}
			c = idle.poll();
			// The slot is reserved inside the lock before connecting, so concurrent callers cannot
			// exceed max while a connection opens outside the lock.
			actives++;
		}
		try {
			// An idle connection that was closed underneath is replaced by a new one.
			if (c == null || c.isClosed()) {
				c = DriverManager.getConnection(url, user, password);
				c.setAutoCommit(false);
			}
		} catch (Exception e) {
			// release(null) gives back the reserved slot without pooling anything.
			release(null);
			throw e;
		}
		return pooled(c);
	}

	/**
	 * 最大接続数を取得.
	 *
	 * @return int 最大接続数が返されます.
	 */
	public int getMax() {
		return max;
	}

	/**
	 * 利用中の接続数を取得.
	 *
	 * @return int 利用中の接続数が返されます.
	 */
	public int getActives() {
		synchronized (idle) {
			return actives;
		}
	}

	/**
	 * アイドル接続数を取得.
	 *
	 * @return int アイドル接続数が返されます.
	 */
	public int getIdle() {
		synchronized (idle) {
			return idle.size();
		}
	}

	/**
	 * 全てのアイドル接続を閉じる.
	 */
	public void destroy() {
		synchronized (idle) {
			for (Connection c : idle) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			idle.clear();
		}
	}

	// プールへ戻す(nullの場合は接続数のみ戻す).
	private void release(Connection c) {
		synchronized (idle) {
			actives--;
			if (c != null) {
				// Added at the head and polled from the head, so the most recently returned
				// connection is reused first.
				idle.addFirst(c);
			}
			idle.notifyAll();
		}
	}

	// close()でプールに戻るコネクションを生成.
	private Connection pooled(final Connection c) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					// Each handout gets its own proxy and flag. A repeated close does nothing, and
					// later calls other than isClosed throw, even though the physical connection
					// may be handed out again.
					private boolean closed = false;

					/** 呼び出し(closeはプールに戻す). **/
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						String name = m.getName();
						// Only the no-argument close is intercepted. Every other method is
						// forwarded.
						if ("close".equals(name) && args == null) {
							if (!closed) {
								closed = true;
								Connection ret = c;
								try {
									// 未確定の処理は残さない.
									c.rollback();
								} catch (Exception e) {
									// If the rollback fails, the physical connection is closed and
									// only the slot is released, so a broken connection is not
									// pooled.
									ret = null;
									try {
										c.close();
									} catch (Exception ee) {
									}
								}
								release(ret);
							}
							return null;
						} else if ("isClosed".equals(name) && args == null) {
							return closed || c.isClosed();
						} else if (closed) {
							throw new java.sql.SQLException("コネクションはクローズされています");
						}
						try {
							return m.invoke(c, args);
						} catch (InvocationTargetException e) {
							// The target exception is unwrapped, so callers see the driver's
							// SQLException rather than a reflection wrapper.
							throw e.getTargetException();
						}
					}
				});
	}
}
