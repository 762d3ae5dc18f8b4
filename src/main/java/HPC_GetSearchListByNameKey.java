/*
 * Runs a paged keyword search over an info set's master and history tables and fills a holder with
 * up to 100 item records. GetSearchListByNameKey drives one call: it fills the holder with blank
 * placeholders, takes a pooled connection, has MakePreparedStatement build and bind the SQL into
 * the statement field, runs it, and lets MakeDataArr copy the rows over the placeholders. The
 * connection, statement, result set and returnCode live in instance fields, so
 * MakePreparedStatement must run after the connection is taken. The result is the row count on
 * success or a negative code for the step that failed.
 */
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetSearchListByNameKey {
	/**
	 * Set to the row count by MakeDataArr or to a negative error code by GetSearchListByNameKey;
	 * each 'if (returnCode >= 0)' guard keeps the first negative code once one is set.
	 */
	private int returnCode = 0;
	private String sqlText = "";
	private Connection connection = null;
	/**
	 * Set by MakePreparedStatement, then executed and closed by GetSearchListByNameKey.
	 */
	private PreparedStatement statement = null;
	private ResultSet resultSet = null;

	/**
	 * Only set when debug logging is on; the elapsed-time log at the end reads it under the same
	 * flag.
	 */
	private Date startTime = null;
	
	/**
	 * Returns the rows copied into outInfoListArr.value, or -1010 for a page size over 100, -1004
	 * for no connection, -1005 when rows could not be read, -1002 for an SQL error, -1001 for any
	 * other exception, -1003 for a failure while closing. Callers see blank entries beyond the
	 * returned count.
	 */
	public int GetSearchListByNameKey(
			String inInfoName,
			String inTabType,
			String inSearchList,
			String inSearchCol,
			String inSearchKey,
			int inPageCount,
			int inLinesPerPage,
			HP_ItemInfoArrHolder outInfoListArr) {

		boolean bnIsConnected = false;
		boolean bnIsConnectionReset = false;

		try {
			if (PLog.debugEnable) {
				startTime = new Date();
				PLog.log(getClass().getName(), 
					"Start...], " +
					"InfoName=[" + inInfoName + "]" +
					", TabType=[" + inTabType + "]" +
					", SearchList=[" + inSearchList + "]" +
					", SearchCol=[" + inSearchCol + "]" +
					", SearchKey=[" + inSearchKey + "]" +
					", PageCount=[" + inPageCount + "]" +
					", LinesPerPage=[" + inLinesPerPage + "]");
			}


			// Filled before the page-size check, so even the -1010 return leaves 100 blank entries
			// in the holder.
			outInfoListArr.value = initDataArr();

			// Page size above the list capacity is rejected without touching the field return code
			if (inLinesPerPage > 100) {
				return -1010;
			}

			// 1. Connection 을 얻어온다.
			bnIsConnected = true;
			// bnIsConnected is already true here, so the finally block passes the connection back
			// through closeConnection whenever one was requested.
			connection = DBConnectionPool.getConnection(
				"HAPPY",
				5000L);
			if (connection == null) {
				// Keeps any negative code already in the field; otherwise reports -1004.
				if(returnCode >= 0) returnCode = -1004;
				if (PLog.debugEnable) PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
				return returnCode;
			}

			// 2. SQL문을 생성하고, Statement객체를 얻어온다.
			MakePreparedStatement(
				inInfoName,
				inTabType,
				inSearchList,
				inSearchCol,
				inSearchKey,
				inPageCount,
				inLinesPerPage);

			// 3-1. SQL문을 실행하고 결과를 얻어온다.
			resultSet = statement.executeQuery();

			// Asks the driver to fetch rows in batches of one page; the bound limit already caps
			// the rows at inLinesPerPage.
			resultSet.setFetchSize(inLinesPerPage);

			// 4. 얻어온 결과들을 배열에 담는다.
			HP_ItemInfo[] itemArr = MakeDataArr(inTabType, resultSet, outInfoListArr.value);
			// MakeDataArr fills the placeholder array in place and sets returnCode to the row
			// count; null means reading failed, and the holder keeps the placeholder array.
			if (itemArr == null) {
				returnCode = -1005;
			} else {
				outInfoListArr.value = itemArr;
			}
		} catch (SQLException se) {
			if (PLog.debugEnable) PLog.log(se, getClass().getName(), "SQLException");
			// SQLExceptions from MakePreparedStatement also land here through rethrow. A message
			// containing 'Connection reset by peer' sets the flag that closeConnection receives in
			// the finally block.
			if (se.getMessage() != null
				&& se.getMessage().indexOf("Connection reset by peer") != -1) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}
			if(returnCode >= 0) returnCode = -1002;
		} catch (Exception e) {
			if (PLog.debugEnable) PLog.log(e, getClass().getName(), "Exception");
			if(returnCode >= 0) returnCode = -1001;
		} finally {
			// 5. SQL문과 Connection 을 닫는다.
			try {
				// Closes in reverse order of creation; a failure here becomes -1003 unless an
				// earlier negative code is already set.
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (bnIsConnected) DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} catch (Exception e) {
				if (PLog.debugEnable) PLog.log(e, getClass().getName(), "Garbage collection");
				if(returnCode >= 0) returnCode = -1003;
			}
		}

		if (PLog.debugEnable) {
			long lStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log(getClass().getName(),
				"Transaction completed..., Time=["
				+ (float) ((startTime.getTime() - lStartTime) / 1000.0) + "] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}

		return returnCode;
	}

	/**
	 * Builds the search SQL into sqlText, prepares it on the connection field and binds it into
	 * the statement field. A column is searched only when inSearchList contains its name as a
	 * substring and inSearchCol is exactly 'ALL' or that name.
	 */
	public void MakePreparedStatement(
			String inInfoName,
			String inTabType,
			String inSearchList,
			String inSearchCol,
			String inSearchKey,
			int inPageCount,
			int inLinesPerPage) {
	
		// Starts false so each chosen column can be appended as an 'or ... like ?' clause; with no
		// columns chosen the filter stays false and no rows match.
		String sWhere = "1 != 1 ";
	
		if (inSearchList.indexOf("ID") != -1 &&
			("ALL".equals(inSearchCol) || "ID".equals(inSearchCol)))
			sWhere += "     or a.ID like ?" + "\n";
		
		// Matches the name from info_status (alias b in the inner queries), not the stored status
		// value.
		if (inSearchList.indexOf("STATUS") != -1 &&
			("ALL".equals(inSearchCol) || "STATUS".equals(inSearchCol)))
			sWhere += "     or b.NAME like ?" + "\n";
		
		if (inSearchList.indexOf("NAME") != -1 &&
			("ALL".equals(inSearchCol) || "NAME".equals(inSearchCol)))
			sWhere += "     or a.NAME like ?" + "\n";
		
		if (inSearchList.indexOf("CONTENTS") != -1 &&
			("ALL".equals(inSearchCol) || "CONTENTS".equals(inSearchCol)))
			sWhere += "     or a.CONTENTS like ?" + "\n";
		
		if (inSearchList.indexOf("FILE1") != -1 &&
			("ALL".equals(inSearchCol) || "FILE1".equals(inSearchCol)))
			sWhere += "     or a.FILE1 like ?" + "\n";
		
		if (inSearchList.indexOf("FILE2") != -1 &&
			("ALL".equals(inSearchCol) || "FILE2".equals(inSearchCol)))
			sWhere += "     or a.FILE2 like ?" + "\n";
		
		if (inSearchList.indexOf("PARAM1") != -1 &&
			("ALL".equals(inSearchCol) || "PARAM1".equals(inSearchCol)))
			sWhere += "     or a.PARAM1 like ?" + "\n";
		
		if (inSearchList.indexOf("PARAM2") != -1 &&
			("ALL".equals(inSearchCol) || "PARAM2".equals(inSearchCol)))
			sWhere += "     or a.PARAM2 like ?" + "\n";
		
		// Matches the operator's first and last name joined by a space, with a missing part
		// treated as empty.
		if (inSearchList.indexOf("OPERATOR") != -1 &&
			("ALL".equals(inSearchCol) || "OPERATOR".equals(inSearchCol)))
			sWhere += "     or concat(ifnull(c.firstname,''),' ',ifnull(c.lastname,'')) like ?" + "\n"; 
		
		if (inSearchList.indexOf("UPDATED") != -1 &&
			("ALL".equals(inSearchCol) || "UPDATED".equals(inSearchCol)))
			sWhere += "     or a.UPDATED like ?" + "\n";

		// The VAR, TEXT, INTEGER and FLOAT columns are searchable only for tab type B, compared
		// case-insensitively; MakeDataArr reads them under the same test.
		if ("B".equalsIgnoreCase(inTabType)) {
			if (inSearchList.indexOf("VAR0") != -1 &&
				("ALL".equals(inSearchCol) || "VAR0".equals(inSearchCol)))
				sWhere += "     or a.VAR0 like ?" + "\n";

			if (inSearchList.indexOf("VAR1") != -1 &&
				("ALL".equals(inSearchCol) || "VAR1".equals(inSearchCol)))
				sWhere += "     or a.VAR1 like ?" + "\n";

			if (inSearchList.indexOf("VAR2") != -1 &&
				("ALL".equals(inSearchCol) || "VAR2".equals(inSearchCol)))
				sWhere += "     or a.VAR2 like ?" + "\n";

			if (inSearchList.indexOf("VAR3") != -1 &&
				("ALL".equals(inSearchCol) || "VAR3".equals(inSearchCol)))
				sWhere += "     or a.VAR3 like ?" + "\n";

			if (inSearchList.indexOf("VAR4") != -1 &&
				("ALL".equals(inSearchCol) || "VAR4".equals(inSearchCol)))
				sWhere += "     or a.VAR4 like ?" + "\n";

			if (inSearchList.indexOf("VAR5") != -1 &&
				("ALL".equals(inSearchCol) || "VAR5".equals(inSearchCol)))
				sWhere += "     or a.VAR5 like ?" + "\n";

			if (inSearchList.indexOf("VAR6") != -1 &&
				("ALL".equals(inSearchCol) || "VAR6".equals(inSearchCol)))
				sWhere += "     or a.VAR6 like ?" + "\n";

			if (inSearchList.indexOf("VAR7") != -1 &&
				("ALL".equals(inSearchCol) || "VAR7".equals(inSearchCol)))
				sWhere += "     or a.VAR7 like ?" + "\n";

			if (inSearchList.indexOf("VAR8") != -1 &&
				("ALL".equals(inSearchCol) || "VAR8".equals(inSearchCol)))
				sWhere += "     or a.VAR8 like ?" + "\n";

			if (inSearchList.indexOf("VAR9") != -1 &&
				("ALL".equals(inSearchCol) || "VAR9".equals(inSearchCol)))
				sWhere += "     or a.VAR9 like ?" + "\n";

			if (inSearchList.indexOf("TEXT0") != -1 &&
				("ALL".equals(inSearchCol) || "TEXT0".equals(inSearchCol)))
				sWhere += "     or a.TEXT0 like ?" + "\n";

			if (inSearchList.indexOf("TEXT1") != -1 &&
				("ALL".equals(inSearchCol) || "TEXT1".equals(inSearchCol)))
				sWhere += "     or a.TEXT1 like ?" + "\n";

			if (inSearchList.indexOf("INTEGER0") != -1 &&
				("ALL".equals(inSearchCol) || "INTEGER0".equals(inSearchCol)))
				sWhere += "     or a.INTEGER0 like ?" + "\n";

			if (inSearchList.indexOf("INTEGER1") != -1 &&
				("ALL".equals(inSearchCol) || "INTEGER1".equals(inSearchCol)))
				sWhere += "     or a.INTEGER1 like ?" + "\n";

			if (inSearchList.indexOf("INTEGER2") != -1 &&
				("ALL".equals(inSearchCol) || "INTEGER2".equals(inSearchCol)))
				sWhere += "     or a.INTEGER2 like ?" + "\n";

			if (inSearchList.indexOf("INTEGER3") != -1 &&
				("ALL".equals(inSearchCol) || "INTEGER3".equals(inSearchCol)))
				sWhere += "     or a.INTEGER3 like ?" + "\n";

			if (inSearchList.indexOf("INTEGER4") != -1 &&
				("ALL".equals(inSearchCol) || "INTEGER4".equals(inSearchCol)))
				sWhere += "     or a.INTEGER4 like ?" + "\n";

			if (inSearchList.indexOf("FLOAT0") != -1 &&
				("ALL".equals(inSearchCol) || "FLOAT0".equals(inSearchCol)))
				sWhere += "     or a.FLOAT0 like ?" + "\n";

			if (inSearchList.indexOf("FLOAT1") != -1 &&
				("ALL".equals(inSearchCol) || "FLOAT1".equals(inSearchCol)))
				sWhere += "     or a.FLOAT1 like ?" + "\n";
		}

		// Counts placeholders by removing every '?' and comparing lengths; e.g. ID and NAME with
		// 'ALL' give two clauses, so nKeyCount is 2.
		int nKeyCount = sWhere.length() - sWhere.replace("?", "").length();
		// Wraps the key for a contains match; any % or _ inside it keep their LIKE meaning.
		String sKeyPattern = "%" + inSearchKey + "%";
	
		// The inner union collects ids that match in either the _mast or the _hist table with a
		// status other than the bound value; the outer query reads those ids from _mast only,
		// highest id first, and pages with limit. sWhere appears in both halves, so its
		// placeholders occur twice.
		sqlText =
			" select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname " + "\n" +
			" from " + quoteTable(inInfoName + "_mast") + " a left join " +
			"users b on a.operator = b.id " + "\n" +
			" where a.id in ( " + "\n" +
			"   select a.id " + "\n" +
			"   from " + quoteTable(inInfoName + "_mast") + " a " + "\n" +
			"     left join info_status b on a.status = b.id " + "\n" +
			"     left join users c on a.operator = c.id " + "\n" +
			"   where a.status != ? " + "\n" +
			"   and ( " + sWhere + " ) " + "\n" +
			"   union " + "\n" +
			"   select a.id " + "\n" +
			"   from " + quoteTable(inInfoName + "_hist") + " a " + "\n" +
			"     left join info_status b on a.status = b.id " + "\n" +
			"     left join users c on a.operator = c.id " + "\n" +
			"   where a.status != ? " + "\n" +
			"   and ( " + sWhere + " ) " + "\n" +
			" ) " + "\n" +
			" order by id desc " + "\n" +
			" limit ? , ? " + "\n";

		if (PLog.systemEnable) PLog.log(getClass().getName(), "sqltext=[\n"  + sqlText + "]");

		try {
			statement = connection.prepareStatement(sqlText);
			// Binds in placeholder order: status, nKeyCount patterns, status, nKeyCount patterns,
			// offset, count; with nKeyCount 2 that is 8 parameters.
			int idx = 1;
			statement.setString(idx++, "1");
			for (int i = 0; i < nKeyCount; i++) {
				statement.setString(idx++, sKeyPattern);
			}
			statement.setString(idx++, "1");
			for (int i = 0; i < nKeyCount; i++) {
				statement.setString(idx++, sKeyPattern);
			}

			// Pages count from 1: page 3 with 20 lines gives offset 40 and count 20, rows 41 to
			// 60.
			statement.setInt(idx++, (inPageCount - 1) * inLinesPerPage);
			statement.setInt(idx, inLinesPerPage);
		} catch (Throwable t) {
			// Passes SQLException on unchanged, so the caller's SQLException handler maps it to
			// -1002.
			throw rethrow(t);
		}
	}
			
	/**
	 * Returns 100 slots that all refer to one shared HP_ItemInfo whose string fields are empty, so
	 * unfilled slots hold blanks instead of null; changing a field on one placeholder changes
	 * every unfilled slot.
	 */
	public HP_ItemInfo[] initDataArr() {
		HP_ItemInfo[] outDataArr = new HP_ItemInfo[100];
		HP_ItemInfo testData = new HP_ItemInfo();

		testData.ID = "";
		testData.STATUS = "";
		testData.NAME = "";
		testData.CONTENTS = "";
		testData.FILE1 = "";
		testData.FILE2 = "";
		testData.PARAM1 = "";
		testData.PARAM2 = "";
		testData.OPERATOR = "";
		testData.UPDATED = "";
		testData.EMAILTO = "";
		testData.VAR0 = "";
		testData.VAR1 = "";
		testData.VAR2 = "";
		testData.VAR3 = "";
		testData.VAR4 = "";
		testData.VAR5 = "";
		testData.VAR6 = "";
		testData.VAR7 = "";
		testData.VAR8 = "";
		testData.VAR9 = "";
		testData.TEXT0 = "";
		testData.TEXT1 = "";
		testData.INTEGER0 = "";
		testData.INTEGER1 = "";
		testData.INTEGER2 = "";
		testData.INTEGER3 = "";
		testData.INTEGER4 = "";
		testData.FLOAT0 = "";
		testData.FLOAT1 = "";

		for (int i = 0; i < 100; i++) {
			outDataArr[i] = testData;
		}

		return outDataArr;
	}

	/**
	 * Copies rows in order into inItemArr from index 0, replacing placeholders, and returns that
	 * same array; the row count is capped by the limit bound to inLinesPerPage, at most 100. Sets
	 * returnCode to the rows copied, or logs and returns null on an SQLException while reading.
	 */
	public HP_ItemInfo[] MakeDataArr(
			String inTabType,
			ResultSet inRs,
			HP_ItemInfo[] inItemArr) {
		HP_ItemInfo[] outDataArr = inItemArr;
		HP_ItemInfo itemInfo = new HP_ItemInfo();

		int idxInt = 0;

		try {
			while (inRs.next()) {
				itemInfo = new HP_ItemInfo();
	
				// Each wasNull check follows its getString so that SQL NULL becomes an empty
				// string.
				itemInfo.ID = inRs.getString("ID");
				if (inRs.wasNull()) itemInfo.ID = "";
	
				itemInfo.STATUS = inRs.getString("STATUS");
				if (inRs.wasNull()) itemInfo.STATUS = "";
	
				itemInfo.NAME = inRs.getString("NAME");
				if (inRs.wasNull()) itemInfo.NAME = "";
	
				itemInfo.CONTENTS = inRs.getString("CONTENTS");
				if (inRs.wasNull()) itemInfo.CONTENTS = "";
	
				itemInfo.FILE1 = inRs.getString("FILE1");
				if (inRs.wasNull()) itemInfo.FILE1 = "";
	
				itemInfo.FILE2 = inRs.getString("FILE2");
				if (inRs.wasNull()) itemInfo.FILE2 = "";
	
				itemInfo.PARAM1 = inRs.getString("PARAM1");
				if (inRs.wasNull()) itemInfo.PARAM1 = "";
	
				itemInfo.PARAM2 = inRs.getString("PARAM2");
				if (inRs.wasNull()) itemInfo.PARAM2 = "";
	
				// OPERATOR takes the outer query's joined-name alias opname, not the raw operator
				// column.
				itemInfo.OPERATOR = inRs.getString("OPNAME");
				if (inRs.wasNull()) itemInfo.OPERATOR = "";
	
				itemInfo.UPDATED = inRs.getString("UPDATED");
				if (inRs.wasNull()) itemInfo.UPDATED = "";

				itemInfo.EMAILTO = inRs.getString("EMAILTO");
				if (inRs.wasNull()) itemInfo.EMAILTO = "";

				if ("B".equalsIgnoreCase(inTabType)) {
					itemInfo.VAR0 = inRs.getString("VAR0");
					if (inRs.wasNull()) itemInfo.VAR0 = "";
	
					itemInfo.VAR1 = inRs.getString("VAR1");
					if (inRs.wasNull()) itemInfo.VAR1 = "";
	
					itemInfo.VAR2 = inRs.getString("VAR2");
					if (inRs.wasNull()) itemInfo.VAR2 = "";
	
					itemInfo.VAR3 = inRs.getString("VAR3");
					if (inRs.wasNull()) itemInfo.VAR3 = "";
	
					itemInfo.VAR4 = inRs.getString("VAR4");
					if (inRs.wasNull()) itemInfo.VAR4 = "";
	
					itemInfo.VAR5 = inRs.getString("VAR5");
					if (inRs.wasNull()) itemInfo.VAR5 = "";
	
					itemInfo.VAR6 = inRs.getString("VAR6");
					if (inRs.wasNull()) itemInfo.VAR6 = "";
	
					itemInfo.VAR7 = inRs.getString("VAR7");
					if (inRs.wasNull()) itemInfo.VAR7 = "";
	
					itemInfo.VAR8 = inRs.getString("VAR8");
					if (inRs.wasNull()) itemInfo.VAR8 = "";
	
					itemInfo.VAR9 = inRs.getString("VAR9");
					if (inRs.wasNull()) itemInfo.VAR9 = "";
	
					itemInfo.TEXT0 = inRs.getString("TEXT0");
					if (inRs.wasNull()) itemInfo.TEXT0 = "";

					itemInfo.TEXT1 = inRs.getString("TEXT1");
					if (inRs.wasNull()) itemInfo.TEXT1 = "";

					itemInfo.INTEGER0 = inRs.getString("INTEGER0");
					if (inRs.wasNull()) itemInfo.INTEGER0 = "";

					itemInfo.INTEGER1 = inRs.getString("INTEGER1");
					if (inRs.wasNull()) itemInfo.INTEGER1 = "";

					itemInfo.INTEGER2 = inRs.getString("INTEGER2");
					if (inRs.wasNull()) itemInfo.INTEGER2 = "";

					itemInfo.INTEGER3 = inRs.getString("INTEGER3");
					if (inRs.wasNull()) itemInfo.INTEGER3 = "";

					itemInfo.INTEGER4 = inRs.getString("INTEGER4");
					if (inRs.wasNull()) itemInfo.INTEGER4 = "";

					itemInfo.FLOAT0 = inRs.getString("FLOAT0");
					if (inRs.wasNull()) itemInfo.FLOAT0 = "";

					itemInfo.FLOAT1 = inRs.getString("FLOAT1");
					if (inRs.wasNull()) itemInfo.FLOAT1 = "";
				} else {
					// Other tab types never read the extended columns and leave them empty.
					itemInfo.VAR0 = "";
					itemInfo.VAR1 = "";
					itemInfo.VAR2 = "";
					itemInfo.VAR3 = "";
					itemInfo.VAR4 = "";
					itemInfo.VAR5 = "";
					itemInfo.VAR6 = "";
					itemInfo.VAR7 = "";
					itemInfo.VAR8 = "";
					itemInfo.VAR9 = "";
					itemInfo.TEXT0 = "";
					itemInfo.TEXT1 = "";
					itemInfo.INTEGER0 = "";
					itemInfo.INTEGER1 = "";
					itemInfo.INTEGER2 = "";
					itemInfo.INTEGER3 = "";
					itemInfo.INTEGER4 = "";
					itemInfo.FLOAT0 = "";
					itemInfo.FLOAT1 = "";
				}
				outDataArr[idxInt++] = itemInfo;
			}
			// Overwrites any earlier value, so a successful read makes the method result the row
			// count, 0 when no rows match.
			returnCode = idxInt;
		} catch (SQLException e) {
			if (PLog.debugEnable) PLog.log(e, getClass().getName(), "MakeDataArr: SQLException");
			outDataArr = null;
		}

		return outDataArr;
	}

	// Quotes a table name as a MySQL identifier.
	private static String quoteTable(String name) {
		// Doubles any backtick so the name cannot end the quoted identifier; e.g. a`b becomes
		// `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception is thrown as is; callers
		// write 'throw rethrow(t)' so the compiler sees the path end.
		throw (T) thrown;
	}
}
