/*
 * Changes a stored user's details in one transaction. UserUpdate borrows a pooled connection with
 * auto-commit off, IsIDExist reads the users row by ID and checks the password, and updateRegInfo
 * copies the current row into users_h before rewriting it. The UPDATED field chooses the mode.
 * WITHOUTPASSCHANGE skips the password check and leaves passwd unchanged, and an empty string
 * checks it but still leaves passwd unchanged. ADMINPASSCHANGE stores PASSWD without the check,
 * and any other value becomes the new password once the old PASSWD has matched. All methods share
 * the connection, statement, result set and result code fields, so the helpers need UserUpdate's
 * open connection.
 */
import HPM_DBManager.HP_UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import lombok.SneakyThrows;

/**********************************************************
 * UserUpdate() 
 * 등록 사용자의 정보(패스워드 포함)를 변경한다.
 * 위에 USERREGISTER와 거의 유사하다. 
 * PARAMETERS 
 *  IN   : update_info
 * RETURN.
 *   1:정상처리
 *   -1001:일반오류
 *   -1002:SQLException오류 
 *   -1003:Garbage collection오류 
 *   -1004:DB연결오류 
 *   -1009:ID미존재오류
 *   -1014:Rollback오류
 *   -1020:수정오류
 *   -1021:이력저장오류
 *   -1023:패스워드오류
 *   -1037:문자열복호화오류
 *   -1038:문자열암호화오류
***********************************************************/
public class HPC_UserUpdate 
{
	/**
	 * Result code shared by all three methods. Assignments keep an earlier negative value, so
	 * -1009 set in IsIDExist is what UserUpdate returns.
	 */
	private int returnValue = 0;
	private String sql      = null;
	private Connection connection   = null;
	private PreparedStatement statement = null;
	private ResultSet resultSet         = null;
	private Date startTime  = null;

	public int UserUpdate(HP_UserInfo update_info)
	{
		boolean bnIsError = false;
		boolean bnIsConnectionReset = false;

	try {
		if (PLog.debugEnable)	{
			startTime = new Date();
			// UPDATED is masked unless it is null, empty or one of the two mode words, because any
			// other value is the new password that updateRegInfo copies into PASSWD.
			PLog.log(this.getClass().getName(), "Start..., "
					+"ID=["+update_info.ID+"], "
					+"UPDATED=["+((update_info.UPDATED == null
							|| "".equals(update_info.UPDATED)
							|| "WITHOUTPASSCHANGE".equals(update_info.UPDATED)
							|| "ADMINPASSCHANGE".equals(update_info.UPDATED)) ? update_info.UPDATED : "****")+"], "
					+"OPERATOR=["+update_info.OPERATOR+"]");
		}

		// Never cleared afterwards, so finally gives the connection back on every path.
		bnIsError = true;
		/** DB Pool에서 Connection을 가져온다. */
		connection = DBConnectionPool.getConnection("HAPPY", 5000L);
		if (connection == null){
			if( returnValue >= 0 ) returnValue = -1004;
	        if (PLog.debugEnable)	PLog.log(this.getClass().getName(), "ReturnValue=["+returnValue+"]");
			return (returnValue);
		}
		// With auto-commit off, the history copy and the update commit or roll back together. If
		// IsIDExist fails, the code it set (-1009, -1023 or -1037) is returned with no rollback,
		// since nothing has been written yet. The finally block still runs, but the debug timing
		// after it is skipped.
		connection.setAutoCommit(false);	/** Auto commit Option을 끈다. */

		/** 기존 사용자정보와 일치여부를 확인한다. */
		if( !IsIDExist(update_info.ID, update_info.PASSWD, update_info.UPDATED) )
	        return (returnValue);

		/** 사용자정보를 갱신한다.*/
		if( updateRegInfo(update_info) ) {
			/** commit 한다. */
			connection.commit();
			returnValue = ( returnValue >= 0 ) ? 1 : returnValue;
		} else {
			/** rollback 한다. */
			connection.rollback();
			// Reached when the history copy or the update did not touch exactly one row. The
			// rollback also undoes the users_h insert, and -1020 applies only if nothing was
			// recorded, so -1021 or -1038 from updateRegInfo is kept.
			returnValue = ( returnValue >= 0 ) ? -1020 : returnValue;
		}
	}
	catch (SQLException ex) {
		if (PLog.debugEnable) PLog.log(ex, this.getClass().getName(), "SQLException");
		/** rollback 한다. */
		try { connection.rollback(); }
		catch (Exception e) {
    		if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Rollback Exception");
			returnValue = ( returnValue >= 0 ) ? -1014 : returnValue;
    	}

		// The flag is passed to closeConnection in the finally block.
		if (ex.getMessage() != null) {
			if (ex.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable)	PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["+bnIsConnectionReset+"]");
			}
		}
		returnValue = ( returnValue >= 0 ) ? -1002 : returnValue;
	}
	catch (Exception ex) {
		if (PLog.debugEnable)	PLog.log(ex, this.getClass().getName(), "Exception");
		/** rollback 한다. */
		try { connection.rollback(); }
		catch (Exception e) {
    		if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Rollback Exception");
			returnValue = ( returnValue >= 0 ) ? -1014 : returnValue;
    	}
		returnValue = ( returnValue >= 0 ) ? -1001 : returnValue;
	}
	finally {
		try {
			// Closes whatever a helper left open, such as the cursor and statement after a decode
			// failure in IsIDExist.
			if( resultSet != null ) resultSet.close();
			if( statement != null ) statement.close();
			/** DB Pool에 Connection을 반납한다. */
			if( bnIsError ) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
		} catch (Exception e) {
			if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Garbage collection");
			returnValue = ( returnValue >= 0 ) ? -1003 : returnValue;
		}
	}

	if (PLog.debugEnable) {
		long lnStartStamp = startTime.getTime();
		startTime = new Date();
		long lnEndStamp = startTime.getTime();
		PLog.log(this.getClass().getName(), "Transaction completed..., Time=["+((float)((lnEndStamp-lnStartStamp)/1000.0))+"] secs");
		PLog.log(this.getClass().getName(), "ReturnValue=["+returnValue+"]");
	}
	return (returnValue);
	}

	/**********************************************************
	 * 사용자 ID의 존재여부와 
	 * 패스워드 일치여부를 확인한다.
	 **********************************************************/
	@SneakyThrows
	public boolean IsIDExist(String id, String password, String updated) {
		boolean bnResult = false;

		bnResult = true;
		String decodePass = null;

	    /*---------------------------------------------------------------------------*
		 * select *
		 * from users 
		 * where id = ?
	     *---------------------------------------------------------------------------*/
		sql =
				" select * \n"
				+" from users \n"
				+" where id = ? \n";
		// The statement and result set go into the shared fields. Through @SneakyThrows, an
		// SQLException here reaches UserUpdate's handler as -1002.
		statement = connection.prepareStatement(sql);

		int idx = 0;
		statement.setString(++idx, id);
        resultSet = statement.executeQuery();
        int resCnt = 0;
        // Only the first matching row is read and its stored PASSWD is decoded. A decode failure
        // returns false with -1037 before the statement and cursor below are closed.
        if (resultSet.next()) {
    	    try {
    	    	decodePass = PUtil.decodePass(resultSet.getString("PASSWD"));
    		}
    		catch (Exception e) {
    			if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Exception");
    			if( returnValue >= 0 ) returnValue = -1037;
    			return (false);
    		}
        	resCnt++;
        }

        if( statement != null ) statement.close();
        if( resultSet != null ) resultSet.close();

		// No row for the ID gives -1009. Otherwise the two mode words skip the comparison, and
		// every other UPDATED value, the empty string included, needs password to equal the
		// decoded stored one. For example, UPDATED "newpw" with password "oldpw" passes only if
		// the stored value decodes to "oldpw". A null updated throws NullPointerException, which
		// UserUpdate turns into -1001.
		if( resCnt == 0 ) {
			if( returnValue >= 0 ) returnValue = -1009;
			bnResult = false;
		} else {
			/** 패스워드변경시나 일반변경시를 구분하여 패스워드변경의 경우 기존 패스워드가 일치해야 한다. */
			/** 처리'WITHOUTPASSCHANGE' : password에 패스워드를 변경 입력하지 않았을때*/
			/** 처리'ADMINPASSCHANGE':password에 패스워드를 변경 입력하지 않고 관리자가 강제로 변경했을때*/
			if ( updated.equals("ADMINPASSCHANGE")
				||
				updated.equals("WITHOUTPASSCHANGE")
				||
				password.equals(decodePass)
			) { // 패스워드가 일치할 경우.
				bnResult = true;
			} else {
	    		// -1023 marks a password that does not match the stored one.
	    		if( returnValue >= 0 ) returnValue = -1023;
				bnResult = false;
			}
		}

		if (PLog.debugEnable) {
			long lnStartStamp = startTime.getTime();
			startTime = new Date();
			long lnEndStamp   = startTime.getTime();
			PLog.log(this.getClass().getName(), "IsIDExist(), bnResult=["+bnResult+"], Time=["+((float)((lnEndStamp-lnStartStamp)/1000.0))+"] secs");
		}
		return (bnResult);
	}	// end of IsIDExist

	/**********************************************************
	 * 사용자 정보를 수정한다.
	 * 현재의 값을 다른 테이블(users_h)로 저장한 후
	 * users 테이블을 갱신한다.
	 **********************************************************/
	@SneakyThrows
	private boolean updateRegInfo(HP_UserInfo update_info) 
	{
		boolean bnResult = false;

		// Timestamp written to the updated column in both update forms; the caller's UPDATED field
		// carries the mode or the new password instead.
		String updated = PUtil.getLocalTime();

	    /*---------------------------------------------------------------------------*
		 * insert into users_h
		 * select *
		 * from users
		 * where id = ?
	     *---------------------------------------------------------------------------*/
		sql =
				" insert into users_h \n"
				+" select a.* \n"
				+" from users a \n"
				+" where a.id = ? \n";
		// Copying with select a.* needs users_h to accept the users columns in the same count and
		// order. It runs before the update, so the saved row is the state before the change.
		statement = connection.prepareStatement(sql);

		int idx = 0;
		statement.setString(++idx, update_info.ID);

		int rowCount = statement.executeUpdate();
		if( statement != null)	statement.close();
		// Anything other than one copied row stops with -1021 and no update.
		if( rowCount != 1 ) { 
			if( returnValue >= 0 ) returnValue = -1021; 
			bnResult = false; 
		} else {
			/** 처리'WITHOUTPASSCHANGE' : password에 패스워드를 변경 입력하지 않았을때*/
			/** 처리'ADMINPASSCHANGE':password에 패스워드를 변경 입력하지 않고 관리자가 강제로 변경했을때*/
			if ( !update_info.UPDATED.equals("WITHOUTPASSCHANGE")
					&& !update_info.UPDATED.equals("")
			) {
			/*------------------------------------------*
			 * 일반적인 패스워드 변경시.
			 *------------------------------------------*/
				if( !update_info.UPDATED.equals("ADMINPASSCHANGE") )
					update_info.PASSWD = update_info.UPDATED;
				
			    /*---------------------------------------------------------------------------*
				 * update users
				 * set ...
				 * where id = ...
			     *---------------------------------------------------------------------------*/
				sql =
						" update users \n"
						+" set \n"
						+"   status      = ?, \n"
						+"   type        = ?, \n"
						+"   loginid     = ?, \n"
						+"   passwd      = ?, \n"
						+"   firstname   = ?, \n"
						+"   middlename  = ?, \n"
						+"   lastname    = ?, \n"
						+"   phone       = ?, \n"
						+"   email       = ?, \n"
						+"   secquestion = ?, \n"
						+"   secanswer   = ?, \n"
						+"   operator    = ?, \n"
						+"   updated     = ? \n"
						+" where id = ? \n";
				// This form runs when UPDATED is neither WITHOUTPASSCHANGE nor empty. For any
				// value other than ADMINPASSCHANGE, PASSWD on the caller's object has just been
				// overwritten with UPDATED, so UPDATED "newpw" stores "newpw" encoded.
				// ADMINPASSCHANGE stores PASSWD as given.
				statement = connection.prepareStatement(sql);

				String encodePass = null;
			    try {
			    	// An encoding failure returns false with -1038, and UserUpdate then rolls back
			    	// the history copy.
			    	encodePass = PUtil.encodePass(update_info.PASSWD);
				}
				catch (Exception e) {
					if (PLog.debugEnable)	PLog.log(e, this.getClass().getName(), "Exception");
					if( returnValue >= 0 ) returnValue = -1038;
					return (false);
				}

				// 14 parameters: the 13 set values in SQL order, then ID for the where clause.
				idx = 0;
				statement.setByte(++idx, update_info.STATUS);
				statement.setByte(++idx, update_info.TYPE);
				statement.setString(++idx, update_info.LOGINID);
				statement.setString(++idx, encodePass);		// 암호나 등록일때는 encode해서 넣는다.

				statement.setString(++idx, update_info.FIRSTNAME);
				statement.setString(++idx, update_info.MIDDLENAME);
				statement.setString(++idx, update_info.LASTNAME);

				statement.setString(++idx, update_info.PHONE);
				statement.setString(++idx, update_info.EMAIL);
				statement.setString(++idx, update_info.SECQUESTION);
				statement.setString(++idx, update_info.SECANSWER);

				statement.setString(++idx, update_info.OPERATOR);
				statement.setString(++idx, updated);

				statement.setString(++idx, update_info.ID);
				rowCount = statement.executeUpdate();
			} else {
				/*------------------------------------------*
				 * 패스워드채 변경하지 않았을때.
				 *------------------------------------------*/
			    /*---------------------------------------------------------------------------*
				 * update users
				 * set ...
				 * where id = ...
			     *---------------------------------------------------------------------------*/
				sql =
						" update users \n"
						+" set \n"
						+"   status      = ?, \n"
						+"   type        = ?, \n"
						+"   loginid     = ?, \n"
						+"   firstname   = ?, \n"
						+"   middlename  = ?, \n"
						+"   lastname    = ?, \n"
						+"   phone       = ?, \n"
						+"   email       = ?, \n"
						+"   secquestion = ?, \n"
						+"   secanswer   = ?, \n"
						+"   operator    = ?, \n"
						+"   updated     = ? \n"
						+" where id = ? \n";
				// Form used for WITHOUTPASSCHANGE or an empty UPDATED. passwd is left out of the
				// set list, so 13 parameters are bound, the last being ID.
				statement = connection.prepareStatement(sql);

				idx = 0;
				statement.setByte(++idx, update_info.STATUS);
				statement.setByte(++idx, update_info.TYPE);
				statement.setString(++idx, update_info.LOGINID);

				statement.setString(++idx, update_info.FIRSTNAME);
				statement.setString(++idx, update_info.MIDDLENAME);
				statement.setString(++idx, update_info.LASTNAME);

				statement.setString(++idx, update_info.PHONE);
				statement.setString(++idx, update_info.EMAIL);
				statement.setString(++idx, update_info.SECQUESTION);
				statement.setString(++idx, update_info.SECANSWER);

				statement.setString(++idx, update_info.OPERATOR);
				statement.setString(++idx, updated);

				statement.setString(++idx, update_info.ID);
				rowCount = statement.executeUpdate();
			}

			// Exactly one changed row counts as success; otherwise UserUpdate rolls back both
			// statements and returns -1020.
			if( rowCount != 1 ) bnResult = false;
			else				bnResult = true;

			if( statement != null)	statement.close();
		}

		// IsIDExist set startTime again, so this measures only the time since its log.
		if (PLog.debugEnable) {
			long lnStartStamp = startTime.getTime();
			startTime = new Date();
			long lnEndStamp   = startTime.getTime();
			PLog.log(this.getClass().getName(), "UpdateRegInfo(), bnResult=["+bnResult+"], Time=["+((float)((lnEndStamp-lnStartStamp)/1000.0))+"] secs");
		}
		return (bnResult);
	}	// end of updateRegInfo
 }
