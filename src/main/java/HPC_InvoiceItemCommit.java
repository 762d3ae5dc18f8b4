/*
 * Commits one invoice's item rows in a single transaction. It reads the invoice's rows from the
 * strInfoName "_mast" table, left-joined to invitems_mast. For each row with a linked inventory
 * item, it copies that item to invitems_hist and subtracts the row's quantity from it. Every row
 * that is kept is then copied to its "_hist" table and set to status 4, and finally the
 * invoice_mast row is set to status 4. InvoiceItemCommit opens the pooled connection, turns off
 * auto-commit, calls commitItems, and then commits or rolls back. The two methods share the
 * connection, main statement, result set, sql_text, startTime and returnCode through instance
 * fields.
 */
import HPM_DBManager.HP_ItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_InvoiceItemCommit {
	
	//-- Declare
	private int				returnCode			= 0;
	
	/**
	 * The same buffer is reused for the text of every statement so it can be logged before it is
	 * prepared.
	 */
	private String			sql_text			= null;
	private Connection		con					= null;
	/**
	 * The main select's statement and result set are kept in fields so the finally block of
	 * InvoiceItemCommit can close them even when commitItems throws.
	 */
	private PreparedStatement psmt				= null;
	private ResultSet		rs					= null;
	/**
	 * Set only when debug logging is on; both methods measure elapsed time from it and then
	 * overwrite it.
	 */
	private Date			startTime			= null;
	
	public HPC_InvoiceItemCommit() {
	}
	
	/**
	 * Returns 1 on commit. Otherwise it returns -1004 when no connection is obtained, -1030 when
	 * commitItems fails, -1002 for a SQLException, -1001 for any other exception, -1014 when a
	 * rollback fails, and -1003 when cleanup fails.
	 */
	public int InvoiceItemCommit(
			 String strInfoName, String strTabType, String strName, String strItemId, String strStatusUpdater
	) {
		boolean	bnDb_Conn		= false;
		boolean	bnIsConnRst		= false;
		
		try {
			if ( PLog.debugEnable ) {
				startTime = new Date();
				PLog.log ( this.getClass().getName (), "Start..."
 								+ ", InfoName=[" + strInfoName + "]"
 								+ ", TabType=[" + strTabType + "]"
 								+ ", InvoiceItemKey=[" + strName + "]"
 								+ ", ItemID=[" + strItemId + "]"
 								+ ", Operator=[" + strStatusUpdater + "]"
				);
			}
			
			// Set before the pool call, so the finally block passes the connection back through
			// closeConnection on every later path, including the null-connection return.
			bnDb_Conn	= true;
			con			= DBConnectionPool.getConnection( "HAPPY", 5000L );
			if ( con == null ) {
				if ( returnCode >= 0 ) {
					returnCode	= -1004;
				}
				if ( PLog.debugEnable ) PLog.log ( this.getClass().getName (), "ReturnValue=[" + returnCode + "]" );
				return returnCode;
			}
			
			//	--TRANSACTION
			con.setAutoCommit (false);
			
			// commitItems returns false only from its catch block, which has already set -1030, so
			// the guarded -1033 assignment leaves -1030 in place.
			boolean bnCommit = commitItems ( strInfoName, strTabType, strName, strItemId, strStatusUpdater );
			if ( bnCommit ) {
				con.commit ();
				if ( returnCode >= 0 ) returnCode = 1;
			} else {
				con.rollback ();
				if ( returnCode >= 0 ) returnCode = -1033;
			}
		} catch ( SQLException e ) {
			if ( PLog.debugEnable ) {
				PLog.log ( e, this.getClass().getName (), "SQLException" );
			}
			// If the rollback itself fails, -1014 is kept, because the later -1002 assignment is
			// guarded by the sign check.
			try {
				con.rollback ();
			} catch ( Exception ce ) {
				if ( PLog.debugEnable ) {
					PLog.log ( ce, this.getClass().getName (), "Rollback Exception" );
				}
				if ( returnCode >= 0 ) returnCode = -1014;
			}
			// A reset connection is flagged so that closeConnection receives true as its third
			// argument.
			if ( e.getMessage() != null && e.getMessage().indexOf ( "Connection reset by peer" ) != -1 ) {
				bnIsConnRst = true;
				if ( PLog.debugEnable ) PLog.log ( this.getClass().getName (), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnRst + "]" );
			}
			if ( returnCode >= 0 ) returnCode = -1002;
		} catch ( Exception e ) { 
			if ( PLog.debugEnable ) {
				PLog.log ( e, this.getClass().getName (), "Exception" );
			}
			try {
				con.rollback ();
			} catch ( Exception ce ) {
				if ( PLog.debugEnable ) {
					PLog.log ( ce, this.getClass().getName (), "Rollback Exception" );
				}
				if ( returnCode >= 0 ) returnCode = -1014;
			}
			if ( returnCode >= 0 ) returnCode = -1001;
		} finally {
			// The statement and result set may already be closed by commitItems; closing a closed
			// JDBC object has no effect.
			try {
				if ( rs != null  ) rs.close();
				if ( psmt != null )	psmt.close();
				
				if ( bnDb_Conn ) {
					DBConnectionPool.closeConnection ( "HAPPY", con, bnIsConnRst );
				}
			} catch ( Exception ce ) {
				if ( PLog.debugEnable ) {
					PLog.log ( ce, this.getClass().getName (), "Garbage collection" );
				}
				if ( returnCode >= 0 ) returnCode = -1003;
			}
		}
		
		// When debug logging is on, commitItems has already reset startTime to its own finish
		// time, so this figure covers only the commit or rollback and the cleanup.
		if ( PLog.debugEnable ) {
			long lStartTime = startTime.getTime();
			startTime = new Date();
			long lRunTime = startTime.getTime() - lStartTime;
			PLog.log ( this.getClass().getName(), "Transaction completed..., Time=[" + ( float ) ( lRunTime / 1000.0 ) + "] secs" );
			PLog.log ( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
		}
		return returnCode;
	}
	
	/**
	 * Returns true only if every statement succeeds. Any exception makes it set -1030 and return
	 * false, and the caller then rolls back all the changes made so far.
	 */
	private boolean commitItems(
			  String strInfoName, String strTabType, String strName, String strItemId, String strStatusUpdater
	) {
		boolean			bnResult			= false;
		HP_ItemInfo		rEachItem			= null;
		PreparedStatement psmt2				= null;
		
		try {
			int iCnt = 0;
			// "status+0 > ?" makes the comparison numeric. With the binds below, rows with status
			// 2 or 3 pass, status 0 or 1 is excluded, and status 4 (already committed) is
			// excluded. The left join yields a null invitemid when no invitems_mast row matches
			// param1.
			sql_text =
							" select \n" +
							"   a.*, \n" +
							"   b.id invitemid \n" +
							" from " + PUtil.quoteName( strInfoName + "_mast" ) + " a left join invitems_mast b on a.param1 = b.param2 \n" +
							" where a.name = ? \n" +
							" and a.status+0 > ? \n" +
							" and a.status != ? \n" +
							" order by a.param1 \n"
			;
			if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
			psmt = con.prepareStatement( sql_text );
			
			psmt.setString	( 1, strName );
			psmt.setInt		( 2, Integer.valueOf("1") );
			psmt.setString	( 3, "4" );						// 이미 commited 상태일 경우 재수행하지 않는다.
			rs = psmt.executeQuery();
			for ( ; rs.next (); ) {
				rEachItem = new HP_ItemInfo ();
				rEachItem.ID = rs.getString ("ID");
				if ( rs.wasNull () ) rEachItem.ID = "";
				rEachItem.STATUS = rs.getString ("STATUS");
				if ( rs.wasNull () ) rEachItem.STATUS = "";
				rEachItem.NAME = rs.getString ("NAME");
				if ( rs.wasNull () ) rEachItem.NAME = "";
				rEachItem.CONTENTS = rs.getString ("CONTENTS");
				if ( rs.wasNull () ) rEachItem.CONTENTS = "";
				rEachItem.FILE1 = rs.getString ("FILE1");
				if ( rs.wasNull () ) rEachItem.FILE1 = "";
				rEachItem.FILE2 = rs.getString ("FILE2");
				if ( rs.wasNull () ) rEachItem.FILE2 = "";
				rEachItem.PARAM1 = rs.getString ("PARAM1");
				if ( rs.wasNull () ) rEachItem.PARAM1 = "";
				rEachItem.PARAM2 = rs.getString ("PARAM2");
				if ( rs.wasNull () ) rEachItem.PARAM2 = "";
				rEachItem.OPERATOR = rs.getString ("OPERATOR");
				if ( rs.wasNull () ) rEachItem.OPERATOR = "";
				rEachItem.UPDATED = rs.getString ("UPDATED");
				if ( rs.wasNull () ) rEachItem.UPDATED = "";
				rEachItem.EMAILTO = rs.getString ("EMAILTO");
				if ( rs.wasNull () ) rEachItem.EMAILTO = "";
											
				// VAR0 to FLOAT1 are read only for tab type "B", in any case. For other tab types
				// they keep HP_ItemInfo's defaults, including VAR4, which is later bound as the
				// quantity to subtract.
				if( "B".equalsIgnoreCase( strTabType ) ) {
					rEachItem.VAR0 = rs.getString ("VAR0");
					if ( rs.wasNull () ) rEachItem.VAR0 = "";
					rEachItem.VAR1 = rs.getString ("VAR1");
					if ( rs.wasNull () ) rEachItem.VAR1 = "";
					rEachItem.VAR2 = rs.getString ("VAR2");
					if ( rs.wasNull () ) rEachItem.VAR2 = "";
					rEachItem.VAR3 = rs.getString ("VAR3");
					if ( rs.wasNull () ) rEachItem.VAR3 = "";
					rEachItem.VAR4 = rs.getString ("VAR4");
					if ( rs.wasNull () ) rEachItem.VAR4 = "";
					rEachItem.VAR5 = rs.getString ("VAR5");
					if ( rs.wasNull () ) rEachItem.VAR5 = "";
					rEachItem.VAR6 = rs.getString ("VAR6");
					if ( rs.wasNull () ) rEachItem.VAR6 = "";
					rEachItem.VAR7 = rs.getString ("VAR7");
					if ( rs.wasNull () ) rEachItem.VAR7 = "";
					rEachItem.VAR8 = rs.getString ("VAR8");
					if ( rs.wasNull () ) rEachItem.VAR8 = "";
					rEachItem.VAR9 = rs.getString ("VAR9");
					if ( rs.wasNull () ) rEachItem.VAR9 = "";
					
					rEachItem.TEXT0 = rs.getString ("TEXT0");
					if ( rs.wasNull () ) rEachItem.TEXT0 = "";
					rEachItem.TEXT1 = rs.getString ("TEXT1");
					if ( rs.wasNull () ) rEachItem.TEXT1 = "";
					
					rEachItem.INTEGER0 = rs.getString ("INTEGER0");
					if ( rs.wasNull () ) rEachItem.INTEGER0 = "";
					rEachItem.INTEGER1 = rs.getString ("INTEGER1");
					if ( rs.wasNull () ) rEachItem.INTEGER1 = "";
					rEachItem.INTEGER2 = rs.getString ("INTEGER2");
					if ( rs.wasNull () ) rEachItem.INTEGER2 = "";
					rEachItem.INTEGER3 = rs.getString ("INTEGER3");
					if ( rs.wasNull () ) rEachItem.INTEGER3 = "";
					rEachItem.INTEGER4 = rs.getString ("INTEGER4");
					if ( rs.wasNull () ) rEachItem.INTEGER4 = "";
					
					rEachItem.FLOAT0 = rs.getString ("FLOAT0");
					if ( rs.wasNull () ) rEachItem.FLOAT0 = "";
					rEachItem.FLOAT1 = rs.getString ("FLOAT1");
					if ( rs.wasNull () ) rEachItem.FLOAT1 = "";
				}
				
				String sInvItemID = rs.getString ("INVITEMID");
				if ( rs.wasNull () ) sInvItemID = "";
				// A PARAM1 of "0000000" replaces the join result. Such rows skip the inventory
				// backup and update but are still backed up and committed below.
				if ( "0000000".equals ( rEachItem.PARAM1 ) ) 	sInvItemID = rEachItem.PARAM1;
				
				iCnt++;
				if ( PLog.debugEnable ) {
					PLog.log ( this.getClass().getName(), "commitInvoiceItem(), Read"
 								+ ", iCnt=" + iCnt
 								+ ", ID=[" + rEachItem.ID + "]"
 								+ ", ITEMID=[" + rEachItem.PARAM1 + "]"
 								+ ", STATUS=[" + rEachItem.STATUS + "]"
 								+ ", COUNT=[" + rEachItem.VAR4 + "]"
 								+ ", sInvItemID=[" + sInvItemID + "]"
					);
				}
				// Rows with no matching inventory item are neither backed up nor set to status 4,
				// so the select picks them up again on a later run.
				if ( "".equals ( sInvItemID )) {
					if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), sInvItemID is empty, ID=" + rEachItem.ID );
					continue;
				}

				// INVITEMS_MAST BACKUP
				if ( !"0000000".equals ( sInvItemID ) ) {
					// The item is copied to history before it is updated, so invitems_hist holds
					// the values from before the subtraction. "select *" requires both tables to
					// have the same column layout.
					sql_text = 
							" insert into invitems_hist \n" +
							" select * from invitems_mast \n" +
							" where id = ? \n"
					;
					if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
					psmt2 = con.prepareStatement( sql_text );
					
					psmt2.setString	( 1, sInvItemID );	
					psmt2.executeUpdate ();
					// Each statement is closed before psmt2 is reused for the next one.
					if ( psmt2 != null ) psmt2.close();
					if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), insert into invitems_hist completed, sInvItemID=" + sInvItemID );
					
					// INVITEMS_MAST UPDATE
						sql_text = 
								" update invitems_mast \n" +
								" set integer0 = integer0 - ?, \n" +
								"     var9 = ?, \n" +
								"     status = ?, \n" +
								"     operator = ?, \n" +
								"     updated = ? \n" +
								" where id = ? \n"
						;
						
					if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
					psmt2 = con.prepareStatement( sql_text );
					
					// Example: integer0 10 and VAR4 "3" leave integer0 at 7. var9 records the
					// source as "INVOICE|" followed by the invoice id, and the status becomes 3.
					psmt2.setString	( 1, rEachItem.VAR4 );
					psmt2.setString	( 2, "INVOICE|" + strItemId );
					psmt2.setString	( 3, "3" );
					psmt2.setString	( 4, strStatusUpdater );
					psmt2.setString	( 5, PUtil.getLocalTime () );
					psmt2.setString	( 6, sInvItemID );	
					psmt2.executeUpdate ();
					if ( psmt2 != null ) psmt2.close();
					if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), update invitems_mast completed, sInvItemID=" + sInvItemID );
				}
				
				// INHIST BACKUP
				sql_text = 
						" insert into " + PUtil.quoteName( strInfoName + "_hist" ) + " \n" +
						" select * from " + PUtil.quoteName( strInfoName + "_mast" ) + " \n" +
						" where id = ? \n"
				;
				if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
				psmt2 = con.prepareStatement( sql_text );
				
				psmt2.setString	( 1, rEachItem.ID );	
				psmt2.executeUpdate ();
				if ( psmt2 != null ) psmt2.close();
				if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), insert into " + strInfoName + "_hist completed, ID=" + rEachItem.ID );
				
				// MAST STATUS UPDATE
					sql_text = 
							" update " + PUtil.quoteName( strInfoName + "_mast" ) + " \n" +
							" set status = ?, \n" +
							"     operator = ?, \n" +
							"     updated = ? \n" +
							" where id = ? \n"
					;
					
				if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
				psmt2 = con.prepareStatement( sql_text );
				
				// Status "4" is the value excluded by the select's third bind, so this row is not
				// processed again on a rerun.
				psmt2.setString	( 1, "4" );											// 4:COMMITTED
				psmt2.setString	( 2, strStatusUpdater );
				psmt2.setString	( 3, PUtil.getLocalTime () );
				psmt2.setString	( 4, rEachItem.ID );	
				psmt2.executeUpdate ();
				if ( psmt2 != null ) psmt2.close();
				if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), update invtransitems_mast completed, ID=" + rEachItem.ID );
			}
			
			// DB INVOICE_MAST STATUS UPDATE
			sql_text = 
					" update invoice_mast \n" +
					" set status = ?, \n" +
					"     operator = ?, \n" +
					"     updated = ? \n" +
					" where id = ? \n"
			;
			
			if ( PLog.systemEnable ) PLog.log ( this.getClass().getName (), "sqltext=[\n" + sql_text + "]" );
			psmt2 = con.prepareStatement( sql_text );
			
			psmt2.setString	( 1, "4" );													// 4:Committed
			psmt2.setString	( 2, strStatusUpdater );
			psmt2.setString	( 3, PUtil.getLocalTime () );
			psmt2.setString	( 4, strItemId );	
			psmt2.executeUpdate ();
			if ( psmt2 != null ) psmt2.close();
			if ( PLog.debugEnable ) PLog.log ( this.getClass().getName(), "commitInvoiceItem(), update invoice_mast ItemID to committed completed, ID=" + strItemId );
			
			// The main select's resources are closed here on success; the finally block in
			// InvoiceItemCommit closes them again in either case.
			if ( rs != null  ) rs.close();
			if ( psmt != null )	psmt.close();
			
			bnResult = true;
		} catch ( Exception e ) {
			if ( PLog.debugEnable ) {
				PLog.log ( e, this.getClass().getName (), "Exception" );
			}
			if ( returnCode >= 0 ) returnCode = -1030;
			bnResult = false;
		}
		
		// Measured from the start time set in InvoiceItemCommit; overwriting it here moves the
		// caller's later timing to this point.
		if ( PLog.debugEnable ) {
			long lStartTime		= startTime.getTime ();
			startTime			= new Date ();
			long lRunTime		= startTime.getTime () - lStartTime;
			
			PLog.log ( this.getClass().getName(), "commitInvoiceItem()"
 								+ ", bnResult=[" + bnResult + "]"
 								+ ", Time=[" + ( float ) ( lRunTime / 1000.0 ) + "] secs"
			);
		}
		return bnResult;
	}
}
