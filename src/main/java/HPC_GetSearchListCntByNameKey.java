/*
 * Counts the records in one information set whose master or history row matches a search key in
 * the chosen columns. The search condition is built from three inputs: the scope string picks the
 * candidate columns, the search column narrows them to one column or keeps "ALL", and the tab type
 * adds extra columns for "B". A pooled connection is taken, a single count query runs, and the
 * finally block always releases the statement and the connection. The result is the count when it
 * is zero or more, or a negative code naming the stage that failed.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HPC_GetSearchListCntByNameKey {
//========================================================================

  private int returnCode = 0; // Define return Code for DB.
  private String sqlText = ""; // Define SQL statement variable.

  private Connection connection = null;
  private PreparedStatement statement = null;
  private ResultSet resultSet = null;

  /**
   * Set only when debug logging is on, and read back at the end to time the call.
   */
  private java.util.Date startTime = null;

//========================================================================

  public int GetSearchListCntByNameKey(
      String sInfoName,
      String sTabType,
      String sTabScope,
      String sSearchCol,
      String sSearchKey) {

    // The first flag tells the finally block whether to hand the connection back to the pool. The
    // second tells the pool that the link was reset by the peer.
    boolean bnIsActionFinished = false;
    boolean bnIsConnectionReset = false;

    try {
      if (PLog.debugEnable) {
        startTime = new java.util.Date();

        PLog.log(getClass().getName(),
            "Start..., InfoName=[" + sInfoName + "]" +
            ", TabType=["          + sTabType   + "]" +
            ", SearchList=["       + sTabScope  + "]" +
            ", SearchCol=["        + sSearchCol + "]" +
            ", SearchKey=["        + sSearchKey    + "]");

      }

      // String escape transformation (backslashes and quotes)
      sSearchKey = sSearchKey.replace("\\", "\\\\").replaceAll("'", "''");

      bnIsActionFinished = true;

      // Borrows a connection from the "HAPPY" pool, waiting up to 5000 ms.
      connection = DBConnectionPool.getConnection("HAPPY", 5000L);

      // With no connection the method returns -1004 at once, but the finally block still runs
      // because the return happens inside the try.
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
      //Search List Setting.

      String sCondition = "";
      // The always-false seed lets every selected column append an "or" clause. If no column is
      // selected, the condition stays false and the count is 0. By this point the key has had its
      // backslashes and single quotes doubled, so a key of O'Neil is embedded as O''Neil.
      sCondition += "1 != 1 ";

      // Scope membership is a substring test. For example, a scope of "ID,NAME" with search column
      // "ALL" and key "ab" adds "or a.ID like '%ab%'" and "or a.NAME like '%ab%'".
      if (sTabScope.indexOf("ID") != -1) {
        if ("ALL".equals(sSearchCol) || "ID".equals(sSearchCol)) {
          sCondition += "     or a.ID like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("STATUS") != -1) {
        if ("ALL".equals(sSearchCol) || "STATUS".equals(sSearchCol)) {
          sCondition += "     or b.NAME like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("NAME") != -1) {
        if ("ALL".equals(sSearchCol) || "NAME".equals(sSearchCol)) {
          sCondition += "     or a.NAME like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("CONTENTS") != -1) {
        if ("ALL".equals(sSearchCol) || "CONTENTS".equals(sSearchCol)) {
          sCondition += "     or a.CONTENTS like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("FILE1") != -1) {
        if ("ALL".equals(sSearchCol) || "FILE1".equals(sSearchCol)) {
          sCondition += "     or a.FILE1 like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("FILE2") != -1) {
        if ("ALL".equals(sSearchCol) || "FILE2".equals(sSearchCol)) {
          sCondition += "     or a.FILE2 like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("PARAM1") != -1) {
        if ("ALL".equals(sSearchCol) || "PARAM1".equals(sSearchCol)) {
          sCondition += "     or a.PARAM1 like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("PARAM2") != -1) {
        if ("ALL".equals(sSearchCol) || "PARAM2".equals(sSearchCol)) {
          sCondition += "     or a.PARAM2 like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("OPERATOR") != -1) {
        if ("ALL".equals(sSearchCol) || "OPERATOR".equals(sSearchCol)) {
          // The operator is matched against the user's first and last name joined by a space, with
          // ifnull turning a missing part into an empty string.
          sCondition += "     or concat(ifnull(c.firstname,''),' ',ifnull(c.lastname,'')) like '%" + sSearchKey + "%'" + "\n";
        }
      }

      if (sTabScope.indexOf("UPDATED") != -1) {
        if ("ALL".equals(sSearchCol) || "UPDATED".equals(sSearchCol)) {
          sCondition += "     or a.UPDATED like '%" + sSearchKey + "%'" + "\n";
        }
      }

      // The VAR, TEXT, INTEGER and FLOAT columns join the search only for tab type "B", compared
      // case-insensitively. Every other type searches only the common columns above.
      if ("B".equalsIgnoreCase(sTabType)) {

        if (sTabScope.indexOf("VAR0") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR0".equals(sSearchCol)) {
            sCondition += "     or a.VAR0 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR1") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR1".equals(sSearchCol)) {
            sCondition += "     or a.VAR1 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR2") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR2".equals(sSearchCol)) {
            sCondition += "     or a.VAR2 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR3") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR3".equals(sSearchCol)) {
            sCondition += "     or a.VAR3 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR4") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR4".equals(sSearchCol)) {
            sCondition += "     or a.VAR4 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR5") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR5".equals(sSearchCol)) {
            sCondition += "     or a.VAR5 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR6") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR6".equals(sSearchCol)) {
            sCondition += "     or a.VAR6 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR7") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR7".equals(sSearchCol)) {
            sCondition += "     or a.VAR7 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR8") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR8".equals(sSearchCol)) {
            sCondition += "     or a.VAR8 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("VAR9") != -1) {
          if ("ALL".equals(sSearchCol) || "VAR9".equals(sSearchCol)) {
            sCondition += "     or a.VAR9 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("TEXT0") != -1) {
          if ("ALL".equals(sSearchCol) || "TEXT0".equals(sSearchCol)) {
            sCondition += "     or a.TEXT0 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("TEXT1") != -1) {
          if ("ALL".equals(sSearchCol) || "TEXT1".equals(sSearchCol)) {
            sCondition += "     or a.TEXT1 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("INTEGER0") != -1) {
          if ("ALL".equals(sSearchCol) || "INTEGER0".equals(sSearchCol)) {
            sCondition += "     or a.INTEGER0 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("INTEGER1") != -1) {
          if ("ALL".equals(sSearchCol) || "INTEGER1".equals(sSearchCol)) {
            sCondition += "     or a.INTEGER1 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("INTEGER2") != -1) {
          if ("ALL".equals(sSearchCol) || "INTEGER2".equals(sSearchCol)) {
            sCondition += "     or a.INTEGER2 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("INTEGER3") != -1) {
          if ("ALL".equals(sSearchCol) || "INTEGER3".equals(sSearchCol)) {
            sCondition += "     or a.INTEGER3 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("INTEGER4") != -1) {
          if ("ALL".equals(sSearchCol) || "INTEGER4".equals(sSearchCol)) {
            sCondition += "     or a.INTEGER4 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("FLOAT0") != -1) {
          if ("ALL".equals(sSearchCol) || "FLOAT0".equals(sSearchCol)) {
            sCondition += "     or a.FLOAT0 like '%" + sSearchKey + "%'" + "\n";
          }
        }

        if (sTabScope.indexOf("FLOAT1") != -1) {
          if ("ALL".equals(sSearchCol) || "FLOAT1".equals(sSearchCol)) {
            sCondition += "     or a.FLOAT1 like '%" + sSearchKey + "%'" + "\n";
          }
        }

      }

//------------------------------------------------------------------------
      sqlText =
          " select count(*) cnt \n" +
          " from " + PUtil.quoteName(sInfoName + "_mast") + " a \n" +
          " where a.id in ( \n" +
          "   select a.id \n" +
          "   from " + PUtil.quoteName(sInfoName + "_mast") + " a \n" +
          "     left join info_status b on a.status = b.id \n" +
          "     left join users c on a.operator = c.id \n" +
          "   where a.status != ? \n" +
          "   and ( " + sCondition + " ) \n" +
          "   union \n" +
          "   select a.id \n" +
          "   from " + PUtil.quoteName(sInfoName + "_hist") + " a \n" +
          "     left join info_status b on a.status = b.id \n" +
          "     left join users c on a.operator = c.id \n" +
          "   where a.status != ? \n" +
          "   and ( " + sCondition + " ) \n" +
          " ) \n" ;

      // The query builds the union of matching ids from the "_mast" and "_hist" tables, then
      // counts the "_mast" rows whose id is in that set. An id found in both tables counts once,
      // and an id found only in history is not counted.
      if (PLog.systemEnable) {
        PLog.log(getClass().getName(), "sqltext=[\n" + sqlText + "]");
      }

      // Only the two status values are bound as parameters. The search key and table names are
      // already part of the SQL text.
      statement = connection.prepareStatement(sqlText);

      // SQL common condition
      statement.setString(1, "1"); // sStatus
      // Both halves of the union exclude rows whose status equals "1".
      statement.setString(2, "1"); // sStatus

      resultSet = statement.executeQuery();

      // Result process : get results... format
      if (resultSet.next()) {
        // A count query yields exactly one row, so the count becomes the return value. If no row
        // came back, returnCode would keep its earlier value.
        returnCode =  resultSet.getInt(1);
      }

    } catch (SQLException e) {
      if (PLog.debugEnable) {
        PLog.log(e, getClass().getName(), "SQLException");
      }

      // A "Connection reset by peer" message is flagged so that the pool can discard the broken
      // connection rather than reuse it.
      if ((e.getMessage()) != null &&
          (e.getMessage()).indexOf("Connection reset by peer") != -1) {
        bnIsConnectionReset = true;
        if (PLog.debugEnable) {
          PLog.log(getClass().getName(),
              "Connection reset by peer, bnIsConnectionReset=[" +
              bnIsConnectionReset + "]");
        }
      }
      // SQL failures map to -1002.
      if (returnCode >= 0) {
        returnCode = -1002;
      }
    } catch (Exception e) {
      // Any other exception, such as a null search key failing in replace, maps to -1001.
      if (PLog.debugEnable) {
        PLog.log(e, getClass().getName(), "Exception");
      }
      if (returnCode >= 0) {
        returnCode = -1001;
      }
    } finally {
      // The result set and statement are closed before the connection is returned to the pool. A
      // failure during cleanup maps to -1003, but only if no earlier error was recorded.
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
      // Elapsed milliseconds are divided by 1000.0 to get seconds, so 1500 ms is logged as 1.5
      // secs.
      float fActionTime = (float) ( (startTime.getTime() - lStartTime) / 1000.0);
      PLog.log(getClass().getName(),
          "Transaction completed..., Time=["
          + fActionTime + "] secs");
      PLog.log(getClass().getName(), "ReturnValue=[" + returnCode + "]");
    }

    return (returnCode);

  }

}
