/*
 * Checks the info-type, info-header and status operations against the running servers. Every count
 * is compared with one taken before the change, so rows already in the shared database do not
 * matter. Unique names from Servers.unique keep repeated runs apart, and the cases with missing
 * IDs pin down the error codes that each operation returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import HPM_DBManager.HP_InfoDesc;
import HPM_DBManager.HP_InfoDescArrHolder;
import HPM_DBManager.HP_InfoDescHolder;
import HPM_DBManager.HP_InfoHead;
import HPM_DBManager.HP_InfoHeadHolder;
import HPM_DBManager.HP_InfoStat;
import HPM_DBManager.HP_InfoStatArrHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.StringHolder;

/** Jobs: info types, info headers, statuses. */
class InfoTypeTest {
	@BeforeAll
	static void start() throws Exception {
		Servers.start();
	}

	@Test
	void infoTypes() throws Exception {
		int before = Servers.query.GetAllInfoDescCnt();
		String name = Servers.unique("Info");
		StringHolder id = new StringHolder();
		assertEquals(1, Servers.admin.InfoRegister(Servers.infoDesc(name, "A"), id));
		// IDs are seven characters wide, the same width as the 9999999 used below for missing
		// rows.
		assertEquals(7, id.value.length());
		String other = Servers.registerInfo(Servers.unique("Info"), "B");
		assertEquals(before + 2, Servers.query.GetAllInfoDescCnt());

		// the name is kept in lower case, and its item tables exist
		StringHolder sid = new StringHolder(), title = new StringHolder(), email = new StringHolder(), tab = new StringHolder(), cfg = new StringHolder();
		assertEquals(1, Servers.query.GetInfoDescByName(name.toLowerCase(), sid, title, email, tab, cfg));
		assertEquals(id.value, sid.value);
		assertEquals("Title of " + name, title.value);
		assertEquals("A", tab.value);
		// A count of 0 rather than an error code shows that the item tables were created.
		assertEquals(0, Servers.query.GetInfoListCntByName(name.toLowerCase()));

		HP_InfoDesc desc = Servers.infoDesc(name.toLowerCase(), "A");
		desc.ID = id.value;
		desc.TITLE = "Renamed";
		assertEquals(1, Servers.admin.InfoUpdate(desc));

		HP_InfoDescHolder all = new HP_InfoDescHolder();
		assertEquals(1, Servers.query.GetInfoDescAllByName(name.toLowerCase(), all));
		assertEquals("Renamed", all.value.TITLE);
		assertEquals(2, all.value.STATUS);

		// every live info type, page by page (ordered by title)
		java.util.List<String> ids = new java.util.ArrayList<String>();
		HP_InfoDescArrHolder page = new HP_InfoDescArrHolder();
		int rows;
		// Stops at the first page whose result is 0 or less, and takes only the first rows entries
		// of each page.
		for (int n = 1; (rows = Servers.query.GetAllInfoDesc(n, 100, page)) > 0; n++) {
			Arrays.stream(page.value).limit(rows).forEach(d -> ids.add(d.ID));
		}
		assertEquals(before + 2, ids.size());
		assertTrue(ids.contains(id.value) && ids.contains(other));

		assertEquals(1, Servers.admin.InfoDelete(id.value));
		// After InfoDelete, the name lookup returns 0 and the count falls back to before + 1.
		assertEquals(0, Servers.query.GetInfoDescByName(name.toLowerCase(), sid, title, email, tab, cfg));
		assertEquals(before + 1, Servers.query.GetAllInfoDescCnt());

		// kept in lower case whatever the server's locale (Turkish has a dotless i)
		String capital = "I" + Servers.unique("nfo");
		Servers.inLocale("tr-TR", () -> Servers.registerInfo(capital, "A"));
		// its item tables are named as the clients spell it
		assertEquals(0, Servers.query.GetInfoListCntByName("i" + capital.substring(1)));

		// a row whose optional columns are empty (null) reads as empty strings
		String bare = Servers.unique("bare");
		try (java.sql.Connection db = Servers.db()) {
			// Deleting first lets a rerun insert the fixed ID ZBARE01 again. Title, e-mail, tab
			// type and configs are left null.
			db.createStatement().executeUpdate("delete from info_type where id = 'ZBARE01'");
			db.createStatement().executeUpdate("insert into info_type (id, status, name) values ('ZBARE01', 2, '" + bare + "')");
		}
		assertEquals(1, Servers.query.GetInfoDescByName(bare, sid, title, email, tab, cfg));
		assertEquals("ZBARE01", sid.value);
		assertEquals("", title.value + email.value + tab.value + cfg.value);
	}

	@Test
	void infoTypeErrors() {
		assertEquals(-1012, Servers.admin.InfoDelete("9999999"));
		HP_InfoDesc desc = Servers.infoDesc("nothing", "A");
		desc.ID = "9999999";
		assertEquals(-1012, Servers.admin.InfoUpdate(desc));
		// -1012 marks a missing ID for both delete and update. -1010 answers a page size of 101,
		// one more than the 100 used elsewhere.
		assertEquals(-1010, Servers.query.GetAllInfoDesc(1, 101, new HP_InfoDescArrHolder()));
	}

	@Test
	void infoHeaders() {
		String name = Servers.unique("head").toLowerCase();
		String id = Servers.registerInfo(name, "B");
		HP_InfoHead head = Servers.blank(new HP_InfoHead());
		head.ID = id;
		head.HEAD_NAME = "Name";
		head.EN_NAME = "name";
		head.HEAD_VAR9 = "Serial";
		head.OPERATOR = "0000001";
		// UPDATED is not set here, yet it reads back as a 14-character time, while OPERATOR is
		// stored as sent.
		assertEquals(1, Servers.admin.InfoHeadUpdate(head));

		HP_InfoHeadHolder found = new HP_InfoHeadHolder();
		assertEquals(1, Servers.query.GetInfoHeadByName(name, found));
		assertEquals(id, found.value.ID);
		assertEquals("Name", found.value.HEAD_NAME);
		assertEquals("Serial", found.value.HEAD_VAR9);
		assertEquals("0000001", found.value.OPERATOR);
		assertEquals(14, found.value.UPDATED.length());

		// An unknown name on lookup gives -1026, while an unknown ID on update gives -1028.
		assertEquals(-1026, Servers.query.GetInfoHeadByName("no" + name, found));
		head.ID = "9999999";
		assertEquals(-1028, Servers.admin.InfoHeadUpdate(head));
	}

	/** every status, page by page; null where none has the id */
	private static HP_InfoStat status(String id) {
		HP_InfoStatArrHolder page = new HP_InfoStatArrHolder();
		int rows;
		// Scans every page, because GetAllInfoStat offers no lookup by ID.
		for (int n = 1; (rows = Servers.query.GetAllInfoStat(n, 100, page)) > 0; n++) {
			for (int i = 0; i < rows; i++) {
				if (page.value[i].ID.equals(id)) {
					return page.value[i];
				}
			}
		}
		return null;
	}

	@Test
	void statuses() throws Exception {
		String info = Servers.unique("stat").toLowerCase();
		Servers.registerInfo(info, "A");
		// ids drawn past 127 (info_status_seq is shared with InfoRegister)
		try (java.sql.Connection db = Servers.db()) {
			// Raises the shared sequence to at least 200, so the next status ID lands above 127.
			db.createStatement().executeUpdate("insert into info_status_seq select greatest(ifnull(max(id), 0) + 1, 200) from info_status_seq");
		}
		int before = Servers.query.GetAllInfoStatCnt();
		StringHolder id = new StringHolder(), other = new StringHolder();
		assertEquals(1, Servers.admin.StatusRegister(new HP_InfoStat("", info, "Open", "FF0000", "0000001", ""), id));
		assertEquals(1, Servers.admin.StatusRegister(new HP_InfoStat("", info, "Closed", "00FF00", "0000001", ""), other));
		assertTrue(Integer.parseInt(id.value) > 127);
		assertEquals(before + 2, Servers.query.GetAllInfoStatCnt());
		assertEquals("Open", status(id.value).NAME);

		assertEquals(1, Servers.admin.StatusUpdate(new HP_InfoStat(id.value, info, "Reopened", "0000FF", "0000002", "")));
		HP_InfoStat updated = status(id.value);
		assertEquals("Reopened", updated.NAME);
		assertEquals("0000FF", updated.COLOR);

		assertEquals(1, Servers.admin.StatusDelete(id.value));
		assertEquals(before + 1, Servers.query.GetAllInfoStatCnt());
		// Deleting or updating a status that is already gone gives -1012, as with missing info
		// types.
		assertEquals(-1012, Servers.admin.StatusDelete(id.value));
		assertEquals(-1012, Servers.admin.StatusUpdate(new HP_InfoStat(id.value, info, "x", "x", "x", "")));
		assertEquals(null, status(id.value));
		assertEquals(-1010, Servers.query.GetAllInfoStat(1, 101, new HP_InfoStatArrHolder()));
	}
}
