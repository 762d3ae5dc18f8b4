/*
 * Reads one page of rows from the gateway table into a caller-supplied holder and returns the row
 * count or a negative error code. GetGateway first fills the holder with a 100-slot placeholder
 * array and checks the page size. It then takes a pooled connection and has MakePreparedStatement
 * build a LIMIT query on the shared conn and pstmt fields. MakeDataArr copies the rows into the
 * array and stores their count in nReturnValue, and the finally block closes rs and pstmt and
 * hands the connection back.
 */
import HPM_DBManager.HP_Gateway;
import HPM_DBManager.HP_GatewayArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class HPC_GetGateway {

	/**
	 * Result code shared by GetGateway and MakeDataArr; the error branches only overwrite it while
	 * it is still zero or positive, so the first negative code stored is kept.
	 */
	private int nReturnValue = 0;
	private String strSQLText = "";
	private Connection conn = null;
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	private java.util.Date bgTime = null;
	
	public int GetGateway(int nPageCount, int nLinesPerPage,
		HP_GatewayArrHolder strArr)
	{
		int nRet2 = 0;
		
		boolean bnIsConnectionReset = false;
		
		try {
			if(PLog.debugEnable)
			{
				bgTime = new java.util.Date();
				PLog.log(this.getClass().getName(), "Start..." +
					", PageCount=[" + nPageCount + "]" +
					", LinesPerPage=[" + nLinesPerPage + "]");
			}
			
			// Initialize ...
			
			strArr.value = InitDataArr();
			
			// Capping the page size at 100 keeps the LIMIT count within the 100 slots that
			// InitDataArr allocates and MakeDataArr writes.
			if( nLinesPerPage > 100 )
			{
				return -1010;	// 페이지당 라인수
			}
			// Set only after the page-size check, so an early -1010 return skips closeConnection
			// in the finally block.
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
			MakePreparedStatement(nPageCount, nLinesPerPage);

			rs = pstmt.executeQuery();
			
			rs.setFetchSize( nLinesPerPage );
			// Make values to return ...
			
			HP_Gateway[] objArr = MakeDataArr( rs, strArr.value);
			if( objArr == null )
			{
				nReturnValue = -1005;	// result error
			}
			else
				strArr.value = objArr;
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
	public void MakePreparedStatement(int nPageCount, int nLinesPerPage)
	{
		strSQLText = " select *"
				+ " \n from gateway" 
				+ " \n order by id"
				+ " \n limit ? , ?"
				+ " \n";
		
		if(PLog.systemEnable)
			PLog.log(this.getClass().getName(), "sqltext=[\n" + strSQLText +"]");
		
		pstmt = conn.prepareStatement( strSQLText );
		// Pages count from 1: page 3 with 20 lines gives offset (3 - 1) * 20 = 40, so rows 41 to
		// 60 in id order are read.
		pstmt.setInt(1, ( (nPageCount - 1) * nLinesPerPage ) );
		pstmt.setInt(2, ( nLinesPerPage ) );
	} 
	
	public HP_Gateway[] InitDataArr( ){
	
		// Every slot refers to the same placeholder object with empty ID and NAME, so slots past
		// the rows actually read stay as that shared placeholder.
		HP_Gateway[] objArr = new HP_Gateway[100];
		HP_Gateway obj = new HP_Gateway();
	
		obj.ID = "";
		obj.NAME = "";
		
		for(int i = 0; i < 100; i++)
		{
			objArr[ i ] = obj;
		}
		return objArr;
	}
	
	public HP_Gateway[] MakeDataArr( ResultSet rs, HP_Gateway[] objArr)
	{
		int nArrIndex = 0;
		
		HP_Gateway obj = new HP_Gateway();
		
		obj = null;
		
		try
		{
			while( rs.next() )
			{
				obj = new HP_Gateway();
				
				obj.ID = rs.getString( "ID" );
				if( rs.wasNull() )
					obj.ID = "";
				
				obj.NAME = rs.getString( "NAME" );
				if( rs.wasNull() )
					obj.NAME = "";
				
				objArr[ nArrIndex++ ] = obj;
			}
			// The number of rows copied becomes the success return of GetGateway; an empty page
			// yields 0.
			nReturnValue = nArrIndex;
		}
		catch ( SQLException ex )
		{
			if(PLog.debugEnable)
				PLog.log(ex, this.getClass().getName(), "MakeDataArr: SQLException");
			
			// A null return makes GetGateway report -1005 and leave the placeholder array in the
			// holder.
			objArr = null;
		}
		
		return objArr;
	}
}
