/*
 * Reads one page of info_status rows, ordered by name, into a caller-supplied holder and returns
 * the row count or a negative code. GetAllInfoStat first puts a 100-slot blank array in the holder
 * and then borrows a pooled connection. MakePreparedStatement builds the paged query in the shared
 * statement field, and MakeDataArr copies rows into that same array and writes the count into
 * returnValue. The connection, statement and result set are instance fields, so connection must be
 * set before MakePreparedStatement runs, and GetAllInfoStat closes what the helpers leave behind.
 */
import HPM_DBManager.HP_InfoStat;
import HPM_DBManager.HP_InfoStatArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetAllInfoStat {

    private int 				returnValue = 0;
    private String 				sqlText = "";
    private Connection 			connection = null;
    private PreparedStatement 	statement = null;
    private ResultSet 			resultSet = null;
    private Date				startTime = null;

    public int GetAllInfoStat(int iPageCnt, int iLinesPerPage,
					HP_InfoStatArrHolder HP_InfoStat_ArrHld)
    {
	boolean	bnIsConnectionReset = false;
	boolean			bnCloseStatus = false;

	try {
	    if (PLog.debugEnable)
	    {
		startTime = new Date();
		PLog.log(this.getClass().getName(), "Start...], PageCount=[" + iPageCnt + "], LinesPerPage=[" + iLinesPerPage + "]");
	    }

	    // The holder gets the blank array before any check, so callers see 100 slots even when the
	    // call fails.
	    HP_InfoStat_ArrHld.value = initDataArr();

	    // The cap keeps every page within the 100 slots from initDataArr. This return skips the
	    // pool close, since bnCloseStatus is still false, and also skips the closing timing log.
	    if ( iLinesPerPage > 100 ) {
		return -1010;
	    }

// Connection Pool로부터 connection object를 가져온다.
	    bnCloseStatus = true;
	    connection = DBConnectionPool.getConnection("HAPPY", 5000L);

	    if (connection == null) {
	        if (returnValue >= 0)
	        {
	            returnValue = -1004;
   		}
		if (PLog.debugEnable)
		{
		    PLog.log(this.getClass().getName(), "ReturnValue=[" + returnValue + "]");
		}
		return returnValue;
	    }

// SQL문을 만든다.
	    MakePreparedStatement(iPageCnt, iLinesPerPage);

// SQL문을 수행하고 데이터를 가져온다.
	    resultSet = statement.executeQuery();
	    // This is a hint to the driver about how many rows to fetch per round trip; it does not
	    // change which rows are returned.
	    resultSet.setFetchSize(iLinesPerPage);	

	    HP_InfoStat[] HP_InfoStat_TempArr = MakeDataArr(resultSet, HP_InfoStat_ArrHld.value);
	    // A null result means MakeDataArr hit an SQLException. The holder then keeps the array it
	    // already had, including any rows copied before the error. On success MakeDataArr has
	    // already set returnValue to the row count.
	    if (HP_InfoStat_TempArr == null)
	    {
		returnValue =  -1005;
	    }
	    else
	    {
		HP_InfoStat_ArrHld.value = HP_InfoStat_TempArr;
	    }

	} catch (SQLException ex) {
	    if (PLog.debugEnable)
	    {
		PLog.log(ex, this.getClass().getName(), "SQLException");
	    }

	    String str = ex.getMessage();
	    if (str != null)
	    {
		if (str.indexOf("Connection reset by peer") != -1)
		{
		    bnIsConnectionReset = true;
		    if (PLog.debugEnable)
		    {
			PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
		    }
		}
	    }
	    if (returnValue >= 0)
	    {
		returnValue = -1002;
	    }
	} catch (Exception ex) {
	    if (PLog.debugEnable)
	    {
		PLog.log(ex, this.getClass().getName(), "Exception");
	    }
	    if (returnValue >= 0)
	    {
		returnValue = -1001;
	    }
	} finally {
	    try {
		if (resultSet != null)
		    resultSet.close();

		if (statement != null)
		    statement.close();

	        if (bnCloseStatus)
	        {
		    DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
	        }
	    } catch (Exception e) {
		if (PLog.debugEnable)
		{
		    PLog.log(e, this.getClass().getName(), "Garbage collection");
		}
		if (returnValue >= 0)
		{
		    returnValue = -1003;
		}
	    }
	}
	if (PLog.debugEnable)
	{
	    long lStartTime = startTime.getTime();
	    startTime = new Date();
	    PLog.log(this.getClass().getName(), "Transaction completed..., Time=[" + (float)((startTime.getTime() - lStartTime) / 1000.0) + "] secs");
	    PLog.log(this.getClass().getName(), "ReturnValue=[" + returnValue + "]");
	}
	return returnValue;
    }
    public void	MakePreparedStatement(int iPageNumber, int iLinesPerPage)
    {
		try {
		    sqlText = " select * \n"
					    + " from info_status \n"
					    + " order by name \n"
					    + " limit ? , ? \n";
		    if (PLog.systemEnable)
		    {
				PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
		    }
	
		    statement = connection.prepareStatement(sqlText);
		    // The offset is (page-1)*lines, so page numbers start at 1: page 3 with 20 lines per
		    // page skips 40 rows and returns rows 41 to 60.
		    statement.setInt(1, (iPageNumber-1) * iLinesPerPage);
		    statement.setInt(2, iLinesPerPage);
		}
		catch (Throwable e)
		{
	    	// The caught error is rethrown unchanged, so an SQLException from prepareStatement
	    	// reaches the SQLException handler in GetAllInfoStat and yields -1002.
	    	throw sneakyThrow(e);
		}
    }

    // Rethrows any throwable (e.g. SQLException) unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
	throw (T) thrown;
    }

    public HP_InfoStat[] initDataArr()
    {
	HP_InfoStat[] HP_InfoStatRptArr = new HP_InfoStat[100];
	HP_InfoStat null_InfoStat = new HP_InfoStat();
	null_InfoStat.ID  		= "";
	null_InfoStat.INFONAME  = "";
	null_InfoStat.NAME  	= "";
	null_InfoStat.COLOR  	= "";
	null_InfoStat.OPERATOR  	= "";
	null_InfoStat.UPDATED  	= "";

	for (int i = 0; i < 100; i++)
	{
	    // Every slot points to the same blank object, so a slot must be replaced rather than
	    // edited in place, or all the slots would change together.
	    HP_InfoStatRptArr[i] = null_InfoStat;
	}
	return HP_InfoStatRptArr;
    }

    /**
     * Rows go into arr from index 0, and later slots are left as they were. For example, 7 rows
     * fill slots 0 to 6, slots 7 to 99 stay blank, and returnValue becomes 7. arr must hold as
     * many slots as the query's limit allows.
     */
    public HP_InfoStat[] MakeDataArr(ResultSet resultSet, HP_InfoStat[] arr)
    {
	String		strField = "";
	int			iCnt = 0;
	HP_InfoStat HP_InfoStat   = new HP_InfoStat();
	HP_InfoStat[] HP_InfoStat_arr = null;

    	try {
	    while (resultSet.next())
	    {
		HP_InfoStat = new HP_InfoStat();

//ID
		strField = resultSet.getString("ID");
		// Null columns become empty strings, so every field of a filled slot is non-null, the same
		// as in the blank entries.
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.ID = strField;
//INFONAME
 	    strField = resultSet.getString("INFONAME");
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.INFONAME = strField;
//NAME
 	    strField = resultSet.getString("NAME");
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.NAME = strField;
//COLOR
 	    strField = resultSet.getString("COLOR");
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.COLOR = strField;
//OPERATOR
 	    strField = resultSet.getString("OPERATOR");
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.OPERATOR = strField;
//UPDATED
 	    strField = resultSet.getString("UPDATED");
		if (resultSet.wasNull())
		    strField = "";
		HP_InfoStat.UPDATED = strField;
		arr[iCnt++] = HP_InfoStat;
	    }
	    HP_InfoStat_arr =  arr;
	    returnValue = iCnt;
	} catch (SQLException ex) {
	    if (PLog.debugEnable)
	    {
		PLog.log(ex, this.getClass().getName(), "MakeDataArr: SQLException");
	    }
	    // On a read error this returns null and leaves returnValue unchanged.
	    HP_InfoStat_arr = null;
	}
	return HP_InfoStat_arr;
    }
}
