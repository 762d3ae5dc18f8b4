/*
 * Reads one page of a user's role rows from the HAPPY database, joined to info_type for each row's
 * title, into a fixed 100-slot array. GetUserRoleByUserID drives the work: it prefills the holder
 * with InitDataArr, borrows a pooled connection, builds the paged query with
 * MakePreparedStatement, then copies rows with MakeDataArr. The connection, statement and result
 * set sit in instance fields shared by these methods, so MakePreparedStatement needs the
 * connection set first. The return value is the number of rows read, or a negative code on
 * failure.
 */
import HPM_DBManager.HP_UserRole;
import HPM_DBManager.HP_UserRoleArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetUserRoleByUserID {

	/**
	 * Holds the row count on success or a negative code; most error paths write a code only while
	 * it is still non-negative, so the first failure recorded is the one returned.
	 */
	private int returnCode;
	private String sqlText;
	private Connection connection;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private Date startTime;

	public HPC_GetUserRoleByUserID() {
		this.returnCode = 0;
		this.sqlText = "";
		this.connection = null;
		this.statement = null;
		this.resultSet = null;
		this.startTime = null;
	}

	/**
	 * results.value is filled before any check, so even on failure the holder refers to a 100-slot
	 * placeholder array. Example: pagecount 3 with linesperpage 20 yields rows 41 to 60 ordered by
	 * title, then role.
	 */
	public int GetUserRoleByUserID(final String userid, final int pagecount, final int linesperpage,
			final HP_UserRoleArrHolder results) {
		boolean bnIsConnectionReset = false;
		boolean bnIsConnectionValid = false;
		try {
			if (PLog.debugEnable) {
				this.startTime = new Date();
				PLog.log(this.getClass().getName(), "Start...]," + " UserID=[" + userid + "]," + " PageCount=["
						+ pagecount + "]," + " LinesPerPage=[" + linesperpage + "]");
			}
			results.value = this.InitDataArr();
			// the result array holds at most 100 rows
			if (linesperpage > 100) {
				// This code is returned directly before any connection is taken, leaving
				// returnCode unchanged.
				return -1010;
			}
			// Set before the pool call so the finally block passes the connection to
			// closeConnection even when getConnection returns null.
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
			this.MakePreparedStatement(userid, pagecount, linesperpage);
			this.resultSet = this.statement.executeQuery();
			this.resultSet.setFetchSize(linesperpage);
			final HP_UserRole[] arr;
			// MakeDataArr stores the row count in returnCode; null means a SQLException while
			// reading, and -1005 then replaces returnCode whatever its sign.
			if ((arr = this.MakeDataArr(this.resultSet, results.value)) == null) {
				this.returnCode = -1005;
			} else {
				results.value = arr;
			}
		} catch (SQLException e) {
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "SQLException");
			}
			// A reset found by message text is passed to closeConnection in the finally block as
			// its third argument.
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
		} catch (Exception e2) {
			if (PLog.debugEnable) {
				PLog.log(e2, this.getClass().getName(), "Exception");
			}
			if (this.returnCode >= 0) {
				this.returnCode = -1001;
			}
		} finally {
			// Cleanup exceptions are caught here and set -1003 only if no earlier error was
			// recorded.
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

	public void MakePreparedStatement(final String userid, final int pagecount, final int linesperpage)
			throws SQLException {
		this.sqlText = " select a.*, b.title \n from users_role a left join info_type b on a.infotype = b.id \n"
				+ " where a.userid = ? \n order by b.title, a.role \n" + " limit ? , ? \n";
		if (PLog.systemEnable) {
			PLog.log(this.getClass().getName(), "sqltext=[\n" + this.sqlText + "]");
		}
		this.statement = this.connection.prepareStatement(this.sqlText);
		this.statement.setString(1, userid);
		// Zero-based offset of the first row: page 1 starts at 0, page 3 with 20 lines per page at
		// 40; the limit clause takes offset, then count.
		this.statement.setInt(2, (pagecount - 1) * linesperpage);
		this.statement.setInt(3, linesperpage);
	}

	// every slot refers to the same empty placeholder entry
	public HP_UserRole[] InitDataArr() {
		HP_UserRole[] arrreturn = new HP_UserRole[100];
		final HP_UserRole hPUserRole = new HP_UserRole();
		hPUserRole.USERID = "";
		hPUserRole.INFOTYPE = "";
		hPUserRole.TITLE = "";
		hPUserRole.ROLE = "";
		// Slots past the rows actually read keep this shared placeholder, so only the first
		// returnCode entries hold data.
		for (int i = 0; i < 100; ++i) {
			arrreturn[i] = hPUserRole;
		}
		return arrreturn;
	}

	/**
	 * Fills arrreturn in place from index 0, turning SQL NULL in any of the four columns into an
	 * empty string; the row count is capped by the query's limit, which the caller keeps at 100 or
	 * below.
	 */
	public HP_UserRole[] MakeDataArr(final ResultSet ters, HP_UserRole[] arrreturn) {
		int intRowCount = 0;
		HP_UserRole hPUserRole = new HP_UserRole();
		HP_UserRole[] arrtmp = null;
		try {
			while (ters.next()) {
				hPUserRole = new HP_UserRole();
				hPUserRole.USERID = ters.getString("USERID");
				if (ters.wasNull()) {
					hPUserRole.USERID = "";
				}
				hPUserRole.INFOTYPE = ters.getString("INFOTYPE");
				if (ters.wasNull()) {
					hPUserRole.INFOTYPE = "";
				}
				hPUserRole.TITLE = ters.getString("TITLE");
				if (ters.wasNull()) {
					hPUserRole.TITLE = "";
				}
				hPUserRole.ROLE = ters.getString("ROLE");
				if (ters.wasNull()) {
					hPUserRole.ROLE = "";
				}
				arrreturn[intRowCount++] = hPUserRole;
			}
			this.returnCode = intRowCount;
			arrtmp = arrreturn;
		} catch (SQLException e) {
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "MakeDataArr: SQLException");
			}
			arrtmp = null;
		}
		return arrtmp;
	}
}
