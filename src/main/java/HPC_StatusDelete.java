import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 *  Class  HPC_StatusDelete
 *  
 *  Method of deleting status data
 *  
 */
public class HPC_StatusDelete {
	
	private int          resultCode    = 0;
	private String       sql           = null;
	private Connection         connection    = null;
	private PreparedStatement  statement   = null;
	private ResultSet          resultSet     = null;
	private Date               startTime     = null;
	
	
	/**
	 *  Constructor
	 */
	public HPC_StatusDelete() {
	}


	//******************************************************************************************
	//main method ------------------------------------------------------------------------------
	//******************************************************************************************

	/**
	 *  Method StatusDelete
	 *  
	 *  Description :
	 * 	Deleting a status from the system.
	 */
	public int StatusDelete( String pstrID) {
		boolean bnIsConnectionReset = false;       //default, for checking connection timeout or not 
		boolean bnOpenConnection    = false;       //for clean & close ( connection, resultset, statement ) when exceptions occur
		
		
		//general statements & return code.
		try {
			
			
			//==================================================================================
			//preprocess ------------------------------------------------------------------------
			//==================================================================================
			
			//debug log
			if (PLog.debugEnable) {
				startTime = new Date();
				PLog.log( this.getClass().getName(), "Start..., " +
						"StatusID=[" + pstrID + "]" );
			}
			
			//open connection 
			bnOpenConnection = true;
		    connection = DBConnectionPool.getConnection("HAPPY", 5000L);
		    if (connection == null) {
		    	if (resultCode >= 0)
		    		resultCode = -1004;		//no connection
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
				}
				return resultCode;
		    }
		    
		    //transaction start
		    connection.setAutoCommit(false);		    		          

			
			//==================================================================================
			//main processs ---------------------------------------------------------------------
			//==================================================================================
		    
		    //check status ID
		    if (IsIDExist( pstrID ) == false)
		    	return resultCode;
		    
		    //removing a status from the system.
		    {
		    	boolean bnResult     = false;   //no data match (no record to delete) 

		    	sql = " delete from info_status \n" +
		 				    				" where id = ? \n";
		 			
		 			//remove it !!             
		 			statement = connection.prepareStatement(sql);
		 			statement.setString(1, pstrID);
		 			if (statement.executeUpdate() == 1)
		 				bnResult = true;
		 			
		 			//release the resources 
		 			if (statement != null)
		 				statement.close();

		 			//debug log
					if (PLog.debugEnable) {
						long liTime1 = startTime.getTime();
						startTime               = new Date();
						long liTime2 = startTime.getTime();
						PLog.log( this.getClass().getName(), "DeleteRegInfo(), " +
									"bnResult=["  + bnResult  + "], " +
									"Time=["   + (float)((liTime2-liTime1)/1000.0) + "] secs" );
					}
		 			
		 			//transaction result 
		 			if (bnResult == true) {
		 				connection.commit();
		 				//success 
						if (resultCode >= 0)
							resultCode = 1;
		 			} else {
		 				connection.rollback();
		 				if (resultCode >= 0)
		 					resultCode = -1029;		//nothing deleted
		 			}
				}

		    
		} catch (SQLException se) {
			//exception messages
			if (PLog.debugEnable) {
				PLog.log(se, this.getClass().getName(), "SQLException");
			}
			
			//do rollback
			try {
				connection.rollback();
			} catch (Exception ex) {
				if (PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Rollback Exception");
				}
				if (resultCode >= 0)
					resultCode = -1014;		//rollback failed
		    }
			
			//connection reset by peer
			String stExceptionMsg = se.getMessage();
			if ( (stExceptionMsg != null) &&
				 (stExceptionMsg.indexOf("Connection reset by peer") != -1) ) {					
				bnIsConnectionReset = true;
				if (PLog.debugEnable) {
					PLog.log( this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
				}
			}
			
		    //setting retuen codding
			if (resultCode >= 0)
				resultCode = -1002;		//SQL error

		} catch (Exception e) {
			//exception message
			if (PLog.debugEnable) {
            	PLog.log(e, this.getClass().getName(), "Exception");
            }
			
			//do rollback
            try {
	            connection.rollback();
            } catch (Exception ex) {
            	if (PLog.debugEnable) {
                	PLog.log(ex, this.getClass().getName(), "Rollback Exception");
                }
            	if (resultCode >= 0)
            		resultCode = -1014;		//rollback failed
            }
            
		    //setting return coding
            if (resultCode >= 0)
            	resultCode = -1001;		//processing failed
            
		} finally {
			//garbage collection
			try {
				//release _databaseResultSet
				if (resultSet != null)
					resultSet.close();
				
				//release _databaseStatement
				if (statement != null)
					statement.close();

				//release connection
				if (bnOpenConnection)
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} catch (Exception ex) {
				if (PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Garbage collection");
                }
				if (resultCode >= 0)
					resultCode = -1003;		//cleanup failed
			}
		}

		//debug log
		if (PLog.debugEnable) {
			long liTime1 = startTime.getTime();
			startTime     = new Date();
			long liTime2 = startTime.getTime();
			PLog.log( this.getClass().getName(), "Transaction completed..., Time=[" + (float)((liTime2-liTime1)/1000.0) + "] secs");
			PLog.log( this.getClass().getName(), "ReturnValue=[" + resultCode + "]" );
		}
    
		//return the result
		return resultCode;
	}


	/**
	 *  Method IsIDExist
	 *  
	 *  Description :
	 * 	Check whether a status with the given ID exists.
	 */
	public boolean IsIDExist( String pstrID) {
		boolean bnResult = true;   //check whether exist or not
		
		
		try {
			
			//count the statuses with this ID 
			sql = " select count(*) \n" +
				  " from info_status \n" +
				  " where id = ? \n";
			statement = connection.prepareStatement(sql);
			statement.setString(1, pstrID);
			resultSet = statement.executeQuery();
			int liCount = 0;
			if (resultSet.next()) {
				liCount = resultSet.getInt(1);
			}
			
			//release resources
			if (statement != null)
				statement.close();
			if (resultSet != null)
				resultSet.close();
			
			//status not found 
			if (liCount == 0) {
				if (resultCode >= 0)
					resultCode = -1012;		//no such ID
				bnResult = false;
			} else 
				bnResult = true;			
			
			//debug log
			if (PLog.debugEnable) {
				long liTime1 = startTime.getTime();
				startTime          = new Date();
				long liTime2 = startTime.getTime();
				PLog.log( this.getClass().getName(), "IsIDExist(), " +
						"bnResult=["  + bnResult + "], " +
						"Time=[" + (float)((liTime2-liTime1)/1000.0) + "] secs" );
			}			
 			
		} catch (SQLException se) {
 			throw sneakyThrow(se);
		}
		
		//return the result
		return bnResult;
	}


	/**
	 *  Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	
}
