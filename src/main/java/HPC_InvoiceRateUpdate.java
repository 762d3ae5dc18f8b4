/*
 * Recalculates the unit, extended and tax amounts for the item rows of one invoice and stores
 * them, copying each row's previous state to a history table first. InvoiceRateUpdate borrows a
 * pooled connection and turns off auto-commit. It then calls updateInvoiceItems, which queries the
 * rows, computes the new amounts, and issues an archive insert and an update per row on that same
 * connection. The connection, statement, result set, SQL text, start time and return code are
 * instance fields shared by both methods, so the outer finally block closes what the inner method
 * opened. The batch is committed only when updateInvoiceItems reports success; otherwise it is
 * rolled back and a negative code is returned.
 */
import HPM_DBManager.HP_ItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class HPC_InvoiceRateUpdate
{
/**
 * 1 on success, negative on failure. Every later assignment is guarded by returnCode >= 0, so the
 * first negative code set during a call is the one returned.
 */
private int              returnCode = 0;
private String           sqlText = null;
private Connection       connection = null;
/**
 * Opened by updateInvoiceItems for its select and closed in InvoiceRateUpdate's finally block,
 * after the commit or rollback.
 */
private PreparedStatement ps = null;
private ResultSet        rs = null;
/**
 * Set only when debug logging is on; both methods read it to log elapsed time and then reset it.
 */
private Date             startTime = null;

/**
 * Runs one rate update as a transaction and returns 1, or a negative code: -1004 when there is no
 * connection, -1030 for a failure inside updateInvoiceItems, -1002 for an SQL error here, -1001
 * for any other error, -1014 for a failed rollback and -1003 for a failed cleanup.
 */
public int InvoiceRateUpdate(
String     sInfoName,
String     sTabType, 
String     sInvoiceItemKey, 
String     sCustRate, 
String     sDiscRate, 
String     sTaxRate, 
String     sOperator )
{
 boolean   bnConnectionReset = false;
 boolean   bnConnectionStart = false;

 try 
    {
   if(PLog.debugEnable)
   {
   	startTime = new java.util.Date();
   	PLog.log(this.getClass().getName(), 
   	"Start..., InfoName=["+sInfoName+
   	"], TabType=["+sTabType+
   	"], InvoiceItemKey=["+sInvoiceItemKey+
   	"], CustRate=["+sCustRate+
   	"], DiscRate=["+sDiscRate+
   	"], TaxRate=["+sTaxRate+
   	"], Operator=["+sOperator+"]");
   }
   
   
   // Set before borrowing, so finally calls closeConnection on every path after this point,
   // including the early return when the pool yields null.
   bnConnectionStart = true;
   // A null connection ends the call with -1004; finally still runs, but the closing timing log
   // below is skipped.
   if((connection = DBConnectionPool.getConnection("HAPPY", 5000L)) == null)
   {
    if(returnCode >= 0)
    {
     returnCode = -1004;
    }
    if(PLog.debugEnable)
    {
   	PLog.log(this.getClass().getName(), "ReturnValue=["+returnCode+"]");
    }
    return returnCode;
   }
   

   
   // With auto-commit off, the history inserts and updates for all rows are committed or rolled
   // back together.
   connection.setAutoCommit(false);
   

   
   if(updateInvoiceItems(
   sInfoName,
   sTabType, 
   sInvoiceItemKey, 
   sCustRate, 
   sDiscRate, 
   sTaxRate, 
   sOperator ))
   {
    connection.commit();
    if(returnCode >= 0)
    {
     returnCode = 1;
    }
   }
   else
   {
    // When updateInvoiceItems catches a failure it sets -1030 before returning false, and this
    // guard keeps that code.
    connection.rollback();
    if(returnCode >= 0)
    {
     returnCode = -1032;
    }
   }
   
   
   
  }
 catch(SQLException e)
  {
   if(PLog.debugEnable)
   {
    PLog.log(e, this.getClass().getName(), "SQLException");
   }
   try
   {
    // A failed rollback records -1014, which then takes precedence over -1002 below.
    connection.rollback();
   }
    catch(Exception e1)
    {
     if(PLog.debugEnable)
     {
     	PLog.log(e1, this.getClass().getName(), "Rollback Exception");
     }
     if(returnCode >= 0)
     {
      returnCode = -1014;
     }
    }
   if(e.getMessage() != null)
   {
    // The flag is passed to DBConnectionPool.closeConnection in the finally block.
    if(e.getMessage().indexOf("Connection reset by peer") != -1)
    {
     bnConnectionReset = true;
     if(PLog.debugEnable)
     {
    	PLog.log(this.getClass().getName(), "Connection reset by peer, bnIsConnectionReset=["+bnConnectionReset+"]");
     }
    }
   }
   if(returnCode >= 0)
   {
   	returnCode = -1002;
   }
  }
  catch(Exception e)
  {
   if(PLog.debugEnable)
   {
    PLog.log(e, this.getClass().getName(), "Exception");
   }
   try
   {
    connection.rollback();
   }
    catch(Exception e1)
    {
     if(PLog.debugEnable)
     {
     	PLog.log(e1, this.getClass().getName(), "Rollback Exception");
     }
     if(returnCode >= 0)
     {
      returnCode = -1014;
     }
    }
   if(returnCode >= 0)
   {
    returnCode = -1001;
   }
  }
 finally
 {
  try 
  {
   if ( rs != null )
   {
   	rs.close();
   }
   if (ps != null )
   {
    ps.close();
   }
   if(bnConnectionStart == true)
   {
    DBConnectionPool.closeConnection("HAPPY", connection, bnConnectionReset);
   }
  }
  catch (Exception e)
  {
   if(PLog.debugEnable)
   {
    PLog.log(e, this.getClass().getName(), "Garbage collection");
   }
   if(returnCode >= 0)
   {
    returnCode = -1003;
   }
  }
 }
 if(PLog.debugEnable)
  {
   // updateInvoiceItems resets startTime when it logs its own timing, so this interval covers only
   // the commit or rollback and the cleanup since then.
   long lStartTime = startTime.getTime();
   startTime = new java.util.Date();
   PLog.log(this.getClass().getName(), "Transaction completed..., Time=["+
   (float)((startTime.getTime() - lStartTime) / 1000.0)+"] secs");

   PLog.log(this.getClass().getName(), "ReturnValue=["+returnCode+"]");
  }
   return returnCode;
}

/**
 * Archives and then updates each qualifying invoiceitems_mast row by id, skipping rows with no
 * inventory item id or with numbers that fail to parse. Returns true even when no rows match. Any
 * other exception, including SQL errors, yields false and -1030, so the caller rolls back.
 */
private boolean updateInvoiceItems(
String     sInfoName,
String     sTabType, 
String     sInvoiceItemKey, 
String     sCustRate, 
String     sDiscRate, 
String     sTaxRate, 
String     sOperator )
{
 boolean   bnResult = false;
 int       iRet = 0;
 HP_ItemInfo    oItemInfo = null;

 try 
    {
   String         sItemID = null;
   String         sUnitPrice = null;
   String         sExtendedPrice = null;
   String         sInvItemID = null;
   String         sInvItemDesc = null;
   String         sTaxable = null;
   String         sTaxAmount = null;
   int            iCnt = 0;
   PreparedStatement pso = null;
   // Locale.ROOT fixes the decimal separator to a dot, so formatted values parse back with new
   // Double and can be embedded as SQL literals. The pattern gives exactly two decimals, and
   // DecimalFormat rounds HALF_EVEN by default.
   DecimalFormat  pdf = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.ROOT));
   
   // The table name is built from sInfoName and cannot be a bind parameter, so quoteIdentifier
   // quotes it. The left join keeps invoice rows with no inventory match, whose invitemid is then
   // null. status+0 compares status numerically; with the bindings below, only rows with status
   // above 1 and not 4 are read, in param1 order.
   sqlText = " select \n"+
   "   a.*, \n"+
   "   b.id invitemid, \n"+
   "   b.name invitemdesc, \n"+
   "   b.var2 taxable, \n"+
   "   b.float0 unitprice \n"+
   " from "+quoteIdentifier(sInfoName+"_mast")+" a left join invitems_mast b on a.param1 = b.param2 \n"+
   " where a.name = ? \n"+
   " and a.status+0 > ? \n"+
   " and a.status != ? \n"+
   " order by a.param1 \n";    
   

   
   if(PLog.systemEnable)
   {
   	PLog.log(this.getClass().getName(), "sqltext=[\n"+sqlText+"]");
   }

   ps = connection.prepareStatement(sqlText);

   ps.setString(1, sInvoiceItemKey);
   ps.setInt(2, new Integer("1").intValue());
   ps.setString(3, "4");

   rs = ps.executeQuery();

   while(rs.next())
   {
  // Null columns become empty strings. VAR, TEXT, INTEGER and FLOAT fields are read only for tab
  // type B, yet the price code below uses VAR0, VAR4 and VAR6.
  oItemInfo = new HP_ItemInfo();
  oItemInfo.ID = rs.getString("ID");
  if(rs.wasNull())
  {
   oItemInfo.ID = "";
  }

  oItemInfo.STATUS = rs.getString("STATUS");
  if(rs.wasNull())
  {
   oItemInfo.STATUS = "";
  }
  oItemInfo.NAME = rs.getString("NAME");
  if(rs.wasNull())
  {
   oItemInfo.NAME = "";
  }
  oItemInfo.CONTENTS = rs.getString("CONTENTS");
  if(rs.wasNull())
  {
   oItemInfo.CONTENTS = "";
  }
  oItemInfo.FILE1 = rs.getString("FILE1");
  if(rs.wasNull())
  {
   oItemInfo.FILE1 = "";
  }
  oItemInfo.FILE2 = rs.getString("FILE2");
  if(rs.wasNull())
  {
   oItemInfo.FILE2 = "";
  }
  oItemInfo.PARAM1 = rs.getString("PARAM1");
  if(rs.wasNull())
  {
   oItemInfo.PARAM1 = "";
  }
  oItemInfo.PARAM2 = rs.getString("PARAM2");
  if(rs.wasNull())
  {
   oItemInfo.PARAM2 = "";
  }
  oItemInfo.OPERATOR = rs.getString("OPERATOR");
  if(rs.wasNull())
  {
   oItemInfo.OPERATOR = "";
  }
  oItemInfo.UPDATED = rs.getString("UPDATED");
  if(rs.wasNull())
  {
   oItemInfo.UPDATED = "";
  }
  oItemInfo.EMAILTO = rs.getString("EMAILTO");
  if(rs.wasNull())
  {
   oItemInfo.EMAILTO = "";
  }
  if("B".equalsIgnoreCase(sTabType))
  {
   oItemInfo.VAR0 = rs.getString("VAR0");
   if(rs.wasNull())
   {
    oItemInfo.VAR0 = "";
   }
   oItemInfo.VAR1 = rs.getString("VAR1");
   if(rs.wasNull())
   {
    oItemInfo.VAR1 = "";
   }
   oItemInfo.VAR2 = rs.getString("VAR2");
   if(rs.wasNull())
   {
    oItemInfo.VAR2 = "";
   }
   oItemInfo.VAR3 = rs.getString("VAR3");
   if(rs.wasNull())
   {
    oItemInfo.VAR3 = "";
   }
   oItemInfo.VAR4 = rs.getString("VAR4");
   if(rs.wasNull())
   {
    oItemInfo.VAR4 = "";
   }
   oItemInfo.VAR5 = rs.getString("VAR5");
   if(rs.wasNull())
   {
    oItemInfo.VAR5 = "";
   }
   oItemInfo.VAR6 = rs.getString("VAR6");
   if(rs.wasNull())
   {
    oItemInfo.VAR6 = "";
   }
   oItemInfo.VAR7 = rs.getString("VAR7");
   if(rs.wasNull())
   {
    oItemInfo.VAR7 = "";
   }
   oItemInfo.VAR8 = rs.getString("VAR8");
   if(rs.wasNull())
   {
    oItemInfo.VAR8 = "";
   }
   oItemInfo.VAR9 = rs.getString("VAR9");
   if(rs.wasNull())
   {
    oItemInfo.VAR9 = "";
   }
   oItemInfo.TEXT0 = rs.getString("TEXT0");
   if(rs.wasNull())
   {
    oItemInfo.TEXT0 = "";
   }
   oItemInfo.TEXT1 = rs.getString("TEXT1");
   if(rs.wasNull())
   {
    oItemInfo.TEXT1 = "";
   }
   oItemInfo.INTEGER0 = rs.getString("INTEGER0");
   if(rs.wasNull())
   {
    oItemInfo.INTEGER0 = "";
   }
   oItemInfo.INTEGER1 = rs.getString("INTEGER1");
   if(rs.wasNull())
   {
    oItemInfo.INTEGER1 = "";
   }
   oItemInfo.INTEGER2 = rs.getString("INTEGER2");
   if(rs.wasNull())
   {
    oItemInfo.INTEGER2 = "";
   }
   oItemInfo.INTEGER3 = rs.getString("INTEGER3");
   if(rs.wasNull())
   {
    oItemInfo.INTEGER3 = "";
   }
   oItemInfo.INTEGER4 = rs.getString("INTEGER4");
   if(rs.wasNull())
   {
    oItemInfo.INTEGER4 = "";
   }
   oItemInfo.FLOAT0 = rs.getString("FLOAT0");
   if(rs.wasNull())
   {
    oItemInfo.FLOAT0 = "";
   }
   oItemInfo.FLOAT1 = rs.getString("FLOAT1");
   if(rs.wasNull())
   {
    oItemInfo.FLOAT1 = "";
   }
  }


 //******using invoice item name instead of using inventory item found in the inventory item's database
 if("0000000".equals(oItemInfo.PARAM1))
 {
   // The joined inventory columns are ignored for this item code, and the id stays non-empty, so
   // the row is never skipped below.
   sInvItemID = "0000000";
   sInvItemDesc = oItemInfo.PARAM2;
   sTaxable = oItemInfo.VAR6;
   sUnitPrice = oItemInfo.VAR0;
 }
 else
 {

    	// A missing inventory match leaves invitemid null, which becomes an empty id and skips the
    	// row below. A null inventory price defaults to 0.00.
    	sInvItemID = rs.getString("INVITEMID");
    	if(rs.wasNull())
    	{
     	sInvItemID = "";
    	}
    	sInvItemDesc = rs.getString("INVITEMDESC");
    	if(rs.wasNull())
    	{
     	sInvItemDesc = "";
    	}
    	sTaxable = rs.getString("TAXABLE");
    	if(rs.wasNull())
    	{
     	sTaxable = "";
    	}
    	sUnitPrice = rs.getString("UNITPRICE");
    	if(rs.wasNull())
    	{
     	sUnitPrice = "0.00";
    	}
    }
  
  iCnt++;
  if(PLog.debugEnable)
  {
   PLog.log(this.getClass().getName(), "updateInvoiceItem(), Read, iCnt="+iCnt+", ID="+oItemInfo.ID+", ITEMID="+oItemInfo.PARAM1+", STATUS="+oItemInfo.STATUS+", UnitPrice="+sUnitPrice+", CustRate="+sCustRate+", DiscRate="+sDiscRate+", TaxRate="+sTaxRate+", COUNT="+oItemInfo.VAR4+", Taxable="+sTaxable+", InvItemID="+sInvItemID);
  }
  
  // A skipped row is left unchanged and does not fail the batch.
  if("".equals(sInvItemID))
  {
   if(PLog.debugEnable)
   {
    PLog.log(this.getClass().getName(), "updateInvoiceItem(), sInvItemID is empty, ID="+oItemInfo.ID);
   }
   continue;
  }
  String        sUnitPricePerQty = null;
  try{
    // Example: unit price 10.00, customer rate 120 and discount 10 give 10 × 1.20 × 0.90 = 10.80.
    // With a VAR4 count of 3, the extended price is 32.40, and a taxable row at tax rate 8 gets
    // 2.592, formatted as 2.59. Each value is rounded to two decimals before the next step uses
    // it. A null or non-numeric input throws here and the row is skipped.
    sUnitPricePerQty = pdf.format(new Double(sUnitPrice).doubleValue() * (new Double(sCustRate).doubleValue()/100) * ((100 - new Double(sDiscRate).doubleValue())/100));
    sExtendedPrice = pdf.format(new Double(sUnitPricePerQty).doubleValue() * (new Double(oItemInfo.VAR4).doubleValue()));
    
    if("Y".equalsIgnoreCase(sTaxable))
    {
     sTaxAmount = pdf.format(new Double(sExtendedPrice).doubleValue() * new Double(sTaxRate).doubleValue() / 100);
    }
    else
    {
     sTaxAmount = "0.00";
    }
  }
  catch(Exception e)
  {
   if(PLog.debugEnable)
   {
    PLog.log(e, this.getClass().getName(), "updateInvoiceItem(), FLOAT conversion Exception");
   }
   continue;
  }

  
  
  
  
  
  // Copies the row as it stands before the update; insert with select * needs both tables to have
  // the same column layout.
  sqlText = 
  " insert into invoiceitems_hist \n"+
  " select * from invoiceitems_mast \n"+
  " where id = ? \n";

  
  if(PLog.systemEnable)
  {
   PLog.log(this.getClass().getName(), "sqltext=[\n"+sqlText+"]");
  }

  pso = connection.prepareStatement(sqlText);
  pso.setString(1, oItemInfo.ID);
  pso.executeUpdate();
  if(pso != null)
  {
   pso.close();
  }
  if(PLog.debugEnable)
  {
   PLog.log(this.getClass().getName(), "updateInvoiceItem(), insert into invoiceitems_hist completed, ID="+oItemInfo.ID);
  }

  
  
  // Only pdf.format output is concatenated into the statement; rates, description, operator and id
  // are bound. The unit price already parsed above, so reformatting it cannot throw. Status
  // becomes 3, which still passes the select filter, so a rerun recalculates the row.
  sqlText = 
  " update invoiceitems_mast \n"+
  " set \n"+
  "   status = ?, \n"+
  "   param2 = ?, \n"+
  "   var0 = '"+pdf.format(new Double(sUnitPrice).doubleValue())+"', \n"+
  "   var1 = ?, \n"+
  "   var2 = ?, \n"+
  "   var3 = '"+sUnitPricePerQty+"', \n"+
  "   var5 = '"+sExtendedPrice+"', \n"+
  "   var6 = ?, \n"+
  "   var7 = ?, \n"+
  "   var8 = '"+sTaxAmount+"', \n"+
  "   operator = ?, \n"+
  "   updated = ? \n"+
  " where id = ? \n";
  
  
  if(PLog.systemEnable)
  {
   PLog.log(this.getClass().getName(), "sqltext=[\n"+sqlText+"]");
  }
  pso = connection.prepareStatement(sqlText);

  pso.setString(1, "3");
  pso.setString(2, sInvItemDesc);
  pso.setString(3, sCustRate);
  pso.setString(4, sDiscRate);
  pso.setString(5, sTaxable);
  pso.setString(6, sTaxRate);
  pso.setString(7, sOperator);
  pso.setString(8, PUtil.getLocalTime());
  pso.setString(9, oItemInfo.ID);
  pso.executeUpdate();
  if(pso != null)
  {
   pso.close();
  }
  if(PLog.debugEnable)
  {
   PLog.log(this.getClass().getName(), "updateInvoiceItem(), update invitems_mast completed, ID="+oItemInfo.ID);
  }
  
 }
   // Also reached when the query returned no rows.
   bnResult = true;
  }
   catch(Exception e)
  {
   if(PLog.debugEnable)
   {
    PLog.log(e, this.getClass().getName(), "Exception");
   }
   if(returnCode >= 0)
   {
    returnCode = -1030;
   }
   bnResult = false;
  }
 if(PLog.debugEnable)
  {
   // Logs the time since startTime and resets it, which shortens the caller's final interval.
   long lStartTime = startTime.getTime();
   startTime = new java.util.Date();
   PLog.log(this.getClass().getName(), 
   "updateInvoiceItem(), bnResult=["+bnResult+"]"+
   ", Time=["+(float)((startTime.getTime() - lStartTime) / 1000.0)+"] secs");
  }
 return bnResult;
}

/**
 * Wraps sName in the driver's identifier quote string and doubles any quote inside it; with a
 * double quote, x"y_mast becomes "x""y_mast". JDBC reports a space when quoting is unsupported,
 * hence the trim check. The SQLException it throws becomes a false result in updateInvoiceItems.
 */
private String quoteIdentifier(String sName) throws SQLException
{
 String sQuote = connection.getMetaData().getIdentifierQuoteString();
 if(sQuote == null || sQuote.trim().length() == 0)
 {
  throw new SQLException("Identifier quoting is not supported");
 }
 sQuote = sQuote.trim();
 return sQuote + sName.replace(sQuote, sQuote + sQuote) + sQuote;
}

}
