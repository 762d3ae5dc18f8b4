/*
 * Inserts one contact row with USERID, CONTACT and EMAILS in a single transaction on a pooled
 * "HAPPY" connection and returns an integer outcome code. ContactRegister opens the connection
 * with auto-commit off and calls InsertRegInfo, which shares the connection, statement, SQL text,
 * result code and timer through instance fields. The insert is committed only when exactly one row
 * is reported and is rolled back otherwise. The first negative code is kept, because every later
 * assignment checks resultCode >= 0.
 */
import HPM_DBManager.HP_UserCont;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_ContactRegister {
	/**
	 * ContactRegister does not reset this; guarded assignments keep the first negative code.
	 */
	private int            	resultCode 	= 0;
	private String 			sqlText 	= null;
	private Connection 		connection 	= null;
	private PreparedStatement  statement 	= null;
	private ResultSet 		resultSet 	= null;
	private Date 			startTime 	= null;
	/**
	 * Returns 1 on commit; -1004 if the pool gives no connection, -1013 if the insert did not
	 * report one row, -1002 for SQLException, -1001 for other exceptions, -1014 when rollback
	 * fails, -1003 when cleanup fails.
	 */
	public int ContactRegister(HP_UserCont userInfo) {
		boolean bnIsConnectionReset = false;
		boolean bnIsConnectionObtained = false;
		try {
			if(PLog.debugEnable) {
				startTime = new Date();
				PLog.log(getClass().getName(), "Start..., " + "USERID=[" + userInfo.USERID + "], CONTACT=[" + userInfo.CONTACT + "], EMAILS=[" + userInfo.EMAILS + "]");
			}
			// Set before the pool call, so the finally block always reaches closeConnection once
			// this point has passed.
			bnIsConnectionObtained = true;
			connection = DBConnectionPool.getConnection("HAPPY", 5000);
			if (connection == null) {
				if(resultCode >= 0 ) resultCode = -1004;
				if(PLog.debugEnable) PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
				return resultCode;
			}
			connection.setAutoCommit(false);
			
			//Insert New Contact Info
			boolean bnResult= InsertRegInfo(userInfo);
			if(bnResult) {
				connection.commit();
				if(resultCode >= 0) resultCode = 1;
			} else {
				// Undoes whatever the insert wrote, so a count other than 1 leaves the table as it
				// was.
				connection.rollback();
				if(resultCode >= 0) resultCode = -1013;
			}
		} catch (SQLException sqlex) {
			if(PLog.debugEnable) PLog.log(sqlex, getClass().getName(), "SQLException");
			try {
				connection.rollback();
			}catch(Exception rollbackex) {
				if(PLog.debugEnable) PLog.log(rollbackex, getClass().getName(), "Rollback Exception");
				if(resultCode >= 0) resultCode = -1014;
			}
			// A message containing this phrase marks the connection as bad for closeConnection
			// below.
			if(sqlex.getMessage() != null && sqlex.getMessage().indexOf("Connection reset by peer") != -1) {
				// exception is a bad connection exception so set bad connection flag
				bnIsConnectionReset = true;
				if(PLog.debugEnable) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			if(resultCode >= 0) resultCode = -1002;
		} catch (Exception ex) {
			if(PLog.debugEnable) PLog.log(ex, getClass().getName(), "Exception");
			try {
				connection.rollback();
			}catch(Exception rollbackex) {
				if(PLog.debugEnable) PLog.log(rollbackex, getClass().getName(), "Rollback Exception");
				if(resultCode >= 0) resultCode = -1014;
			}
			if(resultCode >= 0) resultCode = -1001;
		} finally {
			try {
				// Only the statement is closed here, since no step in this class opens a result
				// set.
				if(statement !=null) statement.close();
				if (bnIsConnectionObtained == true) {
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			} catch (Exception ex) {
				if(PLog.debugEnable) PLog.log(ex, getClass().getName(), "Garbage collection");
				if(resultCode >= 0) resultCode = -1003;
			}
		}
		if(PLog.debugEnable) {
			long lngStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log(getClass().getName(), "Transaction completed..., Time=[" + (float)((startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
		}
		return resultCode;
	}
	/**
	 * Binds USERID, CONTACT and EMAILS in column order and returns true only if executeUpdate
	 * reports exactly one row; any SQLException reaches ContactRegister unchanged through rethrow.
	 */
	private boolean InsertRegInfo(HP_UserCont userInfo) {
		boolean bnResult= false;
		try {
			sqlText  =
				" insert into contacts \n" +
		      	" (userid, contact, emails) \n" +
		          	" values \n" +
		          	" ( ?, ?, ? ) \n";
			statement = connection.prepareStatement(sqlText);
			statement.setString(1, userInfo.USERID);
			statement.setString(2, userInfo.CONTACT);
			statement.setString(3, userInfo.EMAILS);
			int iInsertIdentificationRecord = statement.executeUpdate();
			if(iInsertIdentificationRecord == 1) bnResult = true;
			if(statement!=null) statement.close();
			if(PLog.debugEnable) PLog.log(getClass().getName(), "InsertRegInfo(), Insert Contacts, bnResult=[" + bnResult + "]");
			if(PLog.debugEnable) {
				// Each timed step logs the milliseconds since the previous step divided by 1000.0;
				// for example, 250 ms shows as 0.25.
				long lngStartTime = startTime.getTime();
				startTime = new Date();
				PLog.log(getClass().getName(), "InsertRegInfo(), bnResult=[" + bnResult + "]" + ", Time=[" + (float)((startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
			}
			return bnResult;
		} catch (SQLException sqlex) {
			throw rethrow(sqlex);
		}
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast throws the original checked exception without declaring it; the return
		// type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
