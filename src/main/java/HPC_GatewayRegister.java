/*
 * Registers a gateway by inserting its ID and NAME as one row of the gateway table, inside a
 * single transaction on a pooled "HAPPY" connection. GatewayRegister takes the connection, turns
 * off auto-commit and calls InsertRegInfo. It then commits and returns 1, or rolls back and
 * returns a negative code. Both methods share the connection, statement and timing fields, so
 * InsertRegInfo only works after GatewayRegister has set con and, with debug logging on, lastTime.
 */
import HPM_DBManager.HP_Gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GatewayRegister
{
	/**
	 * Result code shared by all steps. Each failure path writes it only while it is still
	 * non-negative, so the first negative code wins. The field is not reset between calls, so a
	 * negative code from an earlier call on the same instance is kept.
	 */
	private int returnCode		= 0;
	private String sqlText		= null;
	private Connection con		= null;
	private PreparedStatement ps = null;
	private ResultSet rs		= null;
	private java.util.Date lastTime = null;

	public HPC_GatewayRegister() { }

	public int GatewayRegister(HP_Gateway Gw)
	{
		// Tells the finally block whether to hand the connection back to the pool;
		// bnIsConnectionReset is passed along with it.
		boolean bnIsPoolingUsed		= false;
		boolean bnIsConnectionReset	= false;

		try
		{
			if(PLog.debugEnable)
			{
				lastTime = new java.util.Date();
				PLog.log(this.getClass().getName(), 
					"Start..., ID=[" + Gw.ID + "], NAME=[" + Gw.NAME + "]");
			}

			/* get connection from pool  */		
			bnIsPoolingUsed = true;
			con = DBConnectionPool.getConnection("HAPPY", 5000L);
			if(con == null)
			{
				if(returnCode >= 0) returnCode = -1004;
				if(PLog.debugEnable) 
					PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
				return returnCode;
			}

			// With auto-commit off, the insert only takes effect on the explicit commit below and
			// can be undone by rollback.
			con.setAutoCommit(false);

			/*
			 * insert gateway info
			 */
			if(InsertRegInfo(Gw) == true)
			{
				con.commit();
				if(returnCode >= 0) returnCode = 1;
			}
			else
			{
				con.rollback();
				if(returnCode >= 0) returnCode = -1013;
			}
		}
		catch(java.sql.SQLException e)
		{
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "SQLException");

			/* rollback */
			try { con.rollback(); }
			catch(Exception ee)
			{
				if(PLog.debugEnable)
					PLog.log(ee, this.getClass().getName(), "Rollback Exception");
				if(returnCode >= 0) returnCode = -1014;
			}

			/* Check if connection problem. */
			if(e.getMessage() != null &&
					e.getMessage().indexOf("Connection reset by peer") != -1)
			{
				bnIsConnectionReset = true;
				if(PLog.debugEnable) PLog.log(this.getClass().getName(), 
					"Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}

			if(returnCode >= 0) returnCode = -1002;
		}
		catch(Exception ex)
		{
			if(PLog.debugEnable)
				PLog.log(ex, this.getClass().getName(), "Exception");

			/* rollback */
			try { con.rollback(); }
			catch(Exception e)
			{
				if(PLog.debugEnable)
					PLog.log(e, this.getClass().getName(), "Rollback Exception");
				if(returnCode >= 0) returnCode = -1014;
			}

			if(returnCode >= 0) returnCode = -1001;
		}
		finally
		{
			/*
			 * closing statements and connection
			 */
			try
			{
				if(ps != null) ps.close();

				if(bnIsPoolingUsed == true)
					DBConnectionPool.closeConnection(
						"HAPPY", con, bnIsConnectionReset);
			}
			catch(Exception e)
			{
				if(PLog.debugEnable)
					PLog.log(e, this.getClass().getName(), "Garbage collection");
				if(returnCode >= 0) returnCode = -1003;
			}
		}

		if(PLog.debugEnable)
		{
			// Elapsed time is the gap since the start stamp; for example, 2500 ms logs as 2.5
			// secs.
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"Transaction completed..., Time=[" + (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");

			PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}

		return returnCode;
	}

	/*
	 * Insert gateway info
	 */
	private boolean InsertRegInfo(HP_Gateway Gw)
		throws SQLException
	{
		boolean bnResult = false;

		sqlText =
			" insert into gateway \n" +
			" (id, name) \n" +
			" values \n" +
			" ( ?, ? ) \n";

		ps = con.prepareStatement(sqlText);
		ps.setString(1, Gw.ID);
		ps.setString(2, Gw.NAME);

		// Only exactly one affected row counts as success; on false the caller rolls back with
		// -1013.
		if(ps.executeUpdate() == 1) bnResult = true;

		if(ps != null) ps.close();

		if(PLog.debugEnable)
			PLog.log(this.getClass().getName(),
				"InsertRegInfo(), Insert Contacts, bnResult=[" + bnResult + "]");

		if(PLog.debugEnable)
		{
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"InsertRegInfo(), bnResult=[" + bnResult + "], Time=["
				+ (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");
		}
		return bnResult;
	}
}
