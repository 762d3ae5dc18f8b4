/*
 * Looks up a row in the table named by psInfoName plus "_mast" whose param1 equals the given
 * version and whose status is above 1, and returns its ID through the StringHolder. It borrows a
 * pooled connection, runs the query, reads the first row only and gives back the connection in the
 * finally block. The result is 1 for a hit, 0 for no match, or a negative code: -1004 no
 * connection, -1002 SQL error, -1001 any other error, -1003 cleanup failure. Connection, statement
 * and result set sit in instance fields, so one instance serves one call at a time.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.omg.CORBA.StringHolder;

/**
 * 功能	：根据版本号获取物品id  
 */
public class HPC_GetItemIDByVersion {

	/**
	 * Negative codes are only written while this is still non-negative, keeping the first error of
	 * the call.
	 */
	private int   resultCode  = 0;			// 返回值(正常 : 0 or 1 or Transaction ID,错误 : Exception ID, DB ID, Logic ID)
	private String  sqlText     = "";		// 查询文
	
	private Connection		 connection  = null;	// DB连接
	private PreparedStatement statement   = null;	// 查询文操作
	private ResultSet 		   resultSet   = null;	// 查询结果
		
	private java.util.Date startTime = null;		// 事务开始时间

	public int GetItemIDByVersion(String psInfoName, String psVersion, StringHolder psID) {
		// 连接数据库是否
		boolean bnDBOpen  = false;	
		// 连接数据库异常发生时(连接中断,被拒绝等)
		boolean bnIsConnectionReset  = false; 
		
		
		try {
			// Start
			if (PLog.debugEnable) {
				startTime = new java.util.Date();
				PLog.log(this.getClass().getName(), "Start...]" 
					+ ", InfoName=[" + psInfoName + "]"
					+ ", Version=[" + psVersion + "]"
				);
			}
			
			// 初始化返回值
			psID.value = "";

			// 连接数据库
			bnDBOpen = true;
			// The open flag is set beforehand, so the finally block returns the connection even if
			// this call throws or yields null.
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);  // timeout: 5000 = 5秒
			if (connection == null) {
				if (resultCode>=0) resultCode = -1004;  // 连接数据库失败
				if (PLog.debugEnable) PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
				return resultCode;
			}
			
			// 表名只允许标识符字符,防止SQL注入
			if (!String.valueOf(psInfoName).matches("\\w*")) {
				// Falls into the Exception branch below and returns -1001; String.valueOf turns a
				// null name into "null", which passes the check.
				throw new IllegalArgumentException("Invalid InfoName");
			}
							
			// 准备查询文
			sqlText = " select * \n"
					+ " from " + psInfoName + "_mast \n"
					+ " where status+0 > ? \n"
					+ " and param1 = ? \n";
		            
			if (PLog.systemEnable) {	
				PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
			}
			
			// 配置sql
			statement = connection.prepareStatement(sqlText);
			
			// 配置sql查询数据源(状态、版本)
			statement.setInt(1, new Integer("1"));
			statement.setString(2, psVersion);
			
			// 执行查询
			resultSet = statement.executeQuery();
    		
			// The query has no order by, so which matching row comes first is not fixed by the
			// query itself.
			if (resultSet.next()) {
				//ID
				psID.value = resultSet.getString("ID");		
						
				// 设置返回值为"1"(查询成功)
				resultCode = 1;
			} else {
				// 设置返回值为"0"(没有查询结果)
				resultCode = 0;
			}
				 
		} catch (SQLException se) { 
			if (PLog.debugEnable) {
				PLog.log(se, this.getClass().getName(), "SQLException");
			}
			// Connection reset by peer
			if (se.getMessage() != null && se.getMessage().indexOf("Connection reset by peer") != -1) {
				// Set only for that message text; closeConnection receives it below.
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
			// Elapsed seconds are the millisecond difference divided by 1000, for example 800 ms
			// logs 0.8.
			long lnElapsedTime = startTime.getTime();
			startTime    = new java.util.Date();
				PLog.log(this.getClass().getName(), "Transaction completed..." 
				+ ", Time=[" + (float) ((startTime.getTime() - lnElapsedTime) / 1000.0) + "] secs"
			);
			PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
		}
		
		return resultCode;
	}

}
