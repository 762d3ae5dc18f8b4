/*
 * Reads one page of rows from the users table whose status exceeds 1, ordered by id, into a
 * caller-supplied holder of HP_UserInfo records. GetAllUserInfo drives the work: it seeds the
 * holder with a 100-slot blank array, gets a pooled connection, has MakePreparedStatement build
 * and bind the paged query into the statement field, executes it, and lets MakeDataArr copy each
 * row into the array. Connection, statement, result set and returnValue are instance fields shared
 * by these methods, so MakePreparedStatement needs the connection already open. It returns the
 * number of rows read, or a negative code.
 */
import HPM_DBManager.HP_UserInfo;
import HPM_DBManager.HP_UserInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetAllUserInfo
{
	/**
	 * Result code shared by the methods: MakeDataArr sets it to the row count, and error paths
	 * overwrite it only while it is still non-negative, so the first failure code is kept.
	 */
	private int				returnValue = 0;
	private String 			sqlText = "";
	private Connection 		connection = null;
	private PreparedStatement statement = null;
	private ResultSet 		resultSet = null;
	/**
	 * Set only when debug logging is on, and read again by the timing log at the end.
	 */
	private java.util.Date 	startTime = null;

	public HPC_GetAllUserInfo(){}
	
	//-----------------------------------------------------------------------------
	
	public int GetAllUserInfo(
		int pageCount,
		int linesPerPage,
		HP_UserInfoArrHolder holder_ganui_userinfoarr)
	{
		// Becomes true just before the pool is asked for a connection, so an early return before
		// that point (such as the -1010 case) skips closeConnection in the finally block.
		boolean isConnect = false;
		// Passed to closeConnection so the pool can tell a connection broken by a peer reset from
		// a healthy one.
		boolean bnIsConnectionReset = false;
		
		try
		{
			if( PLog.debugEnable ) {
				startTime = new java.util.Date();
				PLog.log(getClass().getName(),"Start...]" + ", PageCount=[" + pageCount+ "]" + ", LinesPerPage=[" + linesPerPage + "]");
			}

			HP_UserInfo[] userinfoArrForQueryResult = null; // initialize..
			// The holder gets the blank array before any check, so every failure path leaves it
			// non-null; the 100-row cap just below matches this array's length, so MakeDataArr
			// never writes past index 99.
			holder_ganui_userinfoarr.value  = InitDataArr();

			// if out of bound..; 
			if( linesPerPage > 100 )
				return(-1010);
			
			////////////////////////////////////
			// Connect to the database
			
			isConnect = true;

			connection = DBConnectionPool.getConnection("HAPPY", 5000);

			// On a null connection the finally block still runs, and since isConnect is already
			// true, closeConnection receives the null.
			if( connection == null ){
				if( returnValue >= 0 )
					returnValue = -1004;
				if( PLog.debugEnable ) PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]");
				return returnValue;
			}

			// query
			MakePreparedStatement(pageCount, linesPerPage);
			// MakePreparedStatement left the bound query in the statement field; executing it
			// fills the resultSet field that the finally block closes.
			resultSet = statement.executeQuery();
			// A JDBC hint to fetch up to linesPerPage rows per round trip, matching the LIMIT
			// count.
			resultSet.setFetchSize(linesPerPage);

			// MakeDataArr fills the holder's array in place and returns it, or null after a read
			// error, which becomes -1005.
			userinfoArrForQueryResult = MakeDataArr(resultSet, holder_ganui_userinfoarr.value);
			if( userinfoArrForQueryResult == null )
			{
				returnValue = -1005;
			}
			else
			{
				holder_ganui_userinfoarr.value = userinfoArrForQueryResult;
			}
			
		} 
		catch ( SQLException e ){
			if( PLog.debugEnable ) PLog.log( e, getClass().getName(), "SQLException");
			// Only a message containing this exact phrase marks the connection as reset; other SQL
			// failures return it to the pool normally.
			if( e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer")  != -1)
			{
				bnIsConnectionReset = true;
				if( PLog.debugEnable ) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			
			// -1002 for SQL errors, -1001 below for any other exception.
			if( returnValue >= 0 )
				returnValue = -1002;
		} 
		catch ( Exception e ) {
			if( PLog.debugEnable ) PLog.log( e, getClass().getName(), "Exception");
			if( returnValue >= 0 )
				returnValue = -1001;
		}  
		finally 
		{
			////////////////////////////////////////////
			// Release resources
			
			try 
			{
				// Closed in reverse order of creation: result set, statement, then the connection
				// handed back to the pool.
				if( resultSet != null ) resultSet.close();
				if( statement != null ) statement.close();
				if( isConnect == true ) {
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			}
			catch (Exception e){
				if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Garbage collection");
				if(this.returnValue >= 0) 
					returnValue = -1003;
			}
		}
		
		////////////////////////////////////////////
		// Profile
		
		if( PLog.debugEnable )
		{
			// Elapsed seconds from the millisecond difference, e.g. 1500 ms is logged as 1.5.
			long pstart = startTime.getTime();
			startTime = new java.util.Date();
			PLog.log(getClass().getName(), "Transaction completed..., Time=[" + (float) ((startTime.getTime() - pstart) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]");
		}

		return (returnValue);
	} // End of the method

	//-----------------------------------------------------
	public void MakePreparedStatement(int pageCount,
		int linesPerPage
	) throws Exception{
		
 	///////////////////////////////////////////////////////////
		sqlText  = " select * \n";
		sqlText = sqlText + " from users \n";
		// With parameter 1 bound to 1 below, only users whose status exceeds 1 are listed; the
		// count query uses the same condition.
		sqlText = sqlText + " where status+0 > ? \n";
		sqlText = sqlText + " order by id \n";
		sqlText = sqlText + " limit ? , ? \n";

		if(PLog.systemEnable) PLog.log(getClass().getName(), "sqltext=[" + "\n" + sqlText + "]");

		// Stored in the field so the caller can execute it and its finally block can close it.
		statement = connection.prepareStatement(sqlText);		
		
 	///////////////////////////////////////////////////////////
 	statement.setInt(1, new Integer(1));
	// Pages start at 1: pageCount 3 with 20 lines per page gives offset 40, so rows 41 to 60 come
	// back; pageCount 1 gives offset 0.
	statement.setInt(2, (pageCount-1)*linesPerPage);
	statement.setInt(3, linesPerPage);
	
	 	///////////////////////////////////////////////////////////
	}
	
	//-----------------------------------------------------		
	public HP_UserInfo[] InitDataArr(){
		// array 
		HP_UserInfo userinfoarr[] = new HP_UserInfo[100];
		// One instance fills all 100 slots, so unused slots after the fetched rows all refer to
		// this same blank record.
		HP_UserInfo userinfo = new HP_UserInfo();

		// create it
		userinfo.ID = "" ;
		userinfo.STATUS = 0 ;
		userinfo.TYPE = 0 ;
		userinfo.LOGINID = "" ;
		userinfo.PASSWD = "" ;
		userinfo.FIRSTNAME = "" ;
		userinfo.MIDDLENAME = "" ;
		userinfo.LASTNAME = "" ;
		userinfo.PHONE = "" ;
		userinfo.EMAIL = "" ;
		userinfo.SECQUESTION = "" ;
		userinfo.SECANSWER = "" ;
		userinfo.OPERATOR = "" ;
		userinfo.UPDATED = "" ;

		for(int i=0;i<100;i++){
			userinfoarr[i] = userinfo;
		}

		return ( userinfoarr );
	}

	//-----------------------------------------------------		
	public HP_UserInfo[] MakeDataArr(ResultSet resultSet, HP_UserInfo[] userinfoArr) {
		int 		i = 0;
		HP_UserInfo userinfo = new HP_UserInfo();
	
		try
		{
			 while( resultSet.next() ){
						
				// A new record per row, so filled slots share no object with each other or with
				// the blank entries.
				userinfo = new HP_UserInfo();

				// ID
				userinfo.ID = resultSet.getString("ID");
				// wasNull refers to the last column read, so each check must follow its own
				// getString; STATUS and TYPE need none because getByte yields 0 for NULL.
				if( resultSet.wasNull() )
					userinfo.ID = "";
        		// STATUS
				userinfo.STATUS = resultSet.getByte("STATUS");
        		// TYPE
				userinfo.TYPE = resultSet.getByte("TYPE");
        		// LOGINID
				userinfo.LOGINID = resultSet.getString("LOGINID");
				if( resultSet.wasNull() )
					userinfo.LOGINID = "";
			
        		// PASSWD
				userinfo.PASSWD = resultSet.getString("PASSWD");
				if( resultSet.wasNull() )
					userinfo.PASSWD = "";

        		// FIRSTNAME
				userinfo.FIRSTNAME = resultSet.getString("FIRSTNAME");
				if( resultSet.wasNull() )
					userinfo.FIRSTNAME = "";

        		// MIDDLENAME
				userinfo.MIDDLENAME = resultSet.getString("MIDDLENAME");
				if( resultSet.wasNull() )
					userinfo.MIDDLENAME = "";

        		// LASTNAME
				userinfo.LASTNAME = resultSet.getString("LASTNAME");
				if( resultSet.wasNull() )
					userinfo.LASTNAME = "";

        		// PHONE
				userinfo.PHONE = resultSet.getString("PHONE");
				if( resultSet.wasNull() )
					userinfo.PHONE = "";

        		// EMAIL
				userinfo.EMAIL = resultSet.getString("EMAIL");
				if( resultSet.wasNull() )
					userinfo.EMAIL = "";

        		// SECQUESTION
				userinfo.SECQUESTION = resultSet.getString("SECQUESTION");
				if( resultSet.wasNull() )
					userinfo.SECQUESTION = "";

        		// SECANSWER
				userinfo.SECANSWER = resultSet.getString("SECANSWER");
				if( resultSet.wasNull() )
					userinfo.SECANSWER = "";

        		// OPERATOR
				userinfo.OPERATOR = resultSet.getString("OPERATOR");
				if( resultSet.wasNull() )
					userinfo.OPERATOR = "";

        		// UPDATED
				userinfo.UPDATED = resultSet.getString("UPDATED");
				if( resultSet.wasNull() )
					userinfo.UPDATED = "";

				// assign..
				userinfoArr[i++] = userinfo;
			}
			// set returnValue
			returnValue = i;
		  } // End of try

		catch (SQLException e) {
			if(PLog.debugEnable) PLog.log( e, getClass().getName(), "MakeDataArr: SQLException");
			// The rows copied before the error stay in the array the caller's holder still refers
			// to; returnValue is not changed here.
			userinfoArr = null;
		} // End of catch

	return userinfoArr;

	} // End of the method
	
}
