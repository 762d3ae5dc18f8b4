/*
 * Updates the name, color and operator of one info_status row inside a single transaction and
 * returns an integer outcome code. StatusUpdate borrows a pooled connection and turns off
 * auto-commit. It then asks IsIDExist whether the id has a row, calls UpdateRegInfo, and commits
 * or rolls back. The helpers share the connection, statement and resultSet fields with
 * StatusUpdate, and its finally block closes whatever they leave open.
 */
import HPM_DBManager.HP_InfoStat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_StatusUpdate
{
    /**
     * The code is 1 after a commit and negative on failure. Every assignment is guarded by a
     * non-negative check, so the first negative code, such as -1012 from IsIDExist, is never
     * replaced.
     */
    private int    resultCode 		= 0;
    
    private String sqlText			= null;
    /**
     * Set by StatusUpdate and read by both helpers; statement and resultSet hold the latest JDBC
     * objects so that the finally block can close them.
     */
    private Connection   connection   = null;
    private PreparedStatement statement    = null;
    private ResultSet resultSet    = null;
    
    /**
     * Set only when debug logging is on. Each timing log resets it, so every logged time covers
     * the step since the previous log; 1500 ms logs as 1.5 secs.
     */
    private Date startTime			= null;

    public HPC_StatusUpdate()
    {
    }

    public int StatusUpdate( HP_InfoStat reqInfo )
    {
    	boolean bnConnectionInit		= false;
		boolean bnConnectionReset		= false;
    	
        try
        {
        	if( PLog.debugEnable )
        	{
            	startTime = new Date();
            	PLog.log( this.getClass().getName(), "Start..., ID=["+reqInfo.ID+"], INFONAME=["+reqInfo.INFONAME+"], NAME=["+reqInfo.NAME+"], COLOR=["+reqInfo.COLOR+"], OPERATOR=["+reqInfo.OPERATOR+"]");        	
        	}

            // Set before the borrow, so the finally block hands the connection back, even a null
            // one, once the pool has been asked.
            bnConnectionInit = true;

            connection = DBConnectionPool.getConnection( "HAPPY", 5000L );
            
            // No connection available
            if( connection == null )
            {
                // -1004 when the pool yields nothing within the 5000 ms argument; the early return
                // still runs the finally block.
                if( this.resultCode >= 0 ) this.resultCode = -1004;
            
            	if( PLog.debugEnable )
            		PLog.log( this.getClass().getName(), "ReturnValue=["+this.resultCode+"]" );
            	
                return this.resultCode;
            }

			// With auto-commit off, the existence check and the update form one transaction, ended
			// only by the commit or rollback below.
			connection.setAutoCommit( false );

			// 사전에 해당 ID의 정보가 존재하는지 여부 확인
			if( !IsIDExist( reqInfo ) )
			{
				// 01) ID 미존재, Tx 종료...
				return this.resultCode;
			}
			else
			{
				// 02) ID 존재, 상태 정보 갱신 수행... 
				if( !UpdateRegInfo( reqInfo ) )
				{
					// 03) 갱신 실패, 롤백...
					connection.rollback();

					// -1022 when the update changed a row count other than one.
					if( this.resultCode >= 0 ) this.resultCode = -1022;
				}
				else
				{
					// 04) 갱신 성공, 커밋... 
					connection.commit();

					if( this.resultCode >= 0 ) this.resultCode = 1;						
				}
			}
        }
		catch( SQLException exception )
		{
        	if( PLog.debugEnable )
        		PLog.log( exception, this.getClass().getName(), "SQLException" );

            try
            {
                connection.rollback();
            }
            catch( Exception e )
            {
            	if( PLog.debugEnable )
            		PLog.log( e, this.getClass().getName(), "Rollback Exception" );

                // If the rollback itself fails, the code becomes -1014, and the guarded -1002
                // below leaves it at -1014.
                if( this.resultCode >= 0 ) this.resultCode = -1014;
            }
            
			String szErrMessage = exception.getMessage();

			if( szErrMessage != null )
			{
				// A reset peer is recognised only by this text in the exception message; the flag
				// goes to closeConnection in the finally block.
				if( szErrMessage.indexOf( "Connection reset by peer" ) != -1 )
				{
					bnConnectionReset = true;

					if( PLog.debugEnable )
						PLog.log( this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["+bnConnectionReset+"]" );
				}
			}	

            if( this.resultCode >= 0 ) this.resultCode = -1002;
		}
		catch( Exception e )
		{
        	if( PLog.debugEnable )
        		PLog.log( e, this.getClass().getName(), "Exception" );

            try
            {
                connection.rollback();
            }
            catch( Exception exception )
            {
            	if( PLog.debugEnable )
            		PLog.log( exception, this.getClass().getName(), "Rollback Exception" );

                if( this.resultCode >= 0 ) this.resultCode = -1014;
            }

            if( this.resultCode >= 0 ) this.resultCode = -1001;
        }
		finally
		{
			try
			{
				if( resultSet != null )	resultSet.close();
				if( statement != null )	statement.close();

				if( bnConnectionInit )
					DBConnectionPool.closeConnection( "HAPPY", connection, bnConnectionReset );
			}
			catch( Exception exception )
			{
	        	if( PLog.debugEnable )
	        		PLog.log( exception, this.getClass().getName(), "Garbage collection" );

				// This runs after the commit too, so a close failure turns the success value 1
				// into -1003.
				if( this.resultCode >= 0 ) this.resultCode = -1003;
			}
		}

    	if( PLog.debugEnable )
    	{
        	// Reads startTime, which is set at the start of the call only under this same debug
        	// flag.
        	long lStartTime = startTime.getTime();
        	startTime = new Date();
        	PLog.log( this.getClass().getName(), "Transaction completed..., Time=["+(float)((startTime.getTime()-lStartTime)/1000.0)+"] secs" );        	
        	PLog.log( this.getClass().getName(), "ReturnValue=["+this.resultCode+"]" );
    	}
		
        return this.resultCode;
    }

    /**
     * Sets the three fields and an updated stamp from PUtil.getLocalTime() on the row matching
     * reqInfo.ID. It returns true only when exactly one row changed, and an SQLException
     * propagates to StatusUpdate, which rolls back.
     */
    private boolean UpdateRegInfo( HP_InfoStat reqInfo ) throws SQLException
    {
    	boolean bnResult = false;
    	
		String szUpdate_DATE = PUtil.getLocalTime();

		sqlText =
		" update info_status \n"
		+" set \n"
		+"   name     = ?, \n"
		+"   color    = ?, \n"
		+"   operator = ?, \n"
		+"   updated  = ?  \n"
		+" where id = ? \n";

		statement = connection.prepareStatement( sqlText );

		statement.setString( 1, reqInfo.NAME );
		statement.setString( 2, reqInfo.COLOR );
		statement.setString( 3, reqInfo.OPERATOR );
		statement.setString( 4, szUpdate_DATE );
		statement.setString( 5, reqInfo.ID );

		// Zero or several changed rows both count as failure.
		if( statement.executeUpdate() == 1 )
			bnResult = true;
		else
			bnResult = false;
    	
        if( statement != null ) statement.close();
    	
    	if( PLog.debugEnable )
    	{
        	long lStartTime = startTime.getTime();
        	startTime = new Date();
        	PLog.log( this.getClass().getName(), "UpdateRegInfo(), bnResult=["+bnResult+"], Time=["+(float)((startTime.getTime()-lStartTime)/1000.0)+"] secs" );        	
    	}

		return bnResult;
    }

    /**
     * Returns false and sets -1012 when no info_status row has the id. It uses the connection
     * field, so StatusUpdate must have opened the connection first.
     */
    public boolean IsIDExist( HP_InfoStat reqInfo ) throws SQLException
    {
    	boolean bnResult = true;
    	
		sqlText =
		" select count(*) \n"
		+" from info_status \n"
		+" where id = ? ";

		statement = connection.prepareStatement( sqlText );

		statement.setString( 1, reqInfo.ID );

		resultSet = statement.executeQuery();

		int iCount = 0;

		// count(*) yields one row, so iCount stays 0 only when that count is zero.
		if( resultSet.next() )
           iCount = resultSet.getInt(1);

		if( statement != null )	statement.close();
		if( resultSet != null )	resultSet.close();

		if( iCount == 0 )
		{
			if( this.resultCode >= 0 ) this.resultCode = -1012;

			bnResult = false;
		}
		else
			bnResult = true;
    	
    	if( PLog.debugEnable )
    	{
        	long lStartTime = startTime.getTime();
        	startTime = new Date();
        	PLog.log( this.getClass().getName(), "IsIDExist(), bnResult=["+bnResult+"], Time=["+(float)((startTime.getTime()-lStartTime)/1000.0)+"] secs" );        	
    	}

		return bnResult;
    }
}
