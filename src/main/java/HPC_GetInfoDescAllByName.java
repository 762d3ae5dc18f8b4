/*
 * Looks up a single info_type record by name, joined with the operator's first and last name from
 * users, and fills a caller-supplied holder. GetInfoDescAllByName resets the holder with InitData
 * and gets a pooled connection. It has MakePreparedStatement build the query on the shared conn
 * and pstmt fields and lets MakeData copy the first row into the holder's object. It returns 1 for
 * exactly one match, -1026 for none and -1025 when a second row exists; other negative codes cover
 * connection, SQL, cleanup and general failures.
 */
import HPM_DBManager.HP_InfoDesc;
import HPM_DBManager.HP_InfoDescHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class HPC_GetInfoDescAllByName {

	private int nReturnValue = 0;
	private String strSQLText = "";
	private Connection conn = null;
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	private java.util.Date bgTime = null;
	
	public int GetInfoDescAllByName( String strName, HP_InfoDescHolder objHolder )
	{
		int nRet2 = 0;
		
		boolean bnIsConnectionReset = false;
		
		try
		{
			if(PLog.debugEnable)
			{
				bgTime = new java.util.Date();
				PLog.log(this.getClass().getName(), "Start..." +
					", InfoName=[" + strName + "]");
			}
			
			// Initialize ...
			objHolder.value = InitData();
			
			HP_InfoDesc obj = new HP_InfoDesc();
			obj = null;
			
			nRet2 = 1;
			
			// Make connection ...
			conn = DBConnectionPool.getConnection( "HAPPY", 5000 );
			if( conn == null )
			{
				if( nReturnValue >= 0 )
					nReturnValue = -1004;	// DB 커넥션 에러
				
				if(PLog.debugEnable)
					PLog.log(this.getClass().getName(), "ReturnValue=[" + nReturnValue + "]");
				
				return nReturnValue;
			}
			
			// Make Statement Object ...
			MakePreparedStatement(strName);

			rs = pstmt.executeQuery();
			
			if( rs.next() )
			{
				// Make values to return ...
				obj = MakeData( rs, objHolder.value );
				
				if( obj == null )
				{
					nReturnValue = -1005;	// result error
				}
				else
				{
					objHolder.value = obj;
					
					// check uniquity ..
					if( rs.next() )
						nReturnValue = -1025;	// multiple records found
					else
						nReturnValue = 1;
				}
			}
			else
				nReturnValue = -1026;	// record not found
		}
		catch ( SQLException e )
		{
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "SQLException");
			
			if( e.getMessage() != null )
			{
				if( e.getMessage().indexOf( "Connection reset by peer" ) != -1 )
				{
					bnIsConnectionReset = true;
					
					if(PLog.debugEnable)
						PLog.log(this.getClass().getName(), "Connection reset by peer" +
								", bnIsConnectionReset=[" + bnIsConnectionReset + "]");
				}
			}
			if( nReturnValue >= 0 )
				nReturnValue = -1002;	// SQL error
		}
		catch ( Exception e )
		{
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "Exception");
			
			if( nReturnValue >= 0 )
				nReturnValue = -1001;	// general error
		}
		finally {
			try {
				if(rs != null)
					rs.close();
				if(pstmt != null)
					pstmt.close();
				
				if( nRet2 != 0 )
				{
					DBConnectionPool.closeConnection( "HAPPY", conn, bnIsConnectionReset );
				}
			} catch (Exception e2) {
				if(PLog.debugEnable)
					PLog.log(e2, this.getClass().getName(), "Garbage collection");
				
				if( nReturnValue >= 0 )
					nReturnValue = -1003;	// cleanup error
			}
		}
		
		if(PLog.debugEnable)
		{
			long nTime = bgTime.getTime();
			bgTime = new java.util.Date();
			PLog.log(this.getClass().getName(), "Transaction completed..." +
				", Time=[" + (float) ((bgTime.getTime() - nTime ) / 1000.0 ) + "] secs");
			
			PLog.log(this.getClass().getName(), "ReturnValue=[" + nReturnValue + "]");
		}
		
		return nReturnValue;
	}
	
	@SneakyThrows
	public void MakePreparedStatement(String strName)
	{
		// concat with ifnull turns a missing user or a missing name part into empty text, so a row
		// with no matching operator yields a single space as opname.
		strSQLText = " select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname"
				+ " \n from info_type a left join users b on a.operator = b.id"
				+ " \n where a.name = ?"
				+ " \n and a.status+0 > ?"

				+ " \n";
		
		if(PLog.systemEnable)
			PLog.log(this.getClass().getName(), "sqltext=[\n" + strSQLText +"]");
		
		pstmt = conn.prepareStatement( strSQLText );
		pstmt.setString( 1, strName );
		// Binds the threshold 1 for the numeric status comparison, so only rows whose status+0
		// exceeds 1 match.
		pstmt.setInt( 2, new Integer(1) );
	}
	
	/**
	 * Gives every field a non-null default so callers see empty strings and status 0 when no
	 * record is found or an error is returned.
	 */
	public HP_InfoDesc InitData( )
	{
		HP_InfoDesc obj = new HP_InfoDesc();
		
		obj.ID = "";
		obj.STATUS = 0;
		obj.NAME = "";
		obj.TITLE = "";
		obj.EMAILTO = "";
		obj.TABTYPE = "";
		obj.CONFIGS = "";
		obj.OPERATOR = "";
		obj.UPDATED = "";
		return obj;
	}
	
	/**
	 * Writes into the passed object rather than a new one and never returns null in this code;
	 * each string column that is SQL NULL becomes empty text.
	 */
	public HP_InfoDesc MakeData( ResultSet rs, HP_InfoDesc obj ) throws SQLException
	{
		obj.ID = rs.getString( "ID" );
		if( rs.wasNull() )
			obj.ID = "";
					
		// getByte has no wasNull check here; a NULL STATUS reads as 0 under JDBC.
		obj.STATUS = rs.getByte( "STATUS" );
									
		obj.NAME = rs.getString( "NAME" );
		if( rs.wasNull() )
			obj.NAME = "";
		
		obj.TITLE = rs.getString( "TITLE" );
		if( rs.wasNull() )
			obj.TITLE = "";
					
		obj.EMAILTO = rs.getString( "EMAILTO" );
		if( rs.wasNull() )
			obj.EMAILTO = "";
		
		obj.TABTYPE = rs.getString( "TABTYPE" );
		if( rs.wasNull() )
			obj.TABTYPE = "";
		
		obj.CONFIGS = rs.getString( "CONFIGS" );
		if( rs.wasNull() )
			obj.CONFIGS = "";
		
		// OPERATOR receives the joined operator name from the opname alias, not the raw operator
		// id.
		obj.OPERATOR = rs.getString( "OPNAME" );
		if( rs.wasNull() )
			obj.OPERATOR = "";
					
		obj.UPDATED = rs.getString( "UPDATED" );
		if( rs.wasNull() )
			obj.UPDATED = "";
		
		return obj;
	}
}
