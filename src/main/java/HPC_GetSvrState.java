/*
 * Probes whether the database answers: it borrows a pooled connection under the "HAPPY" name with
 * a 5000L wait, runs a trivial "select 1", and returns 1 when the query executes. Failures map to
 * negative codes: -1004 when the pool hands out no connection, -1002 for an SQLException, -1001
 * for any other exception, and -1003 when closing in the finally block fails.
 */
import java.sql.Connection;
import java.sql.SQLException;

public class HPC_GetSvrState {

    private int status = 0 ;
    private Connection connection = null ;
    private java.sql.PreparedStatement statement   = null ;
    private java.sql.ResultSet resultSet = null ;

    /**
     * @return 1 成功，其它失敗
     */
    public int GetSvrState() {

        boolean connectionMade = false ;  // 是否有進行連線

        try
        {
            // Set before the pool call so that finally hands the connection back whenever a borrow
            // was attempted, even if the pool returned null. The early return below still runs
            // finally.
            connectionMade = true ;
            connection = DBConnectionPool.getConnection( "HAPPY", 5000L ) ;
            if( connection == null )
            {
                if( status >= 0 )
                    status = -1004 ;

                if( PLog.debugEnable )
                    PLog.log( getClass().getName(), "ReturnValue=[" + status + "]" ) ;

                return status ;
            }

            final String sql = " select 1 \n" ;

            statement = connection.prepareStatement( sql ) ;

            statement.executeQuery() ;

            status = 1 ;
        }
        catch( SQLException e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "SQLException" ) ;

            boolean isConnectionReset = false ;

            // 檢查是否 Connection reset by peer 異常
            String errorMsgStr = e.getMessage() ;
            if( errorMsgStr != null && errorMsgStr.indexOf( "Connection reset by peer" ) != -1 )
            {
                isConnectionReset = true ;
                if( PLog.debugEnable )
                    PLog.log( getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + isConnectionReset + "]" ) ;
            }

            // Each failure code is written only while status is not already negative, so the first
            // failure is kept. For example, an SQLException gives -1002, and a later close failure
            // leaves it at -1002.
            if( status >= 0 )
                status = -1002 ;
        }
        catch( Exception e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "Exception" ) ;

            if( status >= 0 )
                status = -1001 ;
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close() ;

                if( connectionMade != false )
                    DBConnectionPool.closeConnection( "HAPPY", connection, true ) ;
            }
            catch( Exception e )
            {
                if( PLog.debugEnable )
                    PLog.log( e, getClass().getName(), "Garbage collection" ) ;

                if( status >= 0 )
                    status = -1003 ;
            }
        }

        return status ;

    }   // end of GetSvrState

}   // end of HPC_GetSvrState class definition
