import HPM_DBManager.HP_InfoStat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.omg.CORBA.StringHolder;

/**
 *  Class  HPC_StatusRegister
 *
 *  Method of register status data
 *
 */
public class HPC_StatusRegister {

	private int          resultCode    = 0;
	private String       generatedId   = "";                //status ID
	private String       sql           = null;
	private Connection         connection    = null;
	private PreparedStatement  statement   = null;
	private ResultSet          resultSet     = null;
	private Date               startTime     = null;

	/**
	 *  Constructor
	 */
	public HPC_StatusRegister() {
	}

	/**
	 *  Method StatusRegister
	 *
	 *  Parameters 클라이언트로부터 넘어오는 값
	 *  	IN  : objStat
	 *  	OUT : pstrID
	 *    return_value
	 *
	 *  [Return rlts code] Success : 1	,Fail : -1~
	 *  [Process] Registering a status on the system.
	 */
	public int StatusRegister( HP_InfoStat pobjStat, StringHolder pstrID ) {
		boolean bnIsConnectionReset = false;       //default, for checking connection timeout or not
		boolean bnOpenConnection    = false;       //for clean & close ( connection, resultset, statement ) when exceptions occur


		//general statements & return code.
		try {


			//==================================================================================
			//preprocess ------------------------------------------------------------------------
			//==================================================================================

			//debug log
			if (PLog.debugEnable) {
				startTime = new Date();
				PLog.log( this.getClass().getName(), "Start..., " +
								"INFONAME=["  + pobjStat.INFONAME + "], " +
								"NAME=["  + pobjStat.NAME + "], " +
								"COLOR=["    + pobjStat.COLOR   + "], " +
								"OPERATOR=[" + pobjStat.OPERATOR + "], " +
								"UPDATED=["  + pobjStat.UPDATED + "]");
			}

			//out parameter 값 clear
			pstrID.value = "";            //status id


			//open connection
			bnOpenConnection = true;
			connection = DBConnectionPool.getConnection("HAPPY", 5000L);
			if (connection == null) {
				if (resultCode >= 0)
					resultCode = -1004;		//no connection
				if (PLog.debugEnable) {
					PLog.log(this.getClass().getName(), "ReturnValue=[" + resultCode + "]");
				}
				return resultCode;
			}

			//transaction start
			connection.setAutoCommit(false);


			//==================================================================================
			//main processs ---------------------------------------------------------------------
			//==================================================================================

			//DB Insert
			if ( this.insertStatus(pobjStat) == true ) {
				//transaction end
				connection.commit();
				//set id
				pstrID.value = generatedId;
				if (resultCode >= 0)
					resultCode = 1;		//success
			} else {
				//rollback
				connection.rollback();
				if (resultCode >= 0)
					resultCode = -1013;		//register failed
			}


		} catch (SQLException se) {
			//exception messages
			if (PLog.debugEnable) {
				PLog.log(se, this.getClass().getName(), "SQLException");
			}

			//do rollback
			try {
				connection.rollback();
			} catch (Exception ex) {
				if (PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Rollback Exception");
				}
				if (resultCode >= 0)
					resultCode = -1014;		//rollback failed
			}

			//connection reset by peer
			String stExceptionMsg = se.getMessage();
			if ( (stExceptionMsg != null) &&
					(stExceptionMsg.indexOf("Connection reset by peer") != -1) ) {
				bnIsConnectionReset = true;
				if (PLog.debugEnable) {
					PLog.log( this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
				}
			}

			//setting retuen codding
			if (resultCode >= 0)
				resultCode = -1002;		//SQL error

		} catch (Exception e) {
			//exception message
			if (PLog.debugEnable) {
				PLog.log(e, this.getClass().getName(), "Exception");
			}

			//do rollback
			try {
				connection.rollback();
			} catch (Exception ex) {
				if (PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Rollback Exception");
				}
				if (resultCode >= 0)
					resultCode = -1014;		//rollback failed
			}

			//setting return code
			if (resultCode >= 0)
				resultCode = -1001;		//processing failed

		} finally {
			//garbage collection
			try {
				//release PreparedStatement
				if (statement != null)
					statement.close();

				//release connection
				if (bnOpenConnection)
					DBConnectionPool.closeConnection("HAPPY", connection, bnIsConnectionReset);
			} catch (Exception ex) {
				if (PLog.debugEnable) {
					PLog.log(ex, this.getClass().getName(), "Garbage collection");
				}
				if (resultCode >= 0)
					resultCode = -1003;		//cleanup failed
			}
		}

		//debug log
		if (PLog.debugEnable) {
			long liTime1 = startTime.getTime();
			startTime     = new Date();
			long liTime2 = startTime.getTime();
			PLog.log( this.getClass().getName(), "Transaction completed..., Time=[" + (float)((liTime2-liTime1)/1000.0) + "] secs");
			PLog.log( this.getClass().getName(), "ReturnValue=[" + resultCode + "]" );
		}

		return resultCode;

	}

	/**
	 *  Method insertStatus
	 *
	 *  Description :
	 * 	Inserting a status to the system.
	 */
	private boolean insertStatus( HP_InfoStat pobjStat) {
		boolean bnResult = false;

		try {
			String  stLocalTime = null;


			try {
				//generate a pre_registered ID
				generatedId = PUtil.GetVarUniqueIDByInt("info_status_seq", 7, "info_status", "ID", connection) + "";
				if (PLog.debugEnable)
					PLog.log(this.getClass().getName(), "insertRegInfo(), ID=[" + generatedId + "]");
				if (generatedId != null)
					bnResult = true;
				else {
					if (resultCode >= 0)
						resultCode = -1015;		//no ID generated
					bnResult = false;
				}
			} catch (Exception e) {
				if (PLog.debugEnable) {
					PLog.log(e, this.getClass().getName(), "Exception");
				}
				bnResult = false;
				if (resultCode >= 0)
					resultCode = -1016;		//ID generation failed
			}

			//Insert
			if (bnResult == true) {
				bnResult    = false;   //no data match (no record to insert)
				stLocalTime = PUtil.getLocalTime();

				sql = " INSERT INTO info_status \n" +
						" (ID, INFONAME, NAME, COLOR, \n" +
						"  OPERATOR, UPDATED) \n" +
						" VALUES \n" +
						" ( ?, ?, ?, ?, ?, ? ) \n";
				statement = connection.prepareStatement(sql);
				statement.setString( 1, generatedId );
				statement.setString( 2, pobjStat.INFONAME );
				statement.setString( 3, pobjStat.NAME);
				statement.setString( 4, pobjStat.COLOR   );
				statement.setString( 5, pobjStat.OPERATOR);
				statement.setString( 6, stLocalTime);

				if (statement.executeUpdate() == 1)
					bnResult = true;
				//release resources
				if (statement != null)
					statement.close();

				if (PLog.debugEnable)
					PLog.log(this.getClass().getName(), "insertRegInfo(), Insert status, bnResult=[" + bnResult + "]");
			}


			//debug log
			if (PLog.debugEnable) {
				long liTime1 = startTime.getTime();
				startTime            = new Date();
				long liTime2 = startTime.getTime();
				PLog.log( this.getClass().getName(), "insertRegInfo(), " +
						"bnResult=["  + bnResult + "], " +
						"Time=[" + (float)((liTime2-liTime1)/1000.0) + "] secs" );
			}


		} catch (SQLException se) {
			throw sneakyThrow(se);
		}

		//return the result
		return bnResult;
	}


	/**
	 *  Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
