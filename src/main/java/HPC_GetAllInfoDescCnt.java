/*
 * Counts the info_type rows whose status is above 1 and returns that count, or a negative code
 * when a step fails. It borrows a pooled connection, runs one count query, and hands the
 * connection back in the finally block with a flag marking a peer-reset link. The result and the
 * JDBC objects are instance fields, so returnValue carries over from one call to the next on the
 * same instance.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetAllInfoDescCnt {
    private int 			returnValue = 0;
    private String 			sqlText = "";
    private Connection 		connection = null;
    private PreparedStatement 	statement = null;
    private ResultSet 		resultSet = null;
    private Date			startTime = null;

    public int GetAllInfoDescCnt()
    {
	boolean		bnIsConnectionReset = false;
	boolean		bnCloseStatus = false;

	try {
	    if (PLog.debugEnable)
	    {
		startTime = new Date();
		PLog.log(this.getClass().getName(), "Start...");
	    }

// Connection Pool로부터 connection object를 가져온다.
	    bnCloseStatus = true;
	    // bnCloseStatus is already true, so the finally block calls closeConnection even when this
	    // returns null.
	    connection = DBConnectionPool.getConnection("HAPPY", 5000L);

	    if (connection == null) {
	        // Each error branch writes its code only while returnValue is still non-negative, so
	        // the first failure wins: an SQLException (-1002) followed by a close failure keeps
	        // -1002, not -1003.
	        if (returnValue >= 0)
	        {
	            returnValue = -1004;
   		}
		if (PLog.debugEnable)
		{
		    PLog.log(this.getClass().getName(), "ReturnValue=[" + returnValue + "]");
		}
		// Returning here still runs the finally block, but skips the timing log at the end.
		return returnValue;
	    }

	    sqlText = " select count(*) \n"
	    			+ " from info_type \n"
	    			+ " where status+0 > ? \n";
	    if (PLog.systemEnable)
	    {
		PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
	    }

// SQL문을 수행하기 위해 필요한 데이터를 설정한다.
	    statement = connection.prepareStatement(sqlText);
	    // The bound value is 1, so only rows whose status+0 is greater than 1 are counted.
	    statement.setInt(1, new Integer("1").intValue());				// status

// SQL문을 수행하고 데이터를 가져온다.
	    resultSet = statement.executeQuery();
	    // If no row arrives, returnValue keeps its earlier value, which is 0 on a new instance.
	    if (resultSet.next()) {
	        returnValue = resultSet.getInt(1);
	    }
	} catch (SQLException ex) {
	    if (PLog.debugEnable)
	    {
		PLog.log(ex, this.getClass().getName(), "SQLException");
	    }

	    String str = ex.getMessage();
	    if (str != null)
	    {
		// Only this message text sets the reset flag that closeConnection receives; other SQL
		// errors pass false.
		if (str.indexOf("Connection reset by peer") != -1)
		{
		    bnIsConnectionReset = true;
		    if (PLog.debugEnable)
		    {
			PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
		    }
		}
	    }
	    if (returnValue >= 0)
	    {
		returnValue = -1002;
	    }
	} catch (Exception ex) {
	    if (PLog.debugEnable)
	    {
		PLog.log(ex, this.getClass().getName(), "Exception");
	    }
	    if (returnValue >= 0)
	    {
		returnValue = -1001;
	    }
	} finally {
	    try {
		if (resultSet != null)
		    resultSet.close();

		if (statement != null)
		    statement.close();

	        if (bnCloseStatus)
	        {
		    DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
	        }
	    } catch (Exception e) {
		if (PLog.debugEnable)
		{
		    PLog.log(e, this.getClass().getName(), "Garbage collection");
		}
		if (returnValue >= 0)
		{
		    returnValue = -1003;
		}
	    }
	}
	if (PLog.debugEnable)
	{
	    long lStartTime = startTime.getTime();
	    startTime = new Date();
	    // Elapsed milliseconds are divided by 1000.0, so 1500 ms logs 1.5 secs; startTime is set
	    // only under the same debugEnable flag.
	    PLog.log(this.getClass().getName(), "Transaction completed..., Time=[" + (float)((startTime.getTime() - lStartTime) / 1000.0) + "] secs");
	    PLog.log(this.getClass().getName(), "ReturnValue=[" + returnValue + "]");
	}
	return returnValue;
    }
}
