/*
 * Resets a user's password by email in one transaction: the matching users rows are first copied
 * into users_h, then passwd is set to the value PUtil.encodePass returns. ResetUserPassByEmail
 * owns the pooled connection and the commit or rollback, while updatePassword runs both statements
 * on the shared connection and statement fields. The result is 1 on success or a negative code.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_ResetUserPassByEmail {

	/**
	 * Uses the same first-negative-code-wins guard as the item update, with -1024 for a failed
	 * password update and -1038 for an encoding failure.
	 */
	private int returnCode = 0;
	private String sql = null;
	private Connection connection = null;
	private PreparedStatement statement = null;
	private ResultSet resultSet = null;
	private Date startTime = null;

	public HPC_ResetUserPassByEmail() {
	}

	public int ResetUserPassByEmail(String UserEmail, String UserPass) {
		boolean bnReleaseToPool = false;
		boolean bnIsConnectionReset = false;

		try {
			if ( PLog.debugEnable ) {
				startTime = new Date();
				// The password is masked in the log; only the email is written.
				PLog.log(this.getClass().getName(),"Start..., UserEmail=["+UserEmail+"], UserPass=[****]");
			}

			bnReleaseToPool = true;

			// get a connection...
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			if (connection == null) {
				if ( returnCode >= 0 )
					returnCode = -1004;
				if ( PLog.debugEnable )
					PLog.log(this.getClass().getName(),"ReturnValue=["+returnCode+"]");
				return returnCode;
			}

			// Set the connection autocommit flag to false
			connection.setAutoCommit(false);

			// Update the Password...
			if (updatePassword(UserEmail, UserPass)) {
				connection.commit();
				if (returnCode >= 0 )
					returnCode = 1;
			} else {
				connection.rollback();
				if (returnCode >= 0 )
					returnCode = -1024;
			}

		} catch (SQLException ex) {
			if ( PLog.debugEnable )
				PLog.log(ex,this.getClass().getName(),"SQLException");
			try {
				connection.rollback();
			} catch (Exception exx) {
				if ( PLog.debugEnable )
					PLog.log(exx,this.getClass().getName(),"Rollback Exception");
				if (returnCode >= 0 )
					returnCode = -1014;
			}

			if (ex.getMessage() != null) {
				if (ex.getMessage().indexOf("Connection reset by peer") != -1) {
					bnIsConnectionReset = true;
					if ( PLog.debugEnable )
						PLog.log(this.getClass().getName(),"Connection reset by peer, bnIsConnectionReset=["+bnIsConnectionReset+"]");
				}
			}

			if (returnCode >= 0 )
				returnCode = -1002;

		} catch (Exception ex) {
			if ( PLog.debugEnable )
				PLog.log(ex,this.getClass().getName(),"Exception");
			try {
				connection.rollback();
			} catch (Exception exx) {
				if ( PLog.debugEnable )
					PLog.log(exx,this.getClass().getName(),"Rollback Exception");
				if (returnCode >= 0 )
					returnCode = -1014;
			}
			if (returnCode >= 0 )
				returnCode = -1001;

		} finally {
			try {
				// This closes the statement that updatePassword leaves open when it returns early
				// after an encoding failure.
				if (statement != null) statement.close();

				if (bnReleaseToPool) {
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			} catch (Exception ex) {
				if ( PLog.debugEnable )
					PLog.log(ex,this.getClass().getName(),"Garbage collection");
				if (returnCode >= 0 )
					returnCode = -1003;
			}
		}

		if ( PLog.debugEnable ) {
			long lTimeStart = startTime.getTime();
			startTime = new Date();
			PLog.log(this.getClass().getName(),"Transaction completed..., Time=["+(float)(((startTime.getTime() - lTimeStart)/1000.0))+"] secs");
			PLog.log(this.getClass().getName(),"ReturnValue=["+returnCode+"]");
		}
		return returnCode;
	}

	/**
	 * Returns true only when the update changes exactly one row. The backup insert's count is not
	 * checked, so an unknown email copies nothing, the update then changes zero rows, and the
	 * result is false.
	 */
	private boolean updatePassword(String UserEmail, String UserPass) {
		boolean bnResult = false;
		String TimeNow = PUtil.getLocalTime();

		// 0. Backup the old record to the users_h table...
		sql = " insert into users_h \n"
			+ " select * \n"
			+ " from users \n"
			+ " where email = ? \n";

		try {
			statement = connection.prepareStatement(sql);
			statement.setString(1,UserEmail);
			statement.executeUpdate();
			if ( statement != null ) statement.close();

			// 1. Update the record in the users table...
			sql = " update users \n"
				+ " set passwd = ? \n"
				+ " where email = ? \n";

			statement = connection.prepareStatement(sql);

			String encodePass = null;
			try {
				// An encoding failure returns false before any update binding; the history rows
				// already inserted are undone by the caller's rollback.
				encodePass = PUtil.encodePass(UserPass);
			} catch(Exception e) {
				if ( PLog.debugEnable ) {
					PLog.log(e,this.getClass().getName(),"Exception");
				}
				if (returnCode >= 0 )
					returnCode = -1038;
				bnResult = false;
				return bnResult;
			}

			statement.setString(1, encodePass);
			statement.setString(2, UserEmail);
			int iResult = statement.executeUpdate();
			// Several users sharing the email update more than one row, which gives false and a
			// rollback.
			if (iResult == 1) bnResult = true;
			if (statement != null) statement.close();

			if ( PLog.debugEnable ) {
				long lTimeStart = startTime.getTime();
				startTime = new Date();
				PLog.log(this.getClass().getName(),"updateRegInfo(), bnResult=["+bnResult+"], Time=["+(float)(((startTime.getTime() - lTimeStart)/1000.0))+"] secs");
			}

		} catch (SQLException ex) {
			// leave the error to the caller's transaction handling
			throw sneakyThrow(ex);
		}

		return bnResult;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
