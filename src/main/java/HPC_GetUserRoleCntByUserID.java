/*
 * Counts the users_role rows for one user ID in the HAPPY database and returns that count, or a
 * negative code when getting the connection, running the query or cleaning up fails. All work
 * happens in one method that keeps the connection, statement and result set in instance fields,
 * which its finally block closes and hands back to the pool.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetUserRoleCntByUserID {

	/**
	 * Holds the count on success; error codes are written only while it is non-negative, so the
	 * first error recorded is the one returned.
	 */
	private int returnCode;
	private String sqlText;
	private Connection connection;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private Date startTime;

	public HPC_GetUserRoleCntByUserID() {
		this.returnCode = 0;
		this.sqlText = "";
		this.connection = null;
		this.statement = null;
		this.resultSet = null;
		this.startTime = null;
	}

	public int GetUserRoleCntByUserID(final String userid) {
		boolean bnIsConnectionReset = false;
		boolean bnIsConnectionValid = false;
		try {
			if (PLog.debugEnable) {
				this.startTime = new Date();
				PLog.log(this.getClass().getName(), "Start..., UserID=[" + userid + "]");
			}
			// Flagged before getConnection so closeConnection runs in finally even if the pool
			// returns null and the method exits early with -1004.
			bnIsConnectionValid = true;
			this.connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			if (this.connection == null) {
				if (this.returnCode >= 0) {
					this.returnCode = -1004;
				}
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(), "ReturnValue=[" + this.returnCode + "]");
				}
				return this.returnCode;
			}
			this.sqlText = " select count(*) \n from users_role \n where userid = ? \n";
			if (PLog.systemEnable) {
				PLog.log(this.getClass().getName(), "sqltext=[\n" + this.sqlText + "]");
			}
			this.statement = this.connection.prepareStatement(this.sqlText);
			this.statement.setString(1, userid);
			this.resultSet = this.statement.executeQuery();
			// count(*) yields one row; without it, returnCode would keep its current value.
			if (this.resultSet.next()) {
				this.returnCode = this.resultSet.getInt(1);
			}
		} catch (SQLException e) {
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "SQLException");
			}
			// Matching this message text marks the connection as reset, and the flag is passed to
			// closeConnection in finally.
			if (e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["
							+ bnIsConnectionReset + "]");
				}
			}
			// A zero count is non-negative, so a failure after counting still replaces it with
			// -1002.
			if (this.returnCode >= 0) {
				this.returnCode = -1002;
			}
		} catch (Exception e2) {
			if (PLog.debugEnable) {
				PLog.log(e2, this.getClass().getName(), "Exception");
			}
			if (this.returnCode >= 0) {
				this.returnCode = -1001;
			}
		} finally {
			try {
				if (this.resultSet != null) {
					this.resultSet.close();
				}
				if (this.statement != null) {
					this.statement.close();
				}
				if (bnIsConnectionValid) {
					DBConnectionPool.closeConnection("HAPPY", this.connection, bnIsConnectionReset);
				}
			} catch (Exception e) {
				if (PLog.debugEnable) {
					PLog.log(e, this.getClass().getName(), "Garbage collection");
				}
				if (this.returnCode >= 0) {
					this.returnCode = -1003;
				}
			}
		}
		if (PLog.debugEnable) {
			final long lngStartTime = this.startTime.getTime();
			this.startTime = new Date();
			PLog.log(this.getClass().getName(), "Transaction completed..., Time=["
					+ (float) ((this.startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
			PLog.log(this.getClass().getName(), "ReturnValue=[" + this.returnCode + "]");
		}
		return this.returnCode;
	}
}
