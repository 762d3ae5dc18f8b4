/*
 * Commits one inventory transaction inside a single database transaction. InvTransItemCommit
 * borrows a connection from the "HAPPY" pool, turns off auto-commit, and calls commitTransItems.
 * That method walks the pending lines of the transaction. For each line it archives and adjusts
 * the matching inventory item, then archives the line and marks it done. At the end it marks the
 * transaction header done. The caller commits when the helper returns true and rolls back
 * otherwise, so a failure on any line undoes the whole batch, and it returns a status code: 1 on
 * success, negative on failure.
 */
import HPM_DBManager.HP_ItemInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * The class keeps per-call state in instance fields that both methods share. One instance should
 * therefore serve one call at a time.
 */
public class HPC_InvTransItemCommit {

    /**
     * Holds 0 or 1, or the first negative error code set during a call. Each later error
     * assignment is guarded by resultCode >= 0, so the earliest failure is the one reported.
     */
    private int resultCode = 0;
    /**
     * Holds the text of the SQL most recently built. It exists only so the text can be logged
     * before the statement is prepared.
     */
    private String sql = null;
    private Connection connection = null;
    /**
     * The main line query uses these fields rather than locals, so the finally block in
     * InvTransItemCommit can close them even when commitTransItems fails partway.
     */
    private PreparedStatement statement = null;
    private ResultSet resultSet = null;
    /**
     * Set only when debug logging is on. commitTransItems resets it as well, so the caller's final
     * timing covers only the commit and cleanup after the helper returns.
     */
    private Date startTime = null;

    /**
     * Returns 1 on success. Failure codes are -1004 for no connection, -1030 for a failed commit
     * step, -1002 for an SQLException, -1001 for any other exception, -1014 for a failed rollback
     * and -1003 for failed cleanup.
     */
    public int InvTransItemCommit(String infoName, String tabType, String transType,
                                  String transItemKey, String itemId, String operator) {
        // Passed to the pool when the connection is handed back; it becomes true only when an
        // SQLException message reports a peer reset.
        boolean isConnectionReset = false;
        boolean isConnectionObtained = false;

        try {
            if (PLog.debugEnable) {
                startTime = new Date();
                PLog.log(getClass().getName(), "Start..., InfoName=[" + infoName + "], "
                        + "TabType=[" + tabType + "], "
                        + "TransType=[" + transType + "], "
                        + "TransItemKey=[" + transItemKey + "], "
                        + "ItemID=[" + itemId + "], "
                        + "Operator=[" + operator + "]");
            }

            // Set before the pool call, so the finally block hands the connection back to the pool
            // even if the call returns null or throws.
            isConnectionObtained = true;
            // Waits for a connection with a 5000 ms limit, passed as a long.
            connection = DBConnectionPool.getConnection("HAPPY", 5000L);
            if (connection == null) {
                if (resultCode >= 0) {
                    resultCode = -1004;
                }
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
                }
                // Returning here still runs the finally block, which calls closeConnection with
                // the null connection.
                return resultCode;
            } else {
                // Auto-commit must be off so that every insert and update in commitTransItems
                // stays pending until the single commit or rollback below.
                connection.setAutoCommit(false);
                // commitTransItems catches its own exceptions and reports them as false, so this
                // branch, not the catch blocks, handles a failed line.
                boolean isSuccessful = commitTransItems(infoName, tabType, transType, transItemKey, itemId, operator);
                if (isSuccessful) {
                    connection.commit();
                    if (resultCode >= 0) {
                        resultCode = 1;
                    }
                } else {
                    // The rollback discards every history row and update already made for earlier
                    // lines of the same transaction.
                    connection.rollback();
                    if (resultCode >= 0) {
                        resultCode = -1030;
                    }
                }
            }
        } catch (SQLException e) {
            if (PLog.debugEnable) {
                PLog.log(e, getClass().getName(), "SQLException");
            }
            // If the rollback itself throws, -1014 is set first, and the guarded -1002 below then
            // leaves it unchanged.
            try {
                connection.rollback();
            } catch (Exception e1) {
                if (PLog.debugEnable) {
                    PLog.log(e1, getClass().getName(), "Rollback Exception");
                }
                if (resultCode >= 0) {
                    resultCode = -1014;
                }
            }
            // The message is matched as text. Only this exact phrase marks the connection as reset
            // for the pool.
            if (e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") != -1) {
                isConnectionReset = true;
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "Connection reset by peer, bnIsConnectionReset=[" + isConnectionReset + "]");
                }
            }
            if (resultCode >= 0) {
                resultCode = -1002;
            }
        } catch (Exception e) {
            if (PLog.debugEnable) {
                PLog.log(e, getClass().getName(), "Exception");
            }
            try {
                connection.rollback();
            } catch (Exception e1) {
                if (PLog.debugEnable) {
                    PLog.log(e1, getClass().getName(), "Rollback Exception");
                }
                if (resultCode >= 0) {
                    resultCode = -1014;
                }
            }
            if (resultCode >= 0) {
                resultCode = -1001;
            }
        } finally {
            // JDBC close on an already closed ResultSet or Statement does nothing. The second
            // close after commitTransItems has closed them on success is therefore harmless.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (isConnectionObtained) {
                    DBConnectionPool.closeConnection("HAPPY", connection, isConnectionReset);
                }
            } catch (Exception e) {
                if (PLog.debugEnable) {
                    PLog.log(e, getClass().getName(), "Garbage collection");
                }
                if (resultCode >= 0) {
                    resultCode = -1003;
                }
            }
        }

        if (PLog.debugEnable) {
            // startTime was reset at the end of commitTransItems when debug logging is on. With a
            // reset at 10.0 s and this line reached at 10.25 s, the log shows 0.25 secs.
            long millis = startTime.getTime();
            startTime = new Date();
            millis = startTime.getTime() - millis;
            PLog.log(getClass().getName(), "Transaction completed..., Time=[" + ((float) (millis / 1000.0)) + "] secs");
            PLog.log(getClass().getName(), "ReturnValue=[" + resultCode + "]");
        }

        return resultCode;
    }

    /**
     * Returns true only if every statement ran without an exception. On failure it sets resultCode
     * to -1030 unless a negative code is already present, and returns false; it never commits or
     * rolls back itself.
     */
    private boolean commitTransItems(String infoName, String tabType, String transType,
                                     String transItemKey, String itemId, String operator) {
        boolean bnResult;
        int iCnt = 0;
        PreparedStatement pstmt = null;

        try {
            String sInvItemID = "";
            // The table name is joined into the SQL text because identifiers cannot be bound as
            // parameters. The check limits it to word characters, dots and dollar signs.
            if (!isTableNamePrefix(infoName)) {
                throw new SQLException("Invalid InfoName=[" + infoName + "]");
            }
            // Reads the lines of the transaction named by transItemKey whose numeric status is
            // above 1 and not "4". Each line is joined on PARAM1 to the inventory item whose
            // PARAM2 matches. A line with no match gets a null invitemid.
            sql = " select " + "\n" +
                  "   a.*, " + "\n" +
                  "   b.id invitemid " + "\n" +
                  " from " + infoName + "_mast a left join invitems_mast b on a.param1 = b.param2 \n" +
                  " where a.name = ? " + "\n" +
                  " and a.status+0 > ? " + "\n" +
                  " and a.status != ? " + "\n" +
                  " order by a.param1 " + "\n";
            if (PLog.systemEnable) {
                PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
            }

            statement = connection.prepareStatement(sql);
            statement.setString(1, transItemKey);
            // Binds the integer 1 for the status+0 comparison. The +0 makes the status compare as
            // a number.
            statement.setInt(2, new Integer("1").intValue());
            // Status "4" is the value step 4 writes, so lines already committed are left out if
            // the same transaction is run again.
            statement.setString(3, "4");
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                HP_ItemInfo hp_ItemInfo = new HP_ItemInfo();
                hp_ItemInfo.ID = resultSet.getString("ID");
                // wasNull refers to the column read just before it, so each null check must
                // directly follow its getString.
                if (resultSet.wasNull()) hp_ItemInfo.ID = "";
                hp_ItemInfo.STATUS = resultSet.getString("STATUS");
                if (resultSet.wasNull()) hp_ItemInfo.STATUS = "";
                hp_ItemInfo.NAME = resultSet.getString("NAME");
                if (resultSet.wasNull()) hp_ItemInfo.NAME = "";
                hp_ItemInfo.CONTENTS = resultSet.getString("CONTENTS");
                if (resultSet.wasNull()) hp_ItemInfo.CONTENTS = "";
                hp_ItemInfo.FILE1 = resultSet.getString("FILE1");
                if (resultSet.wasNull()) hp_ItemInfo.FILE1 = "";
                hp_ItemInfo.FILE2 = resultSet.getString("FILE2");
                if (resultSet.wasNull()) hp_ItemInfo.FILE2 = "";
                hp_ItemInfo.PARAM1 = resultSet.getString("PARAM1");
                if (resultSet.wasNull()) hp_ItemInfo.PARAM1 = "";
                hp_ItemInfo.PARAM2 = resultSet.getString("PARAM2");
                if (resultSet.wasNull()) hp_ItemInfo.PARAM2 = "";
                hp_ItemInfo.OPERATOR = resultSet.getString("OPERATOR");
                if (resultSet.wasNull()) hp_ItemInfo.OPERATOR = "";
                hp_ItemInfo.UPDATED = resultSet.getString("UPDATED");
                if (resultSet.wasNull()) hp_ItemInfo.UPDATED = "";
                hp_ItemInfo.EMAILTO = resultSet.getString("EMAILTO");
                if (resultSet.wasNull()) hp_ItemInfo.EMAILTO = "";
                // The extra VAR, TEXT, INTEGER and FLOAT columns are read only for tab type "B";
                // for other types those fields are left as they are. The steps below use only ID,
                // PARAM1, PARAM2 and STATUS.
                if ("B".equalsIgnoreCase(tabType)) {
                    hp_ItemInfo.VAR0 = resultSet.getString("VAR0");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR0 = "";
                    hp_ItemInfo.VAR1 = resultSet.getString("VAR1");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR1 = "";
                    hp_ItemInfo.VAR2 = resultSet.getString("VAR2");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR2 = "";
                    hp_ItemInfo.VAR3 = resultSet.getString("VAR3");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR3 = "";
                    hp_ItemInfo.VAR4 = resultSet.getString("VAR4");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR4 = "";
                    hp_ItemInfo.VAR5 = resultSet.getString("VAR5");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR5 = "";
                    hp_ItemInfo.VAR6 = resultSet.getString("VAR6");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR6 = "";
                    hp_ItemInfo.VAR7 = resultSet.getString("VAR7");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR7 = "";
                    hp_ItemInfo.VAR8 = resultSet.getString("VAR8");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR8 = "";
                    hp_ItemInfo.VAR9 = resultSet.getString("VAR9");
                    if (resultSet.wasNull()) hp_ItemInfo.VAR9 = "";

                    hp_ItemInfo.TEXT0 = resultSet.getString("TEXT0");
                    if (resultSet.wasNull()) hp_ItemInfo.TEXT0 = "";
                    hp_ItemInfo.TEXT1 = resultSet.getString("TEXT1");
                    if (resultSet.wasNull()) hp_ItemInfo.TEXT1 = "";

                    hp_ItemInfo.INTEGER0 = resultSet.getString("INTEGER0");
                    if (resultSet.wasNull()) hp_ItemInfo.INTEGER0 = "";
                    hp_ItemInfo.INTEGER1 = resultSet.getString("INTEGER1");
                    if (resultSet.wasNull()) hp_ItemInfo.INTEGER1 = "";
                    hp_ItemInfo.INTEGER2 = resultSet.getString("INTEGER2");
                    if (resultSet.wasNull()) hp_ItemInfo.INTEGER2 = "";
                    hp_ItemInfo.INTEGER3 = resultSet.getString("INTEGER3");
                    if (resultSet.wasNull()) hp_ItemInfo.INTEGER3 = "";
                    hp_ItemInfo.INTEGER4 = resultSet.getString("INTEGER4");
                    if (resultSet.wasNull()) hp_ItemInfo.INTEGER4 = "";

                    hp_ItemInfo.FLOAT0 = resultSet.getString("FLOAT0");
                    if (resultSet.wasNull()) hp_ItemInfo.FLOAT0 = "";
                    hp_ItemInfo.FLOAT1 = resultSet.getString("FLOAT1");
                    if (resultSet.wasNull()) hp_ItemInfo.FLOAT1 = "";

                }
                // invitemid comes from the left join, so null here means the line has no matching
                // inventory item.
                sInvItemID = resultSet.getString("INVITEMID");
                if (resultSet.wasNull()) sInvItemID = "";

                // Counts rows read, skipped ones included; the count is used only in the debug
                // log.
                iCnt++;
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "commitTransItem(), Read, iCnt=" + iCnt
                            + ", ID=[" + hp_ItemInfo.ID + "]"
                            + ", ITEMID=[" + hp_ItemInfo.PARAM1 + "]"
                            + ", STATUS=[" + hp_ItemInfo.STATUS + "]"
                            + ", COUNT=[" + hp_ItemInfo.PARAM2 + "]"
                            + ", sInvItemID=[" + sInvItemID + "]");
                }
                // A line without an inventory item is skipped with no change to any table.
                if ("".equals(sInvItemID)) {
                    if (PLog.debugEnable) {
                        PLog.log(getClass().getName(), "commitTransItem(), sInvItemID is empty, ID=" + hp_ItemInfo.ID);
                    }
                    continue;
                }

                // 1. Backup inv master
                sql = " insert into invitems_hist " + "\n" +
                      " select * from invitems_mast " + "\n" +
                      " where id = ? " + "\n";
                if (PLog.systemEnable) {
                    PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
                }
                // The inventory row is copied to history before step 2 changes it, so the history
                // holds its earlier values.
                pstmt = connection.prepareStatement(sql);
                pstmt.setString(1, sInvItemID);
                pstmt.executeUpdate();
                if (pstmt != null) pstmt.close();
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "commitTransItem(), insert into invitems_hist completed, sInvItemID=" + sInvItemID);
                }

                // 2. Update inv item master
                if ("RECEIVING".equals(transType)) {
                    // PARAM2 is the line's quantity. For RECEIVING a PARAM2 of "5" becomes "+5",
                    // so integer0 grows by 5. For SHIPPING it becomes "-5", so integer0 drops by
                    // 5.
                    hp_ItemInfo.PARAM2 = "+" + hp_ItemInfo.PARAM2;
                } else if ("SHIPPING".equals(transType)) {
                    hp_ItemInfo.PARAM2 = "-" + hp_ItemInfo.PARAM2;
                } else {
                    // Any other transType skips the rest of this line after step 1 has already
                    // written its history copy. This message is logged whether or not debug is on.
                    PLog.log(getClass().getName(), "commitTransItem(), Invalid TransType=" + transType);
                    continue;
                }
                sql = " update invitems_mast " + "\n"
                    + " set integer0 = integer0+?, " + "\n"
                    + "     var9 = ?, " + "\n"
                    + "     status = ?, " + "\n"
                    + "     operator = ?, " + "\n"
                    + "     updated = ? " + "\n"
                    + " where id = ? " + "\n";
                if (PLog.systemEnable) {
                    PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
                }
                pstmt = connection.prepareStatement(sql);
                // BigDecimal parses the signed text. A PARAM2 of "" gives "+", which throws
                // NumberFormatException, so the whole batch returns false and is rolled back.
                pstmt.setBigDecimal(1, new BigDecimal(hp_ItemInfo.PARAM2));
                // var9 records which transaction last moved the item: RECEIVING with itemId T100
                // stores "RECEIVING|T100".
                pstmt.setString(2, transType + "|" + itemId);
                // The inventory item's status is set to "3" on every adjustment.
                pstmt.setString(3, "3");
                pstmt.setString(4, operator);
                pstmt.setString(5, PUtil.getLocalTime());
                pstmt.setString(6, sInvItemID);
                pstmt.executeUpdate();
                if (pstmt != null) pstmt.close();
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "commitTransItem(), update invitems_mast completed, sInvItemID=" + sInvItemID);
                }

                // 3. Backup inv trans item master
                sql = " insert into invtransitems_hist " + "\n" +
                      " select * from invtransitems_mast " + "\n" +
                      " where id = ? " + "\n";
                if (PLog.systemEnable) {
                    PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
                }
                pstmt = connection.prepareStatement(sql);
                // The copy is taken from invtransitems_mast by the line's ID, whatever table
                // infoName named in the query.
                pstmt.setString(1, hp_ItemInfo.ID);
                pstmt.executeUpdate();
                if (pstmt != null) pstmt.close();
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "commitTransItem(), insert into invtransitems_hist completed, ID=" + hp_ItemInfo.ID);
                }

                // 4. Update inv trans item master
                sql = " update invtransitems_mast " + "\n"
                    + " set status = ?, " + "\n"
                    + "     operator = ?, " + "\n"
                    + "     updated = ? " + "\n"
                    + " where id = ? " + "\n";
                if (PLog.systemEnable) {
                    PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
                }
                pstmt = connection.prepareStatement(sql);
                // Marks the line committed with status "4", which the query above excludes.
                pstmt.setString(1, "4");
                pstmt.setString(2, operator);
                pstmt.setString(3, PUtil.getLocalTime());
                pstmt.setString(4, hp_ItemInfo.ID);
                pstmt.executeUpdate();
                if (pstmt != null) pstmt.close();
                if (PLog.debugEnable) {
                    PLog.log(getClass().getName(), "commitTransItem(), update invtransitems_mast completed, ID=" + hp_ItemInfo.ID);
                }
            }

            // Update ItemID to committed status
            sql = " update invtrans_mast " + "\n"
                + " set status = ?, " + "\n"
                + "     operator = ?, " + "\n"
                + "     updated = ? " + "\n"
                + " where id = ? " + "\n";
            if (PLog.systemEnable) {
                PLog.log(getClass().getName(), "sqltext=[\n" + sql + "]");
            }
            // Runs after the loop even when no lines matched or all were skipped. The transaction
            // header is then marked "4" with no inventory change.
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, "4");
            pstmt.setString(2, operator);
            pstmt.setString(3, PUtil.getLocalTime());
            // The header is found by itemId, not by transItemKey, which selected the lines.
            pstmt.setString(4, itemId);
            pstmt.executeUpdate();
            if (pstmt != null) pstmt.close();
            if (PLog.debugEnable) {
                PLog.log(getClass().getName(), "commitTransItem(), update invtrans_mast ItemID to committed completed, ID=" + itemId);
            }

            // Closed here on success. On failure the finally block in InvTransItemCommit closes
            // them instead.
            if (resultSet != null) resultSet.close();
            if (statement != null) statement.close();

            bnResult = true;
        } catch (Exception e) {
            if (PLog.debugEnable) {
                PLog.log(e, getClass().getName(), "Exception");
            }
            // Any exception from any step, including a bad table name or a number that will not
            // parse, ends the loop. The steps already run wait for the caller's rollback.
            if (resultCode >= 0) {
                resultCode = -1030;
            }
            bnResult = false;
        }

        // Measures from the start of InvTransItemCommit to now, then resets startTime for the
        // caller's own timing.
        if (PLog.debugEnable) {
            long millis = startTime.getTime();
            startTime = new Date();
            millis = startTime.getTime() - millis;
            PLog.log(getClass().getName(), "commitTransItem(), bnResult=[" + bnResult + "], Time=[" + ((float) (millis / 1000.0)) + "] secs");
        }
        return bnResult;
    }

    private static boolean isTableNamePrefix(String name) {
        // A null or empty name fails, since + needs at least one character. "inv_trans" passes,
        // while "inv trans" or "a;b" fails because spaces and semicolons are outside the class.
        return name != null && name.matches("[\\w.$]+");
    }
}
