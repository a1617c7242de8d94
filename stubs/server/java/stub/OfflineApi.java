package stub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Endpoints of the "offline" area of the ERP server stand-in (not the product's server):
 * GetAppSoft.api, the app's install package for an update (AppUtils.showUpdateDialog →
 * DownloadDialog), read from the table 应用安装包 (newest row); FeedBack.asmx, the feedback web
 * service (SOAPAction AddFeedBack) the app reaches through its pref feedbackserver: the posted
 * text is kept in 意见反馈 and the answer is a gzip'd SOAP envelope whose result is true.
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

    /** FeedBack.asmx (Feedback.java): stores the posted text, answers AddFeedBackResult true, gzip'd. */
    static Object feedback(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String text = new String(body, java.nio.charset.StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return ErpServer.error("反馈内容为空");
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement("INSERT INTO 意见反馈 (内容, 时间) VALUES (?, strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime'))")) {
                ps.setString(1, text);
                ps.executeUpdate();
            }
        }
        String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><AddFeedBackResponse xmlns=\"http://tempuri.org/\"><AddFeedBackResult>true</AddFeedBackResult>"
                + "</AddFeedBackResponse></soap:Body></soap:Envelope>";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out)) {
            gz.write(soap.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
