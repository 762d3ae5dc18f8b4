/*
 * Loads one item record by id from a table named after the info name plus "_mast" and hands it
 * back through the holder as an HP_ItemInfo whose fields are never null. GetItemByItemID seeds the
 * holder with a blank record, borrows a pooled connection, has MakePreparedStatement build and
 * bind the query, then lets MakeData copy the first row. The return value is 1 when a row was
 * found, 0 when none was, or a negative code. Connection, statement, result set and result code
 * are instance fields shared by the three methods, so one instance must serve one call at a time.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

// 컨텐츠(아이템) 정보를 얻는다.
public class HPC_GetItemByItemID
{
	/**
	 * Result code shared by GetItemByItemID and MakeData: MakeData stores the row count here, and
	 * the error paths overwrite it only while it is not already negative. It is not reset per
	 * call, so a second call on the same instance starts from the previous result.
	 */
	private int             iReturnVal = 0;
	private String          sSql       = "";       // SQL Statement 
	
	/**
	 * MakePreparedStatement reads this connection and leaves its statement in stmt, so a
	 * connection must be stored here before it is called.
	 */
	private Connection         conn = null;
	private PreparedStatement  stmt = null;
	private ResultSet          rs   = null;
	private Date               dBtime= null;
	
	public HPC_GetItemByItemID()
	{
	}
	
	// 아이템 정보를 얻는다.
	public int GetItemByItemID(String sInfoName, String sTabType, String sID, HP_ItemInfoHolder OutData)
	{
		int		     iConnFlag      = 0;
		boolean      bIsConnectionReset  =  false;
		
		try
		{
			if( PLog.debugEnable ) { dBtime = new Date(); PLog.log(this.getClass().getName(),"Start...],"+" InfoName=["+sInfoName+"], TabType=["+sTabType+"], ItemID=["+sID+"]"); }
			// In & Out 구조 Class 생성
			HP_ItemInfo InData = new HP_ItemInfo();
			
			// The blank record is stored before any database work, so the holder carries empty
			// strings rather than null on every failure path.
			OutData.value = initData();
			
			// Get a connection.
			iConnFlag = 1;
			conn = DBConnectionPool.getConnection("HAPPY", 5000L);
			// A null connection returns -1004. The finally block still runs and calls
			// closeConnection with the null connection because iConnFlag is already 1, and the
			// timing log at the end is skipped.
			if (conn == null) { if (iReturnVal >= 0) iReturnVal = -1004; 
								 if( PLog.debugEnable ) { PLog.log(this.getClass().getName(),"ReturnValue=["+iReturnVal+"]"); }
								 return iReturnVal; }
			
			MakePreparedStatement(sInfoName, sID);
			rs = stmt.executeQuery();
			// 필드값 저장 
			InData = MakeData(sTabType, rs, OutData.value);
			// Null means MakeData hit an SQLException. -1005 is assigned without the non-negative
			// check, and the holder keeps the blank record set above.
			if (InData == null) { iReturnVal = -1005; }
			else OutData.value = InData;
		}
		catch (SQLException se) 
		{
			if( PLog.debugEnable ) PLog.log(se, getClass().getName(), "SQLException");
			// A reset connection is flagged so closeConnection can be told the pooled connection
			// is broken.
			if( se.getMessage() != null && se.getMessage().indexOf("Connection reset by peer") != -1 )
			{
				bIsConnectionReset  =  true;
				if( PLog.debugEnable ) PLog.log(this.getClass().getName(),"Connection reset by peer, bnIsConnectionReset=["+bIsConnectionReset+"]");
			}
			// The check keeps the first negative code. An SQLException from MakePreparedStatement
			// also lands here, because sneakyThrow rethrows it unchanged.
			if (iReturnVal >= 0) iReturnVal = -1002; 
		}
		catch (Exception e) 
		{
			if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Exception");
			if (iReturnVal >= 0) iReturnVal = -1001; 
		} finally {
			try 
			{
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
				// iConnFlag is set just before the pool call, so the connection is handed back
				// whenever a connection was requested, including when none was obtained.
				if (iConnFlag != 0)
				{
					DBConnectionPool.closeConnection("HAPPY", conn, bIsConnectionReset);
				}
			} catch (Exception e) { if( PLog.debugEnable ) PLog.log(e, getClass().getName(), "Garbage collection");
									if (iReturnVal >= 0) iReturnVal = -1003; }
		}
		
		// Elapsed time is end minus start in milliseconds divided by 1000. For example, a start of
		// 1000 ms and an end of 3500 ms logs 2.5 secs.
		if( PLog.debugEnable ) { long delta = dBtime.getTime(); dBtime = new Date(); PLog.log(this.getClass().getName(),"Transaction completed..., Time=["+(float)((dBtime.getTime() - delta)/1000.0)+"] secs");
								 PLog.log(this.getClass().getName(),"ReturnValue=["+iReturnVal+"]"); }
		return iReturnVal;
	}
	
	// SQL 생성
	public void MakePreparedStatement(String sInfoName, String sID) 
	{
		// The users join turns operator into a display name, with null names replaced by empty
		// strings. A null firstname and a lastname of Kim give " Kim".
		sSql = " select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n" +
			   " from "+quoteIdentifier(sInfoName+"_mast")+" a left join users b on a.operator = b.id \n" +
			   " where a.id = ? \n";
		
		if( PLog.systemEnable ) { PLog.log(this.getClass().getName(),"sqltext=["+"\n"+sSql+"]"); }
			
		try 
		{
			// conn must already be set by GetItemByItemID. The id is bound as a parameter, while
			// the table name can only be spliced in through quoteIdentifier.
			stmt = conn.prepareStatement(sSql);
			stmt.setString(1, sID);
			
		} catch (SQLException se)
		{
			// SQLException은 선언 없이 호출자에게 그대로 전달
			throw sneakyThrow(se);
		}
	}
	// 아무것도 없을 때를 위한 값 지정 
	public HP_ItemInfo initData()
	{
		// Every field is set to an empty string, and this record is also MakeData's result when
		// the query returns no row.
		HP_ItemInfo ItemInfo = new HP_ItemInfo();
		ItemInfo.ID        = "";
		ItemInfo.STATUS    = "";
		ItemInfo.NAME      = "";
		ItemInfo.CONTENTS  = "";
		ItemInfo.FILE1     = "";
		ItemInfo.FILE2     = "";
		ItemInfo.PARAM1    = "";
		ItemInfo.PARAM2    = "";
		ItemInfo.OPERATOR = "";
		ItemInfo.UPDATED   = "";
		ItemInfo.EMAILTO   = "";
		ItemInfo.VAR0      = "";
		ItemInfo.VAR1      = "";
		ItemInfo.VAR2      = "";
		ItemInfo.VAR3      = "";
		ItemInfo.VAR4      = "";
		ItemInfo.VAR5      = "";
		ItemInfo.VAR6      = "";
		ItemInfo.VAR7      = "";
		ItemInfo.VAR8      = "";
		ItemInfo.VAR9      = "";
		ItemInfo.TEXT0     = "";
		ItemInfo.TEXT1     = "";
		ItemInfo.INTEGER0  = "";
		ItemInfo.INTEGER1  = "";
		ItemInfo.INTEGER2  = "";
		ItemInfo.INTEGER3  = "";
		ItemInfo.INTEGER4  = "";
		ItemInfo.FLOAT0    = "";
		ItemInfo.FLOAT1    = "";
		return ItemInfo;
	}
	
	// DB에서 가져온 값을 Out Data로 변환
	public HP_ItemInfo MakeData(String sTabType, ResultSet rs, HP_ItemInfo InData) 
	{ 
		int iCntRecord 			= 0;        // 행 카운트
		
		try 
		{               
			// 가져온 자료가 있는 경우만 처리 루틴 만듦.
			if (rs.next()) {                 
				// 데이터를 리턴
				InData = new HP_ItemInfo();
				
				InData.ID 	   = rs.getString("ID"); if( rs.wasNull() ) InData.ID = "";
				InData.STATUS 	  = rs.getString("STATUS"); if( rs.wasNull() ) InData.STATUS = "";
				InData.NAME 	   = rs.getString("NAME"); if( rs.wasNull() ) InData.NAME = "";
				InData.CONTENTS  = rs.getString("CONTENTS"); if( rs.wasNull() ) InData.CONTENTS = "";
				InData.FILE1 	   = rs.getString("FILE1"); if( rs.wasNull() ) InData.FILE1 = "";
				InData.FILE2 	   = rs.getString("FILE2"); if( rs.wasNull() ) InData.FILE2 = "";
				InData.PARAM1    = rs.getString("PARAM1"); if( rs.wasNull() ) InData.PARAM1 = "";
				InData.PARAM2   = rs.getString("PARAM2"); if( rs.wasNull() ) InData.PARAM2 = "";
				// OPERATOR takes the joined display name from the OPNAME alias, not the raw
				// operator column.
				InData.OPERATOR   = rs.getString("OPNAME"); if( rs.wasNull() ) InData.OPERATOR = "";
				InData.UPDATED  = rs.getString("UPDATED"); if( rs.wasNull() ) InData.UPDATED = "";
				InData.EMAILTO  = rs.getString("EMAILTO"); if( rs.wasNull() ) InData.EMAILTO = "";
				
				// Type "B", in any letter case, reads the extended VAR, TEXT, INTEGER and FLOAT
				// columns as strings. Any other type, including null, leaves them as empty
				// strings.
				if( "B".equalsIgnoreCase(sTabType) ) {
					InData.VAR0  = rs.getString("VAR0"); if( rs.wasNull() ) InData.VAR0 = "";
					InData.VAR1 	   = rs.getString("VAR1"); if( rs.wasNull() ) InData.VAR1 = "";
					InData.VAR2 	   = rs.getString("VAR2"); if( rs.wasNull() ) InData.VAR2 = "";
					InData.VAR3 	   = rs.getString("VAR3"); if( rs.wasNull() ) InData.VAR3 = "";
					InData.VAR4 	   = rs.getString("VAR4"); if( rs.wasNull() ) InData.VAR4 = "";
					InData.VAR5 	   = rs.getString("VAR5"); if( rs.wasNull() ) InData.VAR5 = "";
					InData.VAR6 	   = rs.getString("VAR6"); if( rs.wasNull() ) InData.VAR6 = "";
					InData.VAR7 	   = rs.getString("VAR7"); if( rs.wasNull() ) InData.VAR7 = "";
					InData.VAR8 	   = rs.getString("VAR8"); if( rs.wasNull() ) InData.VAR8 = "";
					InData.VAR9 	   = rs.getString("VAR9"); if( rs.wasNull() ) InData.VAR9 = "";
					InData.TEXT0 	  = rs.getString("TEXT0"); if( rs.wasNull() ) InData.TEXT0 = "";
					InData.TEXT1 	  = rs.getString("TEXT1"); if( rs.wasNull() ) InData.TEXT1 = "";
					InData.INTEGER0  = rs.getString("INTEGER0"); if( rs.wasNull() ) InData.INTEGER0 = "";
					InData.INTEGER1   = rs.getString("INTEGER1"); if( rs.wasNull() ) InData.INTEGER1 = "";
					InData.INTEGER2   = rs.getString("INTEGER2"); if( rs.wasNull() ) InData.INTEGER2 = "";
					InData.INTEGER3   = rs.getString("INTEGER3"); if( rs.wasNull() ) InData.INTEGER3 = "";
					InData.INTEGER4   = rs.getString("INTEGER4"); if( rs.wasNull() ) InData.INTEGER4 = "";
					InData.FLOAT0    = rs.getString("FLOAT0"); if( rs.wasNull() ) InData.FLOAT0 = "";
					InData.FLOAT1    = rs.getString("FLOAT1"); if( rs.wasNull() ) InData.FLOAT1 = "";
				} else {
					InData.VAR0 	= "";
					InData.VAR1 	= "";
					InData.VAR2 	= "";
					InData.VAR3 	= "";
					InData.VAR4 	= "";
					InData.VAR5 	= "";
					InData.VAR6 	= "";
					InData.VAR7 	= "";
					InData.VAR8 	= "";
					InData.VAR9 	= "";
					InData.TEXT0   = "";
					InData.TEXT1   = "";
					InData.INTEGER0 = "";
					InData.INTEGER1 = "";
					InData.INTEGER2 = "";
					InData.INTEGER3 = "";
					InData.INTEGER4 = "";
					InData.FLOAT0 	= "";
					InData.FLOAT1 	= "";
				}
				iCntRecord++;
			} else {
				InData = initData(); 
			}
			
			// The caller's result becomes 1 for a found row and 0 for none.
			iReturnVal = iCntRecord;
		} // end try 
		catch (SQLException ex) 
		{
			if( PLog.debugEnable ) PLog.log(ex, getClass().getName(), "MakeData: SQLException");
			// On an SQLException, iReturnVal keeps its earlier value, and the null result is what
			// the caller turns into -1005.
			InData = null;
		} // end catch 
		
		return InData;
	} // end MakeData
	
	private static String quoteIdentifier(String sName)
	{
		// Wraps the name in backticks and doubles any backtick inside it. "item_mast" becomes
		// `item_mast`, and "a`b_mast" becomes `a``b_mast`.
		return "`" + sName.replace("`", "``") + "`";
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the original exception is thrown as is while the
		// calling method need not declare it.
		throw (T) thrown;
	}
	
} // end class
