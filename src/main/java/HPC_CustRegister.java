/*
 * Registers a record in the table named by infoName plus "_mast" in one transaction and, when the
 * packed address data allows, adds a linked address_mast row. CustRegister borrows a pooled
 * connection with auto-commit off and calls insertRegInfo. That method checks infoName, takes a
 * new ID, inserts the row and may call insertAddrInfo. Its boolean decides commit or rollback. The
 * helpers share conn, pstmt, sql, custId, returnCode and startTime through fields, so they only
 * work inside a CustRegister call. The result is 1 on success or the first negative code recorded.
 */
import HPM_DBManager.HP_ItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.omg.CORBA.StringHolder;

public class HPC_CustRegister
{
	// ------------------------------------------------------------
	// PRIVATE DATA MEMBERS
	// ------------------------------------------------------------
	private int returnCode = 0;
	/**
	 * Set by insertRegInfo to the generated ID; insertAddrInfo uses it as the owner of the
	 * address, and CustRegister copies it to outCustId only after commit.
	 */
	private String custId = "";
	private String sql = null;
	private Connection conn = null;
	/**
	 * Reused for every statement; each step closes it before reassigning, and the finally block in
	 * CustRegister closes it again, which JDBC treats as a no-op on a closed statement.
	 */
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	/**
	 * Set only while debug logging is on; each timing block logs the seconds since the previous
	 * checkpoint and then moves it, so logged times are per step.
	 */
	private Date startTime = null;
	
	// ------------------------------------------------------------
	// REGRISTER (PUBLIC METHODS)
	// ------------------------------------------------------------
	public int CustRegister( String infoName, String tabType, HP_ItemInfo itemInfo, StringHolder outCustId )
	{
		boolean bnIsConnectionOpen = false;
		boolean bnIsConnectionReset = false;
		
		try
		{
			if( PLog.debugEnable )
			{
				startTime = new Date();
				PLog.log( this.getClass().getName(), "Start..., " + 
					"InfoName=[" + infoName + "], " +
					"TabType=[" + tabType + "], " +
					"NAME=[" + itemInfo.NAME + "], " + 
					"STATUS=[" + itemInfo.STATUS + "], " + 
					"CONTENTS=[" + itemInfo.CONTENTS + "], " + 
					"FILE1=[" + itemInfo.FILE1 + "], " + 
					"FILE2=[" + itemInfo.FILE2 + "], " + 
					"PARAM1=[" + itemInfo.PARAM1 + "], " + 
					"PARAM2=[" + itemInfo.PARAM2 + "], " + 
					"OPERATOR=[" + itemInfo.OPERATOR + "], " + 
					"UPDATED=[" + itemInfo.UPDATED + "], " + 
					"EMAILTO=[" + itemInfo.EMAILTO + "], " + 
					"VAR0=[" + itemInfo.VAR0 + "], " + 
					"VAR1=[" + itemInfo.VAR1 + "], " + 
					"VAR2=[" + itemInfo.VAR2 + "], " + 
					"VAR3=[" + itemInfo.VAR3 + "], " + 
					"VAR4=[" + itemInfo.VAR4 + "], " + 
					"VAR5=[" + itemInfo.VAR5 + "], " + 
					"VAR6=[" + itemInfo.VAR6 + "], " + 
					"VAR7=[" + itemInfo.VAR7 + "], " + 
					"VAR8=[" + itemInfo.VAR8 + "], " + 
					"VAR9=[" + itemInfo.VAR9 + "], " + 
					"TEXT0=[" + itemInfo.TEXT0 + "], " + 
					"TEXT1=[" + itemInfo.TEXT1 + "], " + 
					"INTEGER0=[" + itemInfo.INTEGER0 + "], " + 
					"INTEGER1=[" + itemInfo.INTEGER1 + "], " + 
					"INTEGER2=[" + itemInfo.INTEGER2 + "], " + 
					"INTEGER3=[" + itemInfo.INTEGER3 + "], " + 
					"INTEGER4=[" + itemInfo.INTEGER4 + "], " + 
					"FLOAT0=[" + itemInfo.FLOAT0 + "], " + 
					"FLOAT1=[" + itemInfo.FLOAT1 + "]" );
			}
			
			// Cleared first, so a failed call never hands back an ID.
			outCustId.value = "";
			
			// Open connection
			bnIsConnectionOpen = true;
			// The open flag is raised before the pool call, so the finally block calls
			// closeConnection even when getConnection returns null.
			conn = DBConnectionPool.getConnection( "HAPPY", 5000L );
			if( conn == null )
			{
				// Every assignment is guarded by >= 0, so the first negative code wins; nothing
				// resets returnCode at entry, so a second call on the same instance starts from
				// the earlier value.
				if( returnCode >= 0 ) returnCode = -1004;
				if( PLog.debugEnable )
					PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
				
				return( returnCode );
			}
			
			// With auto-commit off, the main row, the address row and the customer update commit
			// or roll back together.
			conn.setAutoCommit( false );
			
			if( insertRegInfo( infoName, tabType, itemInfo ) )
			{
				conn.commit();
				outCustId.value = custId;
				if( returnCode >= 0 ) returnCode = 1;
			}
			else
			{
				conn.rollback();
				// Example: if insertAddrInfo gets a null address ID it sets -1015; the guard then
				// skips -1034 in insertRegInfo and -1013 here, so the caller gets -1015.
				if( returnCode >= 0 ) returnCode = -1013;
			}
		}
		catch( SQLException ex )
		{
			if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "SQLException" );
			
			try
			{
				conn.rollback();
			}
			catch( Exception ex2 )
			{
				if( PLog.debugEnable ) PLog.log( ex2, this.getClass().getName(), "Rollback Exception" );
				if( returnCode >= 0 ) returnCode = -1014;
			}
			
			// A connection-reset message makes the finally block pass true to closeConnection; a
			// failed rollback above has already set -1014, which the guard keeps over -1002.
			if( ( ( ex.getMessage() != null ) ) && 
				( ex.getMessage().indexOf( "Connection reset by peer" ) != -1 ) )
			{
				bnIsConnectionReset = true;
				if( PLog.debugEnable ) 
					PLog.log( this.getClass().getName(), 
						"Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
			}
			
			if( returnCode >= 0 ) returnCode = -1002;
		}
		catch( Exception ex )
		{
			if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "Exception" );
			
			try
			{
				conn.rollback();
			}
			catch( Exception ex2 )
			{
				if( PLog.debugEnable ) PLog.log( ex2, this.getClass().getName(), "Rollback Exception" );
				if( returnCode >= 0 ) returnCode = -1014;
			}
			
			if( returnCode >= 0 ) returnCode = -1001;
		}
		finally
		{
			try
			{
				if( pstmt != null ) pstmt.close();
				
				if( bnIsConnectionOpen )
				{
					DBConnectionPool.closeConnection( "HAPPY", conn, bnIsConnectionReset );
				}
			}
			catch( Exception ex )
			{
				if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "Garbage collection" );
				// Because a successful call holds 1 here, a cleanup failure after commit still
				// turns the result into -1003.
				if( returnCode >= 0 ) returnCode = -1003;
			}
		}
		
		if( PLog.debugEnable )
		{
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log( this.getClass().getName(), "Transaction completed..., Time=[" + 
				( float ) ( ( startTime.getTime() - lStartTime ) / 1000.0 ) + "] secs" );
			PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
		}
		
		return( returnCode );
	}
	
	// 회원 등록 메소드
	private boolean insertRegInfo( String infoName, String tabType, HP_ItemInfo itemInfo ) throws SQLException
	{
		boolean bnResult = false;
		int iRet = 0;
		String updated = "";
		
		// infoName is joined into table names, which cannot be bound as parameters, so it must
		// pass isValidIdentifier; on failure returnCode is untouched and CustRegister reports
		// -1013.
		if( !isValidIdentifier( infoName ) )
		{
			if( PLog.debugEnable ) PLog.log( this.getClass().getName(), "insertRegInfo(), invalid InfoName=[" + infoName + "]" );
			return( false );
		}
		
		// 고유 번호 생성
		try
		{
			// A null ID sets -1015 and an exception sets -1016; either way bnResult stays false
			// and nothing is inserted.
			custId = PUtil.GetVarUniqueID( infoName + "_seq", 7, infoName + "_mast", "ID", conn );
			if( PLog.debugEnable ) PLog.log( this.getClass().getName(), "insertRegInfo(), ID=[" + custId + "]" );
			if( custId == null )
			{
				if( returnCode >= 0 ) returnCode = -1015;
			}
			else
			{
				bnResult = true;
			}
		}
		catch( Exception ex )
		{
			if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "Exception" );
			if( returnCode >= 0 ) returnCode = -1016;
		}
		
		if( bnResult )
		{
			bnResult = false;
			
			// The updated column gets the current local time, not itemInfo.UPDATED, which carries
			// address data instead.
			updated = PUtil.getLocalTime();
			
			// Set insert data
			if( "B".equalsIgnoreCase( tabType ) )
			{
				// Tab type B, in any case, inserts 30 columns; any other value, null included,
				// inserts the first 11.
				sql = " insert into " + infoName + "_mast \n" + 
					  " (id, status, name, contents, file1, file2, \n" + 
					  "  param1, param2, operator, updated, emailto, \n" + 
					  "  var0, var1, var2, var3, var4, var5, var6, var7, \n" + 
					  "  var8, var9, text0, text1, integer0, integer1, \n" + 
					  "  integer2, integer3, integer4, float0, float1) \n" + 
					  " values \n" + 
					  " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n" + 
					  "   ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n" + 
					  "   ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) \n";
			}
			else
			{
				sql = " insert into " + infoName + "_mast \n" + 
					  " (id, status, name, contents, \n" + 
					  "  file1, file2, param1, param2, \n" + 
					  "  operator, updated, emailto) \n" + 
					  " values \n" + 
					  " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) \n";
			}
			
			pstmt = conn.prepareStatement( sql );
			// colIndex counts from 1 in column-list order: 11 shared columns, then 19 more for
			// type B, reaching 30.
			int colIndex = 0;
			
			// Set data values for all cases
			pstmt.setString( ++colIndex, custId );
			pstmt.setString( ++colIndex, itemInfo.STATUS );
			pstmt.setString( ++colIndex, itemInfo.NAME );
			pstmt.setString( ++colIndex, itemInfo.CONTENTS );
			pstmt.setString( ++colIndex, itemInfo.FILE1 );
			pstmt.setString( ++colIndex, itemInfo.FILE2 );
			pstmt.setString( ++colIndex, itemInfo.PARAM1 );
			pstmt.setString( ++colIndex, itemInfo.PARAM2 );
			pstmt.setString( ++colIndex, itemInfo.OPERATOR );
			pstmt.setString( ++colIndex, updated );
			pstmt.setString( ++colIndex, itemInfo.EMAILTO );
		
			// Set additional data values for tab type "B" only
			if( "B".equalsIgnoreCase( tabType ) )
			{
				pstmt.setString( ++colIndex, itemInfo.VAR0 );
				pstmt.setString( ++colIndex, itemInfo.VAR1 );
				pstmt.setString( ++colIndex, itemInfo.VAR2 );
				pstmt.setString( ++colIndex, itemInfo.VAR3 );
				pstmt.setString( ++colIndex, itemInfo.VAR4 );
				pstmt.setString( ++colIndex, itemInfo.VAR5 );
				pstmt.setString( ++colIndex, itemInfo.VAR6 );
				pstmt.setString( ++colIndex, itemInfo.VAR7 );
				pstmt.setString( ++colIndex, itemInfo.VAR8 );
				pstmt.setString( ++colIndex, itemInfo.VAR9 );
				
				pstmt.setString( ++colIndex, itemInfo.TEXT0 );
				pstmt.setString( ++colIndex, itemInfo.TEXT1 );
				
				pstmt.setString( ++colIndex, itemInfo.INTEGER0 );
				pstmt.setString( ++colIndex, itemInfo.INTEGER1 );
				pstmt.setString( ++colIndex, itemInfo.INTEGER2 );
				pstmt.setString( ++colIndex, itemInfo.INTEGER3 );
				pstmt.setString( ++colIndex, itemInfo.INTEGER4 );
				pstmt.setString( ++colIndex, itemInfo.FLOAT0 );
				pstmt.setString( ++colIndex, itemInfo.FLOAT1 );
			}
			
			iRet = pstmt.executeUpdate();
			// Only exactly one inserted row counts as success; otherwise bnResult stays false and
			// CustRegister rolls back.
			if( iRet == 1 )
			{
				if( pstmt != null ) pstmt.close();
				
				// Insert default address information (packed in UPDATED, separated by "|")
				String[] arrAddr = PUtil.ExtractItem( itemInfo.UPDATED, "|" );
				if( ( arrAddr.length > 4 ) &&
					( arrAddr[0] != null ) && ( !"".equals( arrAddr[0] ) ) &&
					( arrAddr[1] != null ) && ( !"".equals( arrAddr[1] ) ) && 
					( arrAddr[2] != null ) && ( !"".equals( arrAddr[2] ) ) )
				{
					
					if( !insertAddrInfo( itemInfo.NAME, arrAddr, itemInfo.OPERATOR ) )
					{
						if( returnCode >= 0 ) returnCode = -1034;
						return( false );
					}
				}
				
				bnResult = true;
			}
			
			if( pstmt != null ) pstmt.close();
			
			if( PLog.debugEnable )
				PLog.log( this.getClass().getName(), "insertRegInfo(), Insert ITEM, bnResult=[" + bnResult + "]" );
		}
		
		if( PLog.debugEnable )
		{
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log( this.getClass().getName(), "insertRegInfo(), bnResult=[" + bnResult + "], " + 
								  "Time=[" + ( float ) ( ( startTime.getTime() - lStartTime ) / 1000.0 ) + "] secs" );
		}
		
		return( bnResult );
	}
	
	private static boolean isValidIdentifier( String name )
	{
		// Accepts only letters, digits and underscores, where Character.isLetterOrDigit also
		// passes non-ASCII letters; null or empty fails. Example: cust_01 passes, cust-01 fails.
		if( name == null || name.length() == 0 ) return( false );
		for( int i = 0; i < name.length(); i++ )
		{
			char c = name.charAt( i );
			if( !Character.isLetterOrDigit( c ) && c != '_' ) return( false );
		}
		return( true );
	}
	
	//  Address Insert 하기
	private boolean insertAddrInfo( String name, String[] strArray, String operator ) throws SQLException
	{
		String sAddrID = null;
		int iRet = 0;
		
		try
		{
			// A null address ID returns false with -1015 and an exception with -1016, before
			// anything is inserted.
			sAddrID = PUtil.GetVarUniqueID( "address_seq", 7, "address_mast", "ID", conn );
			if( PLog.debugEnable ) PLog.log( this.getClass().getName(), 
				"insertAddrInfo(), sAddrID=[" + sAddrID + "]" );
			if( sAddrID == null )
			{
				if( returnCode >= 0 ) returnCode = -1015;
				return( false );
			}
		}
		catch( Exception ex )
		{
			if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "Exception" );
			if( returnCode >= 0 ) returnCode = -1016;
			return( false );
		}
			
		// The address row gets status 2, param1 set to custId and param2 BUSINESS; the name goes
		// to name and var0, and the five parts go to var8, var9, text0, text1 and integer0.
		sql = " insert into address_mast \n" +
			  " (id, status, name, param1, param2, operator, updated, \n" +
			  "  var0, var8, var9, text0, text1, integer0) \n" +
			  " values \n" +
			  " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n" + 
			  "   ?, ?, ? ) \n";
		pstmt = conn.prepareStatement( sql );
		pstmt.setString( 1, sAddrID );
		pstmt.setString( 2, "2" );
		pstmt.setString( 3, name );
		pstmt.setString( 4, custId );
		pstmt.setString( 5, "BUSINESS" );
		pstmt.setString( 6, operator );
		pstmt.setString( 7, PUtil.getLocalTime() );
		
		pstmt.setString( 8, name );
		pstmt.setString( 9, strArray[0] );
		pstmt.setString( 10, strArray[1] );
		pstmt.setString( 11, strArray[2] );
		pstmt.setString( 12, strArray[3] );
		pstmt.setString( 13, strArray[4] );
		
		// Row counts from this insert and the update below are only logged; the method returns
		// true once both statements run without throwing.
		iRet = pstmt.executeUpdate();

		if( pstmt != null ) pstmt.close();

		if( PLog.debugEnable )
			PLog.log( this.getClass().getName(),
				"insertAddrInfo(), Insert address, sAddrID=[" + sAddrID + "], CustId=[" + custId + "], iRet=[" + iRet + "]" );
		
		// Writes the new address ID into both var0 and var1 of the customer_mast row with id
		// custId; this table name does not depend on infoName.
		sql = " update customer_mast \n" + 
			  " set var0 = ?, \n" + 
			  "     var1 = ? \n" + 
			  " where id = ? \n";
		pstmt = conn.prepareStatement( sql );
		pstmt.setString( 1, sAddrID );
		pstmt.setString( 2, sAddrID );
		pstmt.setString( 3, custId );
		
		iRet = pstmt.executeUpdate();
		
		if( pstmt != null ) pstmt.close();
		
		if( PLog.debugEnable )
			PLog.log( this.getClass().getName(),
				"insertAddrInfo(), update customer billing and shipping address, ID=[" + custId + "], sAddrID=[" + sAddrID + "], iRet=[" + iRet + "]" );
		
		if( PLog.debugEnable )
		{
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log( this.getClass().getName(), "insertAddrInfo(), " + 
				"Time=[" + ( float ) ( ( startTime.getTime() - lStartTime ) / 1000.0 ) + "] secs" );
		}
		
		return( true );
	}	
}
