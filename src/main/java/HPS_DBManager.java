/*
 * Starts the CORBA server. It initialises the ORB with the command-line arguments, activates the
 * root POA's manager, and writes the stringified references of an HPI_AdminImpl and an
 * HPI_QueryImpl servant to HPI_Admin.ior and HPI_Query.ior. These files go under the folder named
 * by ior.dir, which defaults to "ior". main blocks in orb.run(), whereas start returns the ORB
 * without blocking.
 */
import java.io.File;
import java.io.FileWriter;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**********************************************************
* HPS_DBManager
* HPM_DBManager 서버. ORB를 만들고 서번트를 등록한 뒤
* 각 객체참조(IOR)를 설정파일의 ior.dir 폴더에
* 인터페이스 이름의 파일(HPI_Admin.ior, ...)로 내보낸다.
***********************************************************/
public class HPS_DBManager {

	public static void main(String[] args) throws Exception {
		start(args).run();
	}

	public static ORB start(String[] args) throws Exception {
		// the glassfish ORB does not initialise on Java 17 without it
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");

		ORB orb = ORB.init(args, null);
		POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		// Activated before any reference is written, so a client that reads an IOR file can call
		// at once.
		rootPOA.the_POAManager().activate();

		File iorDir = new File(PLog.settings.getProperty("ior.dir", "ior"));
		iorDir.mkdirs();
		publish(orb, rootPOA, new HPI_AdminImpl(), new File(iorDir, "HPI_Admin.ior"));
		publish(orb, rootPOA, new HPI_QueryImpl(), new File(iorDir, "HPI_Query.ior"));

		PLog.log(HPS_DBManager.class.getName(), "HPS_DBManager Started.");
		return orb;
	}

	private static void publish(ORB orb, POA poa, Servant servant, File iorFile) throws Exception {
		try (FileWriter out = new FileWriter(iorFile)) {
			out.write(orb.object_to_string(poa.servant_to_reference(servant)));
		}
		PLog.log(HPS_DBManager.class.getName(), "IOR written to " + iorFile.getAbsolutePath());
	}
}
