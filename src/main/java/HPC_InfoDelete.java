/*
 * Soft-deletes one info_type record in the HAPPY database within a single transaction. InfoDelete
 * turns off autocommit, checks that the ID exists with IsIDExist, then runs DeleteRegInfo and
 * commits only when exactly one row changed, rolling back otherwise or on an exception. Both
 * helpers use the connection, statement, result set and start time held in instance fields, so
 * InfoDelete must open the connection before calling them. It returns 1 on success or a negative
 * code.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_InfoDelete {

	/**
	 * Error codes are written only while this is non-negative, so the first one set is the one
	 * returned.
	 */
	private int returnCode;
	private String sqlText;
	private Connection connection;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private Date startTime;

	public HPC_InfoDelete() {
		this.returnCode = 0;
		this.sqlText = null;
		this.connection = null;
		this.statement = null;
		this.resultSet = null;
		this.startTime = null;
	}

	public int InfoDelete(final String strInfoID) {
		boolean bnIsConnectionReset = false;
		boolean bnIsConnectionValid = false;
		try {
			if (PLog.debugEnable) {
				this.startTime = new Date();
				PLog.log(this.getClass().getName(), "Start...," + " InfoID=[" + strInfoID + "]");
			}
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
			// Autocommit is off so the update can be undone by rollback; commit happens only on
			// the success branch.
			this.connection.setAutoCommit(false);
			// A missing ID returns the -1012 set by IsIDExist with neither commit nor rollback;
			// the finally block still releases the connection.
			if (!this.IsIDExist(strInfoID)) {
				return this.returnCode;
			}
			if (this.DeleteRegInfo(strInfoID)) {
				this.connection.commit();
				// With a fresh instance returnCode is 0 here, so success yields 1; an earlier
				// negative code would be kept.
				if (this.returnCode >= 0) {
					this.returnCode = 1;
				}
			} else {
				this.connection.rollback();
				if (this.returnCode >= 0) {
					this.returnCode = -1029;
				}
			}
		} catch (SQLException e) {
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "SQLException");
			}
			// A rollback failure sets -1014, which then stops the -1002 below from being written.
			try {
				this.connection.rollback();
			} catch (Exception e2) {
				if (PLog.debugEnable) {
					PLog.log(e2, this.getClass().getName(), "Rollback Exception");
				}
				if (this.returnCode >= 0) {
					this.returnCode = -1014;
				}
			}
			if (e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["
							+ bnIsConnectionReset + "]");
				}
			}
			if (this.returnCode >= 0) {
				this.returnCode = -1002;
			}
		} catch (Exception e3) {
			if (PLog.debugEnable) {
				PLog.log(e3, this.getClass().getName(), "Exception");
			}
			try {
				this.connection.rollback();
			} catch (Exception e2) {
				if (PLog.debugEnable) {
					PLog.log(e2, this.getClass().getName(), "Rollback Exception");
				}
				if (this.returnCode >= 0) {
					this.returnCode = -1014;
				}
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
			} catch (Exception e4) {
				if (PLog.debugEnable) {
					PLog.log(e4, this.getClass().getName(), "Garbage collection");
				}
				if (this.returnCode >= 0) {
					this.returnCode = -1003;
				}
			}
		}
		// IsIDExist and DeleteRegInfo each reset startTime, so this time covers only the span
		// since the last helper finished.
		if (PLog.debugEnable) {
			final long lngStartTime = this.startTime.getTime();
			this.startTime = new Date();
			PLog.log(this.getClass().getName(), "Transaction completed..., Time=["
					+ (float) ((this.startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
			PLog.log(this.getClass().getName(), "ReturnValue=[" + this.returnCode + "]");
		}
		return this.returnCode;
	}

	/**
	 * Returns false and sets -1012 when no info_type row has this ID; a SQLException propagates to
	 * InfoDelete, which rolls back.
	 */
	public boolean IsIDExist(final String strID) throws SQLException {
		boolean bnResult = true;
		int nCount = 0;
		this.sqlText = " select count(*) \n from info_type \n where id = ? \n";
		this.statement = this.connection.prepareStatement(this.sqlText);
		this.statement.setString(1, strID);
		this.resultSet = this.statement.executeQuery();
		if (this.resultSet.next()) {
			nCount = this.resultSet.getInt(1);
		}
		if (this.statement != null) {
			this.statement.close();
		}
		if (this.resultSet != null) {
			this.resultSet.close();
		}
		if (nCount == 0) {
			if (this.returnCode >= 0) {
				this.returnCode = -1012;
			}
			bnResult = false;
		}
		if (PLog.debugEnable) {
			// startTime here is the value InfoDelete set at the start, so this logs the time from
			// the start to the end of the existence check.
			final long lngStartTime = this.startTime.getTime();
			this.startTime = new Date();
			PLog.log(this.getClass().getName(), "IsIDExist(), bnResult=[" + bnResult + "], Time=["
					+ (float) ((this.startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
		}
		return bnResult;
	}

	// marks the record as deleted by setting its status
	private boolean DeleteRegInfo(final String strID) throws SQLException {
		boolean bnResult = false;
		this.sqlText = " update info_type \n set status = ? \n where id = ? \n";
		this.statement = this.connection.prepareStatement(this.sqlText);
		this.statement.setByte(1, (byte) 1);
		this.statement.setString(2, strID);
		// Exactly one updated row counts as success; zero or several rows make InfoDelete roll
		// back and return -1029.
		if (this.statement.executeUpdate() == 1) {
			bnResult = true;
		}
		if (this.statement != null) {
			this.statement.close();
		}
		if (PLog.debugEnable) {
			final long lngStartTime = this.startTime.getTime();
			this.startTime = new Date();
			PLog.log(this.getClass().getName(), "DeleteRegInfo(), bnResult=[" + bnResult + "], Time=["
					+ (float) ((this.startTime.getTime() - lngStartTime) / 1000.0) + "] secs");
		}
		return bnResult;
	}
}
