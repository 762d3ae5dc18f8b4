/*
 * Reads one page of rows from a table named "<psInfoName>_mast", joined with users for the
 * operator's full name, skipping rows whose status is "1" and sorting by a caller-chosen column.
 * GetInfoListByNameColumn first resets the caller's holder, then borrows a pooled connection, has
 * MakePreparedStatement build and bind the query, and has MakeDataArr copy the rows into the
 * holder's 100-slot array. The methods pass conn, pstmt and returnCode through instance fields, so
 * conn must be set before MakePreparedStatement runs. The result is the row count, or a negative
 * code on failure.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.SneakyThrows;

/***********************************************************************************************
## Function  : 리스트보기(페이지단위)
**********************************************************************************************/
public class HPC_GetInfoListByNameColumn {

	/**
	 * Row count on success or a negative error code; each failure path only sets its code while
	 * the value is still zero or more, so a negative code already set is kept.
	 */
	private int				returnCode	= 0;
	private String			sqlText		= "";
	/**
	 * Shared with MakePreparedStatement, which prepares pstmt on this connection; the finally
	 * block closes rs, pstmt and the connection.
	 */
	private java.sql.Connection			conn		= null;
	private PreparedStatement  	pstmt		= null;
	private java.sql.ResultSet  		rs			= null;
	private java.util.Date		startTime	= null;
	
	/**
	 * The holder is reset before any check, so even a rejected call leaves it holding 100 blank
	 * entries.
	 */
	public int  GetInfoListByNameColumn( String psInfoName
											,String psTabType
											,String psColumn
											,int piPageNo
											,int piLinesPerPage
											,HP_ItemInfoArrHolder holderDataArr)
	{
		boolean		bnIsConnectionReset	= false;
		boolean     bnConnect			= false;

		// The body runs once and always reaches the break after finally; the loop only gives a
		// block to leave.
		while(true)
		{
			try 
			{
				if(PLog.debugEnable)  {
					this.startTime = new java.util.Date();
					PLog.log( this.getClass().getName(), "Start...], " +
                              "InfoName=[" + psInfoName + "], " +
                              "TabType=[" + psTabType + "], " +
                              "Column=[" + psColumn + "], " +
                              "PageCount=[" + piPageNo + "], " +
                              "LinesPerPage=[" + piLinesPerPage + "]");
				}

				holderDataArr.value = initDataArr();

				// The limit must fit the 100-slot array that MakeDataArr fills. This return still
				// runs finally, but bnConnect is false, so no connection is handed back.
				if(piLinesPerPage > 100) {
					// 만일 항목의 수가 maximum(100)보다 크면 오류를 되돌려준다.

					return -1010;
				}

				// Set before the pool call so finally always gives the connection back, even when
				// getConnection fails or throws.
				bnConnect = true;
				conn = DBConnectionPool.getConnection("HAPPY", 5 * 1000);
				if(conn == null)  {                
					if(this.returnCode >= 0){
						this.returnCode = -1004;
					}

					if(PLog.debugEnable) {
						PLog.log(this.getClass().getName(), "ReturnValue=[" + this.returnCode + "]");
					}
					
					return this.returnCode;
				}

				MakePreparedStatement(psInfoName, psColumn, piPageNo, piLinesPerPage);

				// A MakePreparedStatement name-check failure is rethrown through @SneakyThrows and
				// is caught below as an SQLException, giving -1002.
				rs = pstmt.executeQuery();
				rs.setFetchSize(piLinesPerPage);
				HP_ItemInfo[] dataArr;
				// psTabType decides whether the extended columns are read; a null array means a
				// read error.
				if( (dataArr=MakeDataArr(psTabType, rs, holderDataArr.value)) == null) {
					this.returnCode = -1005;
				} else {
                    holderDataArr.value = dataArr;
                }
			} 
			catch(java.sql.SQLException ex) {
				if(PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "SQLException");
				}
				
				// Marks the connection as reset so closeConnection is told about it when the
				// connection goes back to the pool.
				if(ex.getMessage() != null&& ex.getMessage().indexOf("Connection reset by peer") != -1) {  
					bnIsConnectionReset	= true;
					
					if(PLog.debugEnable)  {
						PLog.log( this.getClass().getName(), "Connection reset by peer, " +
                                  "bnIsConnectionReset=[" + bnIsConnectionReset + "]");
					}
				}
				
				if(this.returnCode >= 0) {
					this.returnCode = -1002;
				}
			} catch(Exception ex) {
				if(PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Exception");
				}
				
				if(this.returnCode >= 0) {
					this.returnCode = -1001;
				}
			}
			finally {
				try {
					if (rs != null) {
						rs.close();
					}
					
					if (pstmt != null) {
						pstmt.close();
					}
					if(bnConnect) {
						DBConnectionPool.closeConnection("HAPPY", conn, bnIsConnectionReset);
					}
				} 
				catch (Exception e) {
					if(PLog.debugEnable) {
						PLog.log(e, this.getClass().getName(), "Garbage collection");
					}
					
					if(this.returnCode >= 0) {
                        this.returnCode = -1003;
                    }
				}
			}
		
			break;
		}

		if(PLog.debugEnable)  {
			java.util.Date currTime	= this.startTime;
			this.startTime = new java.util.Date();
			PLog.log( this.getClass().getName()
                      , "Transaction completed..., Time=[" + (float)((this.startTime.getTime() - currTime.getTime())/1000.0) + "] secs");
			PLog.log( this.getClass().getName()
                      , "ReturnValue=[" + this.returnCode + "]");
		}
			
		return this.returnCode;
	}
	
	@SneakyThrows
	public void MakePreparedStatement(  String psInfoName
                                        ,String pColumn
                                        ,int piPageNo
                                        ,int piLinesPerPage)
	{
		// 테이블명과 컬럼명은 SQL 문에 직접 붙으므로 식별자 문자만 허용한다.
		if((psInfoName != null && !psInfoName.matches("\\w*"))
				|| (pColumn != null && !pColumn.matches("[\\w ]*"))) {
			throw new SQLException("Invalid table or column name");
		}

		// opname joins first and last name with nulls read as ''; MakeDataArr copies it into
		// OPERATOR.
		this.sqlText 	=  " select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n"
						  +" from "+psInfoName+"_mast a left join users b on a.operator = b.id \n"
                          +" where a.status != ? \n"
                          +" order by a."+pColumn+" \n"
                          +" limit ? , ? \n";

        if(PLog.systemEnable)  {
			PLog.log(this.getClass().getName(), "sqltext=[\n" + this.sqlText + "]"); 
		}

		this.pstmt 	= this.conn.prepareStatement(this.sqlText);		
		this.pstmt.setString(1,"1");
		// Offset is the count of rows on earlier pages: page 3 with 20 lines gives offset 40 and
		// limit 20, which is rows 41 to 60.
		this.pstmt.setInt(2,(piPageNo-1)*piLinesPerPage);
		this.pstmt.setInt(3,piLinesPerPage);						
	}
	
	public HP_ItemInfo[] initDataArr()
	{	 
		// Every slot points to the same blank placeholder object; slots past the row count keep
		// that object.
		HP_ItemInfo[] dataArr = new HP_ItemInfo[100];	// 최대 100개 가능
		HP_ItemInfo obj;
		obj = new HP_ItemInfo();

		obj.ID				= "";
		obj.STATUS			= "";
		obj.NAME			= "";
		obj.CONTENTS		= "";
		obj.FILE1			= "";
		obj.FILE2			= "";
		obj.PARAM1			= "";
		obj.PARAM2			= "";
		obj.OPERATOR		= "";
		obj.UPDATED			= "";
		obj.EMAILTO			= "";
		obj.VAR0			= "";
		obj.VAR1			= "";
		obj.VAR2			= "";
		obj.VAR3			= "";
		obj.VAR4			= "";
		obj.VAR5			= "";
		obj.VAR6			= "";
		obj.VAR7			= "";
		obj.VAR8			= "";
		obj.VAR9			= "";
		obj.TEXT0			= "";
		obj.TEXT1			= "";
		obj.INTEGER0		= "";
		obj.INTEGER1		= "";
		obj.INTEGER2		= "";
		obj.INTEGER3		= "";
		obj.INTEGER4		= "";
		obj.FLOAT0			= "";
		obj.FLOAT1			= "";
			  
		for(int i = 0; i < 100; i++){
			dataArr[i] = obj;
		}
		
		return dataArr;

	}
	
	/**
	 * Fills apDataArr in place from index 0 and returns it, or returns null on an SQLException.
	 * The LIMIT keeps the row count at or below piLinesPerPage, which is at most 100, the array
	 * length.
	 */
	public HP_ItemInfo[] MakeDataArr(String psInfoName, java.sql.ResultSet rs, HP_ItemInfo[] apDataArr)
	{	 
		int	i 	= 0;
		HP_ItemInfo  obj;
		obj = new HP_ItemInfo();
		
		HP_ItemInfo[] dataArr = null;

		try 
		{
			while(rs.next()) 
			{
				obj = new HP_ItemInfo();
				// Each wasNull check turns a SQL NULL into "", so the fields read here are never
				// null.
				obj.ID				= rs.getString("ID");					if(rs.wasNull())  { obj.ID = "";			}
				obj.STATUS			= rs.getString("STATUS");				if(rs.wasNull())  { obj.STATUS = "";		}
				obj.NAME			= rs.getString("NAME");					if(rs.wasNull())  { obj.NAME = "";			}
				obj.CONTENTS		= rs.getString("CONTENTS");				if(rs.wasNull())  { obj.CONTENTS = "";		}
				obj.FILE1			= rs.getString("FILE1");				if(rs.wasNull())  { obj.FILE1 = "";			}
				obj.FILE2			= rs.getString("FILE2");				if(rs.wasNull())  { obj.FILE2 = "";			}
				obj.PARAM1			= rs.getString("PARAM1");				if(rs.wasNull())  { obj.PARAM1 = "";		}
				obj.PARAM2			= rs.getString("PARAM2");				if(rs.wasNull())  { obj.PARAM2 = "";		}
				obj.OPERATOR		= rs.getString("OPNAME");				if(rs.wasNull())  { obj.OPERATOR = "";		}
				obj.UPDATED			= rs.getString("UPDATED");				if(rs.wasNull())  { obj.UPDATED = "";		}
				obj.EMAILTO			= rs.getString("EMAILTO");				if(rs.wasNull())  { obj.EMAILTO = "";      }

				// Only tab type "B" (any case) reads the extended VAR, TEXT, INTEGER and FLOAT
				// columns, all as strings; other types get blanks.
				if("B".equalsIgnoreCase(psInfoName))
				{
					obj.VAR0 		= rs.getString("VAR0");		if(rs.wasNull())  { obj.VAR0 = ""; 	}
					obj.VAR1 		= rs.getString("VAR1");		if(rs.wasNull())  { obj.VAR1 = ""; 	}
					obj.VAR2 		= rs.getString("VAR2");		if(rs.wasNull())  { obj.VAR2 = ""; 	}
					obj.VAR3 		= rs.getString("VAR3");		if(rs.wasNull())  { obj.VAR3 = ""; 	}
					obj.VAR4 		= rs.getString("VAR4");		if(rs.wasNull())  { obj.VAR4 = ""; 	}
					obj.VAR5 		= rs.getString("VAR5");		if(rs.wasNull())  { obj.VAR5 = ""; 	}
					obj.VAR6 		= rs.getString("VAR6");		if(rs.wasNull())  { obj.VAR6 = ""; 	}
					obj.VAR7 		= rs.getString("VAR7");		if(rs.wasNull())  { obj.VAR7 = ""; 	}
					obj.VAR8 		= rs.getString("VAR8");		if(rs.wasNull())  { obj.VAR8 = ""; 	}
					obj.VAR9 		= rs.getString("VAR9");		if(rs.wasNull())  { obj.VAR9 = ""; 	}

					obj.TEXT0		= rs.getString("TEXT0");	if(rs.wasNull())  { obj.TEXT0 = "";	}
					obj.TEXT1		= rs.getString("TEXT1");	if(rs.wasNull())  { obj.TEXT1 = "";	}

					obj.INTEGER0	= rs.getString("INTEGER0");	if(rs.wasNull())  { obj.INTEGER0 = "";	}
					obj.INTEGER1	= rs.getString("INTEGER1");	if(rs.wasNull())  { obj.INTEGER1 = "";	}
					obj.INTEGER2	= rs.getString("INTEGER2");	if(rs.wasNull())  { obj.INTEGER2 = "";	}
					obj.INTEGER3	= rs.getString("INTEGER3");	if(rs.wasNull())  { obj.INTEGER3 = "";	}
					obj.INTEGER4	= rs.getString("INTEGER4");	if(rs.wasNull())  { obj.INTEGER4 = "";	}

					obj.FLOAT0		= rs.getString("FLOAT0");	if(rs.wasNull())  { obj.FLOAT0 = "";	}
					obj.FLOAT1		= rs.getString("FLOAT1");	if(rs.wasNull())  { obj.FLOAT1 = "";	}
				}
				else
				{
					obj.VAR0			= "";
					obj.VAR1			= "";
					obj.VAR2			= "";
					obj.VAR3			= "";
					obj.VAR4			= "";
					obj.VAR5			= "";
					obj.VAR6			= "";
					obj.VAR7			= "";
					obj.VAR8			= "";
					obj.VAR9			= "";
					obj.TEXT0			= "";
					obj.TEXT1			= "";
					obj.INTEGER0		= "";
					obj.INTEGER1		= "";
					obj.INTEGER2		= "";
					obj.INTEGER3		= "";
					obj.INTEGER4		= "";
					obj.FLOAT0			= "";
					obj.FLOAT1			= "";
				}

				apDataArr[i++] = obj;
			}	// end while
			
			// Stores the number of rows copied as the caller's result; zero rows gives 0 with the
			// array left unchanged.
			this.returnCode = i;
			
			dataArr = apDataArr;			
		} 
		catch(java.sql.SQLException ex){
			if(PLog.debugEnable) {
				PLog.log(ex, this.getClass().getName(), "MakeDataArr: SQLException");
			}
			dataArr = null;	// 오류 발생
		}
		
		return(dataArr);
	}    
}
