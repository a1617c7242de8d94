package stub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Endpoints of the "offline" area of the ERP server stand-in (not the product's server):
 * GetAppSoft.api, the app's install package for an update (AppUtils.showUpdateDialog →
 * DownloadDialog), read from the table 应用安装包 (newest row).
 */
final class OfflineApi {
    private OfflineApi() {
    }

    /** GetAppSoft.api: the newest install package as raw bytes (the app reads Content-Length for its progress). */
    static Object appSoft(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement("SELECT 文件 FROM 应用安装包 ORDER BY 包ID DESC LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return ErpServer.error("服务器上没有应用安装包");
                return rs.getBytes(1);
            }
        }
    }
}
