/*
 * Fetches one page of rows from the table named by infoName plus "_mast" whose chosen column
 * contains a keyword, and fills the caller's holder with them. GetInfoListByNameKey drives the
 * call: it blanks the holder with initDataArr, takes a pooled connection, has
 * MakePreparedStatement build and bind the query, runs it, and lets MakeDataArr copy the rows into
 * the array. The connection, statement, result set and returnCode live in instance fields that
 * these methods share, so they must run in that order, and one instance serves one call at a time.
 * The result is the row count, or a negative code on failure.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetInfoListByNameKey {
    /*************************************************************************
	 * Variable 및 Constant 선언
	 *************************************************************************/	
	private int				returnCode		= 0;
	/**
	 * Holds the last built query so it can be logged before it is prepared.
	 */
	private String 			sqlText 		= "";

	/**
	 * Set by GetInfoListByNameKey and read by MakePreparedStatement and quoteIdentifier, so
	 * neither may run before a connection has been obtained.
	 */
	private Connection 		connection 		= null;
	private PreparedStatement 	statement 		= null;
	private ResultSet 		resultSet		= null;

	/**
	 * Set only when debug logging is on. The closing log reads it under the same flag, so both
	 * checks must stay in step.
	 */
	private Date			startTime		= null;
	
	/**
	 * 컬럼에 키워드가 포함된 정보 목록을 페이지 단위로 조회하여 배열에 담는 함수
	 * 
	 * @return 조회된 건수 또는 오류 코드(음수)
	 */	
	public int GetInfoListByNameKey(
		  String infoName,
		  String tabType,
		  String column,
		  String keyword,
		  int pageCount,
		  int linesPerPage,
		  HP_ItemInfoArrHolder iaInfoArray
	)
	{
		/*************************************************************************
		 * Local Variable 선언 및 초기화
		 *************************************************************************/
		 HP_ItemInfo[] 			aTempInfoArr 	= null;
		 		 		
		 // Becomes true only when an SQLException message reports a reset by the peer. It is
		 // passed to closeConnection as the third argument.
		 boolean 				bnIsConnectionReset 	= false;		
		 // Set before getConnection is called, so the null-connection return still reaches
		 // closeConnection in finally. The oversized-page return comes earlier, while the flag is
		 // still false.
		 boolean 				bnConnectionSuccess 	= false;
					
		
		// Every path here passes through finally, which closes whatever was opened. The early
		// returns (-1010 when linesPerPage is over 100, and -1004 when no connection is available)
		// leave before the timing log at the end.
		try{
			// Start time
			if (PLog.debugEnable){
				startTime = new Date();			
				PLog.log(getClass().getName(), "Start...], InfoName=[" + infoName + "]"				
                        + ", TabType=[" + tabType + "]" 
                        +", Column=[" + column + "]"
                        + ", Keyword=[" + keyword + "]"
                        + ", PageCount=[" + pageCount + "]" 
                        + ", LinesPerPage=[" + linesPerPage + "]");
			}	

			/*************************************************************************
			 * Return Array & Return Value Array  초기화
			 *************************************************************************/
			// 정보를 담은 Array
			 aTempInfoArr = null;			

			// Return Value 초기화
			iaInfoArray.value = initDataArr();	
			
			// 페이지당 메시지 갯수 제한을 100개로 제한
			if(linesPerPage > 100) return -1010;

			/*************************************************************************
			 * Connection 얻기
			 *************************************************************************/
			bnConnectionSuccess = true;
			// Reached only when linesPerPage is at most 100. That cap matches the 100 slots that
			// initDataArr allocates, which keeps MakeDataArr's index inside the array.
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);

			// A missing connection yields -1004, unless a negative code is already stored in
			// returnCode.
			if (connection == null)	{
				if (returnCode >= 0)
					returnCode = -1004;
				
				if (PLog.debugEnable)
					PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");

				return returnCode;
			}						
  
            /*************************************************************************
			 * Prepared 문장 만들기
			 *************************************************************************/
			MakePreparedStatement(infoName, column, keyword, pageCount, linesPerPage);
			
			/*************************************************************************
			 * Query 수행하기
			 *************************************************************************/
			resultSet = statement.executeQuery();
			// Hints to the driver that it should fetch up to one page of rows per round trip.
			resultSet.setFetchSize(linesPerPage);
			
			/*************************************************************************
			 * Select한 아이템을 배열로 만든다.
			 *************************************************************************/
			if((aTempInfoArr = MakeDataArr(tabType, resultSet, iaInfoArray.value)) == null) {
				// MakeDataArr returns null only after an SQLException while reading rows. The
				// holder then keeps the array it already had.
				returnCode = -1005; 
			}else{
				// On success this is the same array that was passed in, now filled from index 0.
				// returnCode already holds the row count, and the slots past it still hold the
				// shared blank item.
				iaInfoArray.value = aTempInfoArr;	
			} 
			
		}	//try
		catch (SQLException ee){
			if (PLog.debugEnable)
				PLog.log(ee, getClass().getName(), "SQLException");

			// Check if connection is reset by peer
			String strTmp = ee.getMessage();
			// Only this message text sets the reset flag. Any SQLException, with or without it,
			// yields -1002 when no code was set before.
			if (strTmp != null && strTmp.indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable)
					PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			if (returnCode >= 0)
				returnCode = -1002;
		}	//catch
		catch (Exception ee){
			// Covers any other failure, including runtime exceptions, as -1001.
			if (PLog.debugEnable)
				PLog.log(ee, getClass().getName(), "Exception");
				if (returnCode >= 0)
					returnCode = -1001;
		}	//catch
		finally{
			// Do garbage collection
			try {
				// ResultSet 객체 닫기
				if (resultSet != null) 
				resultSet.close();			
				
				// statement 객체 닫기
				if (statement != null)
				statement.close();				
				
				// Hands the connection back along with the reset flag, but only once a connection
				// was requested.
				if (bnConnectionSuccess) 
				DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			}
			catch (Exception ee) {
				// A failure while closing becomes -1003 only if nothing had failed before it.
				if (PLog.debugEnable)
					PLog.log(ee, getClass().getName(), "Garbage collection");
				if (returnCode >= 0)
					returnCode = -1003;
			}
		} //finally
		
		// End time
		if (PLog.debugEnable) {
			// Elapsed time in seconds. For example, a run of 1234 ms logs 1.234.
			long ll = startTime.getTime();
			startTime = new Date();
			PLog.log(getClass().getName(), "Transaction completed..."
				+ ", Time=[" + (float)((startTime.getTime() - ll) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}	// if		

		// On success this is the row count, from 0 to 100. Otherwise it is a negative code.
		return returnCode;
	}	// GetInfoListByNameKey
	
	/**
	 * Builds the paged search and prepares it into the statement field on the connection field, so
	 * a connection must already exist. Table and column names cannot be bind parameters, so they
	 * go through quoteIdentifier, while the status, the keyword and the paging are bound.
	 */
	public void MakePreparedStatement(
		  String infoName,
		  String column,
		  String keyword,
		  int pageCount,
		  int linesPerPage
	) 
	{
		try{
			// For example, infoName "item" gives table item_mast, wrapped in the driver's
			// identifier quote.
			String tableName = quoteIdentifier(infoName + "_mast");
			String columnName = quoteIdentifier(column);

			// The left join adds opname, built from the user's first and last name with missing
			// parts taken as empty strings. Rows without a matching user still appear, and results
			// are sorted by the searched column.
			sqlText = " select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n"
					+ " from " + tableName + " a left join users b on a.operator = b.id \n"
					+ " where a.status != ? \n"
					+ " and a." + columnName + " like ? \n"
					+ " order by a."+columnName+" \n"
					+ " limit ? , ? \n" ;

			if (PLog.systemEnable)
				PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]");
			statement = connection.prepareStatement(sqlText);			
			
			// Rows whose status is the string "1" are left out.
			statement.setString(1, "1");
			// The % signs on both sides make this a substring match. For example, keyword "ab"
			// matches both "cab" and "abc".
			statement.setString(2, "%" + keyword + "%");
			// Pages are numbered from 1. For example, page 3 with 20 lines skips 40 rows and
			// returns rows 41 to 60.
			statement.setInt(  	3, (pageCount-1) * linesPerPage);
			statement.setInt(  	4, linesPerPage);	

			
		    }catch(Throwable localThrowable){
			// sneakyThrow rethrows the original exception unchanged. An SQLException from here
			// therefore reaches the SQLException catch in GetInfoListByNameKey and yields -1002,
			// even though this method declares no checked exceptions.
			throw sneakyThrow(localThrowable);
		    }
	}	// MakePreparedStatement
	
	/**
	 * Builds the 100-slot array that the holder starts with. Every slot points at one shared item
	 * whose fields are all empty strings, so changing a field through any slot changes it in every
	 * slot.
	 */
	public HP_ItemInfo[] initDataArr(){
		
		HP_ItemInfo[] aInfoArr  = null;
		HP_ItemInfo aInfoTmp	= null;
	
		aInfoArr = new HP_ItemInfo[100];
		aInfoTmp = new HP_ItemInfo();
			
		aInfoTmp.ID 			= "";
		aInfoTmp.STATUS 		= "";
		aInfoTmp.NAME 			= "";
		aInfoTmp.CONTENTS 		= "";
		aInfoTmp.FILE1 			= "";
		aInfoTmp.FILE2 			= "";
		aInfoTmp.PARAM1 			= "";
		aInfoTmp.PARAM2 			= "";
		aInfoTmp.OPERATOR 		= "";
		aInfoTmp.UPDATED 		= "";
		aInfoTmp.EMAILTO 		= "";
		aInfoTmp.VAR0 			= "";
		aInfoTmp.VAR1 			= "";
		aInfoTmp.VAR2 			= "";
		aInfoTmp.VAR3 			= "";
		aInfoTmp.VAR4 			= "";
		aInfoTmp.VAR5 			= "";
		aInfoTmp.VAR6 			= "";
		aInfoTmp.VAR7 			= "";
		aInfoTmp.VAR8 			= "";
		aInfoTmp.VAR9 			= "";
		aInfoTmp.TEXT0 			= "";
		aInfoTmp.TEXT1 			= "";
		aInfoTmp.INTEGER0 		= "";
		aInfoTmp.INTEGER1 		= "";
		aInfoTmp.INTEGER2 		= "";
		aInfoTmp.INTEGER3 		= "";
		aInfoTmp.INTEGER4 		= "";
		aInfoTmp.FLOAT0 			= "";
		aInfoTmp.FLOAT1 			= "";
			
			
		for (int i = 0; i < 100; i++) aInfoArr[i] = aInfoTmp;
		
		return aInfoArr;
	}
	
	
	
	/**
	 * Copies each row of resultSet into a new item and stores the items in aInfoArr from index 0
	 * upward, then records the count in returnCode. It stays inside the 100-slot array only
	 * because the page size is capped at 100. It returns null instead of the array if reading a
	 * row throws SQLException.
	 */
	public HP_ItemInfo[] MakeDataArr(
			String tabType,
			ResultSet resultSet,
			HP_ItemInfo[] aInfoArr		
	) {
	/*************************************************************************
	 * Local Variable 선언 및 초기화
	 *************************************************************************/
		int 				nIdx		= 0;
		HP_ItemInfo aInfoTmp 	= new HP_ItemInfo();
		
	/*************************************************************************
	 * Select 문 수행 후 Array 만들기[resultSet이 null인 상태는 들어오지 않는 것으로 간주한다]
	 *************************************************************************/
		try{
			while (resultSet.next()){			
				aInfoTmp = new HP_ItemInfo();
				aInfoTmp.ID 		= resultSet.getString("ID");
					// Each read is followed by wasNull, so a SQL NULL becomes an empty string
					// rather than null.
					if(resultSet.wasNull())	aInfoTmp.ID = "";
				aInfoTmp.STATUS 	= resultSet.getString("STATUS");
					if(resultSet.wasNull())	aInfoTmp.STATUS = "";
				aInfoTmp.NAME 		= resultSet.getString("NAME");
					if(resultSet.wasNull())	aInfoTmp.NAME = "";
				aInfoTmp.CONTENTS 	= resultSet.getString("CONTENTS");
					if(resultSet.wasNull())	aInfoTmp.CONTENTS = "";
				aInfoTmp.FILE1 		= resultSet.getString("FILE1");
					if(resultSet.wasNull())	aInfoTmp.FILE1 = "";
				aInfoTmp.FILE2 		= resultSet.getString("FILE2");
					if(resultSet.wasNull())	aInfoTmp.FILE2 = "";
				aInfoTmp.PARAM1 		= resultSet.getString("PARAM1");
					if(resultSet.wasNull())	aInfoTmp.PARAM1 = "";
				aInfoTmp.PARAM2 		= resultSet.getString("PARAM2");
					if(resultSet.wasNull())	aInfoTmp.PARAM2 = "";
				// OPERATOR takes the joined opname alias, not the raw operator column.
				aInfoTmp.OPERATOR 	= resultSet.getString("OPNAME");
					if(resultSet.wasNull())	aInfoTmp.OPERATOR = "";
				aInfoTmp.UPDATED 	= resultSet.getString("UPDATED");
					if(resultSet.wasNull())	aInfoTmp.UPDATED = "";
				aInfoTmp.EMAILTO  = resultSet.getString("EMAILTO");
					if(resultSet.wasNull()) aInfoTmp.EMAILTO = "";
					
				// Only tab type B, in either case, reads the extra VAR, TEXT, INTEGER and FLOAT
				// columns. Any other value, including null, blanks them, so those columns are
				// never read for other types.
				if("B".equalsIgnoreCase(tabType)){
					aInfoTmp.VAR0 		= resultSet.getString("VAR0");
						if(resultSet.wasNull())	aInfoTmp.VAR0 = "";
					aInfoTmp.VAR1 		= resultSet.getString("VAR1");	
						if(resultSet.wasNull())	aInfoTmp.VAR1 = "";
					aInfoTmp.VAR2 		= resultSet.getString("VAR2");
						if(resultSet.wasNull())	aInfoTmp.VAR2 = "";
					aInfoTmp.VAR3 		= resultSet.getString("VAR3");
						if(resultSet.wasNull())	aInfoTmp.VAR3 = "";
					aInfoTmp.VAR4 		= resultSet.getString("VAR4");
						if(resultSet.wasNull())	aInfoTmp.VAR4 = "";
					aInfoTmp.VAR5 		= resultSet.getString("VAR5");
						if(resultSet.wasNull())	aInfoTmp.VAR5 = "";
					aInfoTmp.VAR6 		= resultSet.getString("VAR6");
						if(resultSet.wasNull())	aInfoTmp.VAR6 = "";
					aInfoTmp.VAR7 		= resultSet.getString("VAR7");
						if(resultSet.wasNull())	aInfoTmp.VAR7 = "";
					aInfoTmp.VAR8 		= resultSet.getString("VAR8");
						if(resultSet.wasNull())	aInfoTmp.VAR8 = "";
					aInfoTmp.VAR9 		= resultSet.getString("VAR9");
						if(resultSet.wasNull())	aInfoTmp.VAR9 = "";
					aInfoTmp.TEXT0 		= resultSet.getString("TEXT0");
						if(resultSet.wasNull())	aInfoTmp.TEXT0 = "";
					aInfoTmp.TEXT1 		= resultSet.getString("TEXT1");
						if(resultSet.wasNull())	aInfoTmp.TEXT1 = "";
					aInfoTmp.INTEGER0 	= resultSet.getString("INTEGER0");
						if(resultSet.wasNull())	aInfoTmp.INTEGER0 = "";
					aInfoTmp.INTEGER1 	= resultSet.getString("INTEGER1");
						if(resultSet.wasNull())	aInfoTmp.INTEGER1 = "";
					aInfoTmp.INTEGER2 	= resultSet.getString("INTEGER2");
						if(resultSet.wasNull())	aInfoTmp.INTEGER2 = "";
					aInfoTmp.INTEGER3 	= resultSet.getString("INTEGER3");
						if(resultSet.wasNull())	aInfoTmp.INTEGER3 = "";
					aInfoTmp.INTEGER4 	= resultSet.getString("INTEGER4");
						if(resultSet.wasNull())	aInfoTmp.INTEGER4 = "";
					aInfoTmp.FLOAT0 	= resultSet.getString("FLOAT0");
						if(resultSet.wasNull())	aInfoTmp.FLOAT0 = "";
					aInfoTmp.FLOAT1 	= resultSet.getString("FLOAT1");
						if(resultSet.wasNull())	aInfoTmp.FLOAT1 = "";
				}else{
					aInfoTmp.VAR0 		= "";
					aInfoTmp.VAR1 		= "";
					aInfoTmp.VAR2 		= "";
					aInfoTmp.VAR3 		= "";
					aInfoTmp.VAR4 		= "";
					aInfoTmp.VAR5 		= "";
					aInfoTmp.VAR6 		= "";
					aInfoTmp.VAR7 		= "";
					aInfoTmp.VAR8 		= "";
					aInfoTmp.VAR9 		= "";
					aInfoTmp.TEXT0 		= "";
					aInfoTmp.TEXT1 		= "";
					aInfoTmp.INTEGER0 	= "";
					aInfoTmp.INTEGER1 	= "";
					aInfoTmp.INTEGER2 	= "";
					aInfoTmp.INTEGER3 	= "";
					aInfoTmp.INTEGER4 	= "";
					aInfoTmp.FLOAT0 	= "";
					aInfoTmp.FLOAT1 	= "";
				}
				
				aInfoArr[nIdx++] = aInfoTmp;
			} //while
			// Stored in the shared field, this count becomes the return value of
			// GetInfoListByNameKey.
			returnCode = nIdx;
		}catch(SQLException ee)	{
                 if (PLog.debugEnable)
				PLog.log(ee, getClass().getName(), "MakeDataArr: SQLException");
			// Null signals the failure, and returnCode is left unchanged. Rows copied before the
			// failure stay in the array, which is the holder's own array.
			aInfoArr = null;
		}	//catch
		return aInfoArr;
	}	//MakeDataArr

	// 테이블/컬럼 이름을 DB 식별자 인용 문자로 감싼다
	private String quoteIdentifier(String name) throws SQLException {
		// JDBC reports a space when the database does not support identifier quoting, so the
		// trimmed empty string falls back to a double quote.
		String quote = connection.getMetaData().getIdentifierQuoteString();
		quote = (quote == null) ? "" : quote.trim();
		if (quote.isEmpty()) quote = "\"";
		// Any quote inside the name is doubled. With a backtick, a`b becomes `a``b`.
		// String.valueOf turns a null name into "null".
		return quote + String.valueOf(name).replace(quote, quote + quote) + quote;
	}

	// 선언되지 않은 검사 예외를 감싸지 않고 그대로 다시 던진다
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception leave without a throws clause. The
		// method never returns normally, and its return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
