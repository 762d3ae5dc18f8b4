/*
 * Updates one item row in the "<DistName>_mast" table inside a single transaction, after copying
 * its current state into the matching "_hist" table. ItemUpdate takes a pooled connection, turns
 * autocommit off and calls isIDExist to confirm the id. It then runs the history insert and the
 * update, and commits only when each of them touched exactly one row. ItemUpdate and isIDExist
 * share the connection, statement, resultSet, startTime and returnCode fields, so isIDExist only
 * works after ItemUpdate has set the connection. Each failure sets a negative returnCode, and the
 * finally block closes the statement and hands the connection back to the pool.
 */
import HPM_DBManager.HP_ItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_ItemUpdate {
	
	/**
	 * Holds 1 on success or a negative code. Every later assignment is guarded by returnCode >= 0,
	 * so the first negative code set wins: if a rollback fails (-1014), the catch block's own
	 * -1002 or -1001 is skipped.
	 */
	private int returnCode = 0;
	private String sql = null;
	/**
	 * These three fields are reused by isIDExist and by each SQL step, so the finally block closes
	 * whichever statement and result set were assigned last.
	 */
	private Connection connection = null;
	private PreparedStatement statement = null;
	private ResultSet resultSet = null;
	/**
	 * Set only when debug logging is on, and reset at each timing log, so each logged time covers
	 * the span since the previous log point.
	 */
	private Date startTime = null;
	
	public HPC_ItemUpdate() {
	}

	/**
	 * Returns 1 on success, -1004 when no connection is available, -1012 when the id is absent,
	 * -1018 when the history copy does not touch exactly one row, -1022 when the update fails,
	 * -1002 on SQLException, -1001 on other exceptions, -1014 on a failed rollback and -1003 on a
	 * failed cleanup.
	 */
	public int ItemUpdate (String DistName, String TabType, HP_ItemInfo itemInfo) {
		boolean bnReleaseToPool = false;
		boolean bnIsConnectionReset = false;

		try {
			if ( PLog.debugEnable ) {
				startTime = new Date();
				PLog.log(this.getClass().getName(),"Start..., InfoName=["+DistName+"], TabType=["+TabType+"], NAME=["+itemInfo.NAME+"], CONTENTS=["+itemInfo.CONTENTS+"], FILE1=["+itemInfo.FILE1+"], FILE2=["+itemInfo.FILE2+"], PARAM1=["+itemInfo.PARAM1+"], PARAM2=["+itemInfo.PARAM2+"], OPERATOR=["+itemInfo.OPERATOR+"], UPDATED=["+itemInfo.UPDATED+"], EMAILTO=["+itemInfo.EMAILTO+"], VAR0=["+itemInfo.VAR0+"], VAR1=["+itemInfo.VAR1+"], VAR2=["+itemInfo.VAR2+"], VAR3=["+itemInfo.VAR3+"], VAR4=["+itemInfo.VAR4+"], VAR5=["+itemInfo.VAR5+"], VAR6=["+itemInfo.VAR6+"], VAR7=["+itemInfo.VAR7+"], VAR8=["+itemInfo.VAR8+"], VAR9=["+itemInfo.VAR9+"], TEXT0=["+itemInfo.TEXT0+"], TEXT1=["+itemInfo.TEXT1+"], INTEGER0=["+itemInfo.INTEGER0+"], INTEGER1=["+itemInfo.INTEGER1+"], INTEGER2=["+itemInfo.INTEGER2+"], INTEGER3=["+itemInfo.INTEGER3+"], INTEGER4=["+itemInfo.INTEGER4+"], FLOAT0=["+itemInfo.FLOAT0+"], FLOAT1=["+itemInfo.FLOAT1+"]");
			}

			// Set before the pool call, so the finally block hands the connection back on every
			// path after this point, including both early returns below.
			bnReleaseToPool = true;

			// get a connection...
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			// A null connection ends the call with -1004. The finally block still runs and passes
			// the null connection to closeConnection.
			if (connection == null) {
				if ( returnCode >= 0 )
					returnCode = -1004;
				if ( PLog.debugEnable )
					PLog.log(this.getClass().getName(),"ReturnValue=["+returnCode+"]");
				return returnCode;
			}

			// Set the connection autocommit flag to false
			connection.setAutoCommit(false);

			// Check if the ID is exist...
			if (isIDExist(DistName, itemInfo.ID) == false) {

				return returnCode;
			}

			//////////////////////////////////////////////////////////////
			// Update the item record...
			//////////////////////////////////////////////////////////////

			boolean bnResult = false;
			// The updated column always receives this local time; itemInfo.UPDATED is only logged,
			// never bound.
			String TimeNow = PUtil.getLocalTime();

			// 0. Backup the originall record to the history table...
			sql = " insert into "+tableName(DistName)+"_hist \n"
				+ " select * \n"
				+ " from "+tableName(DistName)+"_mast \n"
				+ " where id = ? \n";

			statement = connection.prepareStatement(sql);
			statement.setString(1,itemInfo.ID);
			int iResult = statement.executeUpdate();
			if ( statement != null ) statement.close();
			// Any count other than one fails the step with -1018 and skips the update. Zero means
			// the row vanished after the existence check; more than one means the id is
			// duplicated.
			if ( iResult != 1 ) {
				if ( returnCode >= 0 )
					returnCode = -1018;
				bnResult = false;
			} else {

				// Update the item record...
				if ( "B".equalsIgnoreCase(TabType)) {
					sql = " update "+tableName(DistName)+"_mast \n"
						+ " set \n"
						+ "   status = ?, \n"
						+ "   name = ?, \n"
						+ "   contents = ?, \n"
						+ "   file1 = ?, \n"
						+ "   file2 = ?, \n"
						+ "   param1 = ?, \n"
						+ "   param2 = ?, \n"
						+ "   operator = ?, \n"
						+ "   updated = ?, \n"
						+ "   emailto = ?, \n"
						+ "   var0 = ?, \n"
						+ "   var1 = ?, \n"
						+ "   var2 = ?, \n"
						+ "   var3 = ?, \n"
						+ "   var4 = ?, \n"
						+ "   var5 = ?, \n"
						+ "   var6 = ?, \n"
						+ "   var7 = ?, \n"
						+ "   var8 = ?, \n"
						+ "   var9 = ?, \n"
						+ "   text0 = ?, \n"
						+ "   text1 = ?, \n"
						+ "   integer0 = ?, \n"
						+ "   integer1 = ?, \n"
						+ "   integer2 = ?, \n"
						+ "   integer3 = ?, \n"
						+ "   integer4 = ?, \n"
						+ "   float0 = ?, \n"
						+ "   float1 = ? \n"
						+ " where id = ? \n";

					statement = connection.prepareStatement(sql);

					statement.setString(1, itemInfo.STATUS);
					statement.setString(2, itemInfo.NAME);
					statement.setString(3, itemInfo.CONTENTS);
					statement.setString(4, itemInfo.FILE1);
					statement.setString(5, itemInfo.FILE2);
					statement.setString(6, itemInfo.PARAM1);
					statement.setString(7, itemInfo.PARAM2);
					statement.setString(8, itemInfo.OPERATOR);
					statement.setString(9, TimeNow);
					statement.setString(10, itemInfo.EMAILTO);
					statement.setString(11, itemInfo.VAR0);
					statement.setString(12, itemInfo.VAR1);
					statement.setString(13, itemInfo.VAR2);
					statement.setString(14, itemInfo.VAR3);
					statement.setString(15, itemInfo.VAR4);
					statement.setString(16, itemInfo.VAR5);
					statement.setString(17, itemInfo.VAR6);
					statement.setString(18, itemInfo.VAR7);
					statement.setString(19, itemInfo.VAR8);
					statement.setString(20, itemInfo.VAR9);
					statement.setString(21, itemInfo.TEXT0);
					statement.setString(22, itemInfo.TEXT1);
					// The integer and float fields are bound as strings, so the database converts
					// them to the column types.
					statement.setString(23, itemInfo.INTEGER0);
					statement.setString(24, itemInfo.INTEGER1);
					statement.setString(25, itemInfo.INTEGER2);
					statement.setString(26, itemInfo.INTEGER3);
					statement.setString(27, itemInfo.INTEGER4);
					statement.setString(28, itemInfo.FLOAT0);
					statement.setString(29, itemInfo.FLOAT1);
					statement.setString(30, itemInfo.ID);
				} else {
					sql = " update "+tableName(DistName)+"_mast \n"
						+ " set \n"
						+ "   status   = ?, \n"
						+ "   name     = ?, \n"
						+ "   contents = ?, \n"
						+ "   file1    = ?, \n"
						+ "   file2    = ?, \n"
						+ "   param1   = ?, \n"
						+ "   param2   = ?, \n"
						+ "   operator = ?, \n"
						+ "   updated  = ?, \n"
						+ "   emailto  = ?  \n"
						+ " where id = ? \n";

					statement = connection.prepareStatement(sql);

					statement.setString(1, itemInfo.STATUS);
					statement.setString(2, itemInfo.NAME);
					statement.setString(3, itemInfo.CONTENTS);
					statement.setString(4, itemInfo.FILE1);
					statement.setString(5, itemInfo.FILE2);
					statement.setString(6, itemInfo.PARAM1);
					statement.setString(7, itemInfo.PARAM2);
					statement.setString(8, itemInfo.OPERATOR);
					statement.setString(9, TimeNow);
					statement.setString(10, itemInfo.EMAILTO);
					statement.setString(11, itemInfo.ID);
				}

				iResult = statement.executeUpdate();

				// Exactly one changed row counts as success. Zero rows, or several rows sharing
				// the id, lead to a rollback.
				if (iResult == 1) bnResult = true;
				if (statement != null) statement.close();
			}

			if ( PLog.debugEnable ) {
				long lTimeStart = startTime.getTime();
				startTime = new Date();
				PLog.log(this.getClass().getName(),"updateRegInfo(), bnResult=["+bnResult+"], Time=["+(float)(((startTime.getTime() - lTimeStart)/1000.0))+"] secs");
			}

			// For example, one history row copied and one row updated gives bnResult true, a
			// commit, and returnCode 0 → 1. Otherwise the transaction is rolled back with -1022,
			// unless -1018 was already set.
			if (bnResult == true) {
				connection.commit();
				if (returnCode >= 0 )
					returnCode = 1;
			} else {
				connection.rollback();
				if (returnCode >= 0 )
					returnCode = -1022;
			}

		} catch (SQLException ex) {
			// Also receives SQLExceptions that isIDExist rethrows undeclared, since the catch
			// matches the runtime type.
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

			// Only this message text sets the reset flag that the finally block passes to
			// closeConnection.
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
			// Catches non-SQL failures, such as the IllegalArgumentException that tableName throws
			// for a bad DistName.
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
			// Closing a JDBC statement or result set that is already closed has no effect, so
			// these calls are harmless after the earlier explicit closes.
			try {
				if (resultSet != null) resultSet.close();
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
	 * Counts rows with this id in "<DistName>_mast" on the connection field. It returns false and
	 * stores -1012 when the count is 0. An SQLException passes to the caller unchanged and
	 * undeclared.
	 */
	public boolean isIDExist(String DistName, String ID) {
		boolean bnReturn = true;

		sql = " select count(*) \n"
			+ " from "+tableName(DistName)+"_mast \n"
			+ " where id = ? ";

		try {
			statement = connection.prepareStatement(sql);
			statement.setString(1, ID);
			resultSet = statement.executeQuery();
			int count = 0;

			// count(*) always yields one row, so the guard only covers an unexpected empty result,
			// which leaves count at 0.
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			// Closing the statement also closes its result set under JDBC, so the second close is
			// a no-op.
			if (statement != null) statement.close();
			if (resultSet != null) resultSet.close();

			if (count == 0) {
				if (returnCode >= 0 )
					returnCode = -1012;
				bnReturn = false;
			}
		} catch (SQLException ex) {
			// leave the error to the caller's transaction handling
			throw sneakyThrow(ex);
		}

		if ( PLog.debugEnable ) {
			long lTimeStart = startTime.getTime();
			startTime = new Date();
			PLog.log(this.getClass().getName(),"isIDExist(), bnResult=["+bnReturn+"], Time=["+(float)(((startTime.getTime() - lTimeStart)/1000.0))+"] secs");
		}
		return bnReturn;
	}

	// Table name prefixes are plain SQL identifiers, optionally schema qualified
	private static String tableName(String distName) {
		// Table names cannot be bound as ? parameters, so this pattern limits what reaches the SQL
		// text: one identifier of letters, digits and underscores, optionally qualified once.
		// "shop.items" passes, while null, "" and "items;x" throw.
		if (distName == null || !distName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?")) {
			throw new IllegalArgumentException("Invalid table name: " + distName);
		}
		return distName;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased. At each call site T is inferred as an unchecked
		// type, so no throws clause is needed, and the "throw sneakyThrow(...)" form tells the
		// compiler the call never returns.
		throw (T) thrown;
	}
}
