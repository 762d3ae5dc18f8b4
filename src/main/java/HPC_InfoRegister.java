/*
 * Registers a named info type in a database in one transaction. It takes a connection from the
 * pool under the "HAPPY" key, records rows in info_type, info_status and info_type_header, drops
 * and recreates three tables named after the info, and then commits or rolls back. InfoRegister
 * handles the connection, the transaction, the mapping of errors to codes and the cleanup. It
 * calls InsertRegInfo, which runs its SQL through the shared m_connection and m_statement fields.
 * The generated ID reaches the caller's StringHolder through m_sID only after the commit.
 */
import HPM_DBManager.HP_InfoDesc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.omg.CORBA.StringHolder;

public class HPC_InfoRegister {

    /**
     * Result code: 1 on success, negative on failure. Every assignment is guarded by a check for a
     * non-negative value, so the first failure code recorded wins and later handlers leave it
     * alone.
     */
    private int m_iRetVal = 0;

    /**
     * ID produced by InsertRegInfo for the info_type row and the info_type_header row, and copied
     * to the caller after commit.
     */
    private String m_sID = "";

    /**
     * Text of the SQL statement most recently prepared, kept so it can be logged under
     * PLog.systemEnable.
     */
    private String m_sqltext = null;

    private Connection m_connection = null;
    /**
     * Holds the statement in use. Each step closes it before preparing the next, and
     * InfoRegister's finally block closes the last one.
     */
    private PreparedStatement m_statement = null;
    private ResultSet m_resultset = null;

    /**
     * Start time for the debug timing logs. InsertRegInfo reads it and then resets it, so the
     * final log in InfoRegister measures only the time after that point.
     */
    private java.util.Date m_cal = null;

    public HPC_InfoRegister() {
    }

    /**
     * Returns 1 and puts the new ID in id.value on success, and returns a negative code otherwise.
     * The connection is used with auto-commit turned off, so all inserts and table changes are
     * committed or rolled back together here.
     */
    public int InfoRegister(HP_InfoDesc info, StringHolder id) {
		boolean bnActive = false;
		boolean bnIsConnectionReset = false;

		try {
			if (PLog.debugEnable == true) {
				m_cal = new java.util.Date();
				PLog.log(getClass().getName(), "Start..." + ", STATUS=[" + info.STATUS + "], NAME=[" + info.NAME + "], TITLE=[" + info.TITLE + "], EMAILTO=[" + 
					info.EMAILTO + "], TABTYPE=[" + info.TABTYPE + "], CONFIGS=[" + info.CONFIGS + "], OPERATOR=[" + info.OPERATOR + "], UPDATED=[" + info.UPDATED + "]");
			}

			// Cleared first, so that any failure path leaves the caller with an empty ID rather
			// than a stale one.
			id.value = "";

			// Locale.ROOT keeps the lowercasing the same under any default locale. The lowercased
			// name is the key for the deletes and the prefix for the tables, so "Sales" becomes
			// sales_hist, sales_mast and sales_seq.
			info.NAME = info.NAME.toLowerCase(Locale.ROOT);

			// Set only once the pool is about to be asked for a connection, so the finally block
			// hands a connection back only on paths that got this far.
			bnActive = true;

			// Get a Connection
			m_connection = DBConnectionPool.getConnection("HAPPY", 5000L);

			// If the pool gives no connection within the 5000 ms wait, the method returns -1004 at
			// once, and the finally block still runs to release the slot.
			if (m_connection == null) {
				if (m_iRetVal >= 0) {
					m_iRetVal = -1004;
				}

				if (PLog.debugEnable == true) {
					PLog.log(getClass().getName(), "ReturnValue=[" + m_iRetVal + "]");
				}

				return m_iRetVal;
			}

			// Turning off auto-commit groups every statement in InsertRegInfo into the commit or
			// rollback below.
			m_connection.setAutoCommit(false);

			// Any code already set by InsertRegInfo outranks these values. For example, a null ID
			// sets -1015 and returns false, the rollback runs, and -1013 is skipped, so the caller
			// sees -1015.
			if (InsertRegInfo(info) == true) {
				m_connection.commit();

				// Published only after the commit, so the caller never gets an ID from a
				// rolled-back transaction.
				id.value = m_sID;

				if (m_iRetVal >= 0) {
					m_iRetVal = 1; // true
				}
			}
			else {
				m_connection.rollback();

				if (m_iRetVal >= 0) {
					m_iRetVal = -1013;
				}
			}
		}
		catch (SQLException e) {
			if (PLog.debugEnable == true) {
				PLog.log(e, getClass().getName(), "SQLException");
			}

			try {
				m_connection.rollback();
			}
			catch (Exception ee) {

				if (PLog.debugEnable == true) {
					PLog.log(ee, getClass().getName(), "Rollback Exception");
				}

				if (m_iRetVal >= 0) {
					m_iRetVal = -1014;
				}
			}

			if (e.getMessage() != null) {
				// A "Connection reset by peer" message sets a flag that is passed to
				// closeConnection, so the pool is told how this connection ended.
				if (e.getMessage().indexOf("Connection reset by peer") != -1) {
					bnIsConnectionReset = true;

					if (PLog.debugEnable == true) {
						PLog.log(getClass().getName(), "Connection reset by peer" + ", bnIsConnectionReset=[" + bnIsConnectionReset + "]");
					}
				}
			}

			if (m_iRetVal >= 0) {
				m_iRetVal = -1002;
			}
		}
		catch (Exception e) {
			if (PLog.debugEnable == true) {
				PLog.log(e, getClass().getName(), "Exception");
			}

			try {
				m_connection.rollback();
			}
			catch (Exception ee) {
				if (PLog.debugEnable == true) {
					PLog.log(ee, getClass().getName(), "Rollback Exception");
				}

				if (m_iRetVal >= 0) {
					m_iRetVal = -1014;
				}
			}

			if (m_iRetVal >= 0) {
				m_iRetVal = -1001;
			}
		}
		finally {
			// Closing the statement and returning the connection happen on every path. A failure
			// here gives -1003 only if no other code was set.
			try  {
				if (m_statement != null) {
					m_statement.close();
				}

				if (bnActive == true) {
					DBConnectionPool.closeConnection("HAPPY", m_connection, bnIsConnectionReset);
				}
			}
			catch (Exception e) {
				if (PLog.debugEnable == true) {
					PLog.log(e, getClass().getName(), "Garbage collection");
				}

				if (m_iRetVal >= 0) {
					m_iRetVal = -1003;
				}
			}
		}

		if (PLog.debugEnable == true) {
			Date calEnd = m_cal;
			long lTmp = calEnd.getTime();
			m_cal = new java.util.Date();

			// Elapsed milliseconds are divided by 1000.0, so a gap of 2500 ms logs as 2.5 secs.
			PLog.log(getClass().getName(), "Transaction completed..." + ", Time=[" + (float) ((m_cal.getTime() - lTmp) / 1000.0) + "] secs");

			PLog.log(getClass().getName(), "ReturnValue=[" + m_iRetVal + "]");
		}

		return m_iRetVal;
    }

    /**
     * Returns true only when the info_status insert and the info_type_header insert each changed
     * exactly one row and every drop and create ran without throwing. SQLExceptions from the
     * statements are left to the caller, but failures while getting IDs are caught here and turned
     * into -1015 or -1016.
     */
    private boolean InsertRegInfo(HP_InfoDesc info) throws SQLException {
		boolean bnResult = false;

		try {
			// Gets a 7-character ID from PUtil through the current connection. The same value keys
			// the info_type row, the header row and the returned ID.
			m_sID = PUtil.GetVarUniqueID("info_type_seq", 7, "info_type", "ID", m_connection);

			if (PLog.debugEnable == true) {
				PLog.log(getClass().getName(), "InsertRegInfo()" + ", ID=[" + m_sID + "]");
			}

			// A null ID stops the whole chain: nothing is deleted or inserted, and the method
			// returns false.
			if (m_sID != null) {
				bnResult = true;
			}
			else {
				if (m_iRetVal >= 0) {
					m_iRetVal = -1015;
				}
			}
		}
		catch (Exception e) {
			if (PLog.debugEnable == true) {
				PLog.log(e, getClass().getName(), "Exception");
			}

			if (m_iRetVal >= 0) {
				m_iRetVal = -1016;
			}

			bnResult = false;
		}

		// The result is reset to false before each group of statements, so every later step must
		// set it to true again.
		if (bnResult == true) {
			bnResult = false;

			// Delete
			m_sqltext = " delete from info_type \n" + 
				" where name = ? \n";

			if (PLog.systemEnable == true) {
				PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
			}

			// Deleting by name first means that registering an existing name replaces its
			// info_type row instead of adding a second one.
			m_statement = m_connection.prepareStatement(m_sqltext);
			m_statement.setString(1, info.NAME);
			m_statement.executeUpdate();

			if (m_statement != null) {
				m_statement.close();
			}

			// Insert into info_type
			String sNow = PUtil.getLocalTime();

			m_sqltext = " insert into info_type \n" + 
				" (id, status, name, title, \n" + 
				"  emailto, tabtype, configs, \n" + 
				"  operator, updated) \n" + 
				" values \n" + 
				" ( ?, ?, ?, ?, ?, ?, ?, ?, ? ) \n";

			if (PLog.systemEnable == true) {
				PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
			}

			m_statement = m_connection.prepareStatement(m_sqltext);
			m_statement.setString(1, m_sID);
			m_statement.setInt(2, info.STATUS);
			m_statement.setString(3, info.NAME);
			m_statement.setString(4, info.TITLE);
			m_statement.setString(5, info.EMAILTO);
			m_statement.setString(6, info.TABTYPE);
			m_statement.setString(7, info.CONFIGS);
			m_statement.setString(8, info.OPERATOR);
			m_statement.setString(9, sNow);

			// True only if exactly one row was inserted. The status ID step below then overwrites
			// this flag.
			if (m_statement.executeUpdate() == 1) {
				bnResult = true;
			}

			if (m_statement != null) {
				m_statement.close();
			}

			if (PLog.debugEnable == true) {
				PLog.log(getClass().getName(), "InsertRegInfo()" + ", Insert info_type" + 
							", bnResult=[" + bnResult + "]");
			}

			String sStatusID = "";
			try {
				// The integer ID from PUtil is joined with "" to make a string, because the status
				// insert binds it with setString.
				sStatusID = PUtil.GetVarUniqueIDByInt("info_status_seq", 7, "info_status", "ID", m_connection) + "";

				if (PLog.debugEnable == true) {
					PLog.log(getClass().getName(), "InsertRegInfo()" + ", sStatusID=[" + sStatusID + "]");
				}

				if (sStatusID != null) {
					bnResult = true;
				}
				else {
					if (m_iRetVal >= 0) {
						m_iRetVal = -1015;
					}

					bnResult = false;
				}
			}
			catch (Exception e) {
				if (PLog.debugEnable == true) {
					PLog.log(e, getClass().getName(), "Exception");
				}

				if (m_iRetVal >= 0) {
					m_iRetVal = -1016;
				}

				bnResult = false;
			}

			if (bnResult == true) {
				bnResult = false;

				// Delete
				m_sqltext = " delete from info_status \n" + 
					" where infoname = ? \n";

				if (PLog.systemEnable == true) {
					PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
				}

				// Removes any status rows left from an earlier registration of this name before
				// the new one is inserted.
				m_statement = m_connection.prepareStatement(m_sqltext);
				m_statement.setString(1, info.NAME);
				m_statement.executeUpdate();

				if (m_statement != null) {
					m_statement.close();
				}

				// Insert into info_status
				m_sqltext = " insert into info_status \n" + 
					" (id, infoname, name, color, \n" + 
					"  operator, updated) \n" + 
					" values \n" + 
					" ( ?, ?, ?, ?, ?, ? ) \n";

				if (PLog.systemEnable == true) {
					PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
				}

				// Each new info gets a single status row with a fixed name, "Completed", a fixed
				// color value, and the caller's operator.
				m_statement = m_connection.prepareStatement(m_sqltext);
				m_statement.setString(1, sStatusID);
				m_statement.setString(2, info.NAME);
				m_statement.setString(3, "Completed");
				m_statement.setString(4, "00CED1");
				m_statement.setString(5, info.OPERATOR);
				m_statement.setString(6, sNow);

				if (m_statement.executeUpdate() == 1) {
					bnResult = true;
				}

				if (m_statement != null) {
					m_statement.close();
				}

				if (PLog.debugEnable == true) {
					PLog.log(getClass().getName(), "InsertRegInfo()" + ", Insert info_status" + 
								", bnResult=[" + bnResult + "]");
				}

				if (bnResult == true) {
					bnResult = false;

					// Insert into info_type_header
					m_sqltext = " insert into info_type_header (id) values ( ? ) \n";

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					// The header row is keyed by the same ID as the info_type row, which links the
					// two.
					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.setString(1, m_sID);

					if (m_statement.executeUpdate() == 1) {
						bnResult = true;
					}

					if (m_statement != null) {
						m_statement.close();
					}

					if (PLog.debugEnable == true) {
						PLog.log(getClass().getName(), "InsertRegInfo()" + ", Insert info_type_header" + 
									", bnResult=[" + bnResult + "]");
					}
				}

				// The tables are created only after the status row and the header row were each
				// inserted as exactly one row.
				if (bnResult == true) {
					// Quote the table name so it cannot carry extra SQL
					String sTable = info.NAME.replace("`", "``");

					// Create hist table
					m_sqltext = " drop table if exists `" + sTable + "_hist` \n";

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					// Dropping any existing table first lets the create below run even when the
					// name was registered before.
					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					// Type "B" (any letter case) adds the extra columns var0 to var9, text0,
					// text1, integer0 to integer4, float0 and float1. Any other TABTYPE value gets
					// only the basic columns.
					if ("B".equalsIgnoreCase(info.TABTYPE) == true) {
						m_sqltext = " create table `" + sTable + "_hist` ( \n" + 
							"   id varchar(7) not null default '', \n" + 
							"   status varchar(7) not null default '', \n" + 
							"   name varchar(200) default null, \n" + 
							"   contents text, \n" + 
							"   file1 varchar(128) default null, \n" + 
							"   file2 varchar(128) default null, \n" + 
							"   param1 varchar(20) default null, \n" + 
							"   param2 text default null, \n" + 
							"   operator varchar(7) default null, \n" + 
							"   updated varchar(14) default null, \n" + 
							"   emailto varchar(1000) default null, \n" + 
							"   var0 varchar(20) default NULL, \n" + 
							"   var1 varchar(20) default NULL, \n" + 
							"   var2 varchar(20) default NULL, \n" + 
							"   var3 varchar(20) default NULL, \n" + 
							"   var4 varchar(20) default NULL, \n" + 
							"   var5 varchar(100) default NULL, \n" + 
							"   var6 varchar(100) default NULL, \n" + 
							"   var7 varchar(100) default NULL, \n" + 
							"   var8 varchar(100) default NULL, \n" + 
							"   var9 varchar(100) default NULL, \n" + 
							"   text0 text default NULL, \n" + 
							"   text1 text default NULL, \n" + 
							"   integer0 varchar(12) default NULL, \n" + 
							"   integer1 varchar(12) default NULL, \n" + 
							"   integer2 varchar(12) default NULL, \n" + 
							"   integer3 varchar(12) default NULL, \n" + 
							"   integer4 varchar(12) default NULL, \n" + 
							"   float0 varchar(20) default NULL, \n" + 
							"   float1 varchar(20) default NULL \n" + 
							" ) ENGINE=InnoDB \n";
					}
					else {
						m_sqltext = " create table `" + sTable + "_hist` ( \n" + 
							"   id varchar(7) not null default '', \n" + 
							"   status varchar(7) not null default '', \n" + 
							"   name varchar(200) default null, \n" + 
							"   contents text, \n" + 
							"   file1 varchar(128) default null, \n" + 
							"   file2 varchar(128) default null, \n" + 
							"   param1 varchar(20) default null, \n" + 
							"   param2 text default null, \n" + 
							"   operator varchar(7) default null, \n" + 
							"   updated varchar(14) default null, \n" + 
							"   emailto varchar(1000) default null \n" + 
							" ) ENGINE=InnoDB \n";
					}

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					// Create master table
					m_sqltext = " drop table if exists `" + sTable + "_mast` \n";

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					// The _mast table has the same columns as _hist for the same TABTYPE, plus a
					// primary key on id.
					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					if ("B".equalsIgnoreCase(info.TABTYPE) == true) {
						m_sqltext = " create table `" + sTable + "_mast` ( \n" + 
							"   id varchar(7) not null default '', \n" + 
							"   status varchar(7) not null default '', \n" + 
							"   name varchar(200) default null, \n" + 
							"   contents text, \n" + 
							"   file1 varchar(128) default null, \n" + 
							"   file2 varchar(128) default null, \n" + 
							"   param1 varchar(20) default null, \n" + 
							"   param2 text default null, \n" + 
							"   operator varchar(7) default null, \n" + 
							"   updated varchar(14) default null, \n" + 
							"   emailto varchar(1000) default null, \n" + 
							"   var0 varchar(20) default NULL, \n" + 
							"   var1 varchar(20) default NULL, \n" + 
							"   var2 varchar(20) default NULL, \n" + 
							"   var3 varchar(20) default NULL, \n" + 
							"   var4 varchar(20) default NULL, \n" + 
							"   var5 varchar(100) default NULL, \n" + 
							"   var6 varchar(100) default NULL, \n" + 
							"   var7 varchar(100) default NULL, \n" + 
							"   var8 varchar(100) default NULL, \n" + 
							"   var9 varchar(100) default NULL, \n" + 
							"   text0 text default NULL, \n" + 
							"   text1 text default NULL, \n" + 
							"   integer0 varchar(12) default NULL, \n" + 
							"   integer1 varchar(12) default NULL, \n" + 
							"   integer2 varchar(12) default NULL, \n" + 
							"   integer3 varchar(12) default NULL, \n" + 
							"   integer4 varchar(12) default NULL, \n" + 
							"   float0 varchar(20) default NULL, \n" + 
							"   float1 varchar(20) default NULL, \n" + 
							"   primary key  (id) \n" + 
							" ) ENGINE=InnoDB \n";
					}
					else {
						m_sqltext = " create table `" + sTable + "_mast` ( \n" + 
							"   id varchar(7) not null default '', \n" + 
							"   status varchar(7) not null default '', \n" + 
							"   name varchar(200) default null, \n" + 
							"   contents text, \n" + 
							"   file1 varchar(128) default null, \n" + 
							"   file2 varchar(128) default null, \n" + 
							"   param1 varchar(20) default null, \n" + 
							"   param2 text default null, \n" + 
							"   operator varchar(7) default null, \n" + 
							"   updated varchar(14) default null, \n" + 
							"   emailto varchar(1000) default null, \n" + 
							"   primary key  (id) \n" + 
							" ) ENGINE=InnoDB \n";
					}

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					// Create sequence table
					m_sqltext = " drop table if exists `" + sTable + "_seq` \n";

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					// The _seq table holds only an auto-increment id column.
					m_sqltext = " create table `" + sTable + "_seq` ( \n" + 
						"   id int(7) not null auto_increment, \n" + 
						"   primary key  (id) \n" + 
						" ) ENGINE=InnoDB \n";

					if (PLog.systemEnable == true) {
						PLog.log(getClass().getName(), "sqltext=[\n" + m_sqltext + "]");
					}

					m_statement = m_connection.prepareStatement(m_sqltext);
					m_statement.executeUpdate();

					if (m_statement != null) {
						m_statement.close();
					}

					// Reached only when every drop and create ran without throwing. A failure in
					// any of them raises an SQLException to InfoRegister instead.
					bnResult = true;

					if (m_statement != null) {
						m_statement.close();
					}

					if (PLog.debugEnable == true) {
						PLog.log(getClass().getName(), "InsertRegInfo()" + ", create info tables" + 
									", bnResult=[" + true + "]");
					}
				}
			}
		}

		// Measures the time since InfoRegister began and resets m_cal, so InfoRegister's closing
		// timing log counts only the time after this point.
		if (PLog.debugEnable == true) {
			Date calEnd = m_cal;
			long lTmp = calEnd.getTime();
			m_cal = new java.util.Date();

			PLog.log(getClass().getName(), "InsertRegInfo()" + ", bnResult=[" + bnResult + "]" + 
				", Time=[" + (float) ((m_cal.getTime() - lTmp) / 1000.0) + "] secs");
		}

		return bnResult;
    }
}
