/*
 * Drives user operations through the remote references from Servers: registration, lookup, update
 * rules, sessions, password reset, roles and contacts. Each test registers its own users with
 * logins from Servers.unique, and the user counts are measured against a count read first. The
 * password rules rest on the UPDATED field, which carries either a new password or a marker word
 * that changes how PASSWD is read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import HPM_DBManager.HP_SessionInfoHolder;
import HPM_DBManager.HP_UserCont;
import HPM_DBManager.HP_UserContArrHolder;
import HPM_DBManager.HP_UserInfo;
import HPM_DBManager.HP_UserInfoArrHolder;
import HPM_DBManager.HP_UserInfoHolder;
import HPM_DBManager.HP_UserRoleArrHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.StringHolder;

/** Jobs: users, sessions, password reset, roles, contacts. */
class UserTest {
	@BeforeAll
	static void start() throws Exception {
		Servers.start();
	}

	private static HP_UserInfo user(String login) {
		// Servers.blank empties every string field first, since the struct cannot carry null
		// strings.
		HP_UserInfo u = Servers.blank(new HP_UserInfo());
		u.STATUS = 2;
		u.TYPE = 3;
		u.LOGINID = login;
		u.PASSWD = "secret";
		u.FIRSTNAME = "Ada";
		u.LASTNAME = "Lovelace";
		u.EMAIL = login + "@example.com";
		u.OPERATOR = "0000001";
		return u;
	}

	private static String register(HP_UserInfo u) {
		StringHolder id = new StringHolder();
		assertEquals(1, Servers.admin.UserRegister(u, id));
		// User ids come back as seven characters.
		assertEquals(7, id.value.length());
		return id.value;
	}

	@Test
	void users() throws Exception {
		int before = Servers.query.GetAllUserInfoCnt();
		HP_UserInfo u = user(Servers.unique("ada"));
		u.ID = register(u);
		String second = register(user(Servers.unique("bob")));
		assertEquals(before + 2, Servers.query.GetAllUserInfoCnt());

		// the password is stored encoded and handed back decoded
		try (Connection db = Servers.db(); ResultSet rs = db.createStatement().executeQuery("select passwd from users where id = '" + u.ID + "'")) {
			rs.next();
			assertEquals(false, "secret".equals(rs.getString(1)));
		}
		HP_UserInfoHolder found = new HP_UserInfoHolder();
		assertEquals(1, Servers.query.GetUserInfoByID(u.ID, found));
		assertEquals(u.LOGINID, found.value.LOGINID);
		assertEquals("secret", found.value.PASSWD);
		assertEquals(3, found.value.TYPE);
		assertEquals(1, Servers.query.GetUserInfoByEmail(u.EMAIL, found));
		assertEquals(u.ID, found.value.ID);

		HP_UserInfoArrHolder all = new HP_UserInfoArrHolder();
		int rows = Servers.query.GetAllUserInfo(1, 100, all);
		// A page of 100 caps the count however many users exist.
		assertEquals(Math.min(before + 2, 100), rows);

		// a password change needs the old password; the new one rides in UPDATED
		u.PASSWD = "secret";
		u.UPDATED = "changed";
		u.FIRSTNAME = "Augusta";
		assertEquals(1, Servers.admin.UserUpdate(u));
		assertEquals(1, Servers.query.GetUserInfoByID(u.ID, found));
		assertEquals("changed", found.value.PASSWD);
		assertEquals("Augusta", found.value.FIRSTNAME);

		assertEquals(1, Servers.admin.UserDelete(second));
		assertEquals(before + 1, Servers.query.GetAllUserInfoCnt());
		// Deleting the same user again gives -1012.
		assertEquals(-1012, Servers.admin.UserDelete(second));
	}

	@Test
	void userUpdateRules() {
		HP_UserInfo u = user(Servers.unique("cy"));
		u.ID = register(u);
		u.PASSWD = "wrong";
		u.UPDATED = "other";
		// A wrong old password refuses the change with -1023.
		assertEquals(-1023, Servers.admin.UserUpdate(u));

		// without a password change the old one stays
		u.UPDATED = "WITHOUTPASSCHANGE";
		u.LASTNAME = "Young";
		assertEquals(1, Servers.admin.UserUpdate(u));
		// an administrator sets PASSWD without knowing the old one
		u.UPDATED = "ADMINPASSCHANGE";
		u.PASSWD = "reset";
		// With ADMINPASSCHANGE, PASSWD is taken as the new password, with no old one checked.
		assertEquals(1, Servers.admin.UserUpdate(u));
		HP_UserInfoHolder found = new HP_UserInfoHolder();
		assertEquals(1, Servers.query.GetUserInfoByID(u.ID, found));
		assertEquals("Young", found.value.LASTNAME);
		assertEquals("reset", found.value.PASSWD);

		u.ID = "9999999";
		// An unknown user id gives -1009, and a page of 101 rows gives -1010.
		assertEquals(-1009, Servers.admin.UserUpdate(u));
		assertEquals(-1010, Servers.query.GetAllUserInfo(1, 101, new HP_UserInfoArrHolder()));
	}

	@Test
	void sessions() {
		HP_UserInfo u = user(Servers.unique("dee"));
		u.ID = register(u);
		HP_SessionInfoHolder session = new HP_SessionInfoHolder();
		// Session lookup goes by login and returns the id, the plain password and the type.
		assertEquals(1, Servers.query.GetSessionInfoByLoginID(u.LOGINID, session));
		assertEquals(u.ID, session.value.ID);
		assertEquals("secret", session.value.PASSWD);
		assertEquals(3, session.value.TYPE);
		// An unknown login gives -1007.
		assertEquals(-1007, Servers.query.GetSessionInfoByLoginID("nobody-" + u.LOGINID, session));
	}

	@Test
	void passwordReset() {
		HP_UserInfo u = user(Servers.unique("eve"));
		u.ID = register(u);
		assertEquals(1, Servers.admin.ResetUserPassByEmail(u.EMAIL, "fresh"));
		HP_UserInfoHolder found = new HP_UserInfoHolder();
		assertEquals(1, Servers.query.GetUserInfoByID(u.ID, found));
		assertEquals("fresh", found.value.PASSWD);
		// An unknown email gives -1024.
		assertEquals(-1024, Servers.admin.ResetUserPassByEmail("nobody@example.com", "fresh"));
	}

	@Test
	void roles() {
		String userId = register(user(Servers.unique("fay")));
		// Roles name info types by the ids that registerInfo returns, not by their names.
		String orders = Servers.registerInfo(Servers.unique("orders"), "A");
		String stock = Servers.registerInfo(Servers.unique("stock"), "A");
		// The role list joins "<info id>_<role>" entries with "@": here write on orders and read
		// on stock.
		assertEquals(1, Servers.admin.RoleUpdate(userId, orders + "_W@" + stock + "_R"));
		assertEquals(2, Servers.query.GetUserRoleCntByUserID(userId));

		HP_UserRoleArrHolder roles = new HP_UserRoleArrHolder();
		assertEquals(2, Servers.query.GetUserRoleByUserID(userId, 1, 10, roles));
		// The roles come back in the order they were listed.
		assertEquals(orders, roles.value[0].INFOTYPE);
		assertEquals("W", roles.value[0].ROLE);
		assertEquals(stock, roles.value[1].INFOTYPE);
		assertEquals("R", roles.value[1].ROLE);

		// the list replaces the roles held before
		assertEquals(1, Servers.admin.RoleUpdate(userId, stock + "_W"));
		assertEquals(1, Servers.query.GetUserRoleByUserID(userId, 1, 10, roles));
		assertEquals("W", roles.value[0].ROLE);
	}

	@Test
	void contacts() {
		String userId = register(user(Servers.unique("gus")));
		// A contact is keyed by user id and contact id, and EMAILS is its payload.
		assertEquals(1, Servers.admin.ContactRegister(new HP_UserCont(userId, "0000001", "a@example.com")));
		assertEquals(1, Servers.admin.ContactRegister(new HP_UserCont(userId, "0000002", "b@example.com")));
		assertEquals(2, Servers.query.GetUserContactCntByUserID(userId));

		assertEquals(1, Servers.admin.ContactUpdate(new HP_UserCont(userId, "0000002", "c@example.com")));
		HP_UserContArrHolder rows = new HP_UserContArrHolder();
		assertEquals(2, Servers.query.GetUserContactByUserID(userId, 1, 10, rows));
		// The update replaced the email of contact 0000002, the second row.
		assertEquals("c@example.com", rows.value[1].EMAILS);
		// Page 2 of size 1 holds only contact 0000002.
		assertEquals(1, Servers.query.GetUserContactByUserID(userId, 2, 1, rows));
		assertEquals("0000002", rows.value[0].CONTACT);

		assertEquals(1, Servers.admin.ContactDelete(new HP_UserCont(userId, "0000001", "")));
		assertEquals(1, Servers.query.GetUserContactCntByUserID(userId));
		// Once the contact is deleted, both delete and update give -1012.
		assertEquals(-1012, Servers.admin.ContactDelete(new HP_UserCont(userId, "0000001", "")));
		assertEquals(-1012, Servers.admin.ContactUpdate(new HP_UserCont(userId, "0000001", "")));
	}
}
