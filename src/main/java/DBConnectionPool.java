/*
 * Keeps one JDBC connection pool per name, created on first use in a static map and shared by
 * every caller. getConnection first reuses an idle connection that still passes isValid, then
 * opens a new one through DriverManager while fewer than db.<name>.max are handed out, and
 * otherwise waits on the pool's monitor until release wakes it or the timeout runs out.
 * closeConnection either puts the connection back on the idle list or closes it, then wakes any
 * waiters. Each successful get must be matched by one closeConnection on the same pool name,
 * because inUse is lowered only there.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**********************************************************
* DBConnectionPool
* 이름별(예: "HAPPY") JDBC 커넥션 풀.
* URL, 사용자, 암호, 최대 커넥션수는 설정파일의
* db.<pool>.url / user / password / max 에서 읽는다.
***********************************************************/
public class DBConnectionPool {
	/**
	 * Guarded by the static lock of getPool, and entries are never removed, so a pool stays for
	 * the life of the process.
	 */
	private static final Map<String, DBConnectionPool> pools = new HashMap<String, DBConnectionPool>();

	private final String name;
	private final List<Connection> freeList = new ArrayList<Connection>();
	private int inUse = 0;

	private DBConnectionPool(String name) {
		this.name = name;
	}

	private static synchronized DBConnectionPool getPool(String pool) {
		DBConnectionPool thePool = pools.get(pool);
		if (thePool == null) {
			thePool = new DBConnectionPool(pool);
			pools.put(pool, thePool);
		}
		return thePool;
	}

	private String setting(String key) {
		return PLog.settings.getProperty("db." + name + "." + key);
	}

	/**
	 * 풀에서 커넥션을 가져온다. 모두 사용중이면 timeout(ms)까지 기다리고,
	 * 얻지 못하면 null을 반환한다.
	 */
	public static Connection getConnection(String pool, long timeout) {
		return getPool(pool).get(timeout);
	}

	/**
	 * 커넥션을 풀에 반납한다. isConnectionReset이면 닫고 버린다.
	 * 반납된 커넥션은 auto-commit으로 되돌리며, 되돌릴 수 없는(끊어진) 커넥션은 버린다.
	 */
	public static void closeConnection(String pool, Connection conn, boolean isConnectionReset) {
		if (conn != null) {
			getPool(pool).release(conn, isConnectionReset);
		}
	}

	private synchronized Connection get(long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		int max = Integer.parseInt(setting("max"));

		try {
			while (true) {
				// Takes from the end of the list. A connection that fails isValid within one
				// second is closed and dropped, and the loop tries the next one.
				while (!freeList.isEmpty()) {
					Connection conn = freeList.remove(freeList.size() - 1);
					if (conn.isValid(1)) {
						inUse++;
						return conn;
					}
					conn.close();
				}

				if (inUse < max) {
					Connection conn = DriverManager.getConnection(setting("url"), setting("user"), setting("password"));
					inUse++;
					return conn;
				}

				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					return null;
				}
				// Gives up the monitor while waiting. After release calls notifyAll, the loop
				// checks the idle list again. With a timeout of 0, the first pass that finds no
				// room returns null.
				wait(wait);
			}
		}
		catch (Exception e) {
			if (PLog.debugEnable) {
				PLog.log(e, DBConnectionPool.class.getName(), "getConnection(" + name + ")");
			}
			return null;
		}
	}

	private synchronized void release(Connection conn, boolean isConnectionReset) {
		// Lowered even when the connection is closed, so a reset connection frees a slot for a new
		// one.
		inUse--;
		try {
			if (isConnectionReset) {
				conn.close();
			}
			else {
				// If this throws, the add is skipped and the connection does not go back to the
				// idle list.
				conn.setAutoCommit(true);
				freeList.add(conn);
			}
		}
		catch (Exception e) {
			if (PLog.debugEnable) {
				PLog.log(e, DBConnectionPool.class.getName(), "closeConnection(" + name + ")");
			}
		}
		notifyAll();
	}
}
