import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import HPM_DBManager.HPI_Admin;
import HPM_DBManager.HPI_AdminHelper;
import HPM_DBManager.HPI_Query;
import HPM_DBManager.HPI_QueryHelper;
import HPM_DBManager.HP_InfoDesc;
import HPM_DBManager.HP_ItemInfo;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

/** Test helper: starts the server once through HPS_DBManager and narrows the references it wrote. */
class Servers {
	static HPI_Admin admin;
	static HPI_Query query;
	private static int serial = 0;

	static synchronized void start() throws Exception {
		if (admin == null) {
			HPS_DBManager.start(new String[0]);
			// a client ORB of its own, so that every call crosses IIOP as a remote client's does
			ORB orb = ORB.init(new String[0], null);
			String dir = PLog.settings.getProperty("ior.dir");
			admin = HPI_AdminHelper.narrow(orb.string_to_object(Files.readString(Path.of(dir, "HPI_Admin.ior"))));
			query = HPI_QueryHelper.narrow(orb.string_to_object(Files.readString(Path.of(dir, "HPI_Query.ior"))));
		}
	}

	/** a name no earlier run used */
	static String unique(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis(), 36) + (serial++);
	}

	/** the call's result, made while the JVM (the server's too) runs in the given locale */
	static <T> T inLocale(String languageTag, java.util.function.Supplier<T> call) {
		java.util.Locale locale = java.util.Locale.getDefault();
		try {
			java.util.Locale.setDefault(java.util.Locale.forLanguageTag(languageTag));
			return call.get();
		}
		finally {
			java.util.Locale.setDefault(locale);
		}
	}

	/** plain JDBC to the pool's database, for rows no operation writes */
	static Connection db() throws Exception {
		return DriverManager.getConnection(PLog.settings.getProperty("db.HAPPY.url"),
			PLog.settings.getProperty("db.HAPPY.user"), PLog.settings.getProperty("db.HAPPY.password"));
	}

	static HP_InfoDesc infoDesc(String name, String tabType) {
		return new HP_InfoDesc("", (byte) 2, name, "Title of " + name, "ops@example.com", tabType, "cfg", "0000001", "");
	}

	/** registers an info type and returns its id */
	static String registerInfo(String name, String tabType) {
		StringHolder id = new StringHolder();
		if (admin.InfoRegister(infoDesc(name, tabType), id) != 1) {
			throw new IllegalStateException("InfoRegister " + name);
		}
		return id.value;
	}

	/** registers an item and returns its id */
	static String registerItem(String info, String tabType, HP_ItemInfo item) {
		StringHolder id = new StringHolder();
		int rc = admin.ItemRegister(info, tabType, item, id);
		if (rc != 1) {
			throw new IllegalStateException("ItemRegister " + info + " returned " + rc);
		}
		return id.value;
	}

	/** the struct with every string field empty, as CORBA cannot carry a null string */
	static <T> T blank(T struct) {
		for (java.lang.reflect.Field f : struct.getClass().getFields()) {
			try {
				if (f.getType() == String.class) {
					f.set(struct, "");
				}
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return struct;
	}

	/** an item with every field set, NAME and STATUS given */
	static HP_ItemInfo item(String name, String status) {
		HP_ItemInfo i = blank(new HP_ItemInfo());
		i.NAME = name;
		i.STATUS = status;
		i.OPERATOR = "0000001";
		return i;
	}
}
