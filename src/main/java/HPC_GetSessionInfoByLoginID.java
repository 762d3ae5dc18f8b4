/*
 * Loads the session fields of an active user by login id into a caller-supplied holder. The holder
 * first gets a record of empty defaults. The user row is then read into a separate record and
 * placed in the holder only if every field mapped. Results are reported as 1 for exactly one
 * matching row, or as negative codes for no row, several rows, a mapping failure or a database
 * error. Helper methods share the connection, statement and return-code fields, so a statement can
 * be prepared only after the connection has been obtained.
 */
import HPM_DBManager.HP_SessionInfoHolder;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetSessionInfoByLoginID {
//========================================================================

  private int returnCode = 0; // Define return Code for DB.
  private String sqlText = ""; // Define SQL statement variable.

  private java.sql.Connection connection = null;
  private java.sql.PreparedStatement statement = null;
  private java.sql.ResultSet resultSet = null;

  private java.util.Date startTime = null;

//========================================================================

  public int GetSessionInfoByLoginID(
      String sLoginID,
      HP_SessionInfoHolder strctUserInfo) {

    // The first flag makes the finally block return the connection to the pool once borrowing has
    // been attempted. The second marks a peer reset for the pool.
    boolean bnIsActionFinished = false;
    boolean bnIsConnectionReset = false;

    try {
      if (PLog.debugEnable) {
        startTime = new java.util.Date();

        PLog.log(getClass().getName(), "Start..., LoginID=[" + sLoginID + "]");
      }

      // The holder gets empty defaults first, so a caller that gets an error code still sees blank
      // fields rather than stale or partial data.
      strctUserInfo.value = initData();

      HPM_DBManager.HP_SessionInfo strctUserInfo1 =
              new HPM_DBManager.HP_SessionInfo();

      bnIsActionFinished = true;

      connection = DBConnectionPool.getConnection("HAPPY", 5000L);

      if (connection == null) {
        if (returnCode >= 0) {
          returnCode = -1004;
        }
        if (PLog.debugEnable) {
          PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
        }
        return (returnCode);
      }

//------------------------------------------------------------------------
      MakePreparedStatement(sLoginID);

//------------------------------------------------------------------------
      resultSet = statement.executeQuery();

      // Result process : get results... format
      if (resultSet.next()) {
        // MakeData returns null only when the password fails to decode. In that case -1037 has
        // already been recorded, so the method returns -1037 and not -1005.
        if (MakeData(resultSet, strctUserInfo1) == null) {
          if (returnCode >= 0) {
            returnCode = -1005;
          }
        } else {
          strctUserInfo.value = strctUserInfo1;

          // A second matching row makes the login id ambiguous and yields -1006, even though the
          // holder already holds the first row. Exactly one row yields 1.
          if (resultSet.next()) {
            if (returnCode >= 0) {
              returnCode = -1006;
            }
          } else {
            if (returnCode >= 0) {
              returnCode = 1;
            }
          }
        }
      } else {
        // No active user with this login id is reported as -1007.
        returnCode = -1007;
      }

    } catch (SQLException e) {
      if (PLog.debugEnable) {
        PLog.log(e, getClass().getName(), "SQLException");
      }

      // A "Connection reset by peer" message is flagged so that the pool can drop the connection.
      if ( (e.getMessage()) != null &&
          (e.getMessage()).indexOf("Connection reset by peer") != -1) {
        bnIsConnectionReset = true;
        if (PLog.debugEnable) {
          PLog.log(getClass().getName(),
              "Connection reset by peer, bnIsConnectionReset=[" +
              bnIsConnectionReset + "]");
        }
      }
      if (returnCode >= 0) {
        returnCode = -1002;
      }
    } catch (Exception e) {
      if (PLog.debugEnable) {
        PLog.log(e, getClass().getName(), "Exception");
      }
      if (returnCode >= 0) {
        returnCode = -1001;
      }
    } finally {
      // Cleanup closes the result set, then the statement, then returns the connection to the
      // pool. Any failure here becomes -1003 if no earlier error was set.
      try {
        if (resultSet != null) {
          resultSet.close();
        }
        if (statement != null) {
          statement.close();
        }
        if (bnIsActionFinished) {
          DBConnectionPool.closeConnection("HAPPY", connection,
              bnIsConnectionReset);
        }
      } catch (Exception e) {
        if (PLog.debugEnable) {
          PLog.log(e, getClass().getName(), "Garbage collection");
        }
        if (returnCode >= 0) {
          returnCode = -1003;
        }
      }
    }
    if (PLog.debugEnable) {
      long lStartTime = startTime.getTime();
      startTime = new java.util.Date();
      float fActionTime = (float) ( (startTime.getTime() - lStartTime) / 1000.0);
      PLog.log(getClass().getName(),
          "Transaction completed..., Time=["
          + fActionTime + "] secs");
      PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
    }

    return (returnCode);

  }

//========================================================================

  /**
   ** Make PreparedStatement
   **/
  public void MakePreparedStatement(String sLoginID) {

    try {
      // Adding 0 to status forces a numeric comparison, so only users whose status is greater than
      // 1 are found.
      sqlText =
          " select " + "\n" +
          "   a.id, " + "\n" +
          "   a.type, " + "\n" +
          "   a.loginid, " + "\n" +
          "   a.passwd, " + "\n" +
          "   a.firstname, " + "\n" +
          "   a.middlename, " + "\n" +
          "   a.lastname " + "\n" +
          " from users a " + "\n" +
          " where a.loginid = ? " + "\n" +
          " and a.status+0 > ? " + "\n";

      if (PLog.systemEnable) {
        PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]");
      }

      // This relies on the connection field being set by the caller, and it leaves the prepared
      // statement in the statement field for the caller to run.
      statement = connection.prepareStatement(sqlText);

      // SQL common condition
      statement.setString(1, sLoginID); // login id
      statement.setInt(2, new Integer(1)); // status.Active
    } catch (Throwable t) {
      // SQL errors escape unchecked and still reach the caller's SQLException handler.
      throw sneakyThrow(t);
    }

  }

//========================================================================

  /**
   ** Setting default values in data structure
   **/
  public HPM_DBManager.HP_SessionInfo initData() {
    // Gives every field a non-null default: empty strings and a type of 0.
    HPM_DBManager.HP_SessionInfo mapSession =
        new HPM_DBManager.HP_SessionInfo();

    mapSession.ID = "";
    mapSession.TYPE = 0;
    mapSession.LOGINID = "";
    mapSession.PASSWD = "";
    mapSession.FIRSTNAME = "";
    mapSession.MIDDLENAME = "";
    mapSession.LASTNAME = "";

    return mapSession;
  }

//========================================================================

  /**
   ** make the return data
   **/
  public HPM_DBManager.HP_SessionInfo MakeData(
      ResultSet resultSet,
      HPM_DBManager.HP_SessionInfo mapSession) {

    try {
      mapSession.ID = resultSet.getString("ID"); // information id
      if (resultSet.wasNull()) {
        mapSession.ID = ""; // information id
      }

      // getByte yields 0 for a SQL NULL, so no wasNull check is needed here.
      mapSession.TYPE = resultSet.getByte("TYPE"); // TYPE

      mapSession.LOGINID = resultSet.getString("LOGINID"); // Login ID
      if (resultSet.wasNull()) {
        mapSession.LOGINID = ""; // Login ID
      }

      // A decoding failure records -1037 and returns null, leaving the caller's temporary record
      // partly filled.
      try {
        mapSession.PASSWD =
            PUtil.decodePass(resultSet.getString("PASSWD")); // Passwd
      } catch (Exception e) {
        if (PLog.debugEnable) {
          PLog.log(e, getClass().getName(), "Exception");
        }
        if (returnCode >= 0) {
          returnCode = -1037;
        }
        return (null);
      }

      // wasNull still refers to the PASSWD column read, so a NULL password that decodes without
      // error is replaced by an empty string.
      if (resultSet.wasNull()) {
        mapSession.PASSWD = ""; // Passwd
      }

      mapSession.FIRSTNAME = resultSet.getString("FIRSTNAME"); // FIRSTNAME
      if (resultSet.wasNull()) {
        mapSession.FIRSTNAME = "";
      }

      mapSession.MIDDLENAME = resultSet.getString("MIDDLENAME"); // MIDDLENAME
      if (resultSet.wasNull()) {
        mapSession.MIDDLENAME = "";
      }

      mapSession.LASTNAME = resultSet.getString("LASTNAME"); // LASTNAME
      if (resultSet.wasNull()) {
        mapSession.LASTNAME = "";
      }

    } catch (Throwable t) {
      throw sneakyThrow(t);
    }

    return mapSession;
  }

//========================================================================

  /**
   ** Rethrows a checked exception without declaring it
   **/
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original checked exception is thrown unchanged.
    // The RuntimeException return type lets callers write "throw sneakyThrow(t)" so that the
    // compiler treats the call as a throw.
    throw (T) thrown;
  }

//========================================================================

} //end of class
