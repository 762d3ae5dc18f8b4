/*
 * Runs the commerce operations end to end through the admin and query servants that Servers.start
 * brings up. It works on info types registered once before all tests: customer, address, invitems
 * and invoiceitems with tab type B, and invtrans, invtransitems and invoice with tab type A. get
 * asks for tab type A only when the name starts with invtrans, so invoice, which is also of type
 * A, is read directly with GetItemByItemID.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;

import HPM_DBManager.HP_ItemInfo;
import HPM_DBManager.HP_ItemInfoArrHolder;
import HPM_DBManager.HP_ItemInfoHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.StringHolder;

/** Jobs: customers, inventory, invoices (the info types that these operations name: tables made anew here). */
class CommerceTest {
	@BeforeAll
	static void start() throws Exception {
		Servers.start();
		for (String name : new String[] { "customer", "address", "invitems", "invoiceitems" }) {
			Servers.registerInfo(name, "B");
		}
		for (String name : new String[] { "invtrans", "invtransitems", "invoice" }) {
			Servers.registerInfo(name, "A");
		}
	}

	private static HP_ItemInfo get(String info, String id) {
		HP_ItemInfoHolder found = new HP_ItemInfoHolder();
		// Expects exactly one match. The tab type chosen here must agree with the one start
		// registered.
		assertEquals(1, Servers.query.GetItemByItemID(info, info.startsWith("invtrans") ? "A" : "B", id, found));
		return found.value;
	}

	/** an inventory item: serial in PARAM2, stock in INTEGER0, unit price in FLOAT0, taxable in VAR2 */
	private static String inventoryItem(String serial, String stock) {
		HP_ItemInfo item = Servers.item("Bolt " + serial, "2");
		item.PARAM2 = serial;
		item.INTEGER0 = stock;
		item.FLOAT0 = "10.00";
		item.VAR2 = "Y";
		return Servers.registerItem("invitems", "B", item);
	}

	@Test
	void customers() {
		HP_ItemInfo cust = Servers.item("Acme", "2");
		cust.VAR5 = "net 30";
		// the address rides in UPDATED: street|city|state|zip|country
		cust.UPDATED = "1 Main St|Springfield|IL|62701|US";
		StringHolder id = new StringHolder();
		// With tab type B, CustRegister returns 1, puts the new ID in id, and also makes an
		// address row from UPDATED.
		assertEquals(1, Servers.admin.CustRegister("customer", "B", cust, id));

		HP_ItemInfo found = get("customer", id.value);
		assertEquals("Acme", found.NAME);
		assertEquals("net 30", found.VAR5);
		// billing and shipping point at the address made from UPDATED
		assertEquals(found.VAR0, found.VAR1);
		// The address links back through PARAM1 and splits UPDATED: street to VAR8, city to VAR9,
		// zip to TEXT1 and country to INTEGER0; the state is not checked.
		HP_ItemInfo address = get("address", found.VAR0);
		assertEquals(id.value, address.PARAM1);
		assertEquals("1 Main St", address.VAR8);
		assertEquals("Springfield", address.VAR9);
		assertEquals("62701", address.TEXT1);
		assertEquals("US", address.INTEGER0);

		// plain tab type and no address: only the base columns, no address row
		int addresses = Servers.query.GetInfoListCntByName("address");
		cust = Servers.item("Plain", "2");
		cust.VAR5 = "dropped";
		assertEquals(1, Servers.admin.CustRegister("customer", "A", cust, id));
		// Under tab type A, the VAR5 that was sent is not kept and reads back as an empty string.
		assertEquals("", get("customer", id.value).VAR5);
		assertEquals(addresses, Servers.query.GetInfoListCntByName("address"));
	}

	@Test
	void inventory() {
		String serial = Servers.unique("SN");
		String itemId = inventoryItem(serial, "10");
		assertEquals(1, Servers.query.GetInvItemCntByMFGSer("invitems", serial));

		String trans = Servers.registerItem("invtrans", "A", Servers.item("receipt", "2"));
		// Both lines share this name key, one per serial, and InvTransItemCommit later picks lines
		// by it.
		String key = Servers.unique("T");
		HP_ItemInfo line = Servers.item(key, "2");
		line.PARAM1 = serial;
		line.PARAM2 = "5";
		String lineId = Servers.registerItem("invtransitems", "A", line);
		String serial2 = Servers.unique("SN");
		String itemId2 = inventoryItem(serial2, "0");
		line.PARAM1 = serial2;
		line.PARAM2 = "2";
		Servers.registerItem("invtransitems", "A", line);

		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		assertEquals(2, Servers.query.GetInvItemListByNameKeyCol("invtransitems", "A", key, "name", 1, 10, rows));
		assertEquals(lineId, rows.value[0].ID);
		// description|unit|unit price|taxable|nick of the inventory item
		assertEquals("Bolt " + serial + "||10.00|Y|", rows.value[0].EMAILTO);

		// RECEIVING adds each line's PARAM2 quantity to stock: 10 + 5 = 15 and 0 + 2 = 2. The
		// item's VAR9 records RECEIVING|<trans>, and both the line and the transaction move to
		// status 4.
		assertEquals(1, Servers.admin.InvTransItemCommit("invtransitems", "A", "RECEIVING", key, trans, "0000003"));
		assertEquals("15", get("invitems", itemId).INTEGER0);
		assertEquals("2", get("invitems", itemId2).INTEGER0);
		assertEquals("RECEIVING|" + trans, get("invitems", itemId).VAR9);
		assertEquals("4", get("invtransitems", lineId).STATUS);
		assertEquals("4", get("invtrans", trans).STATUS);
		// a committed line is not counted twice
		assertEquals(1, Servers.admin.InvTransItemCommit("invtransitems", "A", "RECEIVING", key, trans, "0000003"));
		assertEquals("15", get("invitems", itemId).INTEGER0);

		String shipKey = Servers.unique("S");
		line = Servers.item(shipKey, "2");
		line.PARAM1 = serial;
		line.PARAM2 = "7";
		Servers.registerItem("invtransitems", "A", line);
		// SHIPPING subtracts instead: 15 - 7 = 8.
		assertEquals(1, Servers.admin.InvTransItemCommit("invtransitems", "A", "SHIPPING", shipKey, trans, "0000003"));
		assertEquals("8", get("invitems", itemId).INTEGER0);
		// A page size of 101 is refused with -1010, as in the other paged calls.
		assertEquals(-1010, Servers.query.GetInvItemListByNameKeyCol("invtransitems", "A", key, "name", 1, 101, rows));
	}

	@Test
	void inventoryKeyWithApostrophe() {
		// The apostrophe must break neither the count by serial nor the list by param2.
		String serial = "O'" + Servers.unique("SN");
		inventoryItem(serial, "1");
		assertEquals(1, Servers.query.GetInvItemCntByMFGSer("invitems", serial));
		HP_ItemInfoArrHolder rows = new HP_ItemInfoArrHolder();
		assertEquals(1, Servers.query.GetInvItemListByNameKeyCol("invitems", "B", serial, "param2", 1, 10, rows));
		assertEquals(serial, rows.value[0].PARAM2);
	}

	@Test
	void invoices() throws Exception {
		String serial = Servers.unique("SN");
		String itemId = inventoryItem(serial, "20");
		String invoice = Servers.registerItem("invoice", "A", Servers.item("INV-1", "2"));
		String key = Servers.unique("I");
		HP_ItemInfo line = Servers.item(key, "2");
		line.PARAM1 = serial;
		line.VAR4 = "3";
		String lineId = Servers.registerItem("invoiceitems", "B", line);
		// a line for no inventory item ("0000000") carries its own description, price and taxable flag
		HP_ItemInfo labor = Servers.item(key, "2");
		labor.PARAM1 = "0000000";
		labor.PARAM2 = "Labor";
		labor.VAR0 = "50";
		labor.VAR4 = "2";
		labor.VAR6 = "N";
		String laborId = Servers.registerItem("invoiceitems", "B", labor);

		// 100% of the unit price less 10%, 8% tax on taxable items, on a server whose locale writes decimal commas
		assertEquals(1, (int) Servers.inLocale("de-DE", () -> Servers.admin.InvoiceRateUpdate("invoiceitems", "B", key, "100", "10", "8", "0000004")));
		HP_ItemInfo priced = get("invoiceitems", lineId);
		assertEquals("Bolt " + serial, priced.PARAM2);
		assertEquals("10.00", priced.VAR0);
		assertEquals("9.00", priced.VAR3);
		assertEquals("27.00", priced.VAR5);
		assertEquals("2.16", priced.VAR8);
		assertEquals("3", priced.STATUS);
		priced = get("invoiceitems", laborId);
		assertEquals("Labor", priced.PARAM2);
		assertEquals("45.00", priced.VAR3);
		assertEquals("90.00", priced.VAR5);
		assertEquals("0.00", priced.VAR8);

		// The commit subtracts the invoiced quantity, 20 - 3 = 17, while the labor line touches no
		// stock. Both lines and the invoice move to status 4.
		assertEquals(1, Servers.admin.InvoiceItemCommit("invoiceitems", "B", key, invoice, "0000004"));
		assertEquals("17", get("invitems", itemId).INTEGER0);
		assertEquals("INVOICE|" + invoice, get("invitems", itemId).VAR9);
		assertEquals("4", get("invoiceitems", lineId).STATUS);
		assertEquals("4", get("invoiceitems", laborId).STATUS);
		HP_ItemInfoHolder inv = new HP_ItemInfoHolder();
		assertEquals(1, Servers.query.GetItemByItemID("invoice", "A", invoice, inv));
		assertEquals("4", inv.value.STATUS);

		// lines kept under an info name that a table name holds only when quoted
		String spaced = Servers.unique("invoice items ").toLowerCase();
		Servers.registerInfo(spaced, "B");
		// Written straight to the table with status 3, the status InvoiceRateUpdate leaves on
		// priced lines, and quantity 2 in VAR4.
		try (Connection db = Servers.db(); PreparedStatement ps = db.prepareStatement("insert into `" + spaced + "_mast` (id, status, name, param1, var4) values ('0000001', '3', ?, ?, '2')")) {
			ps.setString(1, key);
			ps.setString(2, serial);
			ps.executeUpdate();
		}
		assertEquals(1, Servers.admin.InvoiceItemCommit(spaced, "B", key, invoice, "0000004"));
		// 17 - 2 = 15 shows that the commit found the line in the table whose name contains
		// spaces.
		assertEquals("15", get("invitems", itemId).INTEGER0);
	}
}
