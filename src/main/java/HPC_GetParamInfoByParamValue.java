/*
 * Fetches one page of rows from the params table for a given parameter, optionally filtered by
 * value, and hands them back through a holder array plus an integer status.
 * GetParamInfoByParamValue drives the flow: it fills the holder with a placeholder array, caps the
 * page size, borrows a pooled connection, has MakePreparedStatement build and bind the query, then
 * has MakeDataArr copy the rows. The connection, statement, resultSet and returnCode fields carry
 * state between these methods, so MakePreparedStatement needs the connection to be set first.
 * Negative results are error codes, and a non-negative result is the row count.
 */
import HPM_DBManager.HP_ParamInfo;
import HPM_DBManager.HP_ParamInfoArrHolder;

public class HPC_GetParamInfoByParamValue {

	/**
	 * MakeDataArr stores the row count here, and each error path writes its code only while this
	 * is still non-negative, so the first error recorded is the one returned.
	 */
	private int returnCode = 0;
	private String sqlText = "";
	private java.sql.Connection connection = null;
	private java.sql.PreparedStatement statement = null;
	private java.sql.ResultSet resultSet = null;
	/**
	 * Set only when debug logging is on, and read under the same flag when the elapsed time is
	 * logged.
	 */
	private java.util.Date startTime = null;

	public int GetParamInfoByParamValue( 
		String inPARAMETER,
		String inVALUE,
		int inPageCount,
		int inLinesPerPage,
		HP_ParamInfoArrHolder outHP_ParamInfoArrHolder) {

		// Set just before the pool is asked for a connection, so the finally block hands a
		// connection back only after that request.
		int intConnection = 0;
		// Passed to the pool on close so it is told the connection failed with a reset.
		boolean bnIsConnectionReset = false;

		try {
			// 設定開始時間
			if( PLog.debugEnable) {
				startTime = new java.util.Date();
				PLog.log( this.getClass().getName(), "Start...]," 
					+ " Param=[" + inPARAMETER + "],"
					+ " Value=[" + inVALUE + "],"
					+ " PageCount=[" + inPageCount + "],"
					+ " LinesPerPage=[" + inLinesPerPage + "]" );
			}

			// 初期化outHP_ParamInfoArrHolder
			HP_ParamInfo[] myHP_ParamInfoArr = null;
			// The holder is filled before any check, so callers get an array even on an early
			// error return.
			myHP_ParamInfoArr = initDataArr();
			outHP_ParamInfoArrHolder.value = myHP_ParamInfoArr;

			// 取回傳資料筆數不得大於 100 筆
			if( inLinesPerPage > 100) {
				return -1010;					// SQLcode:-1010 取回傳資料筆數大於 100 筆
			}

			// Transaction
			{
				// 連線資料庫
				intConnection = 1;
				connection = DBConnectionPool.getConnection("HAPPY", 5*1000l);
				if( connection == null) {
					if( returnCode >= 0) {
						returnCode = -1004;			// SQLcode:-1004 無法連線至資料庫
					}
					// 傳回執行結果
					if( PLog.debugEnable) {
						PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
					}
					// Returning here still runs the finally block.
					return returnCode;
				}

				// makePreparedStatement
				MakePreparedStatement(inPARAMETER,inVALUE,inPageCount,inLinesPerPage);

				// 執行 SQL
				resultSet = statement.executeQuery();
				resultSet.setFetchSize(inLinesPerPage);

				// 傳出outHP_ParamInfoArrHolder
				if( ( myHP_ParamInfoArr = MakeDataArr( resultSet, outHP_ParamInfoArrHolder.value)) == null) {
					returnCode = -1005;			// SQLcode:-1005 取出資料發生錯誤
				}else outHP_ParamInfoArrHolder.value = myHP_ParamInfoArr;

			}

		} catch (java.sql.SQLException e) {
			if( PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "SQLException");
			}
			if(e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if( PLog.debugEnable) {
					PLog.log( this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
				}
			}
			if( returnCode >= 0) {
				returnCode = -1002;				// SQLcode:-1002 SQLException
			}
		} catch (Exception e) {
			if( PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "Exception");
			}
			if( returnCode >= 0) {
				returnCode = -1001;				// SQLcode:-1001 Exception
			}
		} finally {
			try {
				if( resultSet != null) {
					resultSet.close();
				}
				if( statement != null) {
					statement.close();
				}
				if( intConnection > 0){
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			} catch (Exception e) {
				if( PLog.debugEnable) {
					PLog.log( e, this.getClass().getName(), "Garbage collection" );
				}
				if( returnCode >= 0) {
					returnCode = -1003;			// SQLcode:-1003 Garbage collection發生問題
				}
			}

		}
		// 計算耗用時間
		if( PLog.debugEnable) {
			long ltmpTime = startTime.getTime();
			startTime = new java.util.Date();
			PLog.log( this.getClass().getName(), "Transaction completed..., Time=[" + (float)((startTime.getTime()-ltmpTime)/1000.0) + "] secs");
			// 傳回執行結果
			PLog.log( this.getClass().getName(), "ReturnValue=[" + returnCode + "]" );
		}
		return returnCode;
	}

	public void MakePreparedStatement( 
		String inPARAMETER,
		String inVALUE,
		int inPageCount,
		int inLinesPerPage) {

		try {

			// 拼出sqltext
			if( "".equals( inVALUE)) {
				 // An empty value drops the value filter so every row of the parameter is paged;
				 // any other value, including null, takes the second branch.
				 sqlText = " select * \n"
					 + " from params \n"
					 + " where parameter = ? \n"
					 + " order by disporder \n"
					 + " limit ? , ? \n";
			}
			else {
				 sqlText = " select * \n"
					 + " from params \n"
					 + " where parameter = ? \n"
					 + " and value = ? \n"
					 + " order by disporder \n"
					 + " limit ? , ? \n";
			}

			// 傳出 sqltext
			if( PLog.debugEnable) {
				PLog.log( this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
			}

			// 配置敘述物件(Statement)
			statement = connection.prepareStatement( sqlText);

			// 設定參數
			if( "".equals( inVALUE)) {
				statement.setString(1,inPARAMETER);
				// The page number counts from 1: page 3 with 20 lines gives offset (3-1)*20 = 40,
				// so the 41st to 60th rows by disporder.
				statement.setInt(2,(inPageCount-1)*inLinesPerPage);
				statement.setInt(3,inLinesPerPage);

			}
			else {
				statement.setString(1,inPARAMETER);
				statement.setString(2,inVALUE);
				statement.setInt(3,(inPageCount-1)*inLinesPerPage);
				statement.setInt(4,inLinesPerPage);

			}

		} catch (Throwable exception) {

			// A checked SQLException leaves unchanged despite no throws clause, so the caller's
			// SQLException handler still catches it.
			throw rethrowUnchecked(exception);
		}
	}

	/**
	 * All 100 slots point at one shared object of empty strings; MakeDataArr replaces slots with
	 * fresh objects rather than editing it.
	 */
	public HP_ParamInfo[] initDataArr() {
		HP_ParamInfo[] myHP_ParamInfoArr = null;
		HP_ParamInfo myHP_ParamInfo = null;
		myHP_ParamInfoArr = new HP_ParamInfo[100];
		myHP_ParamInfo = new HP_ParamInfo();
		// 初始化為空字元
		myHP_ParamInfo.PARAMETER = "";
		myHP_ParamInfo.VALUE = "";
		myHP_ParamInfo.DISPLAY = "";
		myHP_ParamInfo.DISPORDER = "";
		myHP_ParamInfo.OPERATOR = "";
		myHP_ParamInfo.UPDATED = "";
		// 傳出結構陣列
		for( int i=0; i < 100; i++) {
			myHP_ParamInfoArr[i] = myHP_ParamInfo;
		}
		return myHP_ParamInfoArr;
	}

	/**
	 * Rows go into slots 0, 1, 2 and so on, and later slots keep their placeholder; the array
	 * needs a slot for every row.
	 */
	public HP_ParamInfo[] MakeDataArr( java.sql.ResultSet resultSet, HP_ParamInfo[] myHP_ParamInfoArr) {
		int i = 0;
		HP_ParamInfo myHP_ParamInfo = new HP_ParamInfo();
		try {

			while (resultSet.next()) {
				// 配置新物件
				myHP_ParamInfo = new HP_ParamInfo();
				// 傳出字串
				// PARAMETER
				myHP_ParamInfo.PARAMETER = resultSet.getString("PARAMETER");
				// wasNull right after each getString turns SQL NULL into an empty string.
				if( resultSet.wasNull()) {
					myHP_ParamInfo.PARAMETER = "";
				}
				// VALUE
				myHP_ParamInfo.VALUE = resultSet.getString("VALUE");
				if( resultSet.wasNull()) {
					myHP_ParamInfo.VALUE = "";
				}
				// DISPLAY
				myHP_ParamInfo.DISPLAY = resultSet.getString("DISPLAY");
				if( resultSet.wasNull()) {
					myHP_ParamInfo.DISPLAY = "";
				}
				// DISPORDER
				myHP_ParamInfo.DISPORDER = resultSet.getString("DISPORDER");
				if( resultSet.wasNull()) {
					myHP_ParamInfo.DISPORDER = "";
				}
				// OPERATOR
				myHP_ParamInfo.OPERATOR = resultSet.getString("OPERATOR");
				if( resultSet.wasNull()) {
					myHP_ParamInfo.OPERATOR = "";
				}
				// UPDATED
				myHP_ParamInfo.UPDATED = resultSet.getString("UPDATED");
				if( resultSet.wasNull()) {
					myHP_ParamInfo.UPDATED = "";
				}

				myHP_ParamInfoArr[i++] = myHP_ParamInfo;

			}

			returnCode = i;

		} catch (java.sql.SQLException e) {
			if( PLog.debugEnable) {
				PLog.log( e, this.getClass().getName(), "MakeDataArr: SQLException" );
			}

			// Rows copied before the failure stay in the passed array, which the caller's holder
			// still holds.
			myHP_ParamInfoArr = null;

		}
		return myHP_ParamInfoArr;
	}

	// 不宣告 throws 而重新拋出受檢例外
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
