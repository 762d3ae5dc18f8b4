/*
 * Fetches one page of an item's combined master and history records into a caller-supplied holder
 * array, and returns the row count or a negative error code. fetchDetailItems resets the holder
 * with initDataArr and takes a pooled connection. MakePreparedStatement then builds and binds the
 * union query on the shared cmConn and cmPstmt fields. fetchDetailItems runs that query and hands
 * the rows to MakeDataArr, which writes them into the holder's array and stores the count in
 * cmRetVal. MakePreparedStatement needs cmConn set first, and MakeDataArr needs the result set the
 * query produced.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

/// 아이템 ID로 상세 이력(마스터/히스토리) 조회
///
public class HPC_GetDetailItemByItemID
{
    // 자동변수
    private int    cmRetVal;     // 리턴값
    private String cmSql_text;   // SQL문
    /**
     * The connection, statement and result set are fields rather than locals so that
     * MakePreparedStatement and the finally block of fetchDetailItems can reach them; concurrent
     * calls on one instance would therefore share them.
     */
    private Connection          cmConn;             // Connection
    private PreparedStatement   cmPstmt;            // PreparedStatement
    private ResultSet           cmRs;               // ResultSet
    private java.util.Date      cmStartTime;        // 시작시간

    public HPC_GetDetailItemByItemID()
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
    final int fetchDetailItems(String pnvInfoName, 
                               String pnvTabType, 
                               String pnvItemID, 
                               int    pnvPageCount, 
                               int    pnvLinesPerPage, 
                               HP_ItemInfoArrHolder pr_HP_ItemInfoArr)
    {
    	// dbConnected becomes 1 just before the pool is asked for a connection, so the finally
    	// block hands a connection back only once one was requested; bnIsConnectionReset tells the
    	// pool whether to discard it.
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
                // The start time is recorded only when debug logging is on, and the end-point
                // block reads it under the same flag.
                cmStartTime = new java.util.Date();
                PLog.log(getClass().getName(),  "Start...], InfoName=[" + pnvInfoName 
                        + "], TabType=[" + pnvTabType 
                        + "], ItemID=[" + pnvItemID 
                        + "], PageCount=[" + pnvPageCount 
                        + "], LinesPerPage=[" + pnvLinesPerPage + "]"
                		);
            }

            ////////////////////////////////////////////////////////////////////////////////////////////
            // 변수 초기화
            ////////////////////////////////////////////////////////////////////////////////////////////
            Object bnApiExist = null;
            
            // 배열초기화
            pr_HP_ItemInfoArr.value = initDataArr();

            ////////////////////////////////////////////////////////////////////////////////////////////
            // DB Connection 생성
            ////////////////////////////////////////////////////////////////////////////////////////////
            if (pnvLinesPerPage <= 100)
            {
                // Pages are capped at 100 lines because initDataArr allocates exactly 100 slots
                // and MakeDataArr fills one slot per row; a request for 101 lines returns -1010
                // without touching the database and skips the end-point logging, while the finally
                // block still runs but returns no connection because dbConnected stays 0.
                dbConnected = 1;
                cmConn = DBConnectionPool.getConnection("HAPPY", 5000L); // connection timeout 5초 설정
                if( cmConn == null )
                {
                    // The >= 0 guard keeps a negative code already stored in cmRetVal; the same
                    // guard in each handler below means the earliest failure code is the one
                    // returned.
                    if( cmRetVal >= 0 ) cmRetVal = -1004;

                    if ( PLog.debugEnable == true )
                    {
                        PLog.log(getClass().getName(),  "ReturnValue=[" + cmRetVal + "]");
                    }

                    // Returning here still passes through the finally block, which hands cmConn,
                    // null at this point, to closeConnection because dbConnected is already 1.
                    return cmRetVal;
                }
                
	            //------------------------------------------
	            // PreaparedStatement 생성
	            //------------------------------------------
	            MakePreparedStatement(pnvInfoName, pnvItemID, pnvPageCount, pnvLinesPerPage);

	            //------------------------------------------
	            // ResultSet 생성 및 실행
	            //------------------------------------------
	            // ResultSet 생성 및 실행
	            cmRs = cmPstmt.executeQuery(); // load data on the current page

	            //------------------------------------------
	            // 배열분석
	            //------------------------------------------
                cmRs.setFetchSize(pnvLinesPerPage);
                // MakeDataArr fills the array initDataArr just placed in the holder and sets
                // cmRetVal to the number of rows read; a page of 7 rows fills slots 0 to 6, and
                // the call returns 7.
                HP_ItemInfo[] itemInfo;
                itemInfo = MakeDataArr(pnvTabType, cmRs, pr_HP_ItemInfoArr.value);
                // A null result means reading a row failed; the holder then keeps the array from
                // initDataArr, which may already contain rows written before the failure, and the
                // call returns -1005.
                if ( itemInfo == null )
                {
                	cmRetVal = -1005;
                } else {
                	pr_HP_ItemInfoArr.value = itemInfo;
                }
            }
            else
            {
                return -1010;
            }
        }
        catch (SQLException e)
        {
            if (PLog.debugEnable == true)
            {
                PLog.log(e, getClass().getName(),  "SQLException");
            }

            // A message containing "Connection reset by peer" marks the connection as broken, so
            // the finally block asks the pool to discard it; every SQL failure, including the
            // table-name check in MakePreparedStatement, yields -1002 unless a negative code is
            // already stored.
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

            // Other exceptions map to -1001, for example a NullPointerException when
            // pr_HP_ItemInfoArr is null.
            if (cmRetVal >= 0)
            {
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
                // Resources are closed in reverse order of creation: result set, then statement,
                // then connection.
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

                // A successful row count is also >= 0, so a failure while closing replaces the
                // count with -1003.
                if (cmRetVal >= 0) cmRetVal = -1003;
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // end-point
        ////////////////////////////////////////////////////////////////////////////////////////////
        if (PLog.debugEnable == true)
        {
            long lnLap;
            // lnLap is in milliseconds, so 1530 ms is logged as 1.53 secs.
            lnLap  = cmStartTime.getTime();
            cmStartTime = new java.util.Date();
            lnLap = cmStartTime.getTime() - lnLap;

            PLog.log(getClass().getName(),  "Transaction completed..., Time=[" + (float)(lnLap / 1000.0) + "] secs");
            PLog.log(getClass().getName(),  "ReturnValue=[" + cmRetVal + "]");
        }

        // Returns the row count (0 or more) on success, or a negative code.
        return cmRetVal;
    }

    
	////////////////////////////////////////////////////////////////////////////////////////////
	// PreaparedStatement 생성
	////////////////////////////////////////////////////////////////////////////////////////////
    @SneakyThrows
    public void MakePreparedStatement(String pnvInfoName, String pnvItemID, int pnvPageCount, int pnvLinesPerPage)
    {
        // 테이블명은 바인딩할 수 없으므로 식별자 문자만 허용한다.
        if (pnvInfoName == null || !pnvInfoName.matches("\\w+"))
        {
            // The table name is spliced into the SQL text: "item" passes, while "item;x" or null
            // throws here. SneakyThrows lets this checked exception, and any from
            // prepareStatement, escape without a throws clause, and fetchDetailItems turns them
            // into -1002.
            throw new SQLException("Invalid InfoName=[" + pnvInfoName + "]");
        }

        // Master and history rows for the ID are merged with union all, so both tables need
        // matching column layouts, and sorted by updated before paging. The left join keeps rows
        // with no matching user, and their opname is a single space built from two empty strings
        // and the separator.
        cmSql_text =  " select * \n" +
                      " from ( \n" +
		              "   select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n" +
		              "   from " + pnvInfoName + "_mast a left join users b on a.operator = b.id \n" +
		              "   where a.id = ? \n" +
		              "   union all \n" +
		              "   select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n" +
		              "   from " + pnvInfoName + "_hist a left join users b on a.operator = b.id \n" +
		              "   where a.id = ? \n" +
		              " ) a \n" +
		              " order by a.updated \n" +
		              " limit ? , ? \n";
        if (PLog.systemEnable == true)
        {
            PLog.log(getClass().getName(),  "sqltext=[\n" + cmSql_text + "]");
        }

        // cmConn must already have been set by fetchDetailItems.
        cmPstmt = cmConn.prepareStatement(cmSql_text);

        //------------------------------------------
        // 파라메터 세팅
        //------------------------------------------
        cmPstmt.setString( 1, pnvItemID );
        // The item ID is bound twice, once for each branch of the union.
        cmPstmt.setString( 2, pnvItemID );
        // Pages are numbered from 1: page 3 with 20 lines per page gives offset (3-1)*20 = 40,
        // which returns rows 41 to 60.
        cmPstmt.setInt( 3, (pnvPageCount-1) * pnvLinesPerPage );
        cmPstmt.setInt( 4, pnvLinesPerPage );
    }

    public HP_ItemInfo[] initDataArr()
    {
    	HP_ItemInfo[] itemInfo;
    	// All 100 slots refer to the same blank HP_ItemInfo object, so slots past the last fetched
    	// row share one instance, and a change made through any of them shows in all.
    	itemInfo = new HP_ItemInfo[100];
    	
    	HP_ItemInfo info = new HP_ItemInfo();
    	info.ID = "";
    	info.STATUS = "";
    	info.NAME = "";
    	info.CONTENTS = "";
    	info.FILE1 = "";
    	info.FILE2 = "";
    	info.PARAM1 = "";
    	info.PARAM2 = "";
    	info.OPERATOR = "";
    	info.UPDATED = "";
    	info.EMAILTO = "";

    	info.VAR0 = "";
    	info.VAR1 = "";
    	info.VAR2 = "";
    	info.VAR3 = "";
    	info.VAR4 = "";
    	info.VAR5 = "";
    	info.VAR6 = "";
    	info.VAR7 = "";
    	info.VAR8 = "";
    	info.VAR9 = "";

    	info.TEXT0 = "";
    	info.TEXT1 = "";

    	info.INTEGER0 = "";
    	info.INTEGER1 = "";
    	info.INTEGER2 = "";
    	info.INTEGER3 = "";
    	info.INTEGER4 = "";

    	info.FLOAT0 = "";
    	info.FLOAT1 = "";
    	
    	for (int i = 0; i < 100; i++)
    	{
    		itemInfo[i] = info;
    	}
    	
    	return itemInfo;
    }

	////////////////////////////////////////////////////////////////////////////////////////////
	// 결과배열 분석
	////////////////////////////////////////////////////////////////////////////////////////////
    public HP_ItemInfo[] MakeDataArr(String pnvTabType, ResultSet cnvRs, HP_ItemInfo[] pr_HP_ItemInfoArr)
    {
		// 변수 정의
		int	 lnIndex = 0;
		// lrItemInfo is replaced for each row, so every filled slot gets its own object.
		HP_ItemInfo lrItemInfo = new HP_ItemInfo();
		
    	try
        {
    		// Rows are written from slot 0 with no bound check; fetchDetailItems keeps a page at
    		// or below 100 rows through the LIMIT, which is never above 100.
    		while (cnvRs.next())
    		{
    			lrItemInfo = new HP_ItemInfo();
			
    			lrItemInfo.ID = cnvRs.getString("ID");
    			// getString yields null for SQL NULL, and wasNull turns each such column into an
    			// empty string, the same blank the unused slots carry.
    			if(cnvRs.wasNull()) lrItemInfo.ID = "";
    			lrItemInfo.STATUS = cnvRs.getString("STATUS");
    			if(cnvRs.wasNull()) lrItemInfo.STATUS = "";
    			lrItemInfo.NAME = cnvRs.getString("NAME");
    			if(cnvRs.wasNull()) lrItemInfo.NAME = "";
    			lrItemInfo.CONTENTS = cnvRs.getString("CONTENTS");
    			if(cnvRs.wasNull()) lrItemInfo.CONTENTS = "";
    			lrItemInfo.FILE1 = cnvRs.getString("FILE1");
    			if(cnvRs.wasNull()) lrItemInfo.FILE1 = "";
    			lrItemInfo.FILE2 = cnvRs.getString("FILE2");
    			if(cnvRs.wasNull()) lrItemInfo.FILE2 = "";
    			lrItemInfo.PARAM1 = cnvRs.getString("PARAM1");
    			if(cnvRs.wasNull()) lrItemInfo.PARAM1 = "";
    			lrItemInfo.PARAM2 = cnvRs.getString("PARAM2");
    			if(cnvRs.wasNull()) lrItemInfo.PARAM2 = "";
    			// OPERATOR takes the joined user name column OPNAME rather than the raw operator
    			// value.
    			lrItemInfo.OPERATOR = cnvRs.getString("OPNAME");
    			if(cnvRs.wasNull()) lrItemInfo.OPERATOR = "";
    			
    			lrItemInfo.UPDATED = cnvRs.getString("UPDATED");
    			if(cnvRs.wasNull()) lrItemInfo.UPDATED = "";
    			lrItemInfo.EMAILTO = cnvRs.getString("EMAILTO");
    			if(cnvRs.wasNull()) lrItemInfo.EMAILTO = "";
    			
    			// Only tab type "B", in any letter case, reads the extended VAR, TEXT, INTEGER and
    			// FLOAT columns, all as strings; any other value, including null, blanks them.
    			if ("B".equalsIgnoreCase(pnvTabType) ) 
    			{
	    			lrItemInfo.VAR0 = cnvRs.getString("VAR0");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR0 = "";
	    			lrItemInfo.VAR1 = cnvRs.getString("VAR1");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR1 = "";
	    			lrItemInfo.VAR2 = cnvRs.getString("VAR2");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR2 = "";
	    			lrItemInfo.VAR3 = cnvRs.getString("VAR3");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR3 = "";
	    			lrItemInfo.VAR4 = cnvRs.getString("VAR4");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR4 = "";
	    			lrItemInfo.VAR5 = cnvRs.getString("VAR5");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR5 = "";
	    			lrItemInfo.VAR6 = cnvRs.getString("VAR6");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR6 = "";
	    			lrItemInfo.VAR7 = cnvRs.getString("VAR7");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR7 = "";
	    			lrItemInfo.VAR8 = cnvRs.getString("VAR8");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR8 = "";
	    			lrItemInfo.VAR9 = cnvRs.getString("VAR9");
	    			if(cnvRs.wasNull()) lrItemInfo.VAR9 = "";
			
	    			lrItemInfo.TEXT0 = cnvRs.getString("TEXT0");
	    			if(cnvRs.wasNull()) lrItemInfo.TEXT0 = "";
	    			lrItemInfo.TEXT1 = cnvRs.getString("TEXT1");
	    			if(cnvRs.wasNull()) lrItemInfo.TEXT1 = "";
		
	    			lrItemInfo.INTEGER0 = cnvRs.getString("INTEGER0");
	    			if(cnvRs.wasNull()) lrItemInfo.INTEGER0 = "";
	    			lrItemInfo.INTEGER1 = cnvRs.getString("INTEGER1");
	    			if(cnvRs.wasNull()) lrItemInfo.INTEGER1 = "";
	    			lrItemInfo.INTEGER2 = cnvRs.getString("INTEGER2");
	    			if(cnvRs.wasNull()) lrItemInfo.INTEGER2 = "";
	    			lrItemInfo.INTEGER3 = cnvRs.getString("INTEGER3");
	    			if(cnvRs.wasNull()) lrItemInfo.INTEGER3 = "";
	    			lrItemInfo.INTEGER4 = cnvRs.getString("INTEGER4");
	    			if(cnvRs.wasNull()) lrItemInfo.INTEGER4 = "";
		
	    			lrItemInfo.FLOAT0 = cnvRs.getString("FLOAT0");
	    			if(cnvRs.wasNull()) lrItemInfo.FLOAT0 = "";
	    			lrItemInfo.FLOAT1 = cnvRs.getString("FLOAT1");
	    			if(cnvRs.wasNull()) lrItemInfo.FLOAT1 = "";
    			} else {
	    			lrItemInfo.VAR0 = "";
	    			lrItemInfo.VAR1 = "";
	    			lrItemInfo.VAR2 = "";
	    			lrItemInfo.VAR3 = "";
	    			lrItemInfo.VAR4 = "";
	    			lrItemInfo.VAR5 = "";
	    			lrItemInfo.VAR6 = "";
	    			lrItemInfo.VAR7 = "";
	    			lrItemInfo.VAR8 = "";
	    			lrItemInfo.VAR9 = "";
		
	    			lrItemInfo.TEXT0 = "";
	    			lrItemInfo.TEXT1 = "";
		
	    			lrItemInfo.INTEGER0 = "";
	    			lrItemInfo.INTEGER1 = "";
	    			lrItemInfo.INTEGER2 = "";
	    			lrItemInfo.INTEGER3 = "";
	    			lrItemInfo.INTEGER4 = "";
		
	    			lrItemInfo.FLOAT0 = "";
	    			lrItemInfo.FLOAT1 = "";
    			}
    			
		        pr_HP_ItemInfoArr[lnIndex++] = lrItemInfo;
        	} //while (cnvRs.next())
    		// cmRetVal holds the number of rows read, and fetchDetailItems returns it; an empty
    		// page gives 0.
    		cmRetVal = lnIndex;
        }
    	catch (SQLException e1)
        {
			if (PLog.debugEnable == true)
			{
		        PLog.log(e1, getClass().getName(),  "MakeDataArr: SQLException");
			}
	
			// Returning null makes the caller report -1005; cmRetVal is not updated here, and rows
			// already written stay in the array passed in.
			pr_HP_ItemInfoArr = null;
        }
		
        return pr_HP_ItemInfoArr;
    }
}
