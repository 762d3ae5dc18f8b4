/*
 * Reads one page of info_type rows, ordered by title, into the holder's array. GetAllInfoDesc
 * first fills iBody.value with 100 blank entries from initDataArr and rejects pages larger than
 * 100. It then opens a pooled "HAPPY" connection, has MakePreparedStatement build the paged query,
 * and has MakeDataArr copy the rows into the array. On success it returns the number of rows read
 * rather than 1, because MakeDataArr stores that count in returnCode; failures return negative
 * codes.
 */
import HPM_DBManager.HP_InfoDesc;
import HPM_DBManager.HP_InfoDescArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetAllInfoDesc
{
	private int returnCode		= 0;
	private String sqlText		= "";
	private Connection con		= null;
	private PreparedStatement ps = null;
	private ResultSet rs		= null;
	private java.util.Date lastTime = null;

	public HPC_GetAllInfoDesc() { }

	public int GetAllInfoDesc(int pCnt, int onePage, HP_InfoDescArrHolder iBody)
	{
		boolean bnIsPoolingUsed		= false;
		boolean bnIsConnectionReset	= false;

		try
		{
			if(PLog.debugEnable)
			{
				lastTime = new java.util.Date();
				PLog.log(this.getClass().getName(),
					"Start...], PageCount=[" + pCnt + "], LinesPerPage=[" + onePage + "]");
			}

			HP_InfoDesc[] oBody = null;
			// The holder gets the blank array before any check, so callers see 100 empty entries
			// even when the call fails.
			iBody.value = initDataArr();

			// The cap keeps a page within the array's 100 slots. This return happens before a
			// connection is taken, so the finally block has nothing to give back to the pool.
			if(onePage > 100) return -1010;

			/* get connection from pool  */
			bnIsPoolingUsed = true;
			con = DBConnectionPool.getConnection("HAPPY", 5000L);
			if(con == null)
			{
				if(returnCode >= 0) returnCode = -1004;
				if(PLog.debugEnable) PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
				return returnCode;
			}

			/* 
			 * get page desc data
			 */
			MakePreparedStatement(pCnt, onePage);
			rs = ps.executeQuery();
			// Asks the driver to fetch rows in batches of one page.
			rs.setFetchSize(onePage);

			// MakeDataArr returns null only when reading the rows throws; it then replaces any
			// code with -1005.
			if((oBody = MakeDataArr(rs, iBody.value)) == null)
				returnCode = -1005;
			else
				iBody.value = oBody;
		}
		catch(SQLException e) { 
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "SQLException");

			/* Check if connection problem. */
			if(e.getMessage() != null &&
					e.getMessage().indexOf("Connection reset by peer") != -1)
			{
				bnIsConnectionReset = true;
				if(PLog.debugEnable) PLog.log(this.getClass().getName(),
					"Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}

			if(returnCode >= 0) returnCode = -1002;
		}
		catch(Exception ex) { 
			if(PLog.debugEnable)
				PLog.log(ex, this.getClass().getName(), "Exception");
			if(returnCode >= 0) returnCode = -1001;
		}
		finally
		{
			/*
			 * closing statements and connection
			 */
			try
			{
				if(rs != null) rs.close();
				if(ps != null) ps.close();

				if(bnIsPoolingUsed == true)
					DBConnectionPool.closeConnection(
						"HAPPY", con, bnIsConnectionReset);
			}
			catch(Exception e)
			{
				if(PLog.debugEnable)
					PLog.log(e, this.getClass().getName(), "Garbage collection");
				if(returnCode >= 0) returnCode = -1003;
			}
		}

		if(PLog.debugEnable)
		{
			long ins = lastTime.getTime();
			lastTime = new java.util.Date();
			PLog.log(this.getClass().getName(),
				"Transaction completed..., Time=[" + (float)((lastTime.getTime() - ins) / 1000.0) + "] secs");

			PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}

		return returnCode;
	}

	/**
	 * Binds the status threshold, the row offset and the page size. Pages are numbered from 1:
	 * pCnt 3 with onePage 20 gives offset 40 and returns rows 41 to 60.
	 */
	public void MakePreparedStatement(int pCnt, int onePage)
		throws SQLException
	{
		// Only rows whose status exceeds the bound value 1 are read. The limit clause takes the
		// offset first, then the row count.
		sqlText =
			" select *\t\n" +
			" from info_type \n" +
			" where status+0 > ? \n" +
			" order by title \n" +
			" limit ? , ? \n";

		if(PLog.systemEnable) PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");

		ps = con.prepareStatement(sqlText);
		ps.setInt(1, new Integer("1").intValue());
		ps.setInt(2, ((pCnt - 1) * onePage));
		ps.setInt(3, onePage);
	}

	public HP_InfoDesc[] initDataArr()
	{
		HP_InfoDesc oBody[] = new HP_InfoDesc[100];
		HP_InfoDesc tBody = new HP_InfoDesc();

		tBody.ID = "";
		tBody.STATUS = 0;
		tBody.NAME = "";
		tBody.TITLE = "";
		tBody.EMAILTO = "";
		tBody.TABTYPE = "";
		tBody.CONFIGS = "";
		tBody.OPERATOR = "";
		tBody.UPDATED = "";

		// Every one of the 100 slots refers to the same placeholder object, so the slots past the
		// last row read stay blank.
		for(int i=0; i<100; i++) oBody[i] = tBody;

		return oBody;
	}

	public HP_InfoDesc[] MakeDataArr(ResultSet rs, HP_InfoDesc[] oBody)
	{
		int i=0;
		HP_InfoDesc lineBody = new  HP_InfoDesc();

		try
		{
			// Rows fill the slots from index 0 upward; with the page size capped at 100, they fit
			// the array.
			while(rs.next() == true)
			{
				lineBody = new HP_InfoDesc();
				lineBody.ID = rs.getString("ID");
				// Null string columns become empty strings. STATUS is read as a byte, and a SQL
				// null there reads as 0.
				if(rs.wasNull() == true) lineBody.ID = "";
				lineBody.STATUS = rs.getByte("STATUS");
				lineBody.NAME = rs.getString("NAME");
				if(rs.wasNull() == true) lineBody.NAME = "";
				lineBody.TITLE = rs.getString("TITLE");
				if(rs.wasNull() == true) lineBody.TITLE = "";
				lineBody.EMAILTO = rs.getString("EMAILTO");
				if(rs.wasNull() == true) lineBody.EMAILTO = "";
				lineBody.TABTYPE = rs.getString("TABTYPE");
				if(rs.wasNull() == true) lineBody.TABTYPE = "";
				lineBody.CONFIGS = rs.getString("CONFIGS");
				if(rs.wasNull() == true) lineBody.CONFIGS = "";
				lineBody.OPERATOR = rs.getString("OPERATOR");
				if(rs.wasNull() == true) lineBody.OPERATOR = "";
				lineBody.UPDATED = rs.getString("UPDATED");
				if(rs.wasNull() == true) lineBody.UPDATED = "";

				oBody[i++] = lineBody;
			}
			// Overwrites returnCode with the row count, which GetAllInfoDesc then returns; an
			// empty page gives 0.
			returnCode = i;
		}
		catch(SQLException e) { 
			if(PLog.debugEnable)
				PLog.log(e, this.getClass().getName(), "MakeDataArr: SQLException");
			// On a read error the partly filled array is dropped, and null signals the failure to
			// the caller.
			oBody = null;
		}

		return oBody;
	}
}
