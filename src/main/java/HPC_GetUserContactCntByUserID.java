/*
 * Counts the contacts stored for one user with "select count(*)" on the contacts table over a
 * pooled "HAPPY" connection and returns that count. On failure it returns a negative code: -1004
 * for no connection, -1002 for an SQLException, -1001 for any other exception, or -1003 for
 * cleanup failure. A count of 0 is a valid result, not an error. When debug logging is on, the
 * start time is recorded, and the elapsed seconds and return value are logged at the end.
 */
import java.sql.Connection;
import java.sql.SQLException;

public class HPC_GetUserContactCntByUserID {

    private int returnCode = 0 ;
    private String sqlText = "" ;
    private Connection connection = null ;
    private java.sql.PreparedStatement statement = null ;
    private java.sql.ResultSet resultSet = null ;
    private java.util.Date startTime = null ;

    /**
     * Usage : 取得USERID對應的聯絡人數量
     * @param userID   : 會員帳號
     * @return returnCode : N USERID對應的聯絡人數量, 其它則為錯誤碼
     */
    public int GetUserContactCntByUserID( String userID ) { 

        boolean dbIsConnected = false ;  // 是否有進行連線
        boolean isConnectionReset = false ;  // 是否 Connection reset by peer

        try
        {
            if( PLog.debugEnable )
            {
                startTime = new java.util.Date() ;
                PLog.log( getClass().getName(), "Start..."
                                              + ", UserID=[" + userID + "]"
                                              ) ;
            }

            // Marked before the pool call so that finally returns the connection to the pool even
            // when the borrow yields null.
            dbIsConnected = true ;
            connection = DBConnectionPool.getConnection( "HAPPY", 5000L ) ;
            if( connection == null )
            {
                if( returnCode >= 0 )
                    returnCode = -1004 ;

                if( PLog.debugEnable )
                    PLog.log( getClass().getName(), "ReturnValue=[" + returnCode + "]" ) ;

                return returnCode ;
            }

            sqlText = " select count(*) \n"
                    + " from contacts \n"
                    + " where userid = ? \n"
                    ;

            if( PLog.systemEnable )
                PLog.log( getClass().getName(), "sqltext=[\n" + sqlText + "]" ) ;

            statement = connection.prepareStatement( sqlText ) ;

            statement.setString( 1, userID ) ;

            resultSet = statement.executeQuery() ;
            // count(*) yields one row, so the count becomes returnCode. If no row came back,
            // returnCode would keep its current value, which is 0 on a fresh object.
            if( resultSet.next() == true )
                returnCode = resultSet.getInt( 1 ) ;

        }
        catch( SQLException e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "SQLException" ) ;

            // 檢查是否 Connection reset by peer 異常
            String errorMsgStr = e.getMessage() ;
            // The reset flag is set only when the driver's message contains the reset-by-peer
            // text, and it is then passed to the pool's close call in finally.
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

                if( dbIsConnected != false )
                    DBConnectionPool.closeConnection( "HAPPY", connection, isConnectionReset ) ;
            }
            catch( Exception e )
            {
                if( PLog.debugEnable )
                    PLog.log( e, getClass().getName(), "Garbage collection" ) ;

                // returnCode may already hold the count here, so a close failure replaces it. For
                // example, a count of 7 followed by a failing resultSet.close() returns -1003,
                // while an earlier -1002 would be kept.
                if( returnCode >= 0 )
                    returnCode = -1003 ;
            }
        }

        if( PLog.debugEnable )
        {
            // startTime is set only under the same debug flag at the start of the call. Elapsed
            // milliseconds over 1000.0 give seconds; for example, 480 ms logs as 0.48.
            long startTimeInMill = startTime.getTime() ;   // Transaction 開始時間
            java.util.Date endTime = new java.util.Date() ;

            float runTimeMill = (float) ( (endTime.getTime() - startTimeInMill) / 1000.0 ) ;
            PLog.log( getClass().getName(), "Transaction completed..., Time=[" + runTimeMill + "] secs" ) ;
            PLog.log( getClass().getName(), "ReturnValue=[" + returnCode + "]" ) ;
        }

        return returnCode ;

    }   // end of GetUserContactCntByUserID

}   // end of HPC_GetUserContactCntByUserID class definition
