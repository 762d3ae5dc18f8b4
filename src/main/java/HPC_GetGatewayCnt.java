/*
 * Counts the rows of the gateway table over a pooled connection and returns that count, or a
 * negative code on failure. The single method takes a connection, runs a count query and reads the
 * first column of the only row. Its finally block closes the statement objects and returns the
 * connection, together with a flag telling whether the SQL error message reported a connection
 * reset.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetGatewayCnt {
	private int nReturnValue = 0;
	private String strSQLText = "";
	private Connection conn = null;
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	private java.util.Date bgTime = null;
	
	public int GetGatewayCnt()
	{
		int nRet2 = 0;
		
		boolean bnIsConnectionReset = false;
		
		try
		{
			if(PLog.debugEnable)
			{
				bgTime = new java.util.Date();
				PLog.log(this.getClass().getName(), "Start...");
			}
			
			// Set before getConnection, so closeConnection runs on every path that reaches the
			// finally block, including the null-connection return.
			nRet2 = 1;
						
			conn = DBConnectionPool.getConnection( "HAPPY", 5000 );
			if( conn == null )
			{
				if( nReturnValue >= 0 )
					nReturnValue = -1004;	// DB 커넥션 에러
				
				if(PLog.debugEnable)
					PLog.log(this.getClass().getName(), "ReturnValue=[" + nReturnValue + "]");
				
				return nReturnValue;
			}
			
			// Make Statement Object ...
			strSQLText = " select count(*) \n from gateway \n";
			
			if(PLog.systemEnable)
				PLog.log(this.getClass().getName(), "sqltext=[\n" + strSQLText +"]");
			
			pstmt = conn.prepareStatement( strSQLText );
			
			rs = pstmt.executeQuery();
			
			if( rs.next() )
			{
				// The count itself is the success return, so an empty table returns 0.
				nReturnValue = rs.getInt( 1 );
			}
		}
		catch ( SQLException e )
		{
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "SQLException");
			
			if( e.getMessage() != null )
			{
				// A message containing this text marks the connection as reset; the flag is only
				// passed to closeConnection and does not change the -1002 code.
				if( e.getMessage().indexOf( "Connection reset by peer" ) != -1 )
				{
					bnIsConnectionReset = true;
					
					if(PLog.debugEnable)
						PLog.log(this.getClass().getName(), "Connection reset by peer" +
								", bnIsConnectionReset=[" + bnIsConnectionReset + "]");
				}
			}
			if( nReturnValue >= 0 )
				nReturnValue = -1002;	// SQL error
		}
		catch ( Exception e )
		{
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "Exception");
			
			if( nReturnValue >= 0 )
				nReturnValue = -1001;	// general error
		}
		finally {
			try {
				if(rs != null)
					rs.close();
				if(pstmt != null)
					pstmt.close();
				
				if( nRet2 != 0 )
				{
					DBConnectionPool.closeConnection( "HAPPY", conn, bnIsConnectionReset );
				}
			} catch (Exception e2) {
				if(PLog.debugEnable)
					PLog.log(e2, this.getClass().getName(), "Garbage collection");
				
				if( nReturnValue >= 0 )
					nReturnValue = -1003;	// cleanup error
			}
		}
		
		// bgTime is set only when debug logging was enabled at the start, and this block reads it
		// under the same flag.
		if(PLog.debugEnable)
		{
			long nTime = bgTime.getTime();
			bgTime = new java.util.Date();
			PLog.log(this.getClass().getName(), "Transaction completed..." +
				", Time=[" + (float) ((bgTime.getTime() - nTime ) / 1000.0 ) + "] secs");
			
			PLog.log(this.getClass().getName(), "ReturnValue=[" + nReturnValue + "]");
		}
		
		return nReturnValue;
	}
}
