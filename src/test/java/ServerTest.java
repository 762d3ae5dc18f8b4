/*
 * Checks the server's state and clock, the upkeep of gateways, recovery after pooled connections
 * are killed in the middle of an update, and parameter lookups. All calls go through the remote
 * references from Servers. Plain JDBC is used where rows must be read, locked or written directly.
 * Gateway counts are measured against a count read first, since the gateway table is shared with
 * other tests and earlier runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;

import HPM_DBManager.HP_Gateway;
import HPM_DBManager.HP_GatewayArrHolder;
import HPM_DBManager.HP_ParamInfoArrHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.StringHolder;

/** Jobs: server state and time, gateways, params. */
class ServerTest {
	@BeforeAll
	static void start() throws Exception {
		Servers.start();
	}

	@Test
	void serverStateAndTime() throws Exception {
		// 1 is the state expected of a running server.
		assertEquals(1, Servers.query.GetSvrState());
		StringHolder time = new StringHolder();
		assertEquals(1, Servers.query.GetSvrTimeStr(time));
		// The database's now() is read over plain JDBC to compare with the server's time string.
		try (Connection db = Servers.db(); ResultSet rs = db.createStatement().executeQuery("select now()")) {
			rs.next();
			// the database's clock, to the minute
			assertEquals(rs.getString(1).substring(0, 16), time.value.substring(0, 16));
		}
	}

	@Test
	void gateways() {
		int before = Servers.query.GetGatewayCnt();
		String first = Servers.unique("gw"), second = Servers.unique("gw");
		assertEquals(1, Servers.admin.GatewayRegister(new HP_Gateway(first, "North")));
		assertEquals(1, Servers.admin.GatewayRegister(new HP_Gateway(second, "South")));
		// Counts are compared with the count read first, not as absolute values.
		assertEquals(before + 2, Servers.query.GetGatewayCnt());
		assertEquals(1, Servers.admin.GatewayUpdate(new HP_Gateway(first, "East")));

		HP_GatewayArrHolder rows = new HP_GatewayArrHolder();
		String name = null;
		int count;
		// Pages of 100 are walked from page 1 until the gateway turns up or a page comes back
		// empty; count takes each page's row count inside the loop condition.
		for (int n = 1; name == null && (count = Servers.query.GetGateway(n, 100, rows)) > 0; n++) {
			for (int i = 0; i < count; i++) {
				if (rows.value[i].ID.equals(first)) {
					name = rows.value[i].NAME;
				}
			}
		}
		assertEquals("East", name);

		// Delete goes by ID alone, so the empty name does no harm.
		assertEquals(1, Servers.admin.GatewayDelete(new HP_Gateway(second, "")));
		assertEquals(before + 1, Servers.query.GetGatewayCnt());
		// Once the gateway is gone, both delete and update give -1012.
		assertEquals(-1012, Servers.admin.GatewayDelete(new HP_Gateway(second, "")));
		assertEquals(-1012, Servers.admin.GatewayUpdate(new HP_Gateway(second, "West")));
		// A page of 101 rows is refused with -1010.
		assertEquals(-1010, Servers.query.GetGateway(1, 101, rows));
	}

	@Test
	void connectionBrokenMidUpdateGoesBackToPool() throws Exception {
		String id = Servers.unique("gw");
		assertEquals(1, Servers.admin.GatewayRegister(new HP_Gateway(id, "North")));
		// The pool's maximum size is read from the same settings the server uses.
		int max = Integer.parseInt(PLog.settings.getProperty("db.HAPPY.max"));
		try (Connection lock = Servers.db(); Connection killer = Servers.db();
				PreparedStatement hold = lock.prepareStatement("select * from gateway where id = ? for update");
				PreparedStatement waiting = killer.prepareStatement("select id from information_schema.processlist where info like '%update gateway%' and id <> connection_id()")) {
			// With autocommit off, the row lock taken by the select for update is held until
			// rollback.
			lock.setAutoCommit(false);
			hold.setString(1, id);
			// as many broken connections as the pool holds
			for (int n = 0; n < max; n++) {
				// Closing the result set keeps the lock, because the transaction stays open.
				hold.executeQuery().close();
				FutureTask<Integer> update = new FutureTask<Integer>(() -> Servers.admin.GatewayUpdate(new HP_Gateway(id, "East")));
				new Thread(update).start();
				long thread = 0;
				// The processlist is polled every 20 ms for up to 10 seconds to find the thread of
				// the blocked update, leaving out the killer's own connection.
				for (long deadline = System.currentTimeMillis() + 10000; thread == 0 && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
					try (ResultSet rs = waiting.executeQuery()) {
						thread = rs.next() ? rs.getLong(1) : 0;
					}
				}
				// the update waits on the row lock: its connection is killed there
				killer.createStatement().execute("kill connection " + thread);
				// Rollback frees the row for the next round, and the killed update must report a
				// negative code.
				lock.rollback();
				assertTrue(update.get() < 0);
			}
		}
		// After every round has broken a connection, an update still succeeds, so the pool hands
		// out a working connection.
		assertEquals(1, Servers.admin.GatewayUpdate(new HP_Gateway(id, "East")));
	}

	@Test
	void params() throws Exception {
		String parameter = Servers.unique("unit");
		try (Connection db = Servers.db(); PreparedStatement ps = db.prepareStatement("insert into params values (?, ?, ?, ?, '0000001', '20260101000000')")) {
			// The third value of each row sets the order lookups return: Each, Kilogram, Pound.
			for (String[] row : new String[][] { { "KG", "Kilogram", "2" }, { "EA", "Each", "1" }, { "LB", "Pound", "3" } }) {
				ps.setString(1, parameter);
				ps.setString(2, row[0]);
				ps.setString(3, row[1]);
				ps.setString(4, row[2]);
				ps.executeUpdate();
			}
		}
		HP_ParamInfoArrHolder rows = new HP_ParamInfoArrHolder();
		// An empty value lists every row of the parameter.
		assertEquals(3, Servers.query.GetParamInfoByParamValue(parameter, "", 1, 10, rows));
		assertEquals("Each", rows.value[0].DISPLAY);
		assertEquals("Pound", rows.value[2].DISPLAY);
		// Page 2 of size 2 holds only the third row, LB.
		assertEquals(1, Servers.query.GetParamInfoByParamValue(parameter, "", 2, 2, rows));
		assertEquals("LB", rows.value[0].VALUE);
		assertEquals(1, Servers.query.GetParamInfoByParamValue(parameter, "KG", 1, 10, rows));
		assertEquals("Kilogram", rows.value[0].DISPLAY);
		assertEquals(-1010, Servers.query.GetParamInfoByParamValue(parameter, "", 1, 101, rows));

		StringHolder desc = new StringHolder();
		assertEquals(1, Servers.query.GetDescByVariableValue(parameter, "LB", desc));
		assertEquals("Pound", desc.value);
		// A value that is not there gives 0.
		assertEquals(0, Servers.query.GetDescByVariableValue(parameter, "OZ", desc));
		// a value with no display text (null) reads as an empty string
		try (Connection db = Servers.db(); PreparedStatement ps = db.prepareStatement("insert into params (parameter, value) values (?, 'G')")) {
			ps.setString(1, parameter);
			ps.executeUpdate();
		}
		assertEquals(1, Servers.query.GetDescByVariableValue(parameter, "G", desc));
		assertEquals("", desc.value);
	}
}
