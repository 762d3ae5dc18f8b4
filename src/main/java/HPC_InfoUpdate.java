/*
 * Updates one row of the info_type table from an HP_InfoDesc inside a manual transaction and
 * returns a status code. InfoUpdate borrows a pooled connection and calls IsIDExist to check the
 * id. It then runs the update and commits if exactly one row changed, or rolls back otherwise, and
 * its finally block hands the connection back. Both methods share the sql, connection, statement,
 * resultSet, timestamp and resultCode fields, so IsIDExist only works after InfoUpdate has set
 * connection. Every write to resultCode is guarded by resultCode >= 0, so the first negative code
 * is the one returned.
 */
import HPM_DBManager.HP_InfoDesc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HPC_InfoUpdate {
    /**
     * Starts at 0 and is never reset, so a negative code left by one call on an instance stays and
     * is returned by later calls.
     */
    private int resultCode    = 0;

    private String sql        = null;
    private Connection connection    = null;
    private PreparedStatement statement = null;
    private ResultSet resultSet    = null;

    /**
     * Set and read only when PLog.debugEnable is on; each timing log measures from the previous
     * reset of this field.
     */
    private Date timestamp    = null;

    public int InfoUpdate ( HP_InfoDesc infoDesc )
    {
        // Becomes true only for an SQLException whose message mentions a peer reset, and is then
        // passed as the third argument of closeConnection.
        boolean bnIsConnectionReset = false;

        boolean isConnectionCreated = false;
        try {
            if ( PLog.debugEnable ) {
                timestamp = new Date();
                PLog.log ( getClass().getName(), 
                "Start..."
                
                + ", ID=["        + infoDesc.ID   + "]"
                + ", STATUS="    + "[" + infoDesc.STATUS   + "]"
                + ", TITLE="    + "[" + infoDesc.TITLE   + "]"
                + ", EMAILTO="    + "[" + infoDesc.EMAILTO  + "]"
                + ", TABTYPE="    + "[" + infoDesc.TABTYPE  + "]"
                + ", CONFIGS="    + "[" + infoDesc.CONFIGS  + "]"
                + ", OPERATOR="    + "[" + infoDesc.OPERATOR + "]" );
            }

            // Set before getConnection so the finally block calls closeConnection even when the
            // pool returns null or throws.
            isConnectionCreated = true;
            connection  = DBConnectionPool.getConnection ( "HAPPY", 5000L );

            if ( connection == null )
            {
                // A null connection gives -1004 unless an earlier negative code is kept; the
                // finally block still runs on this return.
                if ( resultCode >= 0 )
                    resultCode = -1004;

                if ( PLog.debugEnable )
                    PLog.log ( getClass().getName(), "ReturnValue=[" + resultCode + "]" );

                return resultCode;
            }

            // With autocommit off, the update only becomes permanent at the explicit commit below,
            // and the catch blocks can undo it with rollback.
            connection.setAutoCommit ( false );

            // For an unknown id, IsIDExist has already set -1012 (when no earlier code was kept),
            // so that code is returned with no update or rollback.
            if ( !IsIDExist ( infoDesc.ID ) ) {
                return resultCode;
            }

            boolean bnResult = false;
            // The updated column receives this local-time string as bound text, not a database
            // timestamp.
            String statusSysDate = PUtil.getLocalTime();

            sql  = " update info_type \n";
            sql += " set \n";
            sql += "   status   = ?, \n";
            sql += "   name     = ?, \n";
            sql += "   title    = ?, \n";
            sql += "   emailto  = ?, \n";
            sql += "   tabtype  = ?, \n";
            sql += "   configs  = ?, \n";
            sql += "   operator = ?, \n";
            sql += "   updated  = ?  \n";
            sql += " where id = ? \n";
            // Parameter indexes follow the placeholder order, and the id binds last at index 9 for
            // the where clause.
            statement = connection.prepareStatement ( sql );
            statement.setByte  ( 1, infoDesc.STATUS   );
            statement.setString( 2, infoDesc.NAME     );
            statement.setString( 3, infoDesc.TITLE    );
            statement.setString( 4, infoDesc.EMAILTO  );
            statement.setString( 5, infoDesc.TABTYPE  );
            statement.setString( 6, infoDesc.CONFIGS  );
            statement.setString( 7, infoDesc.OPERATOR );
            statement.setString( 8, statusSysDate     );
            statement.setString( 9, infoDesc.ID       );

            // Success means exactly one affected row; if two rows shared the id, executeUpdate
            // would return 2 and the change would be rolled back with -1022.
            if ( statement.executeUpdate() == 1 )
                bnResult = true;

            if ( statement != null ) {
                statement.close ();
            }

            if ( PLog.debugEnable )
            {
                // Elapsed time counts from the reset in IsIDExist; a 1500 ms gap is logged as 1.5
                // secs.
                long lStartTime = timestamp.getTime();
                timestamp = new Date();

                PLog.log ( getClass().getName(), 
                "UpdateRegInfo()"
                + ", bnResult=[" + bnResult + "]"
                + ", Time=[" + (float)((timestamp.getTime() - lStartTime) / 1000.0) + "] secs" );
            }

            // Only this branch produces the success code 1.
            if ( bnResult ) {
                connection.commit();

                if ( resultCode >= 0 )
                    resultCode = 1;
            }
            else {
                connection.rollback();
                if ( resultCode >= 0 )
                    resultCode = -1022;
            }
        } 
        catch( SQLException sqle ) {
            if ( PLog.debugEnable ) {
                PLog.log ( sqle, getClass().getName(), "SQLException" );
            }

            // A failed rollback records -1014, which then blocks the -1002 below, so the caller
            // sees the rollback failure instead.
            try {
                connection.rollback();
            } catch(Exception eIgnored) {
                if ( PLog.debugEnable ) {
                    PLog.log ( eIgnored, getClass().getName(), "Rollback Exception" );
                }
                if ( resultCode >= 0 )
                    resultCode = -1014; // Exception : db
            }

            if ( sqle.getMessage() != null
            && sqle.getMessage().indexOf ( "Connection reset by peer" ) != -1 ) {
                bnIsConnectionReset = true;

                if ( PLog.debugEnable )
                    PLog.log ( getClass().getName(),
                    "Connection reset by peer, bnIsConnectionReset=[" + bnIsConnectionReset + "]" );
            }

            // Any other SQLException, including one rethrown from IsIDExist, ends as -1002.
            if ( resultCode >= 0 )
                resultCode = -1002; // Exception : db
        } // end of try - catch
        catch( Exception ex ) {
            if ( PLog.debugEnable ) {
                PLog.log ( ex, getClass().getName(), "Exception" );
            }

            try {
                connection.rollback();
            } catch(Exception eIgnored) {
                if ( PLog.debugEnable ) {
                    PLog.log ( eIgnored, getClass().getName(), "Rollback Exception" );
                }
                if ( resultCode >= 0 )
                    resultCode = -1014; // Exception : db
            }

            // Non-SQL exceptions end as -1001 unless a rollback failure set -1014 first.
            if ( resultCode >= 0 )
                resultCode = -1001; // Exception : nondb
        } // end of try - catch
        finally {
            // The statement and result set may already be closed by the earlier steps, and they
            // are closed again here; a failure during cleanup yields -1003 only if no earlier code
            // was kept.
            try {
                if ( resultSet != null )
                    resultSet.close();
                if ( statement != null )
                    statement.close();
                if ( isConnectionCreated )
                    DBConnectionPool.closeConnection ( "HAPPY", connection, bnIsConnectionReset );
            } catch(Exception eIgnored) {
                if ( PLog.debugEnable )
                    PLog.log ( eIgnored, getClass().getName(), "Garbage collection" );

                if ( resultCode >= 0 )
                    resultCode = -1003; // Exception : garbage
            }
        }

        if ( PLog.debugEnable )
        {
            long lStartTime = timestamp.getTime();
            timestamp = new Date();

            PLog.log ( getClass().getName(), "Transaction completed..." 
            + ", Time=[" + (float)((timestamp.getTime() - lStartTime) / 1000.0) + "] secs" );
            PLog.log ( getClass().getName(), "ReturnValue=[" + resultCode + "]" );
        }

        return resultCode;
    }

    /**
     * Precondition: the connection field must already hold InfoUpdate's open connection. The
     * method returns false and sets -1012 when no row matches the id.
     */
    public boolean IsIDExist ( String id )
    {
        try {
            boolean bnResult = true;
            sql  = " select count(*) \n";
            sql += " from info_type \n";
            sql += " where id = ? ";

            statement = connection.prepareStatement ( sql );
            statement.setString ( 1, id );
            
            resultSet = statement.executeQuery();

            int nIDExist = 0;
            // count(*) returns one row; if none came back, nIDExist stays 0 and the id is treated
            // as missing.
            if( resultSet.next() ) {
                nIDExist = resultSet.getInt ( 1 );
            }
        
            if ( statement != null )
                statement.close ();
            if ( resultSet != null )
                resultSet.close ();

            if ( 0 == nIDExist )
            {
                if ( resultCode >= 0 )
                    resultCode = -1012; // Not Registered
                bnResult = false;
            }

            if ( PLog.debugEnable ) {
                long lStartTime = timestamp.getTime();
                timestamp = new Date();

                PLog.log ( getClass().getName(), "IsIDExist()"
                + ", bnResult=[" + bnResult + "]"
                + ", Time=[" + (float)((timestamp.getTime() - lStartTime) / 1000.0) + "] secs" );
            }

            return bnResult;
        }
        catch( Throwable thrown ) {
            // The original exception reaches InfoUpdate unchanged, so a SQLException still lands
            // in its SQLException catch.
            throw sneakyThrow ( thrown );
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T
    {
        // The cast to T is erased at run time, so this throws the original object whatever its
        // checked type, and the method never actually returns.
        throw (T) thrown;
    }
}
