/*
 * Counts the rows in the table named by infoName plus "_mast" whose param2 equals mfgSerial and
 * whose status, read as a number, is greater than 1. GetInvItemCntByMFGSer takes a pooled
 * connection, builds the query with quoteIdentifier, and returns the count. On failure it returns
 * a negative code: -1004 when no connection is available, -1002 on SQLException, -1001 on other
 * exceptions, and -1003 when closing fails. The connection and statement sit in instance fields
 * that quoteIdentifier and the finally block share, so one instance serves one call at a time.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetInvItemCntByMFGSer {
    /*************************************************************************
	 * Variable 및 Constant 선언
	 *************************************************************************/	
	private int				returnCode		= 0;
	private String 			sqlText 		= "";

	private Connection 		connection 		= null;
	private PreparedStatement 	statement 		= null;
	private ResultSet 		resultSet		= null;

	private Date			startTime		= null;
	
	public int GetInvItemCntByMFGSer(
		  String infoName,
		  String mfgSerial
	)
	{
		/*************************************************************************
		 * Local Variable 선언 및 초기화
		 *************************************************************************/
		boolean 				bnIsConnectionReset 	= false;		
		// Set before getConnection is called, so finally reaches closeConnection even when no
		// connection came back.
		boolean 				bnConnectionSuccess 	= false;
					
		
		try{
			// Start time
			if (PLog.debugEnable){
				startTime = new Date();			
				PLog.log(getClass().getName(), "Start..., InfoName=[" + infoName + "]"
					+ ", MFGSer=[" + mfgSerial + "]");
			}	

			/*************************************************************************
			 * Connection 얻기
			 *************************************************************************/
			bnConnectionSuccess = true;
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);

			if (connection == null)	{
				if (returnCode >= 0)
					returnCode = -1004;
				
				if (PLog.debugEnable)
					PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");

				return returnCode;
			}						
  
            /*************************************************************************
			 * Prepared 문장 만들기
			 *************************************************************************/
			sqlText = " select count(*) cnt \n"
				+ " from " + quoteIdentifier(infoName + "_mast") + " \n"
				+ " where status+0 > ? \n"
				+ " and param2 = ? \n";

			if (PLog.systemEnable)
				PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]");
			// status+0 makes the comparison numeric, so status "2" or "10" counts while "1" and
			// "0" do not. The count by name, by contrast, drops only status "1".
			statement = connection.prepareStatement(sqlText);			
			
			// Binds the integer 1 as the status threshold.
			statement.setInt(1, new Integer("1").intValue());
			// param2 must equal the serial exactly, with no wildcards.
			statement.setString(2, mfgSerial);
			
			/*************************************************************************
			 * Query 수행하기
			 *************************************************************************/
			resultSet = statement.executeQuery();
			// The count is read by position. If no row came back, returnCode keeps its earlier
			// value.
			if (resultSet.next()) returnCode = resultSet.getInt(1);
			
		}	//try
		catch (SQLException ee){
			if (PLog.debugEnable)
				PLog.log(ee, getClass().getName(), "SQLException");

			// Check if connection is reset by peer
			String strTmp = ee.getMessage();
			// Only this message text marks a reset. The flag is passed to closeConnection as its
			// third argument.
			if (strTmp != null && strTmp.indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable)
					PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			// Any SQLException becomes -1002, unless a negative code was stored first.
			if (returnCode >= 0)
				returnCode = -1002;
		}	//catch
		catch (Exception ee){
			if (PLog.debugEnable)
				PLog.log(ee, getClass().getName(), "Exception");
				if (returnCode >= 0)
					returnCode = -1001;
		}	//catch
		finally{
			// Do garbage collection
			try {
				// ResultSet 객체 닫기
				if (resultSet != null) 
				resultSet.close();			
				
				// statement 객체 닫기
				if (statement != null)
				statement.close();				
				
				if (bnConnectionSuccess) 
				DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			}
			catch (Exception ee) {
				if (PLog.debugEnable)
					PLog.log(ee, getClass().getName(), "Garbage collection");
				// A failure while closing counts as -1003 only if nothing had failed before it.
				if (returnCode >= 0)
					returnCode = -1003;
			}
		} //finally
		
		// End time
		if (PLog.debugEnable) {
			// Elapsed time in seconds. For example, a run of 1500 ms logs 1.5.
			long ll = startTime.getTime();
			startTime = new Date();
			PLog.log(getClass().getName(), "Transaction completed..."
				+ ", Time=[" + (float)((startTime.getTime() - ll) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}	// if		

		// The number of matching rows, or a negative code.
		return returnCode;
	}	// GetInvItemCntByMFGSer

	// 테이블 이름을 DB 식별자 인용 문자로 감싼다
	private String quoteIdentifier(String name) throws SQLException {
		// A blank quote string from the driver falls back to a double quote. Any embedded quote is
		// doubled, so the table name cannot close the quoting early.
		String quote = connection.getMetaData().getIdentifierQuoteString();
		quote = (quote == null) ? "" : quote.trim();
		if (quote.isEmpty()) quote = "\"";
		return quote + String.valueOf(name).replace(quote, quote + quote) + quote;
	}
}
