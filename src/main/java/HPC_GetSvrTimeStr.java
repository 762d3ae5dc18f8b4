/*
 * Reads the database server's current time with "select now()" over a pooled "HAPPY" connection,
 * hands it back through the caller's StringHolder, and returns 1 on success. It borrows, queries
 * and closes in that order, mapping failures to -1004 (no connection), -1002 (SQLException), -1001
 * (other exception) and -1003 (cleanup failure). The result set is closed before the statement,
 * and the reset-by-peer flag is passed to the pool's close call.
 */
import java.sql.Connection;
import java.sql.SQLException;

import org.omg.CORBA.StringHolder;

public class HPC_GetSvrTimeStr {

    private int returnCode = 0 ;
    private Connection connection = null ;
    private java.sql.PreparedStatement statement = null ;
    private java.sql.ResultSet resultSet = null ;

    /**
     * Usage : 取得系統目前的 Server 時間
     * @param svrTimeStr 系統目前的 Server 時間
     * @return 1 成功，其它失敗
     */
    public int GetSvrTimeStr( StringHolder svrTimeStr ) {

        boolean isConnectionReset = false ;  // 是否 Connection reset by peer
        boolean connectionMade = false ;  // 是否有進行連線

        try
        {
            // Cleared first so that every failure path leaves an empty string in the holder rather
            // than a stale value.
            svrTimeStr.value = "" ;

            connectionMade = true ;
            connection = DBConnectionPool.getConnection( "HAPPY", 5000L ) ;
            if( connection == null )
            {
                if( returnCode >= 0 )
                    returnCode = -1004 ;

                if( PLog.debugEnable )
                    PLog.log( getClass().getName(), "ReturnValue=[" + returnCode + "]" ) ;

                return returnCode ;
            }

            final String sql = " select now() \n" ;

            statement = connection.prepareStatement( sql ) ;

            resultSet = statement.executeQuery() ;

            // Only the first column of the first row is read. If the query yields no row, the
            // value stays empty, yet the method still returns 1.
            if( resultSet.next() == true )
                svrTimeStr.value = resultSet.getString( 1 ) ;

            returnCode = 1 ;
        }
        catch( SQLException e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "SQLException" ) ;

            // 檢查是否 Connection reset by peer 異常
            String errorMsgStr = e.getMessage() ;
            // A plain substring match on the driver's message decides the reset flag; a null
            // message leaves it false.
            if( errorMsgStr != null && errorMsgStr.indexOf( "Connection reset by peer" ) != -1 )
            {
                isConnectionReset = true ;
                if( PLog.debugEnable )
                    PLog.log( getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + isConnectionReset + "]" ) ;
            }

            if( returnCode >= 0 )
                returnCode = -1002 ;
        }
        catch( Exception e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "Exception" ) ;

            if( returnCode >= 0 )
                returnCode = -1001 ;
        }
        finally
        {
            try
            {
                if( resultSet != null )
                    resultSet.close() ;

                if( statement != null )
                    statement.close() ;

                // isConnectionReset is true only when the SQLException branch matched the
                // reset-by-peer message; otherwise the pool receives false.
                if( connectionMade != false )
                    DBConnectionPool.closeConnection( "HAPPY", connection, isConnectionReset ) ;
            }
            catch( Exception e )
            {
                if( PLog.debugEnable )
                    PLog.log( e, getClass().getName(), "Garbage collection" ) ;

                if( returnCode >= 0 )
                    returnCode = -1003 ;
            }
        }

        return returnCode ;

    }   // end of GetSvrTimeStr

}   // end of HPC_GetSvrTimeStr class definition
