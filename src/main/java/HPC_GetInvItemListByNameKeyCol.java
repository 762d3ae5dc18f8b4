/*
 * Fetches one page of item records from a caller-named "<infoName>_mast" table, filtered and
 * ordered by one caller-named column that must equal a keyword, and hands them back through an
 * array holder along with a status code. GetInvItemListByNameKeyCol drives the call: it presets
 * the holder with 100 blank entries and takes a pooled connection. It then has
 * MakePreparedStatement build and bind the query on the shared connection and statement fields,
 * runs it, and lets MakeDataArr copy each row into the holder's array. The result is the row count
 * on success or a negative code for the first failure, with resources closed in a finally block.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 *******************************************************************************
 * <PRE>
 * Description : 탭 이름, 검색어, 검색 컬럼, pagecount, 페이지당 줄 수를 통해 해당 게시물을 가져오는 프로시져
 * </PRE>
 */

public class HPC_GetInvItemListByNameKeyCol
{
    // 프로시저에서 결과값이 담길 변수 선언 ......................................................
    private int        returnValue   = 0;
    /**
     * Last query text built by MakePreparedStatement, kept only so it can be logged.
     */
    private String     sqlText       = "";
    /**
     * connection, statement and resultSet are shared between methods: connection must be set
     * before MakePreparedStatement runs, because that method prepares on it and stores the result
     * in statement for the caller to execute.
     */
    private Connection connection    = null;
    private PreparedStatement statement = null;
    private ResultSet  resultSet      = null;
    /**
     * Set only when debug logging is on, and read back at the end of the same call to report
     * elapsed time.
     */
    private Date       startTime     = null;


    public HPC_GetInvItemListByNameKeyCol()
    {

    }    // HPC_GetInvItemListByNameKeyCol()

    /**
     * Returns the number of rows read, or a negative code: -1010 when linesPerPage exceeds 100,
     * -1004 when no connection is obtained, -1002 on an SQLException, -1001 on any other
     * exception, -1005 when row mapping fails and -1003 when closing resources fails. Rows come
     * back in uaData.value, whose slots beyond the row count keep the blank entry from
     * initDataArr.
     */
    public int GetInvItemListByNameKeyCol(String infoName, String tabType, String keyword, String column, int pageCount, int linesPerPage, HP_ItemInfoArrHolder uaData)
    {
        // Set only when the SQLException text reports a reset by the peer, so the pool is told
        // about it when the connection is handed back.
        boolean bnIsConnectionReset = false;
        HP_ItemInfo[] arrData       = null;
        // Marks that a connection was requested, so the finally block returns it to the pool only
        // in that case.
        boolean bnConnection        = false;

        try
        {
            if( PLog.debugEnable )
            {
                startTime = new Date();
                PLog.log(getClass().getName(), "Start..." + "], InfoName=[" + infoName + "], TabType=[" + tabType + "], Keyword=[" + keyword + "]" + ", Column=[" + column + "]" + ", PageCount=[" + pageCount + "]" + ", LinesPerPage=[" + linesPerPage + "]");
            }

            arrData = null;
            // The holder is filled before any check, so even the early -1010 and -1004 returns
            // leave the caller 100 blank entries rather than a null array.
            arrData = this.initDataArr();
            uaData.value = arrData;

            // The cap keeps a page within the 100 slots that initDataArr allocates; MakeDataArr
            // writes rows by index with no bound of its own, and the LIMIT bound keeps the row
            // count at or below linesPerPage.
            if( linesPerPage <= 100 )
            {
                bnConnection = true;
                // The same pool key is passed again to closeConnection in the finally block.
                connection = DBConnectionPool.getConnection( "HAPPY", 5000L);

                if( connection != null )
                {
                	// 사용할 쿼리 만들기
                    this.MakePreparedStatement( infoName, tabType, keyword, column, pageCount, linesPerPage );

                    // configure ResultSet
                    resultSet = statement.executeQuery();
                    // Asks the driver to fetch a page's worth of rows at a time; it is set after
                    // executeQuery, on the open result set.
                    resultSet.setFetchSize(linesPerPage);

                    // 쿼리를 돌린 결과를 arrData에 주입하고, arrData를 return 해준다.
                    arrData = this.MakeDataArr(tabType, resultSet, uaData.value);

                    // MakeDataArr returns null only when an SQLException interrupts reading; the
                    // holder still refers to the array passed in, which may already hold the rows
                    // written before the failure.
                    if( arrData == null )
                    {
                    	// 오류처리
                        returnValue = -1005;
                    }
                    else
                    {
                        uaData.value = arrData;        // uaData에 값 저장
                    }
                }
                else    // 디비 연결 실패
                {
                    // The >= 0 guard, repeated in each error path, keeps the first negative code:
                    // for example an SQLException sets -1002, and a later close failure leaves it
                    // at -1002 instead of -1003.
                    if( returnValue >= 0 )
                    {
                        returnValue = -1004;
                    }

                    if( PLog.debugEnable )
                    {
                        PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]");
                    }

                    // This early return still runs the finally block, but skips the elapsed-time
                    // log at the end.
                    return returnValue;
                }
            }
            else
            {
            	// 오류처리
                return -1010;
            }
        }
        catch (SQLException sqlEe)    // DB정보 불일치 등의 에러 발생시
        {
            if( PLog.debugEnable )
            {
                PLog.log(sqlEe, getClass().getName(), "SQLException");
            }

            if( sqlEe.getMessage() != null )
            {
                // Detected only by matching this text in the exception message; any other wording
                // leaves bnIsConnectionReset false.
                if( sqlEe.getMessage().indexOf("Connection reset by peer") != -1 )
                {
                    bnIsConnectionReset = true;

                    if( PLog.debugEnable )
                    {
                        PLog.log(getClass().getName(), "Connection reset by peer" + ", bnIsConnectionReset=[" + bnIsConnectionReset + "]");
                    }
                }
            }

            if( returnValue >= 0 )
            {
                returnValue = -1002;
            }
        }
        catch (Exception eeEe)
        {
            if( PLog.debugEnable )
            {
                PLog.log(eeEe, getClass().getName(), "Exception");
            }

            if( returnValue >= 0 )
            {
                returnValue = -1001;
            }
        }
        finally    // 사용한 자원 닫기
        {
            try
            {
                // These are instance fields, so they still refer to whatever the last query on
                // this object opened.
                if( resultSet != null )       resultSet.close();
                if( statement != null )          statement.close();

                if( bnConnection )
                {
                    // Reached whenever a connection was requested, including when getConnection
                    // returned null.
                    DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
                }
            }
            catch (Exception eeEe)
            {
                if( PLog.debugEnable )
                {
                    PLog.log(eeEe, getClass().getName(), "Garbage collection");
                }

                if( returnValue >= 0 )
                {
                    returnValue = -1003;
                }
            }
        }

        if( PLog.debugEnable )
        {
            // For example, a start of 1000 ms and an end of 2530 ms log Time=[1.53] secs.
            long sTime = startTime.getTime();

            startTime = new Date();

            PLog.log(getClass().getName(), "Transaction completed..." + ", Time=[" + (float) ((startTime.getTime() - sTime) / 1000.0) + "] secs" );
            PLog.log(getClass().getName(), "ReturnValue=[" + returnValue + "]" );
        }

        return returnValue;
    }    // GetInvItemListByNameKeyCol()
    
    // 실제 쿼리문 작성
    public void MakePreparedStatement(String infoName, String tabType, String keyword, String column, int pageCount, int linesPerPage) {
        // Every Throwable, including the checked SQLException thrown below, is passed through
        // rethrow unchanged, so the caller's catch of SQLException still sees it even though this
        // method declares no throws clause.
        try
        {
            // 테이블명과 컬럼명은 바인딩할 수 없으므로 식별자 형태만 허용
            if( !String.valueOf(infoName).matches("\\w+") || !String.valueOf(column).matches("\\w+") )
            {
                // Table and column names are pasted into the SQL text, so only word characters are
                // accepted; the keyword and paging values go through bind parameters instead.
                throw new SQLException("Invalid identifier");
            }

            sqlText = " select \n"
            		+ "   a.*, \n"
                    + "   concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname, \n"
                    + "   c.name itemdesc, \n"
                    + "   c.var1 itemunit, \n"
                    + "   c.float0 unitprice, \n"
                    + "   c.var2 taxable, \n"
                    + "   c.text0 itemnick \n"
                    
                    + " from "+infoName+"_mast a \n"
                    + "   left join users b on a.operator = b.id \n"
                    + "   left join invitems_mast c on a.param1 = c.param2 \n"
                    
                    + " where a.status+0 > ? \n"
                    + " and a."+column+" = ? \n"
                    + " order by a."+column+" \n"
                    + " limit ? , ? \n"
                    ;
            if( PLog.systemEnable )
            {
                PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]" );
            }

            statement = connection.prepareStatement(sqlText);
            // Binds the status threshold, so only rows whose status, cast to a number by the +0,
            // is above 1 are returned.
            statement.setInt(1, new Integer("1"));
            statement.setString(2, keyword);
            // Pages are 1-based: page 1 starts at offset 0, and page 3 with 20 lines starts at
            // offset 40 and returns at most 20 rows.
            statement.setInt(3, (pageCount-1)*linesPerPage);
            statement.setInt(4, linesPerPage);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    } // end of MakePreparedStatement()


    public HP_ItemInfo[] initDataArr()
    {
        // The size matches the 100-line cap checked before the query runs.
        HP_ItemInfo[] arrData = new HP_ItemInfo[100];
        // One blank record is shared by every slot, so a change to any slot before it is replaced
        // shows up in all the untouched slots.
        HP_ItemInfo   temp    = new HP_ItemInfo();

        temp.ID         = "";
        temp.STATUS     = "";
        temp.NAME       = "";
        temp.CONTENTS   = "";
        temp.FILE1      = "";
        temp.FILE2      = "";
        temp.PARAM1     = "";
        temp.PARAM2     = "";
        temp.OPERATOR   = "";
        temp.UPDATED    = "";
        temp.EMAILTO    = "";
        temp.VAR0       = "";
        temp.VAR1       = "";
        temp.VAR2       = "";
        temp.VAR3       = "";
        temp.VAR4       = "";
        temp.VAR5       = "";
        temp.VAR6       = "";
        temp.VAR7       = "";
        temp.VAR8       = "";
        temp.VAR9       = "";
        temp.TEXT0      = "";
        temp.TEXT1      = "";
        temp.INTEGER0  	= "";
        temp.INTEGER1  	= "";
        temp.INTEGER2  	= "";
        temp.INTEGER3  	= "";
        temp.INTEGER4  	= "";
        temp.FLOAT0     = "";
        temp.FLOAT1     = "";

        for( int ii = 0; ii < 100; ii++ )
        {
            arrData[ii] = temp;
        }

        return arrData;
    }    // initDataArr()

    /**
     * Copies each row into a new record at the next index of the array passed in, turning SQL
     * NULLs into empty strings. It sets returnValue to the row count and returns that same array,
     * or null if an SQLException stops the read.
     */
    public HP_ItemInfo[] MakeDataArr(String tabType, ResultSet rsReader, HP_ItemInfo[] arrData)
    {
        int i = 0;
        HP_ItemInfo temp = new HP_ItemInfo();
        HP_ItemInfo info = null;

        try
        {
            while( rsReader.next() )
            {
                info = new HP_ItemInfo();

                info.ID = rsReader.getString("ID");
                if( rsReader.wasNull() == true )
                {
                    info.ID = "";
                }

                info.STATUS = rsReader.getString("STATUS");
                if( rsReader.wasNull() == true )
                {
                    info.STATUS = "";
                }

                info.NAME = rsReader.getString("NAME");
                if( rsReader.wasNull() == true )
                {
                    info.NAME = "";
                }

                info.CONTENTS = rsReader.getString("CONTENTS");
                if( rsReader.wasNull() == true )
                {
                    info.CONTENTS = "";
                }

                info.FILE1 = rsReader.getString("FILE1");
                if( rsReader.wasNull() == true )
                {
                    info.FILE1 = "";
                }

                info.FILE2 = rsReader.getString("FILE2");
                if( rsReader.wasNull() == true )
                {
                    info.FILE2 = "";
                }

                info.PARAM1 = rsReader.getString("PARAM1");
                if( rsReader.wasNull() == true )
                {
                    info.PARAM1 = "";
                }

                info.PARAM2 = rsReader.getString("PARAM2");
                if( rsReader.wasNull() == true )
                {
                    info.PARAM2 = "";
                }

                // OPERATOR takes the joined full name from the opname alias, not the raw operator
                // id.
                info.OPERATOR = rsReader.getString("OPNAME");
                if( rsReader.wasNull() == true )
                {
                    info.OPERATOR = "";
                }

                info.UPDATED = rsReader.getString("UPDATED");
                if( rsReader.wasNull() == true )
                {
                    info.UPDATED = "";
                }

                // Only tab type "B" (any case) reads the generic VAR, TEXT, INTEGER and FLOAT
                // columns; every other tab leaves them empty, which also empties the fallback
                // fields used below.
                if( "B".equalsIgnoreCase(tabType) )
                {
                    info.VAR0 = rsReader.getString("VAR0");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR0 = "";
                    }

                    info.VAR1 = rsReader.getString("VAR1");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR1 = "";
                    }

                    info.VAR2 = rsReader.getString("VAR2");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR2 = "";
                    }

                    info.VAR3 = rsReader.getString("VAR3");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR3 = "";
                    }

                    info.VAR4 = rsReader.getString("VAR4");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR4 = "";
                    }

                    info.VAR5 = rsReader.getString("VAR5");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR5 = "";
                    }

                    info.VAR6 = rsReader.getString("VAR6");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR6 = "";
                    }

                    info.VAR7 = rsReader.getString("VAR7");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR7 = "";
                    }

                    info.VAR8 = rsReader.getString("VAR8");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR8 = "";
                    }

                    info.VAR9 = rsReader.getString("VAR9");
                    if( rsReader.wasNull() == true )
                    {
                        info.VAR9 = "";
                    }

                    info.TEXT0 = rsReader.getString("TEXT0");
                    if( rsReader.wasNull() == true )
                    {
                        info.TEXT0 = "";
                    }

                    info.TEXT1 = rsReader.getString("TEXT1");
                    if( rsReader.wasNull() == true )
                    {
                        info.TEXT1 = "";
                    }

                    info.INTEGER0 = rsReader.getString("INTEGER0");
                    if( rsReader.wasNull() == true )
                    {
                        info.INTEGER0 = "";
                    }
                    
                    info.INTEGER1 = rsReader.getString("INTEGER1");
                    if( rsReader.wasNull() == true )
                    {
                        info.INTEGER1 = "";
                    }
                    
                    info.INTEGER2 = rsReader.getString("INTEGER2");
                    if( rsReader.wasNull() == true )
                    {
                        info.INTEGER2 = "";
                    }

                    info.INTEGER3 = rsReader.getString("INTEGER3");
                    if( rsReader.wasNull() == true )
                    {
                        info.INTEGER3 = "";
                    }

                    info.INTEGER4 = rsReader.getString("INTEGER4");
                    if( rsReader.wasNull() == true )
                    {
                        info.INTEGER4 = "";
                    }   

                    info.FLOAT0 = rsReader.getString("FLOAT0");
                    if( rsReader.wasNull() == true )
                    {
                        info.FLOAT0 = "";
                    }

                    info.FLOAT1 = rsReader.getString("FLOAT1");
                    if( rsReader.wasNull() == true )
                    {
                        info.FLOAT1 = "";
                    }
                }
                else
                {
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
                }

                String itemdesc = null;
                String itemunit = null;
                String unitprice = null;
                String Taxable = null;
                String itemnick = null;
                
                String itemdesc_ = null;
                String itemunit_ = null;
                String unitprice_ = null;
                String Taxable_ = null;
                String itemnick_ = null;
                
                String completeData = null;
                
                itemdesc = rsReader.getString("ITEMDESC");
                if( rsReader.wasNull() == true )
                {
                    itemdesc = "";
                }
                
                // Falls back to the record's own fields when PARAM1 is "0000000" or no item name
                // came from the join. For example, tab "A" with PARAM2 "X1" gives "X1||||X1",
                // because the VAR fields are empty on that tab.
                if( "0000000".equals(info.PARAM1) || "".equals(itemdesc) ) {
                	itemdesc_ = info.PARAM2;
                	itemunit_ = info.VAR9;
                	unitprice_ = info.VAR0;
                	Taxable_ = info.VAR6;
                	itemnick_ = info.PARAM2;
                	
                	// EMAILTO carries a five-part pipe-joined summary in this order: description,
                	// unit, price, taxable flag, nickname.
                	completeData = itemdesc_+"|"+itemunit_+"|"+unitprice_+"|"+Taxable_+"|"+itemnick_;
                	info.EMAILTO = completeData;
                } else {
                    // The joined item columns are read here only when the item name from the join
                    // is present.
                    itemdesc = rsReader.getString("ITEMDESC");
                    if( rsReader.wasNull() == true )
                    {
                    	itemdesc = "";
                    }

                    itemunit = rsReader.getString("ITEMUNIT");
                    if( rsReader.wasNull() == true )
                    {
                    	itemunit = "";
                    }
                    
                    unitprice = rsReader.getString("UNITPRICE");
                    if( rsReader.wasNull() == true )
                    {
                    	unitprice = "";
                    }
                    
                    Taxable = rsReader.getString("TAXABLE");
                    if( rsReader.wasNull() == true )
                    {
                    	Taxable = "";
                    }
                    
                    itemnick = rsReader.getString("ITEMNICK");
                    if( rsReader.wasNull() == true )
                    {
                    	itemnick = "";
                    }
                    
                	completeData = itemdesc+"|"+itemunit+"|"+unitprice+"|"+Taxable+"|"+itemnick;
                	info.EMAILTO = completeData;
                }
                
                
//                PARAM1에 값이 없거나, ITEMDESC가 없는 경우에는 info안에 있는 값을 받아서 넣고
//                그게 아니면 쿼리에서 컬럼값을 받아서 넣자
                
                
                arrData[i++] = info;
            }

            // On success this row count becomes GetInvItemListByNameKeyCol's return value unless a
            // later error replaces it.
            returnValue = i;
        }
    	catch (SQLException sqlEe)    // DB정보 불일치 등의 에러 발생시
        {
            if( PLog.debugEnable )
            {
                PLog.log(sqlEe, getClass().getName(), "MakeDataArr: SQLException");
            }
            arrData = null;
        }

        return arrData;
    }    // MakeDataArr()
    
    /**
     * Lets a checked exception leave a method that declares none: T is inferred as
     * RuntimeException at the call site, the cast is unchecked, and the original Throwable is
     * thrown as it is. The method never returns normally, so the caller's "throw rethrow(t)" form
     * only satisfies the compiler.
     */
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
