/*
 * Fetches one page of a user's contacts, ordered by contact, into a fixed 100-slot array held by
 * the caller, and returns the number of rows read or a negative code. The main method checks the
 * page size and borrows a pooled "HAPPY" connection. MakePreparedStatement then builds the query
 * on the shared statement field, and MakeDataArr copies rows into the array made by InitDataArr.
 * Codes are -1010 for more than 100 lines per page, -1004 for no connection, -1005 for a failed
 * row read, -1002 for an SQLException, -1001 for other exceptions and -1003 for cleanup failure.
 */
import HPM_DBManager.HP_UserCont;
import HPM_DBManager.HP_UserContArrHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetUserContactByUserID {

    private int returnCode = 0 ;
    private String sqlText = "" ;
    private Connection connection = null ;
    private java.sql.PreparedStatement statement = null ;
    private java.sql.ResultSet resultSet = null ;
    private java.util.Date startTime = null ;

    /**
     * 取得會員聯絡人資訊
     * @param userID        會員帳號
     * @param pageCount     分頁號碼
     * @param linesPerPage  單頁行數
     * @param userContDatas HP_UserContArr 會員聯絡人資訊
     *                      資訊包含，
     *                        USERID    會員帳號
     *                        CONTACT   會員聯絡人
     *                        EMAILS    會員電子郵件列表
     * @return 取得的筆數，負數則為錯誤碼
     */
    public int GetUserContactByUserID( String          userID
                                     , int             pageCount
                                     , int             linesPerPage
                                     , HP_UserContArrHolder userContDatas
                                     ) { 

        boolean dbIsConnected = false ;  // 是否有進行連線
        boolean isConnectionReset = false ;  // 是否 Connection reset by peer

        try
        {
            if( PLog.debugEnable )
            {
                startTime = new java.util.Date() ;
                PLog.log( getClass().getName(), "Start...]"
                                              + ", UserID=[" + userID + "]"
                                              + ", PageCount=[" + pageCount + "]"
                                              + ", LinesPerPage=[" + linesPerPage + "]"
                                              ) ;
            }

            // The holder gets the 100 default entries before any check, so every return path,
            // errors included, leaves a full array in it.
            userContDatas.value = InitDataArr() ;

            // 單頁行數超過上限
            if( linesPerPage > 100 )
                return -1010 ;

            // dbIsConnected is set only after the page-size check, so a -1010 return never reaches
            // the pool close in finally. Like every return inside try, it also skips the timing
            // log that follows finally.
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

            MakePreparedStatement( userID, pageCount, linesPerPage ) ;

            resultSet = statement.executeQuery() ;
            // Set after executeQuery, so this only hints how many rows the driver pulls per round
            // trip while MakeDataArr iterates.
            resultSet.setFetchSize( linesPerPage ) ;

            // MakeDataArr fills the holder's existing array in place and sets returnCode to the
            // row count. A null result means a row read failed, and the holder then keeps whatever
            // rows were copied before the failure.
            HP_UserCont[] dataArr = MakeDataArr( resultSet, userContDatas.value ) ;
            if( dataArr == null )
            {
                returnCode = -1005 ;
            }
            else
            {
                userContDatas.value = dataArr ;
            }

        }
        catch( SQLException e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "SQLException" ) ;

            // 檢查是否 Connection reset by peer 異常
            String errorMsgStr = e.getMessage() ;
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

                if( returnCode >= 0 )
                    returnCode = -1003 ;
            }
        }

        if( PLog.debugEnable )
        {
            long startTimeInMill = startTime.getTime() ;   // Transaction 開始時間
            java.util.Date endTime = new java.util.Date() ;

            // Elapsed milliseconds divided by 1000.0 give seconds; for example, 1250 ms logs as
            // 1.25.
            float runTimeMill = (float) ( (endTime.getTime() - startTimeInMill) / 1000.0 ) ;
            PLog.log( getClass().getName(), "Transaction completed..., Time=[" + runTimeMill + "] secs" ) ;
            PLog.log( getClass().getName(), "ReturnValue=[" + returnCode + "]" ) ;
        }

        return returnCode ;

    }   // end of GetUserContactByUserID

    /**
     * Builds the page query on the shared connection and statement fields, so it must run after
     * getConnection succeeds. The limit takes an offset and then a count, with offset (pageCount -
     * 1) * linesPerPage. For example, pageCount 3 with 20 lines per page gives offset 40, which is
     * rows 41 to 60 of the ordered list, so pages are counted from 1.
     */
    public void MakePreparedStatement( String userID, int pageCount, int linesPerPage ) throws SQLException {

        sqlText = " select * \n"
                + " from contacts \n"
                + " where userid = ? \n"
                + " order by contact \n"
                + " limit ? , ? \n"
                ;

        if( PLog.systemEnable )
            PLog.log( getClass().getName(), "sqltext=[\n" + sqlText + "]" ) ;

        statement = connection.prepareStatement( sqlText ) ;

        statement.setString( 1, userID ) ;
        statement.setInt( 2, (pageCount - 1) * linesPerPage ) ;
        statement.setInt( 3, linesPerPage ) ;

    }   // end of MakePreparedStatement method

    /**
     * Every slot refers to one shared HP_UserCont with empty USERID, CONTACT and EMAILS. The size
     * of 100 matches the page-size limit, so an accepted page always fits.
     */
    public HP_UserCont[] InitDataArr() {

        HP_UserCont[] dataArr = new HP_UserCont[ 100 ] ;
        HP_UserCont initUserCont = new HP_UserCont() ;

        // 預設 String
        initUserCont.USERID  = "" ;
        initUserCont.CONTACT = "" ;
        initUserCont.EMAILS  = "" ;

        // 設定預設值
        for( int index = 0 ; index < 100 ; index++ )
            dataArr[ index ] = initUserCont ;

        return dataArr ;

    }   // end of InitDataArr method

    /**
     * Copies each row into userContDatas from index 0, replacing SQL NULL columns with empty
     * strings, and stores the row count in returnCode; slots past that count keep their defaults.
     * It returns the array it was given, or null if an SQLException stops the loop, in which case
     * returnCode is left unchanged.
     */
    public HP_UserCont[] MakeDataArr( ResultSet resultSet, HP_UserCont[] userContDatas ) {

        HP_UserCont tmpUserCont ;

        int index = 0 ;

        try
        {
            while( resultSet.next() )
            {
                tmpUserCont = new HP_UserCont() ;

                tmpUserCont.USERID = resultSet.getString( "USERID" ) ;
                if( resultSet.wasNull() == true )
                   tmpUserCont.USERID = "" ;

                tmpUserCont.CONTACT = resultSet.getString( "CONTACT" ) ;
                if( resultSet.wasNull() == true )
                   tmpUserCont.CONTACT = "" ;

                tmpUserCont.EMAILS = resultSet.getString( "EMAILS" ) ;
                if( resultSet.wasNull() == true )
                   tmpUserCont.EMAILS = "" ;

                userContDatas[ index++ ] = tmpUserCont ;
            }

            returnCode = index ;
        }
        catch( SQLException e )
        {
            if( PLog.debugEnable )
                PLog.log( e, getClass().getName(), "MakeDataArr: SQLException" ) ;

            userContDatas = null ;
        }

        return userContDatas ;

    }   // end of MakeDataArr method

}   // end of HPC_GetUserContactByUserID class definition
