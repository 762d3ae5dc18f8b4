/*
 * Writes one row of the info_type_header table, found by its id, replacing the en_ and head_
 * column groups and stamping operator and updated, all inside one transaction on a connection from
 * the "HAPPY" pool. InfoHeadUpdate opens the connection and turns off auto-commit. It then calls
 * IsIDExist, which reuses the same connection, statement and resultSet fields, and after that runs
 * the update and commits only when exactly one row changed. The outcome comes back as an int: 1 on
 * success, a negative code otherwise. Because all state lives in instance fields, IsIDExist only
 * works after InfoHeadUpdate has set connection, and resultCode keeps its value across calls on
 * the same instance.
 */
import HPM_DBManager.HP_InfoHead;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_InfoHeadUpdate
{
	// For member value.
	private int         resultCode   = 0;
	private String      lastSql      = null;
	/**
	 * Set by InfoHeadUpdate and read by IsIDExist, which opens no connection of its own.
	 */
	private Connection  connection   = null;	
	private PreparedStatement        statement = null;		
	private ResultSet   resultSet    = null;
	/**
	 * Timing baseline, assigned only when debug logging is on; each timed log prints seconds since
	 * the previous stamp and then moves the stamp forward.
	 */
	private Date        lastTime     = null;
		
	// Constructor
	public HPC_InfoHeadUpdate()
	{
	}
	
	// infohead Table 을 Update 한다.
	public int InfoHeadUpdate(HP_InfoHead infohead)
	{
		// Tells the finally block whether to hand the connection back; it is set before
		// getConnection, so a null connection still goes to closeConnection.
		boolean bnConnectionIsOK = false;
		boolean bnIsConnectionReset = false;
		try {
			if (PLog.debugEnable) {
				lastTime = new Date();
				PLog.log(getClass().getName(), "Start..., ID=[" + infohead.ID + "], OPERATOR=[" + infohead.OPERATOR + "]");
			}
			bnConnectionIsOK = true;
			// On null the method returns -1004, and the finally block still runs.
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			if (connection == null) {
				if (resultCode >= 0) resultCode = -1004;
				if (PLog.debugEnable) PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
				return resultCode;
			}
			// Holds the update until the explicit commit or rollback below.
			connection.setAutoCommit(false);
				
			
			// HeadID가 없으면 종료한다.
			if (IsIDExist(infohead.ID)==false) return resultCode;
						
			boolean bnResult = false;	
			// Bound to the updated column as parameter 60.
			String operTime = PUtil.getLocalTime();
			
			// There are 61 placeholders: 29 en_ columns, 29 head_ columns, operator (59), updated
			// (60) and the where id (61).
			lastSql = " update info_type_header \n" +
					  " set \n" + 
					  "   en_id = ?, \n" + 
					  "   en_status = ?, \n" + 
					  "   en_name = ?, \n" + 
					  "   en_contents = ?, \n" + 
					  "   en_file1 = ?, \n" + 
					  "   en_file2 = ?, \n" + 
					  "   en_param1 = ?, \n" + 
					  "   en_param2 = ?, \n" + 
					  "   en_operator = ?, \n" + 
					  "   en_updated = ?, \n" + 
					  "   en_var0 = ?, \n" + 
					  "   en_var1 = ?, \n" + 
					  "   en_var2 = ?, \n" + 
					  "   en_var3 = ?, \n" + 
					  "   en_var4 = ?, \n" + 
					  "   en_var5 = ?, \n" + 
					  "   en_var6 = ?, \n" + 
					  "   en_var7 = ?, \n" + 
					  "   en_var8 = ?, \n" + 
					  "   en_var9 = ?, \n" + 
					  "   en_text0 = ?, \n" + 
					  "   en_text1 = ?, \n" + 
					  "   en_integer0 = ?, \n" + 
					  "   en_integer1 = ?, \n" + 
					  "   en_integer2 = ?, \n" + 
					  "   en_integer3 = ?, \n" + 
					  "   en_integer4 = ?, \n" + 
					  "   en_float0 = ?, \n" + 
					  "   en_float1 = ?, \n" + 
					  "   head_id = ?, \n" + 
					  "   head_status = ?, \n" + 
					  "   head_name = ?, \n" + 
					  "   head_contents = ?, \n" + 
					  "   head_file1 = ?, \n" + 
					  "   head_file2 = ?, \n" + 
					  "   head_param1 = ?, \n" + 
					  "   head_param2 = ?, \n" + 
					  "   head_operator = ?, \n" + 
					  "   head_updated = ?, \n" + 
					  "   head_var0 = ?, \n" + 
					  "   head_var1 = ?, \n" + 
					  "   head_var2 = ?, \n" + 
					  "   head_var3 = ?, \n" + 
					  "   head_var4 = ?, \n" + 
					  "   head_var5 = ?, \n" + 
					  "   head_var6 = ?, \n" + 
					  "   head_var7 = ?, \n" + 
					  "   head_var8 = ?, \n" + 
					  "   head_var9 = ?, \n" + 
					  "   head_text0 = ?, \n" + 
					  "   head_text1 = ?, \n" + 
					  "   head_integer0 = ?, \n" + 
					  "   head_integer1 = ?, \n" + 
					  "   head_integer2 = ?, \n" + 
					  "   head_integer3 = ?, \n" + 
					  "   head_integer4 = ?, \n" + 
					  "   head_float0 = ?, \n" + 
					  "   head_float1 = ?, \n" + 
					  "   operator = ?, \n" + 
					  "   updated = ? \n" + 
					  " where id = ? \n";

			statement = connection.prepareStatement(lastSql);	
			
			
			// Indexes must follow the column order in lastSql exactly. Every value is bound as a
			// string, including the integer and float columns.
			statement.setString(1, infohead.EN_ID);
			statement.setString(2, infohead.EN_STATUS);
			statement.setString(3, infohead.EN_NAME);
			statement.setString(4, infohead.EN_CONTENTS);
			statement.setString(5, infohead.EN_FILE1);
			statement.setString(6, infohead.EN_FILE2);
			statement.setString(7, infohead.EN_PARAM1);
			statement.setString(8, infohead.EN_PARAM2);
			statement.setString(9, infohead.EN_OPERATOR);
			statement.setString(10, infohead.EN_UPDATED);
			statement.setString(11, infohead.EN_VAR0);
			statement.setString(12, infohead.EN_VAR1);
			statement.setString(13, infohead.EN_VAR2);
			statement.setString(14, infohead.EN_VAR3);
			statement.setString(15, infohead.EN_VAR4);
			statement.setString(16, infohead.EN_VAR5);
			statement.setString(17, infohead.EN_VAR6);
			statement.setString(18, infohead.EN_VAR7);
			statement.setString(19, infohead.EN_VAR8);
			statement.setString(20, infohead.EN_VAR9);
			statement.setString(21, infohead.EN_TEXT0);
			statement.setString(22, infohead.EN_TEXT1);
			statement.setString(23, infohead.EN_INTEGER0);
			statement.setString(24, infohead.EN_INTEGER1);
			statement.setString(25, infohead.EN_INTEGER2);
			statement.setString(26, infohead.EN_INTEGER3);
			statement.setString(27, infohead.EN_INTEGER4);
			statement.setString(28, infohead.EN_FLOAT0);
			statement.setString(29, infohead.EN_FLOAT1);
			statement.setString(30, infohead.HEAD_ID);
			statement.setString(31, infohead.HEAD_STATUS);
			statement.setString(32, infohead.HEAD_NAME);
			statement.setString(33, infohead.HEAD_CONTENTS);
			statement.setString(34, infohead.HEAD_FILE1);
			statement.setString(35, infohead.HEAD_FILE2);
			statement.setString(36, infohead.HEAD_PARAM1);
			statement.setString(37, infohead.HEAD_PARAM2);
			statement.setString(38, infohead.HEAD_OPERATOR);
			statement.setString(39, infohead.HEAD_UPDATED);
			statement.setString(40, infohead.HEAD_VAR0);
			statement.setString(41, infohead.HEAD_VAR1);
			statement.setString(42, infohead.HEAD_VAR2);
			statement.setString(43, infohead.HEAD_VAR3);
			statement.setString(44, infohead.HEAD_VAR4);
			statement.setString(45, infohead.HEAD_VAR5);
			statement.setString(46, infohead.HEAD_VAR6);
			statement.setString(47, infohead.HEAD_VAR7);
			statement.setString(48, infohead.HEAD_VAR8);
			statement.setString(49, infohead.HEAD_VAR9);
			statement.setString(50, infohead.HEAD_TEXT0);
			statement.setString(51, infohead.HEAD_TEXT1);
			statement.setString(52, infohead.HEAD_INTEGER0);
			statement.setString(53, infohead.HEAD_INTEGER1);
			statement.setString(54, infohead.HEAD_INTEGER2);
			statement.setString(55, infohead.HEAD_INTEGER3);
			statement.setString(56, infohead.HEAD_INTEGER4);
			statement.setString(57, infohead.HEAD_FLOAT0);
			statement.setString(58, infohead.HEAD_FLOAT1);
			statement.setString(59, infohead.OPERATOR);
			statement.setString(60, operTime);
			// The row is selected by infohead.ID; HEAD_ID only overwrites the head_id column.
			statement.setString(61, infohead.ID);
			
			// Success requires exactly one affected row; zero rows leads to rollback and -1027.
			if (statement.executeUpdate() == 1) {
				bnResult = true;
			}
			// The finally block closes it again; closing an already closed JDBC statement has no
			// effect.
			if (statement != null) statement.close();
			if (PLog.debugEnable){
				long lLast = lastTime.getTime(); 
				lastTime = new Date(); 
				PLog.log(getClass().getName(), "UpdateRegInfo(), bnResult=[" + bnResult + "], Time=[" + (float)((lastTime.getTime() - lLast) / 1000.0)  +"] secs");
			}
			if (bnResult) {
				connection.commit();
				if (resultCode >= 0) resultCode = 1;
			} else {
				connection.rollback();
				if (resultCode >= 0) resultCode = -1027;
			}
			
		} catch (SQLException e) {
			// A SQLException thrown inside IsIDExist also arrives here, because rethrowUnchecked
			// keeps its type.
			if (PLog.debugEnable) PLog.log(e, getClass().getName(), "SQLException");
			try {
				connection.rollback();
			} catch (Exception e2) {
				if (PLog.debugEnable) PLog.log(e2, getClass().getName(), "Rollback Exception");
				// Once -1014 is set, the -1002 below no longer applies, so a failed rollback takes
				// priority.
				if (resultCode >= 0) resultCode = -1014;
			}
			// This flag is passed to closeConnection so the pool is told the link was reset by the
			// server.
			if (e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") != -1){
				bnIsConnectionReset = true;
				if (PLog.debugEnable) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			if (resultCode >= 0) resultCode = -1002;
			
		} catch (Exception e) {
			if (PLog.debugEnable) PLog.log(e, getClass().getName(), "Exception");
			try {
				connection.rollback();
			} catch (Exception e2) {
				if (PLog.debugEnable) PLog.log(e2, getClass().getName(), "Rollback Exception");
				if (resultCode >= 0) resultCode = -1014;
			}
			// -1001 covers any non-SQL failure, for example a null infohead.
			if (resultCode >= 0) resultCode = -1001;
			
		} finally {
			// Database Garbage Collection
			try {
				// The resultSet is closed here because IsIDExist can throw before its own close
				// runs.
				if (resultSet != null) resultSet.close();	
				if (statement != null) statement.close();
				if (bnConnectionIsOK) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} catch (Exception e) {
				if (PLog.debugEnable) PLog.log(e, getClass().getName(), "Garbage collection");
				// -1003 only applies if no earlier negative code was stored.
				if (resultCode >= 0) resultCode = -1003;
			}
		} 
		// The early return at the ID check skips this final log because it leaves from inside the
		// try.
		if (PLog.debugEnable){
			long lLast = lastTime.getTime(); 
			lastTime = new Date(); 
			PLog.log(getClass().getName(), "Transaction completed..., Time=[" + (float)((lastTime.getTime() - lLast) / 1000.0)  +"] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
		}
		return resultCode ;
	}

	// 해당 ID가 이미 존재하는지 확인한다.
	public boolean IsIDExist(String ID)
	{
		// Checks the row count for ID on the connection opened by InfoHeadUpdate and stores -1028
		// in resultCode when the count is zero.
		boolean bnResult = false;
		try {
			// Query의 조건에 해당하는 내역을 가져온다.
			lastSql = " select count(*) \n" +
			  		  " from info_type_header \n" +
			  		  " where id = ? "; 
		
			// This overwrites the shared statement field, which InfoHeadUpdate later reassigns and
			// closes.
			statement = connection.prepareStatement(lastSql);	
		
			statement.setString(1, ID);
			resultSet = statement.executeQuery();
				
			int nCount = 0;
			// count(*) always yields one row; nCount stays 0 only if none comes back.
			if (resultSet.next()) {
				nCount = resultSet.getInt(1);
		    }
		    if (statement != null) statement.close(); 
		    if (resultSet != null) resultSet.close();
		    
			// Any count of 1 or more counts as present, so duplicate ids still pass this check.
			if (nCount == 0) {
				bnResult = false;
				if (resultCode >= 0) resultCode = -1028;
			} else {
				bnResult = true;
			}
			if (PLog.debugEnable){
				long lLast = lastTime.getTime(); 
				lastTime = new Date(); 
				PLog.log(getClass().getName(), "IsIDExist(), bnResult=[" + bnResult + "], Time=[" + (float)((lastTime.getTime() - lLast) / 1000.0)  +"] secs");
			}
			return bnResult;
		}
		catch (SQLException e) {
			// The exception is rethrown unchanged, so the caller's catch blocks see the original
			// SQLException or other exception.
			throw rethrowUnchecked(e);			
		} 
		catch (Exception e) {
			throw rethrowUnchecked(e);
		} 
	}

	// Rethrows a checked exception without declaring it on the method signature.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Generic erasure makes the cast a no-op, so the original object is thrown unwrapped. The
		// RuntimeException return type exists only so callers can write throw; the method never
		// returns normally.
		throw (T) thrown;
	}
}
