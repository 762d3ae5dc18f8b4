/*
 * Looks up one row of info_type by name, among rows whose status is above 1, and returns its ID,
 * title, email recipient, tab type and configs through CORBA string holders, with a status code.
 * Every holder is reset to "" first, so callers see empty strings when nothing matches or when the
 * call fails before the copy. The code is 1 for a match, 0 for none and negative on failure, and
 * within one call a negative code is never replaced. The connection, statement and result set are
 * kept in fields and released in the finally block.
 */
import org.omg.CORBA.StringHolder;

public class HPC_GetInfoDescByName {
    /**
     * Kept in a field, so it carries over between calls on one instance: if an earlier call ended
     * at -1002, a later call that gets no connection returns -1002 instead of -1004, because of
     * the >= 0 guard.
     */
    private int returnCode = 0;
    private String sqlText = "";
    private java.sql.Connection connection = null;
    private java.sql.PreparedStatement preparedStatement = null;
    private java.sql.ResultSet resultSet = null;
    private java.util.Date startTime = null;

    public int GetInfoDescByName(String argsName, StringHolder argsId, StringHolder argsTitle, StringHolder argsEmailTo, StringHolder argsTabType, StringHolder argsConfigs) {
        boolean isException = false;
        boolean isConnectionReset = false;
        try {
            if (PLog.debugEnable) {
                startTime = new java.util.Date();
                PLog.log(this.getClass().getName(), "Start...]" + ", InfoName=[" + argsName + "]" + "");
            }
            argsId.value = "";
            argsTitle.value = "";
            argsEmailTo.value = "";
            argsTabType.value = "";
            argsConfigs.value = "";
            // Set just before the pool request, so the finally block returns a connection only
            // once the pool has been asked; an exception before this point, such as a null holder,
            // gives -1001 and calls closeConnection no more.
            isException = true;
            connection = DBConnectionPool.getConnection("HAPPY", 5000);
            // A null connection returns early, but the finally block still runs and passes null to
            // closeConnection; the timing log at the end is skipped on this path.
            if (connection == null) {
             if (returnCode >= 0) {
              returnCode = -1004;
             }
             if (PLog.debugEnable) {
              PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
             }
             return returnCode;
            }
            // The status parameter is bound to 1, so only rows with status above 1 match, and only
            // the first row read is used if several share the name.
            sqlText = " select * \n" + " from info_type \n" + " where status+0 > ? \n" + " and name = ? \n";
            if (PLog.systemEnable) {
                PLog.log(this.getClass().getName(), "sqltext=[\n" + sqlText + "]");
            }

            preparedStatement = connection.prepareStatement(sqlText);
            preparedStatement.setInt(1, new Integer(1));
            preparedStatement.setString(2, argsName);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // ID has no wasNull check, unlike the columns after it, so a NULL ID reaches the
                // caller as null rather than "".
                argsId.value = resultSet.getString("ID");
                argsTitle.value = resultSet.getString("TITLE");
                if (resultSet.wasNull()) argsTitle.value = "";
                argsEmailTo.value = resultSet.getString("EMAILTO");
                if (resultSet.wasNull()) argsEmailTo.value = "";
                argsTabType.value = resultSet.getString("TABTYPE");
                if (resultSet.wasNull()) argsTabType.value = "";
                argsConfigs.value = resultSet.getString("CONFIGS");
                if (resultSet.wasNull()) argsConfigs.value = "";
                returnCode = 1;
            } else {
                returnCode = 0;
            }

        } catch (java.sql.SQLException sqle) {
            if (PLog.debugEnable) {
                PLog.log(sqle, this.getClass().getName(), "SQLException");
            }
            // The driver's message text is the only sign of a dropped socket; the flag goes to
            // closeConnection as its third argument, and every other SQL error passes false.
            if ((sqle.getMessage() != null) && (sqle.getMessage().indexOf("Connection reset by peer") != -1)) {
                isConnectionReset = true;
                if (PLog.debugEnable) {
                    PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + isConnectionReset + "]");
                }
            }
            if (returnCode >= 0) {
                returnCode = -1002;
            }
        } catch (Exception e) {
            if (PLog.debugEnable) {
                PLog.log(e, this.getClass().getName(), "Exception");
            }
            if (returnCode >= 0) {
                returnCode = -1001;
            }
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                // An exception from one close skips the closes after it and turns a code of 0 or 1
                // into -1003.
                if (isException) {
                    DBConnectionPool.closeConnection("HAPPY", connection, isConnectionReset);
                }
            } catch (Exception e) {
                if (PLog.debugEnable) {
                    PLog.log(e, this.getClass().getName(), "Garbage collection");
                }
                if (returnCode >= 0) {
                    returnCode = -1003;
                }
            }
        }
        if (PLog.debugEnable) {
            // Elapsed milliseconds divided by 1000.0, e.g. 1500 ms is logged as 1.5 secs;
            // startTime must have been set at the start of this call under the same debug flag.
            long startTimeLong = startTime.getTime();
            startTime = new java.util.Date();
            PLog.log(this.getClass().getName(), "Transaction completed..., Time=[" + (float) ((startTime.getTime() - startTimeLong) / (1000.0)) + "] secs");
            PLog.log(this.getClass().getName(), "ReturnValue=[" + returnCode + "]");
        }
        return returnCode;
    }
}
