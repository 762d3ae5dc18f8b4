/*
 * Loads DBManager.properties from the classpath once, in the static initialiser, into the shared
 * settings that DBConnectionPool and HPS_DBManager read. It sets the three logging flags from that
 * file; a flag is false when its key is absent or holds anything other than true. The log methods
 * are synchronized, so lines from concurrent threads do not interleave, and the Throwable form
 * adds the stack trace.
 */
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**********************************************************
* PLog
* 서버 로그. 설정파일(DBManager.properties)의 플래그에 따라
* 시각, 클래스명과 함께 표준출력에 기록한다.
***********************************************************/
public class PLog {
	public static final Properties settings = new Properties();

	public static boolean debugEnable = false;
	public static boolean systemEnable = false;
	public static boolean implLogEnable = false;

	static {
		try (InputStream in = PLog.class.getResourceAsStream("/DBManager.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		debugEnable = Boolean.parseBoolean(settings.getProperty("log.debugEnable", "false"));
		systemEnable = Boolean.parseBoolean(settings.getProperty("log.systemEnable", "false"));
		implLogEnable = Boolean.parseBoolean(settings.getProperty("log.implLogEnable", "false"));
	}

	public static synchronized void log(String className, String message) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
			+ " [" + className + "] " + message);
	}

	public static synchronized void log(Throwable t, String className, String message) {
		log(className, message + ", " + t);
		t.printStackTrace(System.out);
	}
}
