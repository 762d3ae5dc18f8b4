/*
 * Fetches the header record for an info_type entry chosen by name and status, and returns it
 * through an HP_InfoHeadHolder with a status code. GetInfoHeadByName drives the flow: it puts a
 * blank record in the holder with InitData, takes a pooled connection into a field, has
 * MakePreparedStatement build and bind the query on that connection, then lets MakeData copy the
 * first row into the holder's record. A single match returns 1, no match -1026, more than one
 * -1025, and failures return other negative codes. The connection, statement and result set are
 * field state shared by these methods and are closed in the finally block.
 */
import HPM_DBManager.HP_InfoHead;
import HPM_DBManager.HP_InfoHeadHolder;

public class HPC_GetInfoHeadByName {
    /**
     * A field, so it persists between calls on the same instance; every path guarded by returnCode
     * >= 0 keeps a negative value left by an earlier call, e.g. a previous -1002 stays -1002 when
     * a later call gets no connection.
     */
    private int returnCode = 0;
    private String sqlText = "";
    
    private java.sql.Connection connection = null;
    /**
     * Written by MakePreparedStatement and executed by GetInfoHeadByName, which is why the two
     * share it through a field rather than a return value.
     */
    private java.sql.PreparedStatement preparedStatement = null;
    private java.sql.ResultSet resultSet = null;
    private java.util.Date startTime = null;
    
    // SQL 문 정의
    public void MakePreparedStatement(String argsName) {
        // Must run after the connection field is assigned. The left join gives one row for each
        // header row whose id matches an info_type row with this name and a status above 1; when
        // no header row exists, that info_type row still yields one row with every b column NULL.
        // The name is bound first and the status threshold 1 second, matching the order of the
        // placeholders.
        sqlText = " select b.* \n"
                + " from info_type a left join info_type_header b on a.id = b.id \n"
                + " where a.name = ? \n"
                + " and a.status+0 > ? \n"
            ;      
        
        if (PLog.systemEnable) {
            PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
        }
            
        try {
            // Any failure, including a checked SQLException, leaves through sneakyThrow without a
            // throws clause; the object keeps its runtime type, so the caller's SQLException catch
            // still handles it and sets -1002.
            preparedStatement = connection.prepareStatement(sqlText);      
            preparedStatement.setString(1, argsName);
            preparedStatement.setInt(2, new Integer(1));	

        } catch (Throwable temp1) {
            throw sneakyThrow(temp1);
        }        
    }
    
    // 변수 초기화
    public HP_InfoHead InitData() {
        // Every string field starts as "", so the holder never carries null: on -1026, or on a
        // failure before MakeData runs, the caller gets this blank record.
        HP_InfoHead tmpData = new HP_InfoHead();
        tmpData.ID = "";
        tmpData.EN_ID = "";
        tmpData.EN_STATUS = "";
        tmpData.EN_NAME = "";
        tmpData.EN_CONTENTS = "";
        tmpData.EN_FILE1 = "";
        tmpData.EN_FILE2 = "";
        tmpData.EN_PARAM1 = "";
        tmpData.EN_PARAM2 = "";
        tmpData.EN_OPERATOR = "";
        tmpData.EN_UPDATED = "";
        tmpData.EN_VAR0 = "";
        tmpData.EN_VAR1 = "";
        tmpData.EN_VAR2 = "";
        tmpData.EN_VAR3 = "";
        tmpData.EN_VAR4 = "";
        tmpData.EN_VAR5 = "";
        tmpData.EN_VAR6 = "";
        tmpData.EN_VAR7 = "";
        tmpData.EN_VAR8 = "";
        tmpData.EN_VAR9 = "";
		tmpData.EN_TEXT0  = "";
		tmpData.EN_TEXT1  = "";
		tmpData.EN_INTEGER0  = "";
		tmpData.EN_INTEGER1  = "";
		tmpData.EN_INTEGER2  = "";
		tmpData.EN_INTEGER3  = "";
		tmpData.EN_INTEGER4  = "";
		tmpData.EN_FLOAT0  = "";
		tmpData.EN_FLOAT1  = "";
        
        tmpData.HEAD_ID = "";
        tmpData.HEAD_STATUS = "";
        tmpData.HEAD_NAME = "";
        tmpData.HEAD_CONTENTS = "";
        tmpData.HEAD_FILE1 = "";
        tmpData.HEAD_FILE2 = "";
        tmpData.HEAD_PARAM1 = "";
        tmpData.HEAD_PARAM2 = "";
        tmpData.HEAD_OPERATOR = "";
        tmpData.HEAD_UPDATED = "";
        tmpData.HEAD_VAR0 = "";
        tmpData.HEAD_VAR1 = "";
        tmpData.HEAD_VAR2 = "";
        tmpData.HEAD_VAR3 = "";
        tmpData.HEAD_VAR4 = "";
        tmpData.HEAD_VAR5 = "";
        tmpData.HEAD_VAR6 = "";
        tmpData.HEAD_VAR7 = "";
        tmpData.HEAD_VAR8 = "";
        tmpData.HEAD_VAR9 = "";
		tmpData.HEAD_TEXT0  = "";
		tmpData.HEAD_TEXT1  = "";
		tmpData.HEAD_INTEGER0  = "";
		tmpData.HEAD_INTEGER1  = "";
		tmpData.HEAD_INTEGER2  = "";
		tmpData.HEAD_INTEGER3  = "";
		tmpData.HEAD_INTEGER4  = "";
		tmpData.HEAD_FLOAT0  = "";
		tmpData.HEAD_FLOAT1  = "";
        
        tmpData.OPERATOR = "";
		tmpData.UPDATED  = "";
        
        return tmpData;
    }
    
    // 검색한 레코드를 Class 에 저장
    public HP_InfoHead MakeData(java.sql.ResultSet resultSet, HP_InfoHead data) throws java.sql.SQLException {
        // Writes into the record passed in and returns that same object, so the caller's holder is
        // filled in place. If a read throws partway, the fields already copied keep their row
        // values and the rest stay "" from InitData. A column name that b.* does not provide makes
        // getString throw SQLException, which the caller turns into -1002.
        HP_InfoHead tmpData = data;        
        
        // Each getString is followed by wasNull so SQL NULL becomes "". For an info_type row with
        // no header row, every column here is NULL, so the whole record ends up as "" and the call
        // still returns 1.
        tmpData.ID   = resultSet.getString ("ID");
        if (resultSet.wasNull()) tmpData.ID  = "";
        
        tmpData.EN_ID   = resultSet.getString ("EN_ID");
        if (resultSet.wasNull()) tmpData.EN_ID  = "";
        tmpData.EN_STATUS   = resultSet.getString ("EN_STATUS");
        if (resultSet.wasNull()) tmpData.EN_STATUS  = "";
        tmpData.EN_NAME   = resultSet.getString ("EN_NAME"); 
        if (resultSet.wasNull()) tmpData.EN_NAME  = "";
        tmpData.EN_CONTENTS   = resultSet.getString ("EN_CONTENTS");
        if (resultSet.wasNull()) tmpData.EN_CONTENTS  = "";
        tmpData.EN_FILE1   = resultSet.getString ("EN_FILE1");
        if (resultSet.wasNull()) tmpData.EN_FILE1  = "";
        tmpData.EN_FILE2   = resultSet.getString ("EN_FILE2");
        if (resultSet.wasNull()) tmpData.EN_FILE2  = "";
        tmpData.EN_PARAM1   = resultSet.getString ("EN_PARAM1");
        if (resultSet.wasNull()) tmpData.EN_PARAM1  = "";
        tmpData.EN_PARAM2   = resultSet.getString ("EN_PARAM2");
        if (resultSet.wasNull()) tmpData.EN_PARAM2  = "";
        tmpData.EN_OPERATOR   = resultSet.getString ("EN_OPERATOR");
        if (resultSet.wasNull()) tmpData.EN_OPERATOR  = "";
        tmpData.EN_UPDATED   = resultSet.getString ("EN_UPDATED");
        if (resultSet.wasNull()) tmpData.EN_UPDATED  = "";
        tmpData.EN_VAR0   = resultSet.getString ("EN_VAR0");
        if (resultSet.wasNull()) tmpData.EN_VAR0  = "";
        tmpData.EN_VAR1   = resultSet.getString ("EN_VAR1");
        if (resultSet.wasNull()) tmpData.EN_VAR1  = "";
        tmpData.EN_VAR2   = resultSet.getString ("EN_VAR2");
        if (resultSet.wasNull()) tmpData.EN_VAR2  = "";
        tmpData.EN_VAR3   = resultSet.getString ("EN_VAR3");
        if (resultSet.wasNull()) tmpData.EN_VAR3  = "";
        tmpData.EN_VAR4   = resultSet.getString ("EN_VAR4");
        if (resultSet.wasNull()) tmpData.EN_VAR4  = "";
        tmpData.EN_VAR5   = resultSet.getString ("EN_VAR5");
        if (resultSet.wasNull()) tmpData.EN_VAR5  = "";
        tmpData.EN_VAR6   = resultSet.getString ("EN_VAR6");
        if (resultSet.wasNull()) tmpData.EN_VAR6  = "";
        tmpData.EN_VAR7   = resultSet.getString ("EN_VAR7");
        if (resultSet.wasNull()) tmpData.EN_VAR7  = "";
        tmpData.EN_VAR8   = resultSet.getString ("EN_VAR8");
        if (resultSet.wasNull()) tmpData.EN_VAR8  = "";
        tmpData.EN_VAR9   = resultSet.getString ("EN_VAR9");
        if (resultSet.wasNull()) tmpData.EN_VAR9  = "";
		tmpData.EN_TEXT0   = resultSet.getString ("EN_TEXT0");
		if (resultSet.wasNull()) tmpData.EN_TEXT0  = "";
		tmpData.EN_TEXT1   = resultSet.getString ("EN_TEXT1");
		if (resultSet.wasNull()) tmpData.EN_TEXT1  = "";
		tmpData.EN_INTEGER0   = resultSet.getString ("EN_INTEGER0");
		if (resultSet.wasNull()) tmpData.EN_INTEGER0  = "";
		tmpData.EN_INTEGER1   = resultSet.getString ("EN_INTEGER1");
		if (resultSet.wasNull()) tmpData.EN_INTEGER1  = "";
		tmpData.EN_INTEGER2   = resultSet.getString ("EN_INTEGER2");
		if (resultSet.wasNull()) tmpData.EN_INTEGER2  = "";
		tmpData.EN_INTEGER3   = resultSet.getString ("EN_INTEGER3");
		if (resultSet.wasNull()) tmpData.EN_INTEGER3  = "";
		tmpData.EN_INTEGER4   = resultSet.getString ("EN_INTEGER4");
		if (resultSet.wasNull()) tmpData.EN_INTEGER4  = "";
		tmpData.EN_FLOAT0   = resultSet.getString ("EN_FLOAT0");
		if (resultSet.wasNull()) tmpData.EN_FLOAT0  = "";
		tmpData.EN_FLOAT1   = resultSet.getString ("EN_FLOAT1");
		if (resultSet.wasNull()) tmpData.EN_FLOAT1  = "";

        tmpData.HEAD_ID   = resultSet.getString ("HEAD_ID");
        if (resultSet.wasNull()) tmpData.HEAD_ID  = "";
        tmpData.HEAD_STATUS   = resultSet.getString ("HEAD_STATUS");
        if (resultSet.wasNull()) tmpData.HEAD_STATUS  = "";
        tmpData.HEAD_NAME   = resultSet.getString ("HEAD_NAME");
        if (resultSet.wasNull()) tmpData.HEAD_NAME  = "";
        tmpData.HEAD_CONTENTS   = resultSet.getString ("HEAD_CONTENTS");
        if (resultSet.wasNull()) tmpData.HEAD_CONTENTS  = "";
        tmpData.HEAD_FILE1   = resultSet.getString ("HEAD_FILE1");
        if (resultSet.wasNull()) tmpData.HEAD_FILE1  = "";
        tmpData.HEAD_FILE2   = resultSet.getString ("HEAD_FILE2");
        if (resultSet.wasNull()) tmpData.HEAD_FILE2  = "";
        tmpData.HEAD_PARAM1   = resultSet.getString ("HEAD_PARAM1");
        if (resultSet.wasNull()) tmpData.HEAD_PARAM1  = "";
        tmpData.HEAD_PARAM2   = resultSet.getString ("HEAD_PARAM2");
        if (resultSet.wasNull()) tmpData.HEAD_PARAM2  = "";
        tmpData.HEAD_OPERATOR   = resultSet.getString ("HEAD_OPERATOR");
        if (resultSet.wasNull()) tmpData.HEAD_OPERATOR  = "";
        tmpData.HEAD_UPDATED   = resultSet.getString ("HEAD_UPDATED");
        if (resultSet.wasNull()) tmpData.HEAD_UPDATED  = "";
        tmpData.HEAD_VAR0   = resultSet.getString ("HEAD_VAR0");
        if (resultSet.wasNull()) tmpData.HEAD_VAR0  = "";
        tmpData.HEAD_VAR1   = resultSet.getString ("HEAD_VAR1");
        if (resultSet.wasNull()) tmpData.HEAD_VAR1  = "";
        tmpData.HEAD_VAR2   = resultSet.getString ("HEAD_VAR2");
        if (resultSet.wasNull()) tmpData.HEAD_VAR2  = "";
        tmpData.HEAD_VAR3   = resultSet.getString ("HEAD_VAR3");
        if (resultSet.wasNull()) tmpData.HEAD_VAR3  = "";
        tmpData.HEAD_VAR4   = resultSet.getString ("HEAD_VAR4");
        if (resultSet.wasNull()) tmpData.HEAD_VAR4  = "";
        tmpData.HEAD_VAR5   = resultSet.getString ("HEAD_VAR5");
        if (resultSet.wasNull()) tmpData.HEAD_VAR5  = "";
        tmpData.HEAD_VAR6   = resultSet.getString ("HEAD_VAR6");
        if (resultSet.wasNull()) tmpData.HEAD_VAR6  = "";
        tmpData.HEAD_VAR7   = resultSet.getString ("HEAD_VAR7");
        if (resultSet.wasNull()) tmpData.HEAD_VAR7  = "";
        tmpData.HEAD_VAR8   = resultSet.getString ("HEAD_VAR8");
        if (resultSet.wasNull()) tmpData.HEAD_VAR8  = "";
        tmpData.HEAD_VAR9   = resultSet.getString ("HEAD_VAR9");
        if (resultSet.wasNull()) tmpData.HEAD_VAR9  = "";
		tmpData.HEAD_TEXT0   = resultSet.getString ("HEAD_TEXT0");
		if (resultSet.wasNull()) tmpData.HEAD_TEXT0  = "";
		tmpData.HEAD_TEXT1   = resultSet.getString ("HEAD_TEXT1");
		if (resultSet.wasNull()) tmpData.HEAD_TEXT1  = "";
		tmpData.HEAD_INTEGER0   = resultSet.getString ("HEAD_INTEGER0");
		if (resultSet.wasNull()) tmpData.HEAD_INTEGER0  = "";
		tmpData.HEAD_INTEGER1   = resultSet.getString ("HEAD_INTEGER1");
		if (resultSet.wasNull()) tmpData.HEAD_INTEGER1  = "";
		tmpData.HEAD_INTEGER2   = resultSet.getString ("HEAD_INTEGER2");
		if (resultSet.wasNull()) tmpData.HEAD_INTEGER2  = "";
		tmpData.HEAD_INTEGER3   = resultSet.getString ("HEAD_INTEGER3");
		if (resultSet.wasNull()) tmpData.HEAD_INTEGER3  = "";
		tmpData.HEAD_INTEGER4   = resultSet.getString ("HEAD_INTEGER4");
		if (resultSet.wasNull()) tmpData.HEAD_INTEGER4  = "";
		tmpData.HEAD_FLOAT0   = resultSet.getString ("HEAD_FLOAT0");
		if (resultSet.wasNull()) tmpData.HEAD_FLOAT0  = "";
		tmpData.HEAD_FLOAT1   = resultSet.getString ("HEAD_FLOAT1");
		if (resultSet.wasNull()) tmpData.HEAD_FLOAT1  = "";

        // These two columns are read under their plain names, outside the EN_ and HEAD_ groups,
        // with the same NULL-to-"" rule.
        tmpData.OPERATOR   = resultSet.getString ("OPERATOR");
        if (resultSet.wasNull()) tmpData.OPERATOR  = "";
        tmpData.UPDATED   = resultSet.getString ("UPDATED");
        if (resultSet.wasNull()) tmpData.UPDATED  = "";
        
        return tmpData;
    }    
    
    /**
     * Returns 1 for exactly one row, -1026 for none, -1025 for more than one (the holder then
     * holds the first row), -1004 when the pool gives no connection, -1002 for SQL errors, -1001
     * for other exceptions and -1003 when cleanup fails. A null argsData throws before the pool is
     * asked, so it gives -1001 and calls closeConnection no more.
     */
    public int GetInfoHeadByName(String argsName, HP_InfoHeadHolder argsData) {
        
        boolean isException = false;
        boolean isConnectionReset = false;
        
        try {
            if (PLog.debugEnable) {
                startTime = new java.util.Date();
                PLog.log(this.getClass().getName(), "Start...,"
                    + " InfoName=[" + argsName + "]" 
                );
            }
            
            // The blank record goes into the holder before any database work, so every return path
            // leaves a non-null record there.
            argsData.value = InitData();
            HP_InfoHead tmpData = new HP_InfoHead();
            
            /////////////////////////////// Transaction Begining    ////////////////////////            
            isException = true;
            // From here on isException is true, so the finally block hands the connection back to
            // the pool, even when the pool returned null as on the early return below.
            connection = DBConnectionPool.getConnection("HAPPY", 5000);
            // The early return still runs the finally block; only the timing log at the end is
            // skipped.
            if (connection == null) {
             if (returnCode >= 0) {
              returnCode = -1004;
             }
             if (PLog.debugEnable) {
              PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
             }
             return returnCode;
            }
            // Has to follow the null check, since it prepares on the connection field just
            // obtained.
            MakePreparedStatement(argsName);
        
            // DB 작업 시작
            resultSet = preparedStatement.executeQuery();	
            if (resultSet.next()) {				
                // MakeData fills argsData.value in place, so the holder already holds the row
                // before tmpData is checked.
                tmpData = MakeData(resultSet, argsData.value);
                if (tmpData == null) {
                    returnCode = -1005;
                } else {
                    argsData.value = tmpData;
                    // The second next() is used only to detect duplicates: two header rows for the
                    // same id give -1025, while the holder keeps the first row's values.
                    if (resultSet.next()) {	// 2건 이상이면 에러 처리
                        returnCode = -1025;
                    } else {
                        returnCode = 1;
                    }
                }
            } else {
                // No info_type row has this name with a status above 1; the holder keeps the blank
                // record from InitData.
                returnCode = -1026;
            }            
            /////////////////////////////// Transaction End              ////////////
        } catch (java.sql.SQLException sqle) {
            if (PLog.debugEnable) {
                PLog.log(sqle, this.getClass().getName(), "SQLException");
            }
            // Matching the driver message marks the connection as reset, and that flag goes to
            // closeConnection; every other SQL error passes false.
            if (sqle.getMessage() != null) {
                 if (sqle.getMessage().indexOf("Connection reset by peer") != -1) {
              isConnectionReset = true;
              if (PLog.debugEnable) {
                  PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + isConnectionReset + "]");
              }
                 }
            }
            // The guard keeps a negative code that was already set instead of overwriting it.
            if (returnCode >= 0) {
             returnCode = -1002;
            }
        } catch (Exception ex) {
            if (PLog.debugEnable) {
                PLog.log(ex, this.getClass().getName(), "Exception");
            }
            if (returnCode >= 0) {
             returnCode = -1001;
            }
        } finally {
            try {
                // An exception from one close skips the closes after it and turns a code of 1 into
                // -1003; a code that is already negative stays.
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (isException) {
                    DBConnectionPool.closeConnection("HAPPY", connection, isConnectionReset);
                }
            } catch (Exception ex) {
                if (PLog.debugEnable) {
                    PLog.log(ex, this.getClass().getName(), "Garbage collection");
                }
                if (returnCode >= 0) {
                    returnCode = -1003;
                }
            }            
        }                    

        if (PLog.debugEnable) {
            // Elapsed milliseconds divided by 1000.0, e.g. 2250 ms is logged as 2.25 secs;
            // startTime must have been set at the start of this call under the same debug flag.
            long startTimeLong = startTime.getTime();
            startTime = new java.util.Date();
            PLog.log(this.getClass().getName(), "Transaction completed..., Time=[" + (float) ((startTime.getTime() - startTimeLong) / (1000.0)) + "] secs");
            PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
        }
        return returnCode;
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged and
        // the compiler sees no checked exception. The method never returns; the RuntimeException
        // return type only lets the call site be written as a throw statement.
        throw (T) thrown;
    }
}
