import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**********************************************************
* PUtil
* 서버 공용 함수: 현재시각, 일련번호ID, 암호 인코딩, 문자열 분리.
***********************************************************/
public class PUtil {

	/** 현재시각 (yyyyMMddHHmmss) */
	public static String getLocalTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
	}

	/**
	 * 일련번호 테이블(seqTable, auto_increment)에서 다음 번호를 받아
	 * width 자리로 0을 채운 ID를 만든다. table.column에 이미 있는 번호는 건너뛴다.
	 * 호출자의 커넥션(트랜잭션)을 사용한다. 만들 수 없으면 null.
	 */
	public static String GetVarUniqueID(String seqTable, int width, String table, String column, Connection conn) throws Exception {
		int id = GetVarUniqueIDByInt(seqTable, width, table, column, conn);
		String sID = String.format(Locale.ROOT, "%0" + width + "d", id);
		return (sID.length() > width) ? null : sID;
	}

	public static int GetVarUniqueIDByInt(String seqTable, int width, String table, String column, Connection conn) throws Exception {
		while (true) {
			int id;
			try (Statement stmt = conn.createStatement()) {
				stmt.executeUpdate("insert into " + quoteName(seqTable) + " values (null)", Statement.RETURN_GENERATED_KEYS);
				try (ResultSet rs = stmt.getGeneratedKeys()) {
					rs.next();
					id = rs.getInt(1);
				}
			}

			String sql = "select count(*) from " + quoteName(table) + " where " + quoteName(column) + " in (?, ?)";
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setString(1, String.valueOf(id));
				pstmt.setString(2, String.format(Locale.ROOT, "%0" + width + "d", id));
				try (ResultSet rs = pstmt.executeQuery()) {
					rs.next();
					if (rs.getInt(1) == 0) {
						return id;
					}
				}
			}
		}
	}

	/** 테이블/컬럼 이름을 MySQL 식별자로 인용한다 */
	public static String quoteName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/** 저장용 암호 인코딩 */
	public static String encodePass(String pass) {
		return Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8));
	}

	/** 저장된 암호 디코딩 */
	public static String decodePass(String pass) {
		return new String(Base64.getDecoder().decode(pass), StandardCharsets.UTF_8);
	}

	/** delimiter(문자 그대로)로 분리한다. 빈 항목도 자리를 지킨다. */
	public static String[] ExtractItem(String text, String delimiter) {
		List<String> items = new ArrayList<String>();
		if (text != null) {
			int start = 0;
			int pos;
			while ((pos = text.indexOf(delimiter, start)) != -1) {
				items.add(text.substring(start, pos));
				start = pos + delimiter.length();
			}
			items.add(text.substring(start));
		}
		return items.toArray(new String[0]);
	}
}
