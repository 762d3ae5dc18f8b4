/*
 * Looks up the display text stored in the params table for one parameter and value pair and writes
 * it into a StringHolder out parameter. The method returns 1 when a row matches, 0 when none does,
 * and negative codes for a missing connection, SQL errors, other errors or cleanup failures. The
 * holder is cleared first, so on any result other than 1 it holds an empty string. Connection
 * handling and cleanup follow the same pooled pattern as the other queries, including the
 * peer-reset flag passed back to the pool.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.omg.CORBA.StringHolder;

public class HPC_GetDescByVariableValue
{
	private int returnValue = 0;
	private String sqlText = "";
	private Connection connection = null;
	private PreparedStatement statement = null;
	private ResultSet resultSet = null;
	private java.util.Date	 	startTime = null;

	public HPC_GetDescByVariableValue(){}
	
	//-----------------------------------------------------------------------------
	
	public int GetDescByVariableValue(String i_gn_variable, 
			String i_gn_value,
			StringHolder go_gn_desc		
	){
		boolean isConnect = false;
		boolean bnIsConnectionReset = false;
		
		try
		{
			if( PLog.debugEnable ) {
				startTime = new java.util.Date();
				PLog.log(getClass().getName(),"Start..., Variable=" + i_gn_variable + ", Value=" + i_gn_value);
			}
			
			// Cleared before any database work so a caller never sees an older value after a
			// failure.
			go_gn_desc.value = "";

			////////////////////////////////////
			// Connect to the database
			
			isConnect = true;

			connection = DBConnectionPool.getConnection("HAPPY", 5000);

			// On a null connection the finally block still calls closeConnection, since isConnect
			// is already true.
			if( connection == null ){
				if( returnValue >= 0 )
					returnValue = -1004;
				if( PLog.debugEnable ) PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]");
				return returnValue;
			}
											 		
			///////////////////////////////////////////////////////////

			sqlText  = " select display \n";
			sqlText = sqlText + " from params \n";
			sqlText = sqlText + " where parameter = ? \n";
			sqlText = sqlText + " and value = ? \n";

			if(PLog.debugEnable) PLog.log(getClass().getName(), "sqltext=[" + "\n" + sqlText + "]");

			///////////////////////////////////////////////////////////

			statement = connection.prepareStatement(sqlText);

			// Both inputs are bound as parameters, so they reach the database apart from the SQL
			// text.
			statement.setString(1, i_gn_variable);
			statement.setString(2, i_gn_value);

			resultSet = statement.executeQuery();
			
			// Only the first matching row is read; any further matches are ignored.
			if(resultSet.next()){
				// JDBC matches column labels case-insensitively, so DISPLAY finds the display
				// column; a NULL display gives an empty string with a result of 1.
				go_gn_desc.value = resultSet.getString("DISPLAY");
				if( resultSet.wasNull() ) go_gn_desc.value = "";
				returnValue = 1;
			} else {
				returnValue = 0;
			}
		} // End of the try..
		catch ( SQLException e ){
			if( PLog.debugEnable ) PLog.log( e, getClass().getName(), "SQLException");
			// A peer reset sets the flag that closeConnection uses to treat this connection as
			// broken.
			if( e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer")  != -1)
			{
				bnIsConnectionReset = true;
				if( PLog.debugEnable ) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			
			if( returnValue >= 0 )
				returnValue = -1002;
		} 
		catch ( Exception e ) {
			if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Exception");
			if( returnValue >= 0 )
				returnValue = -1001;
		} 
		finally 
		{
			////////////////////////////////////////////
			// Release resources
			try {
				if( resultSet != null ) resultSet.close();
				if( statement != null ) statement.close();
				if( isConnect == true ) {
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			}
			catch (Exception e){
				if(PLog.debugEnable) PLog.log(e, getClass().getName(), "Garbage collection");
				// A cleanup failure becomes -1003 unless an error code is already set.
				if(returnValue >= 0) returnValue = -1003;
			}
		}
		
		////////////////////////////////////////////
		// show profile
		
		if( PLog.debugEnable )
		{
			// Elapsed seconds come from milliseconds, e.g. 2300 ms is logged as 2.3.
			long pstart = startTime.getTime();
			startTime = new java.util.Date();
			PLog.log(getClass().getName(), "Transaction completed..., Time=[" + (float) ((startTime.getTime() - pstart) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]");
		}

		return (returnValue);
	} // End of the method

}
