package stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-ins for the print services the app reaches besides the ERP server, each
 * storing what it was sent in the stand-in's database:
 * <ul>
 * <li>the cloud-print web service (Jolimark MCP v3, {@code mcp/v3/sys/...}; the app goes to
 * {@code http://<pref cloudprintserver>/mcp/v3/sys/} when that setting is stored): bind checks,
 * bind/unbind, printer info and status from table 云打印设备, print jobs into 云打印任务;</li>
 * <li>the platform server's {@code ReportDocking/PrintCheck}, the LAN print component's
 * {@code test.api?call=1} and the remote-print URL {@code print?...} (R.string.print_format,
 * host:port from the app's setting printerAddress), logged in 打印服务请求.</li>
 * </ul>
 */
final class PrintApi {
    private PrintApi() {}

    /** ReportDocking/PrintCheck: the platform server answers it is there. */
    static Object printCheck(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        log(server, "PrintCheck", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", 1);
        answer.put("Result", "");
        return answer;
    }

    /** test.api?call=1 of the LAN print component: answers {"Call":1}. */
    static Object componentTest(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        log(server, "test.api", "call=" + query.get("call"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Call", Integer.parseInt(query.getOrDefault("call", "0").trim()));
        return answer;
    }

    /**
     * The remote-print URL: takes a print number (billno) the server handed out by Call 9996;
     * answers "isSuccess:1" for a known number, else "isSuccess:0".
     */
    static Object remotePrint(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String billNo = query.getOrDefault("billno", "");
        boolean known;
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement("SELECT 1 FROM 远程打印任务 WHERE 打印单号 = ?")) {
                ps.setString(1, billNo);
                try (ResultSet rs = ps.executeQuery()) {
                    known = rs.next();
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet())
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        if (known) log(server, "print", text.toString());
        return ("isSuccess:" + (known ? 1 : 0)).getBytes(StandardCharsets.UTF_8);
    }

    /** The cloud-print service, mcp/v3/sys/&lt;name&gt;; form fields (POST) or query (GET). */
    static Object cloud(ErpServer server, String path, Map<String, String> query, byte[] body) throws SQLException {
        Map<String, String> form = new LinkedHashMap<>(query);
        form.putAll(form(body));
        String name = path.substring(path.lastIndexOf('/') + 1);
        synchronized (server) {
            String token = one(server, "SELECT 令牌 FROM 云打印令牌 ORDER BY 令牌ID DESC LIMIT 1");
            if (token == null || !token.equals(form.get("access_token")))
                return cloudAnswer(10003, "access_token 无效", null);
            if (name.equals("printrichhtmlcode")) {
                int printed = 0;
                for (String device : form.getOrDefault("device_ids", "").split(",")) {
                    if (!"1".equals(one(server, "SELECT 已绑定 FROM 云打印设备 WHERE 设备ID = ?", device))) continue;
                    try (PreparedStatement ps = server.db().prepareStatement(
                            "INSERT INTO 云打印任务 (设备ID, 份数, 订单号, 内容) VALUES (?, ?, ?, ?)")) {
                        ps.setString(1, device);
                        ps.setInt(2, Integer.parseInt(form.getOrDefault("copies", "1").trim()));
                        ps.setString(3, form.getOrDefault("cus_orderid", ""));
                        ps.setString(4, form.getOrDefault("bill_content", ""));
                        ps.executeUpdate();
                    }
                    printed++;
                }
                return printed > 0 ? cloudAnswer(0, "打印任务已提交", null) : cloudAnswer(10207, "设备未绑定", null);
            }
            String[] code = form.getOrDefault(name.equals("bindprinter") ? "device_codes" : "device_id", "").split("#");
            String device = code[0];
            String check = one(server, "SELECT 校验码 FROM 云打印设备 WHERE 设备ID = ?", device);
            if (check == null) return cloudAnswer(10201, "设备编号不存在", null);
            String bound = one(server, "SELECT 已绑定 FROM 云打印设备 WHERE 设备ID = ?", device);
            switch (name) {
                case "checkprinterenablebind":
                    if (code.length > 1 && !code[1].equals(check)) return cloudAnswer(10202, "设备校验码错误", null);
                    return "1".equals(bound) ? cloudAnswer(10205, "设备已绑定", null) : cloudAnswer(0, "", null);
                case "bindprinter":
                    update(server, "UPDATE 云打印设备 SET 已绑定 = 1 WHERE 设备ID = ?", device);
                    return cloudAnswer(0, "", info(server, device));
                case "unbindprinter":
                    update(server, "UPDATE 云打印设备 SET 已绑定 = 0 WHERE 设备ID = ?", device);
                    return cloudAnswer(0, "", null);
                case "queryprinterinfo":
                    return cloudAnswer(0, "", info(server, device));
                case "queryprinterstatus":
                    Map<String, Object> status = new LinkedHashMap<>();
                    status.put("device_id", device);
                    status.put("status_code", Integer.parseInt(one(server, "SELECT 状态码 FROM 云打印设备 WHERE 设备ID = ?", device)));
                    status.put("status_msg", one(server, "SELECT 状态 FROM 云打印设备 WHERE 设备ID = ?", device));
                    return cloudAnswer(0, "", status);
                default:
                    return cloudAnswer(10001, "没有这个接口：" + name, null);
            }
        }
    }

    private static Map<String, Object> info(ErpServer server, String device) throws SQLException {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("device_id", device);
        info.put("devicetype_id", Integer.parseInt(one(server, "SELECT 型号ID FROM 云打印设备 WHERE 设备ID = ?", device)));
        info.put("devicetype_name", one(server, "SELECT 型号 FROM 云打印设备 WHERE 设备ID = ?", device));
        return info;
    }

    private static Map<String, Object> cloudAnswer(int code, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("return_code", code);
        answer.put("return_msg", message);
        answer.put("return_data", data);
        return answer;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isBlank()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(name.toLowerCase(Locale.ROOT), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String one(ErpServer server, String sql, String... args) throws SQLException {
        try (PreparedStatement ps = server.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void update(ErpServer server, String sql, String arg) throws SQLException {
        try (PreparedStatement ps = server.db().prepareStatement(sql)) {
            ps.setString(1, arg);
            ps.executeUpdate();
        }
    }

    private static void log(ErpServer server, String service, String content) throws SQLException {
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement("INSERT INTO 打印服务请求 (服务, 内容) VALUES (?, ?)")) {
                ps.setString(1, service);
                ps.setString(2, content);
                ps.executeUpdate();
            }
        }
    }
}
