/*
 * Loads one user by ID from the users table over a pooled connection and returns an int status
 * code. GetUserInfoByID seeds the holder with a blank record from initData, borrows a connection,
 * and lets MakePreparedStatement build a query that also filters on status. MakeData then copies
 * the first row into an HP_UserInfo. Each step writes the shared result field only while it is
 * still non-negative, so the earliest error code is kept. The finally block always closes the
 * cursor and statement it finds and returns the connection.
 */
import HPM_DBManager.HP_UserInfo;
import HPM_DBManager.HP_UserInfoHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_GetUserInfoByID
{
	/**
	 * Shared with MakeData. Because every write is guarded by result >= 0, the first negative code
	 * assigned stays in place.
	 */
	private int			  result = 0;
	private String		  sqltext = "";
	private Connection	  connection = null;
	private PreparedStatement statement = null;
	private ResultSet 	  resultset = null;
	private Date		  dt = null;
	// **********************************************************************************
	// Looks up a user by ID.
	// Return: 1 for success, else a negative error number.
	// **********************************************************************************
	public int GetUserInfoByID(String in_UserID, HP_UserInfoHolder p_outData)
	{
		boolean bl_IsConnectionReset = false;
		boolean bl_HasConnection = false;

		try
		{
			if (PLog.debugEnable)
			{
				dt = new Date();
				PLog.log(this.getClass().getName(),"Start..., UserID=["+in_UserID+"]");
			}

			// initialize data
			p_outData.value=initData();
			HP_UserInfo p_data = new HP_UserInfo();//MakeData require p_user
			
			// Raised before getConnection so that a null or throwing getConnection still leads to
			// closeConnection in the finally block.
			bl_HasConnection = true;
			// get a connection
			connection = DBConnectionPool.getConnection("HAPPY",5000L);
			if (connection == null)
			{
				if(result >= 0)
					result = -1004;

				if (PLog.debugEnable)
					PLog.log(this.getClass().getName(),"ReturnValue=["+result+"]");

				return result;
			}

			// Relies on the connection field being set. It stores the prepared query in the
			// statement field that executeQuery uses next.
			MakePreparedStatement(in_UserID);
			// Issue SQL query
			resultset = statement.executeQuery();
			// retrieve data
			if (resultset.next())
			{
				// A null return means the password could not be decoded and MakeData has already
				// stored a negative code, normally -1037, which outranks the -1005 below.
				p_data = MakeData(resultset,p_data);
				if (p_data != null)
				{
					p_outData.value=p_data;

					// more than one user with this ID
					if (resultset.next())
					{
						// With -1008 the holder still holds the first matching row.
						if(result >= 0)
							result = -1008;
					}
					else
					{
						if(result >= 0)
							result = 1;
					}
				}
				else
				{
					if(result >= 0)
						result = -1005;
				}
			}
			else
			{
				// -1009 also covers an existing ID whose status is 1 or lower, because the query
				// filters those rows out, and the holder keeps the blank record.
				if(result >= 0)
					result = -1009;
			}
		}
		catch (SQLException eSQL)
		{
			if (PLog.debugEnable)
				PLog.log(eSQL,this.getClass().getName(),"SQLException");

			if (eSQL.getMessage() != null)
			{
				int ind = eSQL.getMessage().indexOf("Connection reset by peer");
				// The reset flag is passed to closeConnection so the pool learns that the
				// connection was reset.
				if (ind != -1)
				{
					bl_IsConnectionReset = true;
					if (PLog.debugEnable)
						PLog.log(this.getClass().getName(),"Connection reset by peer, bnIsConnectionReset=["+bl_IsConnectionReset+"]");
				}
			}
			if(result >= 0)
				result = -1002;
		}
		catch (Exception e)
		{
			if (PLog.debugEnable)
				PLog.log(e, this.getClass().getName(),"Exception");

			if(result >= 0)
				result = -1001;
		}
		finally
		{
			// release the connection
			try
			{
				if(resultset != null)
					resultset.close();
				if(statement != null)
					statement.close();

				// Skipped only when the try failed before bl_HasConnection was set, for example on
				// a null holder, which gives -1001.
				if (bl_HasConnection)
					DBConnectionPool.closeConnection("HAPPY", connection, bl_IsConnectionReset);
			}
			catch (Exception e)
			{
				if (PLog.debugEnable)
					PLog.log(e, this.getClass().getName(),"Garbage collection");

				if(result >= 0)
					result = -1003;
			}
		}

		if (PLog.debugEnable)
		{
			long millisecond1 = dt.getTime();
			dt = new Date();
			long millisecond2 = dt.getTime();
			// A call that takes 250 ms logs Time=[0.25] secs.
			PLog.log(this.getClass().getName(),"Transaction completed..., Time=["+(float)((millisecond2-millisecond1)/1000.00)+"] secs");
			PLog.log(this.getClass().getName(),"ReturnValue=["+ result + "]");
		}

		return result;
	}

	//**********************************************************************************
	// Create PreparedStatement with input parameter(s)
	//**********************************************************************************
	public void MakePreparedStatement(String in_UserID)
	{
		try
		{
			// status+0 forms a numeric expression compared with the first bound value, 1, so only
			// rows whose status exceeds 1 come back: status 2 matches, while 1 or 0 does not.
			sqltext=  " select * \n"
					+ " from users \n"
					+ " where status+0 > ? \n"
					+ " and id = ? \n";

			if (PLog.systemEnable)
				PLog.log(this.getClass().getName(), "sqltext=["+ sqltext +"]");

			statement = connection.prepareStatement(sqltext);
			//set parameter(s)
			statement.setInt( 1,new Integer(1));
			statement.setString( 2,in_UserID);
		}
		//----------------------------------------
		//end create sql statement
		//----------------------------------------
		catch (SQLException eSQL)
		{
			throw sneakyThrow(eSQL);
		}
	}
	//--------------------------------end MakePreparedStatement()------------------------------------

	// **********************************************************************************
	// Initialise Data
	// Return: user
	// **********************************************************************************
	public HP_UserInfo initData()
	{
		HP_UserInfo user = new HP_UserInfo();
		// Empty strings and zero numbers mean a caller sees no null fields when the lookup fails
		// before a row is copied.
		user.ID = "";
		user.STATUS = 0;
		user.TYPE = 0;
		user.LOGINID = "";
		user.PASSWD = "";
		user.FIRSTNAME = "";
		user.MIDDLENAME = "";
		user.LASTNAME = "";
		user.PHONE = "";
		user.EMAIL = "";
		user.SECQUESTION = "";
		user.SECANSWER = "";
		user.OPERATOR = "";
		user.UPDATED = "";
		return user;
	}
	//--------------------------------end initData()------------------------------------

	// **********************************************************************************
	// * MakeData function *
	// Return: data, or null if the password cannot be decoded
	// **********************************************************************************
	public HP_UserInfo MakeData(ResultSet rsData, HP_UserInfo p_data)
	{
		try
		{
			p_data.ID = rsData.getString("ID");
			// An SQL NULL in a string column is replaced by an empty string. Each string column
			// below does the same, while getByte gives 0 for NULL STATUS or TYPE.
			if (rsData.wasNull())
				p_data.ID = "";

			p_data.STATUS = rsData.getByte("STATUS");

			p_data.TYPE = rsData.getByte("TYPE");

			p_data.LOGINID = rsData.getString("LOGINID");
			if (rsData.wasNull())
				p_data.LOGINID = "";

			String strDecode = null;
			try
			{
				strDecode = PUtil.decodePass(rsData.getString("PASSWD"));
			}
			catch(Exception e)
			{
				if (PLog.debugEnable)
					PLog.log(e, this.getClass().getName(),"Exception");

				// Returning null here keeps the partly filled object out of the holder.
				if(result >= 0)
					result = -1037;

				return null;
			}
			p_data.PASSWD = strDecode;
			// This wasNull checks the PASSWD column read for decodePass, so a NULL password ends
			// up as an empty string.
			if (rsData.wasNull())
				p_data.PASSWD = "";

			p_data.FIRSTNAME = rsData.getString("FIRSTNAME");
			if (rsData.wasNull())
				p_data.FIRSTNAME = "";

			p_data.MIDDLENAME = rsData.getString("MIDDLENAME");
			if (rsData.wasNull())
				p_data.MIDDLENAME = "";

			p_data.LASTNAME = rsData.getString("LASTNAME");
			if (rsData.wasNull())
				p_data.LASTNAME = "";

			p_data.PHONE = rsData.getString("PHONE");
			if (rsData.wasNull())
				p_data.PHONE = "";

			p_data.EMAIL = rsData.getString("EMAIL");
			if (rsData.wasNull())
				p_data.EMAIL = "";

			p_data.SECQUESTION = rsData.getString("SECQUESTION");
			if (rsData.wasNull())
				p_data.SECQUESTION = "";

			p_data.SECANSWER = rsData.getString("SECANSWER");
			if (rsData.wasNull())
				p_data.SECANSWER = "";

			p_data.OPERATOR = rsData.getString("OPERATOR");
			if (rsData.wasNull())
				p_data.OPERATOR = "";

			p_data.UPDATED = rsData.getString("UPDATED");
			if (rsData.wasNull())
				p_data.UPDATED = "";
		}
		catch(SQLException eSQL)
		{
			throw sneakyThrow(eSQL);
		}
		return p_data;
	}
	//--------------------------------end MakeData()------------------------------------------

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked SQLException leave methods that declare no throws
		// clause, and the caller's throw keeps the compiler from expecting a normal return.
		throw (T) thrown;
	}
}
