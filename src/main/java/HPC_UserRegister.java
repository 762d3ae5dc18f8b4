/*
 * Registers a new user in one database transaction. UserRegister borrows a pooled connection and
 * turns off auto-commit, then calls insertRegInfo. That method takes a new ID from
 * PUtil.GetVarUniqueID (called with length 7), encodes the password and inserts one users row. The
 * connection, statement, generated ID and result code live in instance fields that both methods
 * share, so insertRegInfo only works once UserRegister has opened the connection. A commit happens
 * only when exactly one row was inserted, and only then is the ID copied to out; every other
 * outcome rolls back and returns a negative code.
 */
import HPM_DBManager.HP_UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import lombok.SneakyThrows;

import org.omg.CORBA.StringHolder;

/**********************************************************
* UserRegister() 
* 자동 사용자 등록작업.
* PARAMETERS 
*  IN   : reg_info
*  out  : ID
* RETURN.
*   1:정상처리, 
*   -1001:일반오류, 
*   -1002:SQLException오류,
*   -1003:Garbage collection오류, 
*   -1004:DB연결오류, 
*   -1013:INSERT오류, 
*   -1014:Rollback오류, 
*   -1015:일련번호ID생성오류, 
*   -1016:ID생성함수오류, 
*   -1038:문자열암호화오류, 
***********************************************************/
public class HPC_UserRegister 
{
	/**
	 * Result code shared by both methods. Every assignment keeps an earlier negative value, so the
	 * first failure recorded wins: -1015 set in insertRegInfo survives the -1013 fallback after
	 * rollback. UserRegister never resets it, so a negative code from an earlier call on the same
	 * instance is kept.
	 */
	private int returnValue = 0;
	private String userId   = "";
	private String sql      = null;
	private Connection connection   = null;
	private PreparedStatement statement = null;
	private ResultSet resultSet         = null;
	/**
	 * Debug timing mark, set at the start of UserRegister and set again by insertRegInfo after its
	 * own log.
	 */
	private Date startTime  = null;

	public int UserRegister(HP_UserInfo reg_info, StringHolder out)
	{
		boolean bnIsError = false;
		boolean bnIsConnectionReset = false;

	try {
		if (PLog.debugEnable)	{
			startTime = new Date();
			PLog.log(this.getClass().getName(), "Start..., "
					+"STATUS=["+reg_info.STATUS+"], "
					+"TYPE=["+reg_info.TYPE+"], "
					+"LOGINID=["+reg_info.LOGINID+"], "
					+"PASSWD=[****], "
					+"FIRSTNAME=["+reg_info.FIRSTNAME+"], "
					+"MIDDLENAME=["+reg_info.MIDDLENAME+"], "
					+"LASTNAME=["+reg_info.LASTNAME+"], "
					+"PHONE=["+reg_info.PHONE+"], "
					+"EMAIL=["+reg_info.EMAIL+"], "
					+"SECQUESTION=["+reg_info.SECQUESTION+"], "
					+"SECANSWER=[****], "
					+"OPERATOR=["+reg_info.OPERATOR+"], "
					+"UPDATED=["+reg_info.UPDATED+"]");
		}

		// Cleared first so every failing path leaves the caller an empty ID.
		out.value = "";
		// Set before the pool request and never cleared, so the finally block hands the connection
		// to closeConnection on every path, success included.
		bnIsError = true;

		/** DB Pool에서 Connection을 가져온다. */
		connection = DBConnectionPool.getConnection("HAPPY", 5000L);
		// A null from the pool ends the call with -1004; the return still runs the finally block.
		if (connection == null) {
			if (returnValue >= 0) returnValue = -1004;
	        if (PLog.debugEnable) PLog.log(this.getClass().getName(), "ReturnValue=["+returnValue+"]");
			return (returnValue);
		}
		// With auto-commit off, the ID lookup and the insert made through this connection are
		// committed or rolled back together.
		connection.setAutoCommit(false);	/** Auto commit Option을 끈다. */

		/** 사용자정보를 저장한다.*/
		if( insertRegInfo(reg_info) ) {
			/** commit 한다. */
			connection.commit();
			out.value = userId;
			returnValue = ( returnValue >= 0 ) ? 1 : returnValue;
		} else {
			/** rollback 한다. */
			connection.rollback();
			returnValue = ( returnValue >= 0 ) ? -1013 : returnValue;
		}
	}
	catch (SQLException ex) {
		if (PLog.debugEnable) PLog.log(ex, this.getClass().getName(), "SQLException");
		/** rollback 한다. */
		try { connection.rollback(); }
		catch (Exception e) {
			if (PLog.debugEnable) PLog.log(e, this.getClass().getName(), "Rollback Exception");
			returnValue = ( returnValue >= 0 ) ? -1014 : returnValue;
		}

		// A reset message sets the flag that finally passes to closeConnection.
		if (ex.getMessage() != null) {
			if (ex.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["+bnIsConnectionReset+"]");
			}
		}
		returnValue = ( returnValue >= 0 ) ? -1002 : returnValue;
	}
	catch (Exception ex) {
		if (PLog.debugEnable) PLog.log(ex, this.getClass().getName(), "Exception");
		/** rollback 한다. */
		try { connection.rollback(); }
		catch (Exception e) {
			if (PLog.debugEnable) PLog.log(e, this.getClass().getName(), "Rollback Exception");
			returnValue = ( returnValue >= 0 ) ? -1014 : returnValue;
		}
		returnValue = ( returnValue >= 0 ) ? -1001 : returnValue;
	}
	finally {
		try {
			// A failure while closing the statement or giving back the connection becomes -1003
			// unless an earlier code was recorded.
			if( statement != null ) statement.close();
			/** DB Pool에 Connection을 반납한다. */
			if( bnIsError ) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
		} catch (Exception e) {
			if (PLog.debugEnable) PLog.log(e, this.getClass().getName(), "Garbage collection");
			returnValue = ( returnValue >= 0 ) ? -1003 : returnValue;
		}
	}

	if (PLog.debugEnable)	{
		// insertRegInfo sets startTime again, so this figure covers only the time since its log,
		// not the whole call.
		long lnStartStamp = startTime.getTime();
		startTime = new Date();
		long lnEndStamp = startTime.getTime();
		PLog.log(this.getClass().getName(), "Transaction completed..., Time=["+((float)((lnEndStamp-lnStartStamp)/1000.0))+"] secs");
		PLog.log(this.getClass().getName(), "ReturnValue=["+returnValue+"]");
	}
	return (returnValue);
	}

	/**********************************************************
	 * 사용자 정보를 
	 * users_seq를 사용하여 7 자리 사용자 ID를 생성한다.
	 * 날짜 시간등의 값은 이 안에서 추가, 결정한다.
	 * insert 문으로 테이블에 저장한다.
	 **********************************************************/
	@SneakyThrows
	private boolean insertRegInfo(HP_UserInfo reg_info) 
	{
		boolean bnResult = false;

		bnResult = true;
		try {
			// A null ID gives -1015 and an exception gives -1016; either one leaves bnResult
			// false, so the insert is skipped.
			userId = PUtil.GetVarUniqueID("users_seq", 7, "users", "ID", connection);
		    if (PLog.debugEnable) PLog.log(this.getClass().getName(), "InsertRegInfo(), ID=["+userId+"]");
	    	if( userId == null ) {
    			if( returnValue >= 0 ) returnValue = -1015;
    			bnResult = false;
	    	}
		} catch (Exception e) {
            if (PLog.debugEnable)    PLog.log(e, this.getClass().getName(), "Exception");
            if( returnValue >= 0 ) returnValue = -1016;
            bnResult = false;
		}

		if( bnResult ) {
			bnResult = false;

			String updated = PUtil.getLocalTime();

			sql =
					" insert into users \n"
					+" (id, status, type, loginid, passwd, \n"
					+"  firstname, middlename, lastname, \n"
					+"  phone, email, secquestion, secanswer, \n"
					+"  operator, updated) \n"
					+" values \n"
					+" ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n"
					+"   ?, ?, ?, ? ) \n";
			// Through @SneakyThrows, an SQLException from here or from the binds reaches
			// UserRegister's SQLException handler, which rolls back and returns -1002.
			statement = connection.prepareStatement(sql);

			String encodePass = null;
		    try {
		    	// An encoding failure returns false with -1038; the open statement is closed later
		    	// by UserRegister's finally block.
		    	encodePass = PUtil.encodePass(reg_info.PASSWD);
			}
			catch (Exception e) {
				if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Exception");
				if( returnValue >= 0 ) returnValue = -1038;
				return (false);
			}

			// Binds the 14 parameters in column-list order; id is the generated userId and updated
			// is PUtil's local time, not reg_info.UPDATED.
			int idx = 0;
			statement.setString(++idx, userId);
			statement.setInt(++idx, reg_info.STATUS);
			statement.setInt(++idx, reg_info.TYPE);
			statement.setString(++idx, reg_info.LOGINID);
			statement.setString(++idx, encodePass);		// 암호나 등록일때는 encode해서 넣는다.

			statement.setString(++idx, reg_info.FIRSTNAME);
			statement.setString(++idx, reg_info.MIDDLENAME);
			statement.setString(++idx, reg_info.LASTNAME);

			statement.setString(++idx, reg_info.PHONE);
			statement.setString(++idx, reg_info.EMAIL);
			statement.setString(++idx, reg_info.SECQUESTION);
			statement.setString(++idx, reg_info.SECANSWER);

			statement.setString(++idx, reg_info.OPERATOR);
			statement.setString(++idx, updated);
			// Success needs exactly one inserted row; any other count makes UserRegister roll back
			// with -1013.
			if( statement.executeUpdate() == 1 )	bnResult = true;
			if( statement != null )	statement.close();
			if (PLog.debugEnable)	PLog.log(this.getClass().getName(), "InsertRegInfo(), Insert BUGLIST, bnResult=["+bnResult+"]");
		}

		if (PLog.debugEnable)	{
			long lnStartStamp = startTime.getTime();
			startTime = new Date();
			long lnEndStamp = startTime.getTime();
			PLog.log(this.getClass().getName(), "InsertRegInfo(), bnResult=["+bnResult+"], Time=["+((float)((lnEndStamp-lnStartStamp)/1000.0))+"] secs");
		}
		return (bnResult);
	}	// end of insertRegInfo
 }
