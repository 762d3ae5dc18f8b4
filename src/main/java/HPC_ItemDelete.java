/*
 * Archives and then removes one row of a <InfoName>_mast table inside a single transaction on a
 * pooled connection. ItemDelete first checks the table prefix with checkInfoName and the ID with
 * IsIDExist. It then copies the row into <InfoName>_hist, marks it with status "1", the operator
 * and the local time, copies it again, and deletes it, committing only after all four statements.
 * The connection, statement, result set, timestamp and result code are instance fields shared by
 * both public methods, so IsIDExist works only after ItemDelete has opened the connection.
 * Failures come back as negative codes instead of exceptions.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_ItemDelete {
	/**
	 * Each failure branch assigns only while this is still zero or positive, so the first negative
	 * code set is the one returned, and success sets 1 only if nothing failed earlier.
	 */
	private int    returnCode = 0;
	private String sql        = null;
	/**
	 * IsIDExist reads this connection and overwrites statement and resultSet, instead of taking
	 * them as arguments.
	 */
	private Connection		    connection   = null;
	private PreparedStatement	statement    = null;
	private ResultSet 		    resultSet    = null;
	/**
	 * Start time for the debug timing logs; each timing log measures from it and then resets it,
	 * so a logged duration covers only the span since the previous log.
	 */
	private java.util.Date		timestamp    = null;
	
	
	// 기존 ID로 데이터 삭제하기
	/**
	 * 기존 ID로 데이터 삭제하기
	 * 
	 * @param sInfoName      InfoName
	 * @param sID            ID
	 * @param sOperator      Operator
	 * 
	 * @return 	1(성공),
	 * 		   -1001(알수없는 에러), -1002(SQL Exception), -1003(Close Object Error), -1004(DB Connection Error),
	 * 		   -1014(Rollback Error), -1012(ID가 정의되지 않는 에러).
	 */
	@SuppressWarnings("finally")
	public int ItemDelete(String sInfoName, String sID, String sOperator)
	{				
		// Set when the SQL error text reports a reset connection, and passed to the pool when the
		// connection is released.
		boolean bnIsConnectionReset = false;
		boolean bnIsDBConnection    = false;
			
		try 
		{
			if ( PLog.debugEnable == true ) 
			{				
				timestamp = new java.util.Date();
				PLog.log (this.getClass().getName(), "Start..., InfoName=[" + sInfoName + "], ItemID=[" + sID + "], Operator=[" + sOperator + "]" );
			}
			
			// Set before asking the pool, so finally also calls closeConnection on the
			// null-connection branch.
			bnIsDBConnection = true;
			
			// 데이터베이스 연결 
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			
			if ( connection == null ) 
			{
				if ( returnCode >= 0 )
					returnCode = -1004;  // DB Connection Error.
				
				if ( PLog.debugEnable == true ) 
					PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
				
				// Returning here still runs finally, but the value returned is read now, so a
				// -1003 set in finally does not change it.
				return returnCode;
			}
			
			// With auto-commit off, the two history copies, the update and the delete form one
			// unit, ended by the commit below or a rollback in the catch blocks.
			connection.setAutoCommit(false);
			
			// The name is concatenated into the SQL text, so it is checked first; a rejected name
			// throws SQLException and ends as -1002.
			checkInfoName(sInfoName);
			
			boolean bnIDExist = IsIDExist(sInfoName, sID);
			
			// IsIDExist has already set -1012 when it returns false, and no statement has changed
			// data yet, so nothing is committed.
			if ( !bnIDExist ) return returnCode;
			
			sql  = " insert into " + sInfoName + "_hist \n";
			sql += " select * from " + sInfoName + "_mast \n";
			sql += " where id = ? \n";
			
			statement = connection.prepareStatement(sql);
			statement.setString(1, sID);
			statement.executeUpdate();
			if ( statement != null ) statement.close();
			
			sql  = " update " + sInfoName + "_mast \n";
			sql += " set status = ?, \n";
			sql += "     operator = ?, \n";
			sql += "     updated = ? \n";
			sql += " where id = ? \n";
			
			statement = connection.prepareStatement(sql);
			// Status "1" is set between the two _hist copies, so the first copy holds the row's
			// previous values and the second holds the new status, operator and time.
			statement.setString(1, "1");
			statement.setString(2, sOperator);
			statement.setString(3, PUtil.getLocalTime());
			statement.setString(4, sID);
			statement.executeUpdate();
			if ( statement != null ) statement.close();
			
			sql  = " insert into " + sInfoName + "_hist \n";
			sql += " select * from " + sInfoName + "_mast \n";
			sql += " where id = ? \n";
			
			statement = connection.prepareStatement(sql);
			statement.setString(1, sID);
			statement.executeUpdate();
			if ( statement != null ) statement.close();
			
			// The delete runs last because the second copy selects from _mast; moved earlier, that
			// copy would find no row.
			sql  = " delete from " + sInfoName + "_mast \n";
			sql += " where id = ? \n";
			
			statement = connection.prepareStatement(sql);
			statement.setString(1, sID);
			statement.executeUpdate();
			if ( statement != null ) statement.close();			
					
			if ( PLog.debugEnable == true ) 
			{
				long lTimer = timestamp.getTime();	 
				timestamp = new java.util.Date();
				// The millisecond gap divided by 1000.0 gives seconds: a 1500 ms gap logs 1.5.
				PLog.log( this.getClass().getName(), "DeleteRegInfo(), Time=[" + (float)((timestamp.getTime() - lTimer) / 1000.0) + "] secs" );
			}
			
			connection.commit();
			
			// 정상이면 1을 리턴한다.
			if ( returnCode >= 0 )
				returnCode = 1;
		}
		catch (SQLException e) 
		{
			// Exception 로깅
			if ( PLog.debugEnable == true ) 
				PLog.log( e, this.getClass().getName(), "SQLException" );
			
			// If the rollback itself fails, -1014 is set first, so the guard below leaves it
			// instead of -1002.
			try { connection.rollback(); }
			catch (Exception ex) 
			{
				// Exception 로깅
				if ( PLog.debugEnable == true ) 
					PLog.log(ex, this.getClass().getName(), "Rollback Exception");
				
				if ( returnCode >= 0 )
					returnCode = -1014;  // Rollback Error.
			}
			
			// Connection reset by peer 오류체크 
			if ( e.getMessage() != null && e.getMessage().toString().indexOf("Connection reset by peer") != -1 )
			{
				bnIsConnectionReset = true;
				
				if ( PLog.debugEnable == true ) 
					PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			
			if ( returnCode >= 0 )
				returnCode = -1002;  // SQL Exception.			
		} 	
		catch (Exception e) 
		{
			// Exception 로깅
			if ( PLog.debugEnable == true ) 
				PLog.log( e, this.getClass().getName(), "Exception" );
			
			try { connection.rollback(); } 
			catch (Exception ex) 
			{
				// Exception 로깅
				if ( PLog.debugEnable == true ) 
					PLog.log(ex, this.getClass().getName(), "Rollback Exception");
				
				if ( returnCode >= 0 )
					returnCode = -1014;  // Rollback Error.
			}
			
			if ( returnCode >= 0 )
				returnCode = -1001;  // 알수없는 에러.
		}
		finally 
		{
			// Garbage collection
			try 
			{				
				// resultset이 사용되었으면 close
				if ( resultSet != null ) resultSet.close();
				
				// Runs on every path, including the early returns; closing a statement that the
				// try already closed has no effect under JDBC.
				if ( statement != null ) statement.close();
								
				// 데이터베이스 연결 해제 
				if ( bnIsDBConnection == true ) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} 
			catch (Exception ex) 
			{
				// Exception 로깅
				if ( PLog.debugEnable == true ) 
					PLog.log( ex, this.getClass().getName(), "Garbage collection" );
				
				if ( returnCode >= 0 )
					returnCode = -1003;  // Close Object Error.
			}
		}
		
		if ( PLog.debugEnable == true ) 
		{
			long lTimer = timestamp.getTime();
			
			timestamp = new java.util.Date();
			
			PLog.log( this.getClass().getName(), "Transaction completed..., Time=[" + (float)((timestamp.getTime() - lTimer) / 1000.0) + "] secs" );
			
			PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
		}
		
		return returnCode;
	}
	
	
	// ID 존재 여부 리턴.
	/**
	 * ID 존재 여부 리턴.
	 * 
	 * @param sInfoName InfoName
	 * @param sID       ID
	 * 
	 * @return 	true : ID 존재,
	 * 		    false : ID 없음 (-1012(에러 - ID가 정의되지 않는 에러) 설정)
	 */
	public boolean IsIDExist(String sInfoName, String sID) throws SQLException
	{
		// Starts true; only a count of zero turns it false.
		boolean bnResult = true;
		
		// Checked again because the name again goes straight into the SQL text.
		checkInfoName(sInfoName);
		
		sql  = " select count(*) \n";
		sql += " from " + sInfoName + "_mast \n";
		sql += " where id = ? \n";
			
		statement = connection.prepareStatement(sql);
		statement.setString(1, sID);
		
		resultSet = statement.executeQuery();	
		
		int count = 0;
		// count(*) returns one row; if none came back, count stays 0 and the ID is treated as
		// absent.
		if ( resultSet.next() )
		{
			count = resultSet.getInt(1);
		}
		
		if ( statement != null ) statement.close();
		if ( resultSet != null ) resultSet.close();
		
		// count == 0이면 ID가 없다는 이야기.
		if ( count == 0 )
		{
			// The -1012 code stays in the shared field, and ItemDelete returns it.
			if ( returnCode >= 0 )
				returnCode = -1012;  // 에러 - ID가 정의되지 않는 에러. 	
			
			bnResult = false;
		}			
		
		if ( PLog.debugEnable == true )
		{
			// When debug logging is on, this needs the timestamp that ItemDelete set.
			long lTimer = timestamp.getTime();	 
			timestamp = new java.util.Date();
			PLog.log( this.getClass().getName(), "IsIDExist(), bnResult=[" + bnResult + "], Time=[" + (float)((timestamp.getTime() - lTimer) / 1000.0) + "] secs" );
		}
		
		return bnResult;
	}
	
	// InfoName이 테이블 이름으로 쓸 수 있는 식별자인지 확인.
	private static void checkInfoName(String sName) throws SQLException
	{
		// Null or empty names are rejected before the character loop.
		if ( sName == null || sName.length() == 0 )
			throw new SQLException("Invalid InfoName");
		
		for ( int i = 0; i < sName.length(); i++ )
		{
			char c = sName.charAt(i);
			// Letters and digits (any Unicode letter, per Character.isLetterOrDigit), underscore,
			// dollar and hash pass, so "item_01" passes while "item-01" throws at the hyphen.
			if ( !Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' )
				throw new SQLException("Invalid InfoName=[" + sName + "]");
		}
	}
}
