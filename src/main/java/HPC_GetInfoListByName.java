import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetInfoListByName
{
	private int returnCode = 0;
	// sql text.
	private String sqlText = "";
	// db connection
	private Connection connection = null;
	// prepared statement
	private PreparedStatement statement = null;
	// result set
	private ResultSet resultSet = null;
	// Execute Time
	private Date startTime = null;

	/**
	  * fetch one page of the info list.
	  * @param aInfoName table name prefix
	  * @param aTabType tab type, "B" also reads the extra columns
	  * @param aPageCount page number, starting at 1
	  * @param aLinesPerPage lines per page
	  * @param aOutItemInfo receives the item array
	  * @return int row count, or a negative error code
	*/
	final int fetchInfoList
	(
		/* IN */  final String	aInfoName,
		/* IN */  final String   aTabType,
		/* IN */  final int	aPageCount,
		/* IN */  final int	aLinesPerPage,
		/* out */ HP_ItemInfoArrHolder        aOutItemInfo
	)
	{
		boolean bnIsConnectionReset = false;
		boolean bnConnected = false;

		try
		{
			if(PLog.debugEnable == true)
			{
				startTime = new Date();
				PLog.log(getClass().getName(), "Start...]" +
						", InfoName=[" + aInfoName +
						"], TabType=[" + aTabType +
						"], PageCount=[" + aPageCount +
						"], LinesPerPage=[" + aLinesPerPage +
						"]");
			}
			// set default value.
			HP_ItemInfo [] inputItemInfoArr = null;
			aOutItemInfo.value = initDataArr();
			inputItemInfoArr = aOutItemInfo.value;

			// for safety.
			if (aLinesPerPage > 100) {
				return -1010;
			}

			// get connection from ConnectionPool.
			bnConnected = true;
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			if(connection == null)
			{
				if(returnCode >= 0) returnCode = -1004;
				if(PLog.debugEnable == true)PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
				return returnCode;
			}

			// make a prepared statement from the connection
			MakePreparedStatement(aInfoName, aPageCount, aLinesPerPage);

			resultSet = statement.executeQuery();
			resultSet.setFetchSize(aLinesPerPage);
			HP_ItemInfo[] retrtiveItemInfoArr = MakeDataArr(aTabType, resultSet, inputItemInfoArr);

			if ( retrtiveItemInfoArr == null ) {
				// fail to retrive data from DB.
				returnCode = -1005;
			} else {
				aOutItemInfo.value = retrtiveItemInfoArr;
			}
		}
		catch(SQLException exSql)
		{
			if(PLog.debugEnable == true) PLog.log(exSql, getClass().getName(), "SQLException");

			// If a connection reset is detected, pass it on when the connection is closed.
			if( exSql.getMessage() != null &&
				exSql.getMessage().indexOf("Connection reset by peer") != -1 )
			{
				bnIsConnectionReset = true;
				if(PLog.debugEnable == true) PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]");
			}

			if(returnCode >= 0) returnCode = -1002;
		}
		catch(Exception exAll)
		{
			if(PLog.debugEnable == true) PLog.log(exAll, getClass().getName(), "Exception");

			if(returnCode >= 0) returnCode = -1001;
		}
		finally
		{
			// close db objects before
			try
			{
				if(resultSet != null) resultSet.close();
				if(statement != null) statement.close();
				if(bnConnected)
				{
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
				}
			}
			catch(Exception ignored)
			{
				if(PLog.debugEnable == true) PLog.log(ignored, getClass().getName(), "Garbage collection");

				// if a problem occurs in this block, and overrides the return code as the specified value.
				// if an error occurred before, the return value of '-xxxx' is kept.
				// if previous code is successful, we override the return value.
				if(returnCode >= 0) returnCode = -1003;
			}
		}

		if(PLog.debugEnable == true)
		{
			long lnStartTime = startTime.getTime();
			startTime = new Date();
			PLog.log(getClass().getName(), "Transaction completed..., Time=[" + ((float)((startTime.getTime() - lnStartTime) / 1000.0)) +"] secs");
			PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
		}
		return returnCode;
	}

	/**
	  * prepare statement.
	  * @param aInfoName table name prefix
	  * @param aPageCount page number, starting at 1
	  * @param aLinesPerPage lines per page
	*/
	public void MakePreparedStatement
	(
		final String aInfoName,
		final int aPageCount,
		final int aLinesPerPage
	)
	{
		try
		{
			// the table name cannot be bound as a parameter, so only plain identifiers are accepted
			if (aInfoName != null && !aInfoName.matches("[A-Za-z0-9_.]*")) {
				throw new SQLException("Invalid info name");
			}
			sqlText = " select a.*, concat(ifnull(b.firstname,''),' ',ifnull(b.lastname,'')) opname \n" +
					  " from " + aInfoName + "_mast a left join users b on " +
					         "a.operator = b.id \n" +
					  " where a.status != ? \n" +
					  " order by a.id desc \n" +
					  " limit ? , ? \n";
			if (PLog.systemEnable == true) PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]");
			statement = connection.prepareStatement(sqlText);
			statement.setString(1,"1");
			statement.setInt(2,(aPageCount - 1) * aLinesPerPage);
			statement.setInt(3,aLinesPerPage);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	/**
	  * initialize and return data array.
	  * @return HP_ItemInfo []
	*/
	public HP_ItemInfo [] initDataArr() {
		HP_ItemInfo [] itemInfoArr = new HP_ItemInfo[100];
		HP_ItemInfo htvItemInfo = new HP_ItemInfo();
		int i;

		htvItemInfo.ID = "";	// clear
		htvItemInfo.STATUS = "";	// clear
		htvItemInfo.NAME = "";	// clear
		htvItemInfo.CONTENTS = "";	// clear
		htvItemInfo.FILE1 = "";	// clear
		htvItemInfo.FILE2 = "";	// clear
		htvItemInfo.PARAM1 = "";	// clear
		htvItemInfo.PARAM2 = "";	// clear
		htvItemInfo.OPERATOR = "";	// clear
		htvItemInfo.UPDATED = "";	// clear
		htvItemInfo.EMAILTO = "";	// clear

		htvItemInfo.VAR0 = "";
		htvItemInfo.VAR1 = "";
		htvItemInfo.VAR2 = "";
		htvItemInfo.VAR3 = "";
		htvItemInfo.VAR4 = "";
		htvItemInfo.VAR5 = "";
		htvItemInfo.VAR6 = "";
		htvItemInfo.VAR7 = "";
		htvItemInfo.VAR8 = "";
		htvItemInfo.VAR9 = "";
		htvItemInfo.TEXT0 = "";
		htvItemInfo.TEXT1 = "";
		htvItemInfo.INTEGER0 = "";
		htvItemInfo.INTEGER1 = "";
		htvItemInfo.INTEGER2 = "";
		htvItemInfo.INTEGER3 = "";
		htvItemInfo.INTEGER4 = "";
		htvItemInfo.FLOAT0 = "";
		htvItemInfo.FLOAT1 = "";

		for ( i = 0; i < 100; i++) {
			itemInfoArr[i] = htvItemInfo;
		}
		return itemInfoArr;
	}

	/**
	  * generate hp_iteminfo array.
	  * @param aTabType tab type, "B" also reads the extra columns
	  * @param aResultSet rows to read
	  * @param mInputItems array to fill
	  * @return HP_ItemInfo [], or null on a database error
	*/
	public HP_ItemInfo [] MakeDataArr
	(
		final String aTabType,
		final ResultSet aResultSet,
		final HP_ItemInfo [] mInputItems
	)
	{
		int index = 0;
		HP_ItemInfo[] htviInfoItem = mInputItems;
		HP_ItemInfo htvItemInfo = new HP_ItemInfo();

		try
		{
			while (aResultSet.next()) {
				htvItemInfo = new HP_ItemInfo();
				htvItemInfo.ID = aResultSet.getString("ID");
				if ( aResultSet.wasNull() ) htvItemInfo.ID = "";
				htvItemInfo.STATUS = aResultSet.getString("STATUS");
				if ( aResultSet.wasNull() ) htvItemInfo.STATUS = "";
				htvItemInfo.NAME = aResultSet.getString("NAME");
				if ( aResultSet.wasNull() ) htvItemInfo.NAME = "";
				htvItemInfo.CONTENTS = aResultSet.getString("CONTENTS");
				if ( aResultSet.wasNull() ) htvItemInfo.CONTENTS = "";
				htvItemInfo.FILE1 = aResultSet.getString("FILE1");
				if ( aResultSet.wasNull() ) htvItemInfo.FILE1 = "";
				htvItemInfo.FILE2 = aResultSet.getString("FILE2");
				if ( aResultSet.wasNull() ) htvItemInfo.FILE2 = "";
				htvItemInfo.PARAM1 = aResultSet.getString("PARAM1");
				if ( aResultSet.wasNull() ) htvItemInfo.PARAM1 = "";
				htvItemInfo.PARAM2 = aResultSet.getString("PARAM2");
				if ( aResultSet.wasNull() ) htvItemInfo.PARAM2 = "";
				htvItemInfo.OPERATOR = aResultSet.getString("OPNAME");	// opname
				if ( aResultSet.wasNull() ) htvItemInfo.OPERATOR = "";
				htvItemInfo.UPDATED = aResultSet.getString("UPDATED");
				if ( aResultSet.wasNull() ) htvItemInfo.UPDATED = "";
				htvItemInfo.EMAILTO = aResultSet.getString("EMAILTO");
				if ( aResultSet.wasNull() ) htvItemInfo.EMAILTO = "";
				if("B".equalsIgnoreCase(aTabType))
				{
					htvItemInfo.VAR0 = aResultSet.getString("VAR0");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR0 = "";
					htvItemInfo.VAR1 = aResultSet.getString("VAR1");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR1 = "";
					htvItemInfo.VAR2 = aResultSet.getString("VAR2");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR2 = "";
					htvItemInfo.VAR3 = aResultSet.getString("VAR3");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR3 = "";
					htvItemInfo.VAR4 = aResultSet.getString("VAR4");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR4 = "";
					htvItemInfo.VAR5 = aResultSet.getString("VAR5");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR5 = "";
					htvItemInfo.VAR6 = aResultSet.getString("VAR6");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR6 = "";
					htvItemInfo.VAR7 = aResultSet.getString("VAR7");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR7 = "";
					htvItemInfo.VAR8 = aResultSet.getString("VAR8");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR8 = "";
					htvItemInfo.VAR9 = aResultSet.getString("VAR9");
					if ( aResultSet.wasNull() ) htvItemInfo.VAR9 = "";
					htvItemInfo.TEXT0 = aResultSet.getString("TEXT0");
					if ( aResultSet.wasNull() ) htvItemInfo.TEXT0 = "";
					htvItemInfo.TEXT1 = aResultSet.getString("TEXT1");
					if ( aResultSet.wasNull() ) htvItemInfo.TEXT1 = "";
					htvItemInfo.INTEGER0 = aResultSet.getString("INTEGER0");
					if ( aResultSet.wasNull() ) htvItemInfo.INTEGER0 = "";
					htvItemInfo.INTEGER1 = aResultSet.getString("INTEGER1");
					if ( aResultSet.wasNull() ) htvItemInfo.INTEGER1 = "";
					htvItemInfo.INTEGER2 = aResultSet.getString("INTEGER2");
					if ( aResultSet.wasNull() ) htvItemInfo.INTEGER2 = "";
					htvItemInfo.INTEGER3 = aResultSet.getString("INTEGER3");
					if ( aResultSet.wasNull() ) htvItemInfo.INTEGER3 = "";
					htvItemInfo.INTEGER4 = aResultSet.getString("INTEGER4");
					if ( aResultSet.wasNull() ) htvItemInfo.INTEGER4 = "";
					htvItemInfo.FLOAT0 = aResultSet.getString("FLOAT0");
					if ( aResultSet.wasNull() ) htvItemInfo.FLOAT0 = "";
					htvItemInfo.FLOAT1 = aResultSet.getString("FLOAT1");
					if ( aResultSet.wasNull() ) htvItemInfo.FLOAT1 = "";
				}
				else
				{
					htvItemInfo.VAR0 = "";
					htvItemInfo.VAR1 = "";
					htvItemInfo.VAR2 = "";
					htvItemInfo.VAR3 = "";
					htvItemInfo.VAR4 = "";
					htvItemInfo.VAR5 = "";
					htvItemInfo.VAR6 = "";
					htvItemInfo.VAR7 = "";
					htvItemInfo.VAR8 = "";
					htvItemInfo.VAR9 = "";
					htvItemInfo.TEXT0 = "";
					htvItemInfo.TEXT1 = "";
					htvItemInfo.INTEGER0 = "";
					htvItemInfo.INTEGER1 = "";
					htvItemInfo.INTEGER2 = "";
					htvItemInfo.INTEGER3 = "";
					htvItemInfo.INTEGER4 = "";
					htvItemInfo.FLOAT0 = "";
					htvItemInfo.FLOAT1 = "";
				}
				htviInfoItem[index++] = htvItemInfo;
			}

			this.returnCode = index;
		}
		catch (SQLException exSql)
		{
			if(PLog.debugEnable == true) PLog.log(exSql, getClass().getName(), "MakeDataArr: SQLException");
			return null;
		}

		return htviInfoItem;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
