/*
 * Reads one page of rows from the table named by psInfoName plus "_mast", joined to users for the
 * operator's full name, and returns them as HP_ItemInfo entries through the array holder.
 * GetItemListByInfoName checks the page size, borrows a pooled connection, has
 * MakePreparedStatement build and bind the paged query into the statement field, runs it, and
 * passes the result set to MakeDataArr, which fills the array made by initDataArr. On success the
 * return value is the number of rows copied, stored by MakeDataArr in the shared resultCode field.
 * MakePreparedStatement needs the connection field set first.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 功能	：根据信息标识名检索该信息信息  
 */
public class HPC_GetItemListByInfoName {
			
	/**
	 * Besides error codes, MakeDataArr writes the row count here, which becomes the success return
	 * value.
	 */
	private int   resultCode  = 0;			// 返回值(正常 : 0 or 1 or Transaction ID,错误 : Exception ID, DB ID, Logic ID)
	private String  sqlText     = "";		// 查询文
	
	private Connection		 connection  = null;	// DB连接
	private PreparedStatement statement   = null;	// 查询文操作
	private ResultSet 		   resultSet   = null;	// 查询结果
	
	private java.util.Date startTime = null;		// 事务开始时间

	/**
	 * piPageCount is a 1-based page number, piLinePerPage the rows per page, and psTabType decides
	 * whether MakeDataArr reads the extended columns.
	 */
	public  int GetItemListByInfoName(String psInfoName, String psTabType, String psOrderCol, int piPageCount, int piLinePerPage, HP_ItemInfoArrHolder psData) {
		// 连接数据库是否
		boolean bnDBOpen = false;			
		// 连接数据库异常发生时(连接中断,被拒绝等)
		boolean bnIsConnectionReset  = false;
		
		try {
			// Start
			if (PLog.debugEnable) {
				startTime = new java.util.Date();
				PLog.log(this.getClass().getName(), "Start...]" 
					+ ", InfoName=[" + psInfoName + "]"
					+ ", TabType=[" + psTabType + "]"
					+ ", OrderCol=[" + psOrderCol + "]"					
					+ ", PageCount=[" + piPageCount + "]"
					+ ", LinesPerPage=[" + piLinePerPage + "]"
				);
			}

			// Initialize output param
			psData.value = initDataArr();
			
			// 一页显示数据条数的限制
			if (piLinePerPage > 100) {				
				// The output array has 100 slots and the query returns at most piLinePerPage rows,
				// so anything above 100 could overrun it; this returns before a connection is
				// taken.
				return -1010;
			}			
			
			// 连接数据库
			bnDBOpen = true;
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);  // timeout: 5000 = 5秒
			if (connection == null) {
				if (resultCode>=0) resultCode = -1004;  // 连接数据库失败
				if (PLog.debugEnable) PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
				return resultCode;
			}
			
			// 生成preparedStatement
			MakePreparedStatement(psInfoName, psTabType, psOrderCol, piPageCount, piLinePerPage);
			// 执行查询
			resultSet = statement.executeQuery();
			// Set after the query has run, so it only hints how many rows the driver fetches per
			// round trip for the remaining reads.
			resultSet.setFetchSize(piLinePerPage);
			// 生成结果数组
			HP_ItemInfo[] info = null;
			// MakeDataArr handles its own SQLException and returns null, so a failure while
			// reading rows gives -1005 instead of -1002.
			info = MakeDataArr(psTabType, resultSet, psData.value);
			if (info == null) {
				resultCode = -1005;
			} else {
				psData.value = info;
			}

		} catch (SQLException se) { 
			// Also receives the SQLException that MakePreparedStatement rethrows unchanged,
			// including the connection-reset check below.
			if (PLog.debugEnable) {
				PLog.log(se, this.getClass().getName(), "SQLException");
			}
			// Connection reset by peer
			if (se.getMessage() != null && se.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(),
						"Connection reset by peer"
						+ ", bnIsConnectionReset=[" + bnIsConnectionReset + "]"
					);
				}
			}

			if (resultCode>=0) resultCode = -1002;

		} catch (Exception e) {			
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "Exception");
			}
			
			// Also reached by the IllegalArgumentException from the name check in
			// MakePreparedStatement.
			if (resultCode>=0) resultCode = -1001;

		} finally {
			try {
				if(resultSet!=null) {
					resultSet.close();
				}
				if(statement!=null) {
					statement.close();
				}
				if (bnDBOpen) {
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}		

			} catch (Exception e) {
				if (PLog.debugEnable) {
					PLog.log(e, this.getClass().getName(), "Garbage collection");
				}
				
				if (resultCode>=0) resultCode = -1003;
			}
		}

		// Log : Transaction completed and elapsed time
		if (PLog.debugEnable) {
			long lnElapsedTime = startTime.getTime();
			startTime    = new java.util.Date();
				PLog.log(this.getClass().getName(), "Transaction completed..." 
				+ ", Time=[" + (float) ((startTime.getTime() - lnElapsedTime) / 1000.0) + "] secs"
			);
			PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
		}

		return resultCode;
	}
	
	/**
	 * Checks the names pasted into the SQL text, then prepares the paged query on the connection
	 * field and stores it in the statement field. Page 3 with 20 lines binds offset (3-1)*20 = 40
	 * and count 20, so rows 41 to 60 are read.
	 */
	public void MakePreparedStatement( 
			String psInfoName, String psTabType, String psOrderCol, int piPageCount, int piLinePerPage )
	{
		// The SQLException is caught only to be rethrown unchanged through sneakyThrow, since this
		// method declares no checked exceptions.
		try {
			// 表名和排序列只允许标识符字符,防止SQL注入
			if (!String.valueOf(psInfoName).matches("\\w*")
					|| !String.valueOf(psOrderCol).matches("[\\w ,.]*")) {
				// The order column may contain letters, digits, underscore, space, comma and dot,
				// so "updated desc, id" passes and becomes "order by a.updated desc, id", where
				// only the first column gets the a. prefix.
				throw new IllegalArgumentException("Invalid InfoName or OrderCol");
			}
			
			// 准备查询文
			sqlText = " select \n"
					+ "   a.*, \n"
					+ "   concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n"
					+ " from " + psInfoName + "_mast a \n"
					+ "   left join users b on a.operator = b.id \n"
					+ " where a.status+0 > ? \n"
					+ " order by a." + psOrderCol + " \n"
					+ " limit ? , ? \n";

			if (PLog.systemEnable) {	
				PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
			}
			
			// SQL语句的设定
			statement = connection.prepareStatement(sqlText);
			
			// SQL语句执行参数设定
			// 状态
			statement.setInt(1, new Integer("1"));
			// Page 1 gives offset 0, the first row.
			statement.setInt(2, (piPageCount-1)*piLinePerPage);
			statement.setInt(3, piLinePerPage);
		} catch (SQLException se) { 
			// 异常原样抛给调用方处理
			throw HPC_GetItemListByInfoName.<RuntimeException>sneakyThrow(se);
		}
	}
		
	/**
	 * Builds the 100-slot output array with every slot pointing to the same all-blank HP_ItemInfo,
	 * so callers see empty strings instead of nulls even on early error returns. MakeDataArr
	 * replaces slots with new objects, so after 7 rows slots 7 to 99 still share that one blank
	 * instance.
	 */
	public HP_ItemInfo[] initDataArr() {
		HP_ItemInfo[] info = new HP_ItemInfo[100];
		HP_ItemInfo info1 = new HP_ItemInfo();
		info1.ID = "";
		info1.STATUS = "";
		info1.NAME = "";
		info1.CONTENTS = "";
		info1.FILE1 = "";
		info1.FILE2 = "";
		info1.PARAM1 = "";
		info1.PARAM2 = "";
		info1.OPERATOR = "";
		info1.UPDATED = "";
		info1.EMAILTO = "";
		info1.VAR0 = "";
		info1.VAR1 = "";
		info1.VAR2 = "";
		info1.VAR3 = "";
		info1.VAR4 = "";
		info1.VAR5 = "";
		info1.VAR6 = "";
		info1.VAR7 = "";
		info1.VAR8 = "";
		info1.VAR9 = "";
		info1.TEXT0 = "";
		info1.TEXT1 = "";
		info1.INTEGER0 = "";
		info1.INTEGER1 = "";
		info1.INTEGER2 = "";
		info1.INTEGER3 = "";
		info1.INTEGER4 = "";
		info1.FLOAT0 = "";
		info1.FLOAT1 = "";
		
		for (int i = 0; i < 100; i++) {
			info[i] = info1;
		}
		return info;
	}
	
	/**
	 * Copies each remaining row into a fresh HP_ItemInfo at the next slot of infoArr, turning SQL
	 * NULL into an empty string, and returns the same array, or null when reading fails. The loop
	 * has no bound of its own and relies on the query's limit of at most 100 rows.
	 */
	public HP_ItemInfo[] MakeDataArr(String psTabType, ResultSet resultSet, HP_ItemInfo[] infoArr) {
		HP_ItemInfo info = new HP_ItemInfo();
		try {
			int i=0;
			while (resultSet.next()) {
				info = new HP_ItemInfo();
				//ID
				info.ID = resultSet.getString("ID");
				if (resultSet.wasNull()) info.ID = "";
				//STATUS
				info.STATUS = resultSet.getString("STATUS");
				if (resultSet.wasNull()) info.STATUS = "";
				//NAME
				info.NAME = resultSet.getString("NAME");
				if (resultSet.wasNull()) info.NAME = "";
				//CONTENTS
				info.CONTENTS = resultSet.getString("CONTENTS");
				if (resultSet.wasNull()) info.CONTENTS = "";
				//FILE1
				info.FILE1 = resultSet.getString("FILE1");
				if (resultSet.wasNull()) info.FILE1 = "";
				//FILE2
				info.FILE2 = resultSet.getString("FILE2");
				if (resultSet.wasNull()) info.FILE2 = "";
				//PARAM1
				info.PARAM1 = resultSet.getString("PARAM1");
				if (resultSet.wasNull()) info.PARAM1 = "";
				//PARAM2
				info.PARAM2 = resultSet.getString("PARAM2");
				if (resultSet.wasNull()) info.PARAM2 = "";
				//OPERATOR
				info.OPERATOR = resultSet.getString("OPNAME");
				if (resultSet.wasNull()) info.OPERATOR = "";
				//UPDATED
				info.UPDATED = resultSet.getString("UPDATED");
				if (resultSet.wasNull()) info.UPDATED = "";
				//EMAILTO
				info.EMAILTO = resultSet.getString("EMAILTO");
				if (resultSet.wasNull()) info.EMAILTO = "";
					
				// Only tab type B, in any case, reads the extended VAR, TEXT, INTEGER and FLOAT
				// columns; any other value, null included, blanks them.
				if ("B".equalsIgnoreCase(psTabType)) {
					//VAR0
					info.VAR0 = resultSet.getString("VAR0");
					if (resultSet.wasNull()) info.VAR0 = "";
					
					//VAR1
					info.VAR1 = resultSet.getString("VAR1");
					if (resultSet.wasNull()) info.VAR1 = "";
					
					//VAR2
					info.VAR2 = resultSet.getString("VAR2");
					if (resultSet.wasNull()) info.VAR2 = "";
					
					//VAR3
					info.VAR3 = resultSet.getString("VAR3");
					if (resultSet.wasNull()) info.VAR3 = "";
					
					//VAR4
					info.VAR4 = resultSet.getString("VAR4");
					if (resultSet.wasNull()) info.VAR4 = "";
					
					//VAR5
					info.VAR5 = resultSet.getString("VAR5");
					if (resultSet.wasNull()) info.VAR5 = "";
					
					//VAR6
					info.VAR6 = resultSet.getString("VAR6");
					if (resultSet.wasNull()) info.VAR6 = "";
					
					//VAR7
					info.VAR7 = resultSet.getString("VAR7");
					if (resultSet.wasNull()) info.VAR7 = "";
					
					//VAR8
					info.VAR8 = resultSet.getString("VAR8");
					if (resultSet.wasNull()) info.VAR8 = "";
					
					//VAR9
					info.VAR9 = resultSet.getString("VAR9");
					if (resultSet.wasNull()) info.VAR9 = "";
					
					//TEXT0
					info.TEXT0 = resultSet.getString("TEXT0");
					if (resultSet.wasNull()) info.TEXT0 = "";
					
					//TEXT1
					info.TEXT1 = resultSet.getString("TEXT1");
					if (resultSet.wasNull()) info.TEXT1 = "";
					
					//INTEGER0
					info.INTEGER0 = resultSet.getString("INTEGER0");
					if (resultSet.wasNull()) info.INTEGER0 = "";
					
					//INTEGER1
					info.INTEGER1 = resultSet.getString("INTEGER1");
					if (resultSet.wasNull()) info.INTEGER1 = "";
					
					//INTEGER2
					info.INTEGER2 = resultSet.getString("INTEGER2");
					if (resultSet.wasNull()) info.INTEGER2 = "";
					
					//INTEGER3
					info.INTEGER3 = resultSet.getString("INTEGER3");
					if (resultSet.wasNull()) info.INTEGER3 = "";
					
					//INTEGER4
					info.INTEGER4 = resultSet.getString("INTEGER4");
					if (resultSet.wasNull()) info.INTEGER4 = "";
					
					//FLOAT0
					info.FLOAT0 = resultSet.getString("FLOAT0");
					if (resultSet.wasNull()) info.FLOAT0 = "";
					
					//FLOAT1
					info.FLOAT1 = resultSet.getString("FLOAT1");
					if (resultSet.wasNull()) info.FLOAT1 = "";
				} else {
					//VAR0
					info.VAR0 = "";
					
					//VAR1
					info.VAR1 = "";
					
					//VAR2
					info.VAR2 = "";
					
					//VAR3
					info.VAR3 = "";
					
					//VAR4
					info.VAR4 = "";
					
					//VAR5
					info.VAR5 = "";
					
					//VAR6
					info.VAR6 = "";
					
					//VAR7
					info.VAR7 = "";
					
					//VAR8
					info.VAR8 = "";
					
					//VAR9
					info.VAR9 = "";
					
					//TEXT0
					info.TEXT0 = "";
					
					//TEXT1
					info.TEXT1 = "";
					
					//INTEGER0
					info.INTEGER0 = "";
					
					//INTEGER1
					info.INTEGER1 = "";
					
					//INTEGER2
					info.INTEGER2 = "";
					
					//INTEGER3
					info.INTEGER3 = "";
					
					//INTEGER4
					info.INTEGER4 = "";
					
					//FLOAT0
					info.FLOAT0 = "";
					
					//FLOAT1
					info.FLOAT1 = "";
				}
				infoArr[i] = info;
				i++;
			}
			// The row count, for example 7 for a page of 7 rows or 0 for none, becomes the
			// caller's return value on success.
			resultCode = i;
		} catch (SQLException se) { 
			if (PLog.debugEnable) {
				PLog.log(se, this.getClass().getName(), "MakeDataArr: SQLException");
			}
			// Null makes the caller return -1005; rows copied before the failure stay in psData's
			// array, because infoArr is that same array.
			infoArr = null;
		} 
		
		return infoArr;
	}
	
	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so the compiler asks for no throws
		// clause, while the erased cast lets the original checked exception propagate unchanged;
		// the RuntimeException return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
