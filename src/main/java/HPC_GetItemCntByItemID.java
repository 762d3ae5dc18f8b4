/*
 * Counts rows in a table named after the info name plus "_mast" that have the given id and a
 * status above 1. The result is the count, or -1001 to -1004 on failure. It uses the same pooled
 * connection, reset detection and cleanup as the other lookups, and keeps its connection,
 * statement, result set and result code in instance fields, so one instance serves one call at a
 * time.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

// 아이템 아이디로 아이템 수를 얻는다.
public class HPC_GetItemCntByItemID
{
	/**
	 * Carries over between calls on the same instance, and the error paths only overwrite it while
	 * it is not negative.
	 */
	private int             iReturnVal = 0;
	private String          sSql       = "";       // SQL Statement 
	
	private Connection         conn = null;
	private PreparedStatement  stmt = null;
	private ResultSet          rs   = null;
	private Date               dBtime= null;
	
	public HPC_GetItemCntByItemID()
	{
	}
	
	// 아이템 아이디로 항목 수를 얻는다.
	public int GetItemCntByItemID(String sInfoName, String sID)
	{
		int		     iConnFlag      = 0;
		boolean      bIsConnectionReset  =  false;
		
		try
		{
			if( PLog.debugEnable ) { dBtime = new Date(); PLog.log(this.getClass().getName(),"Start..., InfoName=["+sInfoName+"], ItemID=["+sID+"]"); }
			// Get a connection.
			iConnFlag = 1;
			conn = DBConnectionPool.getConnection("HAPPY", 5000L);
			// The early return still passes through finally, so closeConnection gets the null
			// connection and the timing log is skipped.
			if (conn == null) { if (iReturnVal >= 0) iReturnVal = -1004; 
								 if( PLog.debugEnable ) { PLog.log(this.getClass().getName(),"ReturnValue=["+iReturnVal+"]"); }
								 return iReturnVal; }
			
			// SQL 생성
			sSql = " select count(*) cnt \n" +
				   " from "+quoteIdentifier(sInfoName+"_mast")+" \n" +
				   " where status+0 > ? \n" +
				   " and id = ? \n";
			
			if( PLog.systemEnable ) { PLog.log(this.getClass().getName(),"sqltext=["+"\n"+sSql+"]"); }

			stmt = conn.prepareStatement(sSql);
			// Parameter 1 is the status threshold 1, compared against status+0, and parameter 2 is
			// the id. Their order matches the placeholders in the query.
			stmt.setInt(1, 1);
			stmt.setString(2, sID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) 
			{
				iReturnVal = rs.getInt(1);
			}
		}
		catch (SQLException se) 
		{
			if( PLog.debugEnable ) PLog.log(se, getClass().getName(), "SQLException");
			// A reset connection is flagged so closeConnection can treat the pooled connection as
			// broken.
			if( se.getMessage() != null && se.getMessage().indexOf("Connection reset by peer") != -1 )
			{
				bIsConnectionReset  =  true;
				if( PLog.debugEnable ) PLog.log(this.getClass().getName(),"Connection reset by peer, bnIsConnectionReset=["+bIsConnectionReset+"]");
			}
			if (iReturnVal >= 0) iReturnVal = -1002; 
		}
		catch (Exception e) 
		{
			if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Exception");
			if (iReturnVal >= 0) iReturnVal = -1001; 
		} finally {
			try 
			{
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
				if (iConnFlag != 0)
				{
					DBConnectionPool.closeConnection("HAPPY", conn, bIsConnectionReset);
				}
			} catch (Exception e) { if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Garbage collection");
									if (iReturnVal >= 0) iReturnVal = -1003; }
		}
		
		if( PLog.debugEnable ) { long delta = dBtime.getTime(); dBtime = new Date(); PLog.log(this.getClass().getName(),"Transaction completed..., Time=["+(float)((dBtime.getTime() - delta)/1000.0)+"] secs");
								 PLog.log(this.getClass().getName(),"ReturnValue=["+iReturnVal+"]"); }
		return iReturnVal;
	}
	
	private static String quoteIdentifier(String sName)
	{
		return "`" + sName.replace("`", "``") + "`";
	}
} // end class
