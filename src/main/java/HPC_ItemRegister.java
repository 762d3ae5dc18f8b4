/*
 * Inserts one new item row into a <InfoName>_mast table in a transaction and hands the generated
 * ID back through a StringHolder's value field. ItemRegister opens a pooled connection with
 * auto-commit off and calls insertRegInfo. That method checks the table prefix, draws an ID from
 * PUtil.GetVarUniqueID against the _seq sequence and the _mast table, and inserts either the full
 * 30-column row for table type "B" or the 11 basic columns. A true result commits and publishes
 * the ID, while false or an exception rolls back. The result code, generated id, connection,
 * statement and timestamp are instance fields shared by both methods, and the first negative code
 * set is the one returned.
 */
import HPM_DBManager.HP_ItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.omg.CORBA.StringHolder;

public class HPC_ItemRegister {	
	/**
	 * Assigned only while still zero or positive, so a code set inside insertRegInfo survives the
	 * caller's later checks.
	 */
	private int    returnCode = 0;
	/**
	 * Written by insertRegInfo and copied to the caller's holder only after commit.
	 */
	private String id         = "";
	private String sql        = null;
	private Connection		    connection   = null;
	private PreparedStatement	statement    = null;
	private ResultSet 		    resultSet    = null;
	/**
	 * Start time for the debug timing logs; insertRegInfo reads it, so it must be set here first
	 * whenever debug logging is on.
	 */
	private java.util.Date		timestamp    = null;
	
	
	// 데이터 등록하기
	/**
	 * 데이터 등록하기
	 * 
	 * @param sInfoName      InfoName
	 * @param sTabType       TableType
	 * @param RegInfo        RegInfo
	 * @param sRegID         ID
	 * 
	 * @return 	1(성공),
	 * 		   -1001(알수없는 에러), -1002(SQL Exception), -1003(Close Object Error), -1004(DB Connection Error),
	 * 		   -1013(데이터 등록 에러), -1014(Rollback Error), -1015(ID 생성 에러), -1016(ID 생성 Exception).
	 */
	@SuppressWarnings("finally")
	public int ItemRegister(String sInfoName, String sTabType, HP_ItemInfo RegInfo, StringHolder sRegID)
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
				PLog.log( this.getClass().getName(), "Start..., InfoName=[" + sInfoName + "], TabType=[" + sTabType + "], " +
						  "NAME=[" + RegInfo.NAME + "], STATUS=[" + RegInfo.STATUS + "], " +
						  "CONTENTS=[" + RegInfo.CONTENTS + "], FILE1=[" + RegInfo.FILE1 + "], FILE2=[" + RegInfo.FILE2 + "], " +
						  "PARAM1=[" + RegInfo.PARAM1 + "], PARAM2=[" + RegInfo.PARAM2 + "], OPERATOR=[" + RegInfo.OPERATOR + "], " +
						  "UPDATED=[" + RegInfo.UPDATED + "], EMAILTO=[" + RegInfo.EMAILTO + "], " +
						  "VAR0=[" + RegInfo.VAR0 + "], VAR1=[" + RegInfo.VAR1 + "], VAR2=[" + RegInfo.VAR2 + "], " +
						  "VAR3=[" + RegInfo.VAR3 + "], VAR4=[" + RegInfo.VAR4 + "], VAR5=[" + RegInfo.VAR5 + "], " +
						  "VAR6=[" + RegInfo.VAR6 + "], VAR7=[" + RegInfo.VAR7 + "], VAR8=[" + RegInfo.VAR8 + "], VAR9=[" + RegInfo.VAR9 + "], " +
						  "TEXT0=[" + RegInfo.TEXT0 + "], TEXT1=[" + RegInfo.TEXT1 + "], " +
						  "INTEGER0=[" + RegInfo.INTEGER0 + "], INTEGER1=[" + RegInfo.INTEGER1 + "], INTEGER2=[" + RegInfo.INTEGER2 + "], " +
						  "INTEGER3=[" + RegInfo.INTEGER3 + "], INTEGER4=[" + RegInfo.INTEGER4 + "], " +
						  "FLOAT0=[" + RegInfo.FLOAT0 + "], FLOAT1=[" + RegInfo.FLOAT1 + "]" );								  
			}
			
			// Cleared first, so every failure path leaves the caller an empty ID rather than a
			// value from an earlier call.
			sRegID.value = "";
			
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
				
				// Returning here still runs finally, but the value returned is read now.
				return returnCode;
			}
			
			// With auto-commit off, ID generation and the insert share one transaction, ended by
			// the commit or rollback below.
			connection.setAutoCommit(false);
			
			// False means ID generation failed or the insert did not add exactly one row; a
			// SQLException from the insert goes to the catch below instead.
			boolean bnInsert = insertRegInfo(sInfoName, sTabType, RegInfo);
			
			// 오류가 발생했다면 Rollback한다.
			if ( bnInsert )  
			{
				connection.commit();
				
				// Published only after the commit succeeds; if commit throws, the holder keeps the
				// empty string.
				sRegID.value = id;
				
				if ( returnCode >= 0 )
					returnCode = 1;  // 성공.
			}
			else
			{				
				// Example: a null ID sets -1015 inside insertRegInfo, so the guard below skips
				// -1013 and -1015 is returned.
				connection.rollback();
				
				if ( returnCode >= 0 )
					returnCode = -1013;  // 데이터 등록 에러.
			}
		}
		catch (SQLException e) 
		{
			// Exception 로깅
			if ( PLog.debugEnable == true ) 
				PLog.log( e, this.getClass().getName(), "SQLException" );
			
			// If the rollback itself fails, -1014 is set first and the guard below keeps it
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
				// statement가 남아 있으면 close
				if ( statement != null ) statement.close();
								
				// 데이터베이스 연결 해제    
				if ( bnIsDBConnection == true ) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} 
			catch (Exception ex) 
			{
				// Exception 로깅
				if ( PLog.debugEnable == true ) 
					PLog.log( ex, this.getClass().getName(), "Garbage collection" );
				
				// Releasing the connection runs on every path, including the early return above.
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
	
	// RegInfo 데이터베이스에 삽입하기 (SEQ ID)
	/**
	 * RegInfo 정보를 테이블에 삽입하기
	 * 
	 * @param sInfoName    InfoName
	 * @param sTabType     TableType
	 * @param RegInfo      정보구조체 
	 * 
	 * @return 	true : 성공, false : 실패 (-1015(ID 생성 에러), -1016(ID 생성 Exception) 설정)
	 */
	private boolean insertRegInfo(String sInfoName, String sTabType, HP_ItemInfo RegInfo) throws SQLException
	{
		// Starts false; it becomes true once an ID exists, and is then reused for the insert's own
		// outcome.
		boolean bnResult = false;
		
		// The name is concatenated into the SQL and the sequence and table names, so a rejected
		// name throws before any of them are built.
		checkInfoName(sInfoName);
		
		try
		{
			// Unique ID를 생성한다.
			id = PUtil.GetVarUniqueID (sInfoName + "_seq",       // 시퀀스 Name.
	   			   					   7,                        // Length.
	   			   					   sInfoName + "_mast",      // 테이블 Name.
	   			   					   "ID",                     // 칼럼 Name.
	   			   					   connection);               // 데이터베이스 Connection. 
			
			if ( PLog.debugEnable == true )
				PLog.log(this.getClass().getName(), "insertRegInfo(), ID=[" + id + "]");
			
			// A null ID means none could be generated: -1015 is set and the insert below is
			// skipped.
			if ( id == null ) 
			{
				bnResult = false;
				if ( returnCode >= 0 )
					returnCode = -1015;  // ID 생성 에러.
			}
			else bnResult = true;
		}
		catch (Exception ex) 
		{
			// Exceptions from the generator are caught here and not rethrown, so they end as a
			// false result with -1016, and the caller's -1013 is then skipped by the guard.
			bnResult = false;
			
			// Exception 로깅
			if ( PLog.debugEnable == true ) 
				PLog.log(ex, this.getClass().getName(), "Exception");
			
			if ( returnCode >= 0 )
				returnCode = -1016;  // ID 생성 Exception.
		}
		
		if ( bnResult == true )  
		{
			// Reset so it turns true again only when the insert adds exactly one row.
			bnResult = false;
			
			// The updated column gets this local time from PUtil, not RegInfo.UPDATED, which is
			// only logged.
			String sCurrentTime = PUtil.getLocalTime();
			
			// The type matches regardless of case, so "b" also picks the full list, while null or
			// any other value picks the basic list.
			if ( "B".equalsIgnoreCase(sTabType))    // B 타입: 확장 칼럼까지 저장
			{
				// The column list, the 30 markers and the setString indexes 1 to 30 must stay in
				// the same order.
				sql  = " insert into " + sInfoName + "_mast \n";
				sql += " (id, status, name, contents, file1, file2, \n";
				sql += "  param1, param2, operator, updated, emailto, \n";
				sql += "  var0, var1, var2, var3, var4, var5, var6, var7, \n";
				sql += "  var8, var9, text0, text1, integer0, integer1, \n";
				sql += "  integer2, integer3, integer4, float0, float1) \n";
				sql += " values \n";
				sql += " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n";
				sql += "   ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n";
				sql += "   ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) \n";
				
				statement = connection.prepareStatement(sql);
				// The ID comes from the generator, not from RegInfo.
				statement.setString(1, id); 
				statement.setString(2, RegInfo.STATUS);
				statement.setString(3, RegInfo.NAME);
				statement.setString(4, RegInfo.CONTENTS);
				statement.setString(5, RegInfo.FILE1);
				statement.setString(6, RegInfo.FILE2);
				statement.setString(7, RegInfo.PARAM1);
				statement.setString(8, RegInfo.PARAM2);
				statement.setString(9, RegInfo.OPERATOR);
				statement.setString(10, sCurrentTime);
				statement.setString(11, RegInfo.EMAILTO);
				statement.setString(12, RegInfo.VAR0);
				statement.setString(13, RegInfo.VAR1);
				statement.setString(14, RegInfo.VAR2);
				statement.setString(15, RegInfo.VAR3);
				statement.setString(16, RegInfo.VAR4);
				statement.setString(17, RegInfo.VAR5);
				statement.setString(18, RegInfo.VAR6);
				statement.setString(19, RegInfo.VAR7);
				statement.setString(20, RegInfo.VAR8);
				statement.setString(21, RegInfo.VAR9);
				statement.setString(22, RegInfo.TEXT0);
				statement.setString(23, RegInfo.TEXT1);
				// The integer and float fields are bound with setString, so the database receives
				// them as text.
				statement.setString(24, RegInfo.INTEGER0);
				statement.setString(25, RegInfo.INTEGER1);
				statement.setString(26, RegInfo.INTEGER2);
				statement.setString(27, RegInfo.INTEGER3);
				statement.setString(28, RegInfo.INTEGER4);
				statement.setString(29, RegInfo.FLOAT0);
				statement.setString(30, RegInfo.FLOAT1);
			}
			else
			// 그 외: 기본 칼럼만 저장
			{
				// The 11 columns, 11 markers and indexes 1 to 11 follow the same order as the
				// first eleven of the full list.
				sql  = " insert into " + sInfoName + "_mast \n";
				sql += " (id, status, name, contents, \n";
				sql += "  file1, file2, param1, param2, \n";
				sql += "  operator, updated, emailto) \n";
				sql += " values \n";
				sql += " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) \n";
				
				statement = connection.prepareStatement(sql);
				statement.setString(1, id); 
				statement.setString(2, RegInfo.STATUS);
				statement.setString(3, RegInfo.NAME);
				statement.setString(4, RegInfo.CONTENTS);
				statement.setString(5, RegInfo.FILE1);
				statement.setString(6, RegInfo.FILE2);
				statement.setString(7, RegInfo.PARAM1);
				statement.setString(8, RegInfo.PARAM2);
				statement.setString(9, RegInfo.OPERATOR);
				statement.setString(10, sCurrentTime);
				statement.setString(11, RegInfo.EMAILTO);					
			}
				
			// executeUpdate returns the affected row count, and any count other than 1 leaves
			// bnResult false, which makes the caller roll back.
			int nRet = statement.executeUpdate();
	
			if (nRet == 1)  // 한 건의 아이템만 등록
				bnResult = true;
			
			if ( statement != null ) statement.close();
			
			if ( PLog.debugEnable == true )
				PLog.log(this.getClass().getName(), "insertRegInfo(), Insert ITEM, bnResult=[" + bnResult + "]");
		}
		
		if ( PLog.debugEnable == true )
		{
			// Measures from the timestamp set in ItemRegister, or from the last timing log.
			long lTimer = timestamp.getTime();	 
			timestamp = new java.util.Date();
			PLog.log( this.getClass().getName(), "insertRegInfo(), bnResult=[" + bnResult + "], Time=[" + (float)((timestamp.getTime() - lTimer) / 1000.0) + "] secs" );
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
			// dollar and hash pass, so "item_01" passes while "item-01" throws at the hyphen and
			// the call ends as -1002.
			if ( !Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' )
				throw new SQLException("Invalid InfoName=[" + sName + "]");
		}
	}	
}
