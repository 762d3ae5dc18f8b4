/*
 * Serves the administrative CORBA operations by turning each remote call into a fresh command
 * object that does the actual work. Every public method follows the same path: optionally log its
 * start, construct the matching HPC_ class, call its one method with the same arguments, and hand
 * back the int it returns unchanged. The class has no fields, so nothing carries over from one
 * request to the next. Generated identifiers go back to the client through StringHolder out
 * parameters rather than through the return value.
 */
import HPM_DBManager.HPI_AdminPOA;
import HPM_DBManager.HP_Gateway;
import HPM_DBManager.HP_InfoDesc;
import HPM_DBManager.HP_InfoHead;
import HPM_DBManager.HP_InfoStat;
import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_UserCont;
import HPM_DBManager.HP_UserInfo;

import org.omg.CORBA.StringHolder;

/**
 * Extending the generated POA skeleton makes this class the servant. The skeleton unmarshals
 * requests and dispatches them to these methods, so their names and signatures must stay as the
 * IDL-generated base class declares them.
 */
public class HPI_AdminImpl extends HPI_AdminPOA {
	public HPI_AdminImpl() {
		// The log tag comes from the runtime class, so a subclass would log under its own name.
		// Nothing is logged unless PLog.implLogEnable is true.
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"HPI_AdminImpl Object Created.");
		}
	}

	/**
	 * The holder is passed on untouched, so whatever value HPC_InfoRegister stores in it is what
	 * the CORBA client receives as the out parameter. The int status is returned without
	 * interpretation.
	 */
	public int InfoRegister(HP_InfoDesc infodesc, StringHolder infoId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InfoRegister Starting...");
		}

		// A new command instance is built for every call, so no command state survives between
		// requests.
		HPC_InfoRegister theOp = new HPC_InfoRegister();
		return theOp.InfoRegister(infodesc, infoId);
	}

	public int InfoUpdate(HP_InfoDesc infodesc) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InfoUpdate Starting...");
		}

		HPC_InfoUpdate theOp = new HPC_InfoUpdate();
		return theOp.InfoUpdate(infodesc);
	}

	public int InfoHeadUpdate(HP_InfoHead infohead) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InfoHeadUpdate Starting...");
		}

		HPC_InfoHeadUpdate theOp = new HPC_InfoHeadUpdate();
		return theOp.InfoHeadUpdate(infohead);
	}

	/**
	 * infoName and tabType are forwarded exactly as received. This layer does no checks, so empty
	 * or unexpected values reach HPC_ItemRegister unchanged.
	 */
	public int ItemRegister(String infoName, String tabType,
			HP_ItemInfo iteminfo, StringHolder itemId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ItemRegister Starting...");
		}

		HPC_ItemRegister theOp = new HPC_ItemRegister();
		return theOp.ItemRegister(infoName, tabType, iteminfo, itemId);
	}

	public int ItemUpdate(String infoName, String tabType,
			HP_ItemInfo iteminfo) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ItemUpdate Starting...");
		}

		HPC_ItemUpdate theOp = new HPC_ItemUpdate();
		return theOp.ItemUpdate(infoName, tabType, iteminfo);
	}

	public int ItemDelete(String infoName, String itemId, String operator) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ItemDelete Starting...");
		}

		HPC_ItemDelete theOp = new HPC_ItemDelete();
		return theOp.ItemDelete(infoName, itemId, operator);
	}

	/**
	 * Has the same shape as ItemRegister, an HP_ItemInfo plus an out holder, but the work is done
	 * by HPC_CustRegister.
	 */
	public int CustRegister(String infoName, String tabType,
			HP_ItemInfo custinfo, StringHolder custId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"CustRegister Starting...");
		}

		HPC_CustRegister theOp = new HPC_CustRegister();
		return theOp.CustRegister(infoName, tabType, custinfo, custId);
	}

	public int InfoDelete(String infoId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InfoDelete Starting...");
		}

		HPC_InfoDelete theOp = new HPC_InfoDelete();
		return theOp.InfoDelete(infoId);
	}

	public int StatusRegister(HP_InfoStat status, StringHolder statId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"StatusRegister Starting...");
		}

		HPC_StatusRegister theOp = new HPC_StatusRegister();
		return theOp.StatusRegister(status, statId);
	}

	public int StatusUpdate(HP_InfoStat status) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"StatusUpdate Starting...");
		}

		HPC_StatusUpdate theOp = new HPC_StatusUpdate();
		return theOp.StatusUpdate(status);
	}

	public int StatusDelete(String statId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"StatusDelete Starting...");
		}

		HPC_StatusDelete theOp = new HPC_StatusDelete();
		return theOp.StatusDelete(statId);
	}

	/**
	 * theUserId reaches the caller through the holder, with whatever value HPC_UserRegister sets.
	 */
	public int UserRegister(HP_UserInfo user, StringHolder theUserId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"UserRegister Starting...");
		}

		HPC_UserRegister theOp = new HPC_UserRegister();
		return theOp.UserRegister(user, theUserId);
	}

	public int UserUpdate(HP_UserInfo user) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"UserUpdate Starting...");
		}

		HPC_UserUpdate theOp = new HPC_UserUpdate();
		return theOp.UserUpdate(user);
	}

	public int UserDelete(String theUserId) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"UserDelete Starting...");
		}

		HPC_UserDelete theOp = new HPC_UserDelete();
		return theOp.UserDelete(theUserId);
	}

	/**
	 * roleList arrives as a single string, and any splitting or parsing of it happens in
	 * HPC_RoleUpdate, not here.
	 */
	public int RoleUpdate(String userId, String roleList) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"RoleUpdate Starting...");
		}

		HPC_RoleUpdate theOp = new HPC_RoleUpdate();
		return theOp.RoleUpdate(userId, roleList);
	}

	public int ContactRegister(HP_UserCont contact) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ContactRegister Starting...");
		}

		HPC_ContactRegister theOp = new HPC_ContactRegister();
		return theOp.ContactRegister(contact);
	}

	public int ContactUpdate(HP_UserCont contact) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ContactUpdate Starting...");
		}

		HPC_ContactUpdate theOp = new HPC_ContactUpdate();
		return theOp.ContactUpdate(contact);
	}

	/**
	 * Deletion takes the whole HP_UserCont rather than an id, so HPC_ContactDelete decides which
	 * of its fields identify the contact.
	 */
	public int ContactDelete(HP_UserCont contact) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ContactDelete Starting...");
		}

		HPC_ContactDelete theOp = new HPC_ContactDelete();
		return theOp.ContactDelete(contact);
	}

	public int GatewayRegister(HP_Gateway gw) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GatewayRegister Starting...");
		}

		HPC_GatewayRegister theOp = new HPC_GatewayRegister();
		return theOp.GatewayRegister(gw);
	}

	public int GatewayUpdate(HP_Gateway gw) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GatewayUpdate Starting...");
		}

		HPC_GatewayUpdate theOp = new HPC_GatewayUpdate();
		return theOp.GatewayUpdate(gw);
	}

	public int GatewayDelete(HP_Gateway gw) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GatewayDelete Starting...");
		}

		HPC_GatewayDelete theOp = new HPC_GatewayDelete();
		return theOp.GatewayDelete(gw);
	}

	/**
	 * All six arguments are Strings and are forwarded in the order they arrive. Reordering them
	 * here would still compile but would silently mismatch the command's parameters.
	 */
	public int InvTransItemCommit(String infoName, String tabType,
				String transType, String transItemKey, String itemId,
				String operator) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InvTransItemCommit Starting...");
		}

		HPC_InvTransItemCommit theOp = new HPC_InvTransItemCommit();
		return theOp.InvTransItemCommit(infoName, tabType, transType,
				transItemKey, itemId, operator);
	}

	public int InvoiceItemCommit(String infoName, String tabType,
				String invoiceItemKey, String itemId, String operator) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InvoiceItemCommit Starting...");
		}

		HPC_InvoiceItemCommit theOp = new HPC_InvoiceItemCommit();
		return theOp.InvoiceItemCommit(infoName, tabType, invoiceItemKey,
				itemId, operator);
	}

	/**
	 * The three rates arrive as strings and are forwarded unparsed, so any numeric conversion or
	 * format error is left to HPC_InvoiceRateUpdate.
	 */
	public int InvoiceRateUpdate(String infoName, String tabType,
				String invoiceItemKey, String custRate, String discRate,
				String taxRate, String operator) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"InvoiceRateUpdate Starting...");
		}

		HPC_InvoiceRateUpdate theOp = new HPC_InvoiceRateUpdate();
		return theOp.InvoiceRateUpdate(infoName, tabType, invoiceItemKey,
				custRate, discRate, taxRate, operator);
	}

	/**
	 * The password is forwarded as given and is not logged. Only the operation name is written to
	 * the log.
	 */
	public int ResetUserPassByEmail(String email, String password) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"ResetUserPassByEmail Starting...");
		}

		HPC_ResetUserPassByEmail theOp = new HPC_ResetUserPassByEmail();
		return theOp.ResetUserPassByEmail(email, password);
	}
}
