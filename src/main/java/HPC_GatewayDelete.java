/*
 * Deletes the gateway row with a given ID in one transaction. GatewayDelete borrows a pooled
 * connection with auto-commit off and calls IsIDExist to count matches. When there are matches it
 * calls DeleteRegInfo, and commits only if that reports success. The helpers share conn, pstmt,
 * rs, sql, returnCode and startTime through fields, so IsIDExist, though public, needs the
 * connection GatewayDelete opened. The result is 1 on success or the first negative code recorded.
 */
import HPM_DBManager.HP_Gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GatewayDelete
{
	// ------------------------------------------------------------
	// PRIVATE DATA MEMBERS
	// ------------------------------------------------------------
	private int returnCode = 0;
	private String sql = null;
	private Connection conn = null;
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	private Date startTime = null;
	
	// ------------------------------------------------------------
	// DELETE (PUBLIC METHODS)
	// ------------------------------------------------------------
	public int GatewayDelete( HP_Gateway inputId )
	{
		boolean bnIsConnectionOpen = false;
		boolean bnIsConnectionReset = false;
		
		try
		{
			if( PLog.debugEnable )
			{
				startTime = new Date();
				PLog.log( this.getClass().getName(), "Start..., " + 
					"ID=[" + inputId.ID + "], NAME=[" + inputId.NAME + "]" );
			}
			
			// Open connection
			bnIsConnectionOpen = true;
			// The open flag is set before asking the pool, so the finally block calls
			// closeConnection even when getConnection yields null and -1004 is returned.
			conn = DBConnectionPool.getConnection( "HAPPY", 5000L );
			if( conn == null )
			{
				if( returnCode >= 0 ) returnCode = -1004;
				if( PLog.debugEnable )
					PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
				
				return( returnCode );
			}
			
			conn.setAutoCommit( false );
			
			if( IsIDExist( inputId ) )
			{
				if( DeleteRegInfo( inputId ) )
				{
					conn.commit();
					if( returnCode >= 0 ) returnCode = 1;
				}
				else
				{
					conn.rollback();
					// Example: if two rows share the ID, the count passes but the delete affects 2
					// rows, DeleteRegInfo returns false, and the rollback restores both with
					// -1029.
					if( returnCode >= 0 ) returnCode = -1029;
				}
			}
			else
			{
				// IsIDExist has already set -1012 here; this return still runs the finally block
				// but skips the timing log below.
				return( returnCode );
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
			
			if( ( ( ex.getMessage() != null ) ) && 
				( ex.getMessage().indexOf( "Connection reset by peer" ) != -1 ) )
			{
				bnIsConnectionReset = true;
				if( PLog.debugEnable ) 
					PLog.log( this.getClass().getName(), 
						"Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
			}
			
			// SQL failures give -1002 unless a failed rollback already set -1014; a
			// connection-reset message makes the finally block pass true to closeConnection.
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
				if( rs != null ) rs.close();
				if( pstmt != null ) pstmt.close();
					
				if( bnIsConnectionOpen )
				{
					DBConnectionPool.closeConnection( "HAPPY", conn, bnIsConnectionReset );
				}
			}
			catch( Exception ex )
			{
				if( PLog.debugEnable ) PLog.log( ex, this.getClass().getName(), "Garbage collection" );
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
	
	// ID 존재 여부 확인
	public boolean IsIDExist( HP_Gateway inputId ) throws SQLException
	{
		boolean bnResult = true;
		int iRet = 0;
		
		// Count gateway rows with the given id
		sql = " select count(*) \n" + 
			  " from gateway \n" + 
			  " where id = ? \n";

		pstmt = conn.prepareStatement( sql );
		pstmt.setString( 1, inputId.ID );
		
		// count(*) yields one row, so iRet holds the number of matches; the zero default covers
		// only an empty result set.
		rs = pstmt.executeQuery();
		iRet = 0;
		
		if( rs.next() ) 
			iRet = rs.getInt( 1 );
		
		if( pstmt != null ) pstmt.close();
		if( rs != null ) rs.close();
		
		if( iRet == 0 )
		{
			if( returnCode >= 0 ) returnCode = -1012;
			bnResult = false;
		}
		
		if( PLog.debugEnable )
		{
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log( this.getClass().getName(), "IsIDExist(), " + 
				"bnResult=[" + bnResult + "], Time=[" + 
				( float ) ( ( startTime.getTime() - lStartTime ) / 1000.0 ) + "] secs" );
		}
		
		return( bnResult );
	}
	
	// 게이트웨이 정보 삭제 메소드 
	private boolean DeleteRegInfo( HP_Gateway inputId ) throws SQLException
	{
		boolean bnResult = false;
		int iRet = 0;
		
		sql = " delete from gateway \n" + 
			  " where id = ? \n";
		pstmt = conn.prepareStatement( sql );
		pstmt.setString( 1, inputId.ID );
		
		iRet = pstmt.executeUpdate();
		
		// Only exactly one deleted row counts as success; zero or several makes GatewayDelete roll
		// back.
		if( iRet == 1 )
			bnResult = true;
		
		if( pstmt != null ) pstmt.close();
		
		if( PLog.debugEnable )
		{
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log( this.getClass().getName(), "DeleteRegInfo(), " + 
				"bnResult=[" + bnResult + "], Time=[" + 
				( float ) ( ( startTime.getTime() - lStartTime ) / 1000.0 ) + "] secs" );
		}
		
		return( bnResult );
	}
}
