/*
 * Renames an existing gateway: it looks up the row by ID and, if the row exists, sets its name
 * inside one transaction on a pooled "HAPPY" connection. GatewayUpdate gets the connection,
 * disables auto-commit, calls IsIDExist and then UpdateRegInfo. It commits and returns 1 on
 * success, or rolls back. The helpers reuse the shared con, ps, rs and lastTime fields, so they
 * need GatewayUpdate to have opened the connection first.
 */
import HPM_DBManager.HP_Gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GatewayUpdate
{
	/**
	 * The first negative code sticks, because every later failure writes only while the value is
	 * still non-negative; the field is kept across calls on the same instance.
	 */
	private int returnCode			= 0;
	private String sqlText		= null;
	private Connection con		= null;
	private PreparedStatement ps	= null;
	private ResultSet rs			= null;
	private java.util.Date lastTime = null;

	public HPC_GatewayUpdate() { }

	public int GatewayUpdate(HP_Gateway Gw)
	{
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
				if(PLog.debugEnable) PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
				return returnCode;
			}

			con.setAutoCommit(false);

			/* check if exist */
			if(!IsIDExist(Gw))
				return returnCode;

			/*
			 * update info
			 */
			if(UpdateRegInfo(Gw) == true)
			{
				con.commit();
				if(returnCode >= 0) returnCode = 1;
			}
			else
			{
				con.rollback();
				if(returnCode >= 0) returnCode = -1022;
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

			/* check if connection problem */
			if(e.getMessage() != null &&
					e.getMessage().indexOf("Connection reset by peer") != -1)
			{
				bnIsConnectionReset = true;
				if(PLog.debugEnable)
					PLog.log(this.getClass().getName(),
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
				// Closes whatever IsIDExist or UpdateRegInfo left open when an exception stopped
				// them early.
				if(rs != null) rs.close();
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
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"Transaction completed..., Time=[" + (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");

			PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}

		return returnCode;
	}

	/*
	 * check if ID exist
	 */
	public boolean IsIDExist(HP_Gateway Gwr)
		throws SQLException
	{
		boolean bnResult = true;
		int count = 0;

		sqlText =
			" select count(*) \n" +
			" from gateway \n" +
			" where id = ? \n";

		ps = con.prepareStatement(sqlText);
		ps.setString(1, Gwr.ID);

		rs = ps.executeQuery();
		if(rs.next() == true) count = rs.getInt(1);
		if(ps != null) ps.close();
		if(rs != null) rs.close();

		if(count == 0)
		{
			if(returnCode >= 0) returnCode = -1012;
			bnResult = false;
		}

		if(PLog.debugEnable)
		{
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"IsIDExist(), bnResult=[" + bnResult + "], Time=[" 
				+ (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");
		}
		return bnResult;
	}

	/*
	 * update gateway info
	 */
	private boolean UpdateRegInfo(HP_Gateway Gw)
		throws SQLException
	{
		boolean bnResult = false;

		sqlText =
			" update gateway \n" +
			" set \n" +
			"   name = ? \n" +
			" where id = ? \n";

		ps = con.prepareStatement(sqlText);
		ps.setString(1, Gw.NAME);
		ps.setString(2, Gw.ID);

		// Success means exactly one row updated; zero rows, or several rows sharing the ID, make
		// GatewayUpdate roll back with -1022.
		if(ps.executeUpdate() == 1) bnResult = true;
		if(ps != null) ps.close();

		if(PLog.debugEnable)
		{
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"UpdateRegInfo(), bnResult=[" + bnResult + "], Time=["
				+ (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");
		}
		return bnResult;
	}
}
