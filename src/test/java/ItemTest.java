/*
 * Drives the item operations of a running server through the admin and query references that
 * Servers sets up. Each test works in an info type of its own, named through Servers.unique, so
 * its rows stay apart from those of other tests and runs. Items are registered, read, counted,
 * updated and deleted. They are then listed in pages, sorted and filtered by keyword, traced
 * through the history that updates keep, and found by the multi-column search. Results come back
 * as codes: a row count or 1 on success, 0 when nothing matches, and negative codes such as -1010
 * for a page of more than 100 rows or -1012 for an item that is not there.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;
import HPM_DBManager.HP_ItemInfoHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.StringHolder;

/** Jobs: items, item lists, item history, search. */
class ItemTest {
	/**
	 * Servers.start is synchronized and starts the server only while admin is still null, so each
	 * test class can call it and the first caller does the work.
	 */
	@BeforeAll
	static void start() throws Exception {
		Servers.start();
	}

	@Test
	void items() {
		String info = Servers.unique("item").toLowerCase();
		Servers.registerInfo(info, "A");
		// Servers.item leaves every other string field empty, with status "2" and operator
		// "0000001".
		HP_ItemInfo item = Servers.item("Widget", "2");
		item.PARAM1 = "v1.0";
		item.PARAM2 = "cfg-a";
		item.VAR0 = "only in B";
		// ids and times in ASCII digits on a server whose locale writes others
		String id = Servers.inLocale("ar-EG", () -> Servers.registerItem(info, "A", item));
		// Ids are seven zero-padded digits, counted from 0000001 within each info type.
		assertEquals("0000001", id);
		String other = Servers.registerItem(info, "A", Servers.item("Gadget", "2"));
		assertEquals("0000002", other);

		HP_ItemInfoHolder found = new HP_ItemInfoHolder();
		// The holder is filled and 1 returned when the id exists under this tab type.
		assertEquals(1, Servers.query.GetItemByItemID(info, "A", id, found));
		assertEquals("Widget", found.value.NAME);
		assertEquals("v1.0", found.value.PARAM1);
		assertTrue(found.value.UPDATED.matches("[0-9]{14}"));
		// VAR0 was set but tab type A does not keep it, so it reads back empty.
		assertEquals("", found.value.VAR0);

		assertEquals(1, Servers.query.GetItemCntByItemID(info, id));
		assertEquals(1, Servers.query.GetItemCntByColData(info, "NAME", "Widget", ""));
		// The last argument leaves one id out of the count: with the item's own id excluded no
		// other "Widget" remains, so 0.
		assertEquals(0, Servers.query.GetItemCntByColData(info, "NAME", "Widget", id));

		StringHolder byConfig = new StringHolder(), byVersion = new StringHolder();
		// PARAM2 is matched as the config and PARAM1 as the version, given the values set above.
		assertEquals(1, Servers.query.GetItemIDByConfig(info, "cfg-a", byConfig));
		assertEquals(id, byConfig.value);
		assertEquals(1, Servers.query.GetItemIDByVersion(info, "v1.0", byVersion));
		assertEquals(id, byVersion.value);
		// An unknown version gives 0, not an error code.
		assertEquals(0, Servers.query.GetItemIDByVersion(info, "v9.9", byVersion));

		// ItemUpdate finds the row by the ID carried in the struct.
		item.ID = id;
		item.NAME = "Widget II";
		assertEquals(1, Servers.admin.ItemUpdate(info, "A", item));
		assertEquals(1, Servers.query.GetItemByItemID(info, "A", id, found));
		assertEquals("Widget II", found.value.NAME);

		assertEquals(1, Servers.admin.ItemDelete(info, id, "0000009"));
		assertEquals(0, Servers.query.GetItemCntByItemID(info, id));
		assertEquals(0, Servers.query.GetItemByItemID(info, "A", id, found));
		// A second delete of the same id gives -1012, as does an update of an id never registered.
		assertEquals(-1012, Servers.admin.ItemDelete(info, id, "0000009"));
		item.ID = "0000099";
		assertEquals(-1012, Servers.admin.ItemUpdate(info, "A", item));
	}

	@Test
	void tabTypeBKeepsExtendedColumns() {
		String info = Servers.unique("itemb").toLowerCase();
		Servers.registerInfo(info, "B");
		HP_ItemInfo item = Servers.item("Wide", "2");
		item.VAR0 = "v0";
		item.TEXT1 = "long text";
		item.FLOAT1 = "1.5";
		// Tab type B is given at registration and again on each read.
		String id = Servers.registerItem(info, "B", item);

		HP_ItemInfoHolder found = new HP_ItemInfoHolder();
		assertEquals(1, Servers.query.GetItemByItemID(info, "B", id, found));
		assertEquals("v0", found.value.VAR0);
		assertEquals("long text", found.value.TEXT1);
		assertEquals("1.5", found.value.FLOAT1);
		// read as plain, the extended columns stay empty
		assertEquals(1, Servers.query.GetItemByItemID(info, "A", id, found));
		assertEquals("", found.value.VAR0);
	}

	@Test
	void itemLists() {
		String info = Servers.unique("list").toLowerCase();
		Servers.registerInfo(info, "A");
		for (String name : new String[] { "pear", "apple", "quince" }) {
			Servers.registerItem(info, "A", Servers.item(name, "2"));
		}
		// All three items of the info are counted.
		assertEquals(3, Servers.query.GetInfoListCntByName(info));

		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		// Sorted by the name column ascending: apple, pear, quince.
		assertEquals(3, Servers.query.GetItemListByInfoName(info, "A", "name", 1, 10, rows));
		assertEquals("apple", rows.value[0].NAME);
		assertEquals("quince", rows.value[2].NAME);

		// newest first, two to a page: the second page holds the oldest
		assertEquals(2, Servers.query.GetInfoListByName(info, "A", 1, 2, rows));
		// Page 1 of size 2 holds ids 0000003 and 0000002, leaving 0000001 alone on page 2.
		assertEquals("0000003", rows.value[0].ID);
		assertEquals(1, Servers.query.GetInfoListByName(info, "A", 2, 2, rows));
		assertEquals("0000001", rows.value[0].ID);

		// The sort string may carry a direction, so quince comes first.
		assertEquals(3, Servers.query.GetInfoListByNameColumn(info, "A", "name desc", 1, 10, rows));
		assertEquals("quince", rows.value[0].NAME);

		// The keyword matches anywhere in the name: "p" is in apple and pear but not quince, and
		// rows follow the name sort.
		assertEquals(2, Servers.query.GetInfoListByNameKey(info, "A", "name", "p", 1, 10, rows));
		assertEquals("apple", rows.value[0].NAME);
		assertEquals("pear", rows.value[1].NAME);
		// a quote in the keyword is searched as it stands
		Servers.registerItem(info, "A", Servers.item("o'hara", "2"));
		assertEquals(1, Servers.query.GetInfoListByNameKey(info, "A", "name", "o'h", 1, 10, rows));
		assertEquals("o'hara", rows.value[0].NAME);

		// Each list call refuses a page size of 101 with -1010.
		assertEquals(-1010, Servers.query.GetInfoListByName(info, "A", 1, 101, rows));
		assertEquals(-1010, Servers.query.GetItemListByInfoName(info, "A", "name", 1, 101, rows));
		assertEquals(-1010, Servers.query.GetInfoListByNameKey(info, "A", "name", "p", 1, 101, rows));
	}

	@Test
	void keywordSearchOnUpdatedColumnSharedWithUsers() {
		String info = Servers.unique("keyupd").toLowerCase();
		Servers.registerInfo(info, "A");
		Servers.registerItem(info, "A", Servers.item("dated", "2"));
		// The current year, written by the test JVM's own clock, which the fresh item's UPDATED
		// value is expected to contain.
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());

		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		assertEquals(1, Servers.query.GetInfoListByNameKey(info, "A", "updated", year, 1, 10, rows));
		assertEquals("dated", rows.value[0].NAME);
	}

	@Test
	void itemHistory() {
		String info = Servers.unique("hist").toLowerCase();
		Servers.registerInfo(info, "A");
		HP_ItemInfo item = Servers.item("first", "2");
		item.ID = Servers.registerItem(info, "A", item);
		item.NAME = "second";
		assertEquals(1, Servers.admin.ItemUpdate(info, "A", item));

		// One update leaves two rows for the id: the current one and the one saved before it.
		assertEquals(2, Servers.query.GetDetailItemCntByItemID(info, item.ID));
		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		assertEquals(2, Servers.query.GetDetailItemByItemID(info, "A", item.ID, 1, 10, rows));
		// the current row and the one saved before the update (same second: either order)
		assertEquals("first,second", rows.value[0].NAME.compareTo(rows.value[1].NAME) < 0
			? rows.value[0].NAME + "," + rows.value[1].NAME : rows.value[1].NAME + "," + rows.value[0].NAME);
		// Page 2 of size 1 holds just the second of those two rows.
		assertEquals(1, Servers.query.GetDetailItemByItemID(info, "A", item.ID, 2, 1, rows));
	}

	@Test
	void search() throws Exception {
		String info = Servers.unique("srch").toLowerCase();
		Servers.registerInfo(info, "A");
		HP_ItemInfo item = Servers.item("red apple", "2");
		item.CONTENTS = "crisp";
		item.ID = Servers.registerItem(info, "A", item);
		Servers.registerItem(info, "A", Servers.item("green pear", "2"));
		item.NAME = "ripe apple";
		assertEquals(1, Servers.admin.ItemUpdate(info, "A", item));

		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		// the old name is found through the history, once
		assertEquals(1, Servers.query.GetSearchListByNameKey(info, "A", "NAME,CONTENTS", "ALL", "red", 1, 10, rows));
		// The row handed back is the current one, not the history row the keyword matched.
		assertEquals("ripe apple", rows.value[0].NAME);
		assertEquals(1, Servers.query.GetSearchListCntByNameKey(info, "A", "NAME,CONTENTS", "ALL", "red"));
		// Both "ripe apple" and "green pear" hold an "e" in NAME, giving 2; the older name of the
		// first item adds no third row.
		assertEquals(2, Servers.query.GetSearchListCntByNameKey(info, "A", "NAME,CONTENTS", "NAME", "e"));
		// a column outside the search list is not searched
		assertEquals(0, Servers.query.GetSearchListCntByNameKey(info, "A", "NAME", "ALL", "crisp"));
		// Naming one column instead of ALL searches only that column.
		assertEquals(1, Servers.query.GetSearchListByNameKey(info, "A", "NAME,CONTENTS", "CONTENTS", "crisp", 1, 10, rows));
		assertEquals(-1010, Servers.query.GetSearchListByNameKey(info, "A", "NAME", "ALL", "e", 1, 101, rows));

		// an info name that a table name holds only when quoted
		String spaced = Servers.unique("srch ").toLowerCase();
		Servers.registerInfo(spaced, "A");
		try (Connection db = Servers.db()) {
			// The row goes straight into the backtick-quoted master table, whose name is the info
			// name plus "_mast".
			db.createStatement().executeUpdate("insert into `" + spaced + "_mast` (id, status, name) values ('0000001', '2', 'red fox')");
		}
		// The search must reach a table whose name holds a space.
		assertEquals(1, Servers.query.GetSearchListCntByNameKey(spaced, "A", "NAME", "ALL", "fox"));
	}
}
