import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 *  Class  HPC_RoleUpdate
 *  
 *  Update the roles of a user.
 * 
 */
public class HPC_RoleUpdate {
 
	private int     resultCode    = 0;
	private String     sql           = null;
	private Connection         connection    = null;
	private PreparedStatement  statement   = null;
	private ResultSet          resultSet     = null;
	private Date               startTime     = null;
	
	
	/**
	 *  Constructor
	 */
	public HPC_RoleUpdate() {
	}

	
	/**
	 *  Replace the roles of a user with the given role list.
	 */
	public int RoleUpdate(
			String pstrUserID,
			String pstrRoleList) {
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
						"UserID=["   + pstrUserID   + "], " +
						"RoleList=[" + pstrRoleList + "]" );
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
		    
			//clean role information
		    if (CleanInfo( pstrUserID ) == false)
		    	return resultCode;
		    
		    //update 
		    insertUserRoles( pstrUserID, pstrRoleList );
		    
		    //transaction end
			connection.commit();
			if (resultCode >= 0)
				resultCode = 1;		//success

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
	 *  Method CleanInfo
	 *  
	 *  Description :
	 * 	Delete the role information of a user.
	 */
	public boolean CleanInfo( String pstrUserID ) {
		boolean bnResult = false;
		
		
		try {
 			
			
 			//delete the roles of the user 
 			sql = " delete from users_role \n" +
 				  " where userid = ? \n";
 			statement = connection.prepareStatement(sql);
 			statement.setString(1, pstrUserID);
 			statement.executeUpdate();
 			bnResult = true;
 			
 			
 			//release resources
 			if (statement != null)
				statement.close();

 			
			//debug log
			if (PLog.debugEnable) {
				long liTime1 = startTime.getTime();
				startTime          = new Date();
				long liTime2 = startTime.getTime();
				PLog.log( this.getClass().getName(), "CleanInfo(), " +
						"bnResult=[" + bnResult + "], " +
						"Time=["  + (float)((liTime2-liTime1)/1000.0) + "] secs" );
			}

 			
		} catch (SQLException se) {
 			throw sneakyThrow(se);
		}
		
		//return the result
		return bnResult;
	}

	
	/**
	 *  Method insertUserRoles
	 *  
	 *  Description :
	 * 	Insert the roles of the role list for a user.
	 */
	private boolean insertUserRoles( 
			String pstrUserID,
			String pstrRoleList) {
		boolean bnResult = true;
		String  stTmpRoles = null;   
		String[] arrRoles;
		
		
		try {
 			
 			
 			//insert the roles of the user 
 			sql = " insert into users_role \n" +
 				  " values \n" +
 				  " (?, ?, ?) \n";
 			statement = connection.prepareStatement(sql);
 			//parse roles 
 			arrRoles = pstrRoleList.split( "@" );
 			//insert into user's role list 
			for(int i=0; i<arrRoles.length; i++) {	
				
				stTmpRoles = arrRoles[i];
				if (stTmpRoles == null || "".equals(stTmpRoles))    //ignore null and empty string.
					continue;
				
				//save data
				String[] stRoleSub = stTmpRoles.split( "_" );
				if (stRoleSub.length > 1) {
					//set the 3 columns of one row 
					statement.setString(1, pstrUserID);
					statement.setString(2, stRoleSub[0]);
		 			statement.setString(3, stRoleSub[1]);
					statement.addBatch();			
				}
			}
			//insert to db all at once. 
			statement.executeBatch();
 			
 			
 			//release resources
 			if (statement != null)
				statement.close();

 			
			//debug log
			if (PLog.debugEnable) {
				long liTime1 = startTime.getTime();
				startTime          = new Date();
				long liTime2 = startTime.getTime();
				PLog.log( this.getClass().getName(), "UpdateInfo(), " +
						"bnResult=[" + bnResult + "], " +
						"Time=["  + (float)((liTime2-liTime1)/1000.0) + "] secs" );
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
