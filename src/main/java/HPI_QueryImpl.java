/*
 * Serves the query side of the HPM_DBManager CORBA interface by extending the generated
 * HPI_QueryPOA skeleton. Each operation logs its own name when implLogEnable is set, builds a new
 * HPC_ operation object for that one call, and returns that object's int result unchanged. Results
 * travel back to the client in the CORBA holder arguments, which the operation object fills. Paged
 * lists take a page number and a page size, and many of them have a Cnt counterpart over the same
 * data.
 */
import HPM_DBManager.HPI_QueryPOA;
import HPM_DBManager.HP_GatewayArrHolder;
import HPM_DBManager.HP_InfoDescArrHolder;
import HPM_DBManager.HP_InfoDescHolder;
import HPM_DBManager.HP_InfoHeadHolder;
import HPM_DBManager.HP_InfoStatArrHolder;
import HPM_DBManager.HP_ItemInfoArrHolder;
import HPM_DBManager.HP_ItemInfoHolder;
import HPM_DBManager.HP_ParamInfoArrHolder;
import HPM_DBManager.HP_SessionInfoHolder;
import HPM_DBManager.HP_UserContArrHolder;
import HPM_DBManager.HP_UserInfoArrHolder;
import HPM_DBManager.HP_UserInfoHolder;
import HPM_DBManager.HP_UserRoleArrHolder;

import org.omg.CORBA.StringHolder;

/**
 * Holds no fields, so one instance can serve every request. HPS_DBManager.start publishes its
 * reference as HPI_Query.ior.
 */
public class HPI_QueryImpl extends HPI_QueryPOA {
	/**
	 * PLog's static initialiser has already read implLogEnable from DBManager.properties by the
	 * time this check runs.
	 */
	public HPI_QueryImpl() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"HPI_QueryImpl Object Created.");
		}
	}

	/**
	 * Passes on the int from HPC_GetSvrState as it is; the servant adds no check of its own.
	 */
	public int GetSvrState() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetSvrState Starting...");
		}

		// Because a new operation object is made per call, nothing carries over between requests.
		// Every method below follows the same pattern.
		HPC_GetSvrState theOp = new HPC_GetSvrState();
		return theOp.GetSvrState();
	}

	/**
	 * The time text reaches the client only through svrTimeStr, which the operation fills; the int
	 * is passed back unchanged.
	 */
	public int GetSvrTimeStr(StringHolder svrTimeStr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetSvrTimeStr Starting...");
		}

		HPC_GetSvrTimeStr theOp = new HPC_GetSvrTimeStr();
		return theOp.GetSvrTimeStr(svrTimeStr);
	}

	/**
	 * pCnt is the page number and onePage the page size. InfoTypeTest reads pages of 100 until the
	 * result is 0 or less, and uses only the first result entries of iBody. A page size of 101
	 * gives -1010, and the rows come ordered by title.
	 */
	public int GetAllInfoDesc(int pCnt, int onePage, HP_InfoDescArrHolder iBody) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllInfoDesc Starting...");
		}

		HPC_GetAllInfoDesc theOp = new HPC_GetAllInfoDesc();
		return theOp.GetAllInfoDesc(pCnt, onePage, iBody);
	}

	/**
	 * In InfoTypeTest this count rises by one for each InfoRegister and falls by one for each
	 * InfoDelete. It matches the number of rows that GetAllInfoDesc pages through.
	 */
	public int GetAllInfoDescCnt() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllInfoDescCnt Starting...");
		}

		HPC_GetAllInfoDescCnt theOp = new HPC_GetAllInfoDescCnt();
		return theOp.GetAllInfoDescCnt();
	}

	/**
	 * Looks up an info type by its stored name, which InfoTypeTest passes in lower case. It
	 * returns 1 with the five holders filled, and 0 once the type is deleted. Columns that are
	 * null in the row come back as empty strings.
	 */
	public int GetInfoDescByName(String argsName, StringHolder argsId, StringHolder argsTitle, StringHolder argsEmailTo, StringHolder argsTabType, StringHolder argsConfigs) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoDescByName Starting...");
		}

		HPC_GetInfoDescByName theOp = new HPC_GetInfoDescByName();
		return theOp.GetInfoDescByName(argsName, argsId, argsTitle, argsEmailTo, argsTabType, argsConfigs);
	}

	/**
	 * Fills a whole HP_InfoDesc in one holder. After InfoUpdate, the test reads back the new TITLE
	 * and a STATUS of 2.
	 */
	public int GetInfoDescAllByName(String strName, HP_InfoDescHolder objHolder) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoDescAllByName Starting...");
		}

		HPC_GetInfoDescAllByName theOp = new HPC_GetInfoDescAllByName();
		return theOp.GetInfoDescAllByName(strName, objHolder);
	}

	/**
	 * Returns 1 with the header in argsData, or -1026 when no info type has argsName. UPDATED
	 * comes back as a 14-character time.
	 */
	public int GetInfoHeadByName(String argsName, HP_InfoHeadHolder argsData) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoHeadByName Starting...");
		}

		HPC_GetInfoHeadByName theOp = new HPC_GetInfoHeadByName();
		return theOp.GetInfoHeadByName(argsName, argsData);
	}

	/**
	 * Same paging rules as GetAllInfoDesc: page iPageCnt of iLinesPerPage rows, the row count as
	 * the result, and -1010 for 101 lines per page.
	 */
	public int GetAllInfoStat(int iPageCnt, int iLinesPerPage, HP_InfoStatArrHolder HP_InfoStat_ArrHld) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllInfoStat Starting...");
		}

		HPC_GetAllInfoStat theOp = new HPC_GetAllInfoStat();
		return theOp.GetAllInfoStat(iPageCnt, iLinesPerPage, HP_InfoStat_ArrHld);
	}

	/**
	 * Counts statuses across all info types; a status that has been deleted is no longer counted.
	 */
	public int GetAllInfoStatCnt() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllInfoStatCnt Starting...");
		}

		HPC_GetAllInfoStatCnt theOp = new HPC_GetAllInfoStatCnt();
		return theOp.GetAllInfoStatCnt();
	}

	/**
	 * sTabType must be the tab type the info type was registered with (A or B in the tests). A
	 * found item returns 1 and arrives in OutData.value.
	 */
	public int GetItemByItemID(String sInfoName, String sTabType, String sID, HP_ItemInfoHolder OutData) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemByItemID Starting...");
		}

		HPC_GetItemByItemID theOp = new HPC_GetItemByItemID();
		return theOp.GetItemByItemID(sInfoName, sTabType, sID, OutData);
	}

	/**
	 * Takes no holder, so whatever the operation reports comes back only as the int.
	 */
	public int GetItemCntByItemID(String sInfoName, String sID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemCntByItemID Starting...");
		}

		HPC_GetItemCntByItemID theOp = new HPC_GetItemCntByItemID();
		return theOp.GetItemCntByItemID(sInfoName, sID);
	}

	/**
	 * sColName picks the column that sColData is compared with. sID is passed on alongside them in
	 * the same order.
	 */
	public int GetItemCntByColData(String sInfoName, String sColName, String sColData, String sID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemCntByColData Starting...");
		}

		HPC_GetItemCntByColData theOp = new HPC_GetItemCntByColData();
		return theOp.GetItemCntByColData(sInfoName, sColName, sColData, sID);
	}

	/**
	 * The matching item ID is handed back through psID, not through the return value.
	 */
	public int GetItemIDByConfig(String psInfoName, String psConfig, StringHolder psID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemIDByConfig Starting...");
		}

		HPC_GetItemIDByConfig theOp = new HPC_GetItemIDByConfig();
		return theOp.GetItemIDByConfig(psInfoName, psConfig, psID);
	}

	/**
	 * Same shape as GetItemIDByConfig, with psVersion in place of psConfig and the ID again in
	 * psID.
	 */
	public int GetItemIDByVersion(String psInfoName, String psVersion, StringHolder psID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemIDByVersion Starting...");
		}

		HPC_GetItemIDByVersion theOp = new HPC_GetItemIDByVersion();
		return theOp.GetItemIDByVersion(psInfoName, psVersion, psID);
	}

	/**
	 * psOrderCol is passed on with the paging values, and the page of items is filled into psData.
	 */
	public int GetItemListByInfoName(String psInfoName, String psTabType, String psOrderCol, int piPageCount, int piLinePerPage, HP_ItemInfoArrHolder psData) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetItemListByInfoName Starting...");
		}

		HPC_GetItemListByInfoName theOp = new HPC_GetItemListByInfoName();
		return theOp.GetItemListByInfoName(psInfoName, psTabType, psOrderCol, piPageCount, piLinePerPage, psData);
	}

	public int GetInfoListByName(String aInfoName, String aTabType, int aPageCount, int aLinesPerPage, HP_ItemInfoArrHolder aOutItemInfo) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoListByName Starting...");
		}

		HPC_GetInfoListByName theOp = new HPC_GetInfoListByName();
		// Calls fetchInfoList, so the Java method name differs from the interface operation here.
		return theOp.fetchInfoList(aInfoName, aTabType, aPageCount, aLinesPerPage, aOutItemInfo);
	}

	/**
	 * The page number arrives as piPageNo; the arguments go on in the order they are declared.
	 */
	public int GetInfoListByNameColumn(String psInfoName, String psTabType, String psColumn, int piPageNo, int piLinesPerPage, HP_ItemInfoArrHolder holderDataArr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoListByNameColumn Starting...");
		}

		HPC_GetInfoListByNameColumn theOp = new HPC_GetInfoListByNameColumn();
		return theOp.GetInfoListByNameColumn(psInfoName, psTabType, psColumn, piPageNo, piLinesPerPage, holderDataArr);
	}

	public int GetInfoListByNameKey(String infoName, String tabType, String column, String keyword, int pageCount, int linesPerPage, HP_ItemInfoArrHolder iaInfoArray) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoListByNameKey Starting...");
		}

		HPC_GetInfoListByNameKey theOp = new HPC_GetInfoListByNameKey();
		return theOp.GetInfoListByNameKey(infoName, tabType, column, keyword, pageCount, linesPerPage, iaInfoArray);
	}

	/**
	 * Returns 0 for an info type that has no items yet. CommerceTest uses it to count address rows
	 * before and after registering a customer.
	 */
	public int GetInfoListCntByName(String infoName) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInfoListCntByName Starting...");
		}

		HPC_GetInfoListCntByName theOp = new HPC_GetInfoListCntByName();
		return theOp.GetInfoListCntByName(infoName);
	}

	public int GetDetailItemByItemID(String pnvInfoName, String pnvTabType, String pnvItemID, int pnvPageCount, int pnvLinesPerPage, HP_ItemInfoArrHolder pr_HP_ItemInfoArr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetDetailItemByItemID Starting...");
		}

		HPC_GetDetailItemByItemID theOp = new HPC_GetDetailItemByItemID();
		// Calls fetchDetailItems, another place where the Java name differs from the interface
		// operation.
		return theOp.fetchDetailItems(pnvInfoName, pnvTabType, pnvItemID, pnvPageCount, pnvLinesPerPage, pr_HP_ItemInfoArr);
	}

	/**
	 * The count counterpart of GetDetailItemByItemID; it takes the same info name and item ID but
	 * no tab type or paging.
	 */
	public int GetDetailItemCntByItemID(String pnvInfoName, String pnvItemID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetDetailItemCntByItemID Starting...");
		}

		HPC_GetDetailItemCntByItemID theOp = new HPC_GetDetailItemCntByItemID();
		return theOp.GetDetailItemCntByItemID(pnvInfoName, pnvItemID);
	}

	public int GetSearchListByNameKey(String inInfoName, String inTabType, String inSearchList, String inSearchCol, String inSearchKey, int inPageCount, int inLinesPerPage, HP_ItemInfoArrHolder outInfoListArr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetSearchListByNameKey Starting...");
		}

		HPC_GetSearchListByNameKey theOp = new HPC_GetSearchListByNameKey();
		return theOp.GetSearchListByNameKey(inInfoName, inTabType, inSearchList, inSearchCol, inSearchKey, inPageCount, inLinesPerPage, outInfoListArr);
	}

	/**
	 * sTabScope sits where GetSearchListByNameKey has inSearchList. Apart from paging, the two
	 * calls take the same arguments in the same order.
	 */
	public int GetSearchListCntByNameKey(String sInfoName, String sTabType, String sTabScope, String sSearchCol, String sSearchKey) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetSearchListCntByNameKey Starting...");
		}

		HPC_GetSearchListCntByNameKey theOp = new HPC_GetSearchListCntByNameKey();
		return theOp.GetSearchListCntByNameKey(sInfoName, sTabType, sTabScope, sSearchCol, sSearchKey);
	}

	/**
	 * keyword comes before column here. CommerceTest gets 2 transaction lines by name, each
	 * carrying the inventory item's description|unit|unit price|taxable|nick in EMAILTO. It also
	 * finds a serial containing an apostrophe through param2, and gets -1010 for 101 lines per
	 * page.
	 */
	public int GetInvItemListByNameKeyCol(String infoName, String tabType, String keyword, String column, int pageCount, int linesPerPage, HP_ItemInfoArrHolder uaData) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInvItemListByNameKeyCol Starting...");
		}

		HPC_GetInvItemListByNameKeyCol theOp = new HPC_GetInvItemListByNameKeyCol();
		return theOp.GetInvItemListByNameKeyCol(infoName, tabType, keyword, column, pageCount, linesPerPage, uaData);
	}

	/**
	 * Returns 1 for a registered manufacturer serial, including a serial that contains an
	 * apostrophe.
	 */
	public int GetInvItemCntByMFGSer(String infoName, String mfgSerial) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetInvItemCntByMFGSer Starting...");
		}

		HPC_GetInvItemCntByMFGSer theOp = new HPC_GetInvItemCntByMFGSer();
		return theOp.GetInvItemCntByMFGSer(infoName, mfgSerial);
	}

	/**
	 * Paged like the other list calls, with the page of users filled into
	 * holder_ganui_userinfoarr.
	 */
	public int GetAllUserInfo(int pageCount, int linesPerPage, HP_UserInfoArrHolder holder_ganui_userinfoarr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllUserInfo Starting...");
		}

		HPC_GetAllUserInfo theOp = new HPC_GetAllUserInfo();
		return theOp.GetAllUserInfo(pageCount, linesPerPage, holder_ganui_userinfoarr);
	}

	public int GetAllUserInfoCnt() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetAllUserInfoCnt Starting...");
		}

		HPC_GetAllUserInfoCnt theOp = new HPC_GetAllUserInfoCnt();
		return theOp.GetAllUserInfoCnt();
	}

	/**
	 * A single-record lookup, so the user arrives in p_outData.value rather than in an array
	 * holder.
	 */
	public int GetUserInfoByID(String in_UserID, HP_UserInfoHolder p_outData) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserInfoByID Starting...");
		}

		HPC_GetUserInfoByID theOp = new HPC_GetUserInfoByID();
		return theOp.GetUserInfoByID(in_UserID, p_outData);
	}

	/**
	 * Same as GetUserInfoByID, but keyed by e-mail address, with the user in user.value.
	 */
	public int GetUserInfoByEmail(String strEMAIL, HP_UserInfoHolder user) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserInfoByEmail Starting...");
		}

		HPC_GetUserInfoByEmail theOp = new HPC_GetUserInfoByEmail();
		return theOp.GetUserInfoByEmail(strEMAIL, user);
	}

	/**
	 * The session record for sLoginID is filled into strctUserInfo.
	 */
	public int GetSessionInfoByLoginID(String sLoginID, HP_SessionInfoHolder strctUserInfo) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetSessionInfoByLoginID Starting...");
		}

		HPC_GetSessionInfoByLoginID theOp = new HPC_GetSessionInfoByLoginID();
		return theOp.GetSessionInfoByLoginID(sLoginID, strctUserInfo);
	}

	/**
	 * Roles for userid are paged like the other lists; GetUserRoleCntByUserID below gives their
	 * count.
	 */
	public int GetUserRoleByUserID(String userid, int pagecount, int linesperpage, HP_UserRoleArrHolder results) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserRoleByUserID Starting...");
		}

		HPC_GetUserRoleByUserID theOp = new HPC_GetUserRoleByUserID();
		return theOp.GetUserRoleByUserID(userid, pagecount, linesperpage, results);
	}

	public int GetUserRoleCntByUserID(String userid) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserRoleCntByUserID Starting...");
		}

		HPC_GetUserRoleCntByUserID theOp = new HPC_GetUserRoleCntByUserID();
		return theOp.GetUserRoleCntByUserID(userid);
	}

	/**
	 * Contacts for userID are paged into userContDatas; the count comes from
	 * GetUserContactCntByUserID.
	 */
	public int GetUserContactByUserID(String userID, int pageCount, int linesPerPage, HP_UserContArrHolder userContDatas) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserContactByUserID Starting...");
		}

		HPC_GetUserContactByUserID theOp = new HPC_GetUserContactByUserID();
		return theOp.GetUserContactByUserID(userID, pageCount, linesPerPage, userContDatas);
	}

	public int GetUserContactCntByUserID(String userID) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetUserContactCntByUserID Starting...");
		}

		HPC_GetUserContactCntByUserID theOp = new HPC_GetUserContactCntByUserID();
		return theOp.GetUserContactCntByUserID(userID);
	}

	/**
	 * Despite its name, strArr receives the gateway rows. nPageCount and nLinesPerPage page them.
	 */
	public int GetGateway(int nPageCount, int nLinesPerPage, HP_GatewayArrHolder strArr) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetGateway Starting...");
		}

		HPC_GetGateway theOp = new HPC_GetGateway();
		return theOp.GetGateway(nPageCount, nLinesPerPage, strArr);
	}

	public int GetGatewayCnt() {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetGatewayCnt Starting...");
		}

		HPC_GetGatewayCnt theOp = new HPC_GetGatewayCnt();
		return theOp.GetGatewayCnt();
	}

	/**
	 * inPARAMETER and inVALUE select the entries, which are paged into outHP_ParamInfoArrHolder.
	 */
	public int GetParamInfoByParamValue(String inPARAMETER, String inVALUE, int inPageCount, int inLinesPerPage, HP_ParamInfoArrHolder outHP_ParamInfoArrHolder) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetParamInfoByParamValue Starting...");
		}

		HPC_GetParamInfoByParamValue theOp = new HPC_GetParamInfoByParamValue();
		return theOp.GetParamInfoByParamValue(inPARAMETER, inVALUE, inPageCount, inLinesPerPage, outHP_ParamInfoArrHolder);
	}

	/**
	 * The description comes back in go_gn_desc, and the operation's int is returned as it is.
	 */
	public int GetDescByVariableValue(String i_gn_variable, String i_gn_value, StringHolder go_gn_desc) {
		if (PLog.implLogEnable) {
			PLog.log(this.getClass().getName(), 
				"GetDescByVariableValue Starting...");
		}

		HPC_GetDescByVariableValue theOp = new HPC_GetDescByVariableValue();
		return theOp.GetDescByVariableValue(i_gn_variable, i_gn_value, go_gn_desc);
	}
}
