/*
 * Counts the rows that share one item ID across an info set's master and history tables, and
 * returns that count or a negative error code. GetDetailItemCntByItemID borrows a pooled
 * connection and validates the table prefix. It then builds and runs a count over a union of both
 * tables, and its finally block closes the statement and result set and hands the connection back
 * to the pool. It uses the same field-held state and the same -1001 to -1004 codes as
 * HPC_GetDetailItemByItemID, so concurrent calls on one instance would share that state.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/// 아이템 ID로 상세 이력(마스터/히스토리) 건수 조회
///
public class HPC_GetDetailItemCntByItemID
{
    // 자동변수
    private int    cmRetVal;     // 리턴값
    private String cmSql_text;   // SQL문
    private Connection          cmConn;             // Connection
    private PreparedStatement   cmPstmt;            // PreparedStatement
    private ResultSet           cmRs;               // ResultSet
    private java.util.Date      cmStartTime;        // 시작시간

    public HPC_GetDetailItemCntByItemID()
    {
        // 리턴값 세팅
        cmRetVal  = 0;
        cmSql_text = "";

        // 자동변수 초기화
        cmConn  = null;
        cmPstmt = null;
        cmRs    = null;
        cmStartTime = null;
    }

    /// start point
    ///
    public int GetDetailItemCntByItemID(String pnvInfoName, 
                                 String pnvItemID)
    {
    	int     dbConnected;            // 데이터베이스 연결시 1, 연결전 0
        boolean bnIsConnectionReset;    // Connection reset by peer

        dbConnected = 0;
        bnIsConnectionReset = false;

        try
        {
            ////////////////////////////////////////////////////////////////////////////////////////////
            // Start
            ////////////////////////////////////////////////////////////////////////////////////////////
            if ( PLog.debugEnable == true )
            {
                cmStartTime = new java.util.Date();
                PLog.log(getClass().getName(),  "Start..., InfoName=[" + pnvInfoName 
                        + "], ItemID=[" + pnvItemID + "]"
                		);
            }

            ////////////////////////////////////////////////////////////////////////////////////////////
            // DB Connection 생성
            ////////////////////////////////////////////////////////////////////////////////////////////
            dbConnected = 1;
            // dbConnected is set before the pool is asked, so the finally block calls
            // closeConnection even when getConnection returns null and this method returns -1004.
            cmConn = DBConnectionPool.getConnection("HAPPY", 5000L); // connection timeout 5초 설정
            if( cmConn == null )
            {
                if( cmRetVal >= 0 ) cmRetVal = -1004;

                if ( PLog.debugEnable == true )
                {
                    PLog.log(getClass().getName(),  "ReturnValue=[" + cmRetVal + "]");
                }

                return cmRetVal;
            }
            
            //------------------------------------------
            // PreaparedStatement 생성
            //------------------------------------------
            // 테이블명은 바인딩할 수 없으므로 식별자 문자만 허용한다.
            if (pnvInfoName == null || !pnvInfoName.matches("\\w+"))
            {
                // The check runs after the connection is taken and inside the try, so a name such
                // as null or "a-b" ends as -1002 and the connection still goes back to the pool.
                throw new SQLException("Invalid InfoName=[" + pnvInfoName + "]");
            }

            // count(*) over union all counts both sides and keeps duplicates: one master row and
            // three history rows give 4.
            cmSql_text = " select count(*) cnt \n" +
			             " from ( \n" +
			             "   select * \n" +
			             "   from " + pnvInfoName + "_mast \n" +
			             "   where id = ? \n" +
			             "   union all \n" +
			             "   select * \n" +
			             "   from " + pnvInfoName + "_hist \n" +
			             "   where id = ? \n" +
			             " ) a \n";
            
            if (PLog.systemEnable == true)
            {
                PLog.log(getClass().getName(),  "sqltext=[\n" + cmSql_text + "]");
            }
            
        	cmPstmt = cmConn.prepareStatement(cmSql_text);
        	
           //------------------------------------------
           // 파라메터 세팅
           //------------------------------------------
       	   int placeHolder = 1;
       	   // Both placeholders receive the same ID, one for each branch of the union.
       	   cmPstmt.setString( placeHolder++, pnvItemID );
           cmPstmt.setString( placeHolder++, pnvItemID );

           //------------------------------------------
           // ResultSet 생성 및 실행
           //------------------------------------------
           cmRs = cmPstmt.executeQuery();

           //------------------------------------------
           // 결과분석
           //------------------------------------------
           if( cmRs.next() )
           {
        	   cmRetVal = cmRs.getInt(1);	// cnt of data
           }
        }
        catch (SQLException e)
        {
            if (PLog.debugEnable == true)
            {
                PLog.log(e, getClass().getName(),  "SQLException");
            }

            // A message containing "Connection reset by peer" flags the connection to be discarded
            // in the finally block; other SQL failures only set -1002.
            if (e.getMessage() != null)
                if (e.getMessage().indexOf("Connection reset by peer") != -1)
                {
                	bnIsConnectionReset = true; // 바인딩 끊어진걸로 간주해서 커넥션 폐기한다.
                    if (PLog.debugEnable == true)
                    {
                        PLog.log(getClass().getName(),  "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
                    }
                }

            if (cmRetVal >= 0)
            {
                cmRetVal = -1002;
            }
        }
        catch (Exception e)
        {
            ////////////////////////////////////////////////////////////////////////////////////////////
            // 기타 Exception 처리
            ////////////////////////////////////////////////////////////////////////////////////////////
            if (PLog.debugEnable == true)
            {
                PLog.log(e, getClass().getName(),  "Exception");
            }

            if (cmRetVal >= 0)
            {
                // Any other exception maps to -1001 unless a negative code is already stored.
                cmRetVal = -1001;
            }
        }
        finally
        {
            ////////////////////////////////////////////////////////////////////////////////////////////
            // Garbage collection
            ////////////////////////////////////////////////////////////////////////////////////////////
            try
            {
                if (cmRs   != null) cmRs.close();
                if (cmPstmt  != null) cmPstmt.close();
                if( dbConnected == 1 )
                {
                	// 커넥션의 바인딩이 끊어졌는지 여부에 따라, 커넥션을 폐기하거나, 재이용한다.
                	DBConnectionPool.closeConnection("HAPPY", cmConn, bnIsConnectionReset);
                }
            }
            catch(Exception e)
            {
                if (PLog.debugEnable == true)
                {
                    PLog.log(e, getClass().getName(),  "Garbage collection");
                }

                // The count is >= 0, so a failure while closing replaces it with -1003.
                if (cmRetVal >= 0) cmRetVal = -1003;
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // end-point
        ////////////////////////////////////////////////////////////////////////////////////////////
        if (PLog.debugEnable == true)
        {
            long lnLap;
            // cmStartTime is set only when debug logging was on at the start; the lap is in
            // milliseconds and is logged in seconds.
            lnLap  = cmStartTime.getTime();
            cmStartTime = new java.util.Date();
            lnLap = cmStartTime.getTime() - lnLap;

            PLog.log(getClass().getName(),  "Transaction completed..., Time=[" + (float)(lnLap / 1000.0) + "] secs");
            PLog.log(getClass().getName(),  "ReturnValue=[" + cmRetVal + "]");
        }

        // Returns the count, which is 0 when no row matches, or a negative code.
        return cmRetVal;
    }

}
