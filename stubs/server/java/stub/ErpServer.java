package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.sqlite.Function;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's ERP server (the "tel server" behind {@code neturladd}), written from
 * the app's callers (app/api/NetApis.kt, HttpConnectCapture.kt, FormRequestBody.kt, Login.java,
 * NewMainActivity.java, ConfigLoader.java …) and /work/shared/ref/server.md. It is not the
 * product's server.
 *
 * <p>Plain HTTP on 127.0.0.1 (com.sun.net.httpserver); data in a fresh in-memory SQLite database
 * per start, made from stub/schema.sql and stub/seed.sql (then each part's schema-<part>.sql and seed-<part>.sql, parts listed in stub/parts.txt). {@code POST /PostData.api?UID=<uid>/<book>&Call=N}
 * runs the SQL of Call N from stub/calls.sql with the body's values bound by position; the book
 * part of UID must name an account set (帐套标识). Also served: Test.api, ZTlist.api, and the
 * app's licence check, Info.api and GETKEYBYTEL.API, which this stand-in always refuses.
 *
 * <p>Run: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.ErpServer -Dexec.arguments=8090}
 */
public final class ErpServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Connection db;
    private final Map<String, List<String>> calls;
    private final HttpServer http;
    private final ExecutorService workers;
    /** The account set of the request being run; SQL reads it as book(). Guarded by {@code this}. */
    private String book;

    private ErpServer(int port) throws IOException, SQLException {
        new org.sqlite.JDBC(); // loading it registers the driver of this class loader (each Robolectric sandbox has its own)
        db = DriverManager.getConnection("jdbc:sqlite:file:erp-stub-" + UUID.randomUUID() + "?mode=memory&cache=shared");
        try {
            Function.create(db, "book", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    result(book);
                }
            });
            try (Statement st = db.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON");
                for (String kind : new String[]{"schema", "seed"})
                    for (String part : parts())
                        for (String sql : SqlText.statements(resource(kind + part + ".sql", part.isEmpty())))
                            st.execute(sql);
            }
            calls = new java.util.LinkedHashMap<>();
            for (String part : parts())
                for (Map.Entry<String, List<String>> call : SqlText.sections(resource("calls" + part + ".sql", part.isEmpty())).entrySet())
                    if (calls.put(call.getKey(), call.getValue()) != null)
                        throw new IllegalStateException("calls" + part + ".sql: Call " + call.getKey() + " twice");
            for (Map.Entry<String, List<String>> call : calls.entrySet())
                for (String sql : call.getValue())
                    try (PreparedStatement ps = db.prepareStatement(sql)) {
                        // only compiled, so a typo in calls.sql fails at start
                    } catch (SQLException e) {
                        throw new SQLException("calls.sql, Call " + call.getKey() + ": " + e.getMessage(), e);
                    }
            workers = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "erp-stub");
                t.setDaemon(true);
                return t;
            });
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", this::handle);
            http.setExecutor(workers);
            http.start();
        } catch (IOException | SQLException | RuntimeException e) {
            db.close();
            throw e;
        }
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with a fresh database. */
    public static ErpServer start(int port) {
        try {
            return new ErpServer(port);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("ERP server stand-in did not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the form the app stores as neturladd. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The database behind the answers; tests add their own rows through it. */
    public Connection db() {
        return db;
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
        synchronized (this) {
            try {
                db.close();
            } catch (SQLException ignored) {
                // closing an in-memory database: nothing left to keep
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ErpServer server = start(args.length > 0 ? Integer.parseInt(args[0].trim()) : 8090);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("ERP server stand-in on http://" + server.address() + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            switch (path) {
                case "bill2.api":
                    answer = bill2(query, raw);
                    break;
                case "postdata.api":
                    answer = postData(query, body);
                    break;
                case "test.api":
                    answer = query.containsKey("call") ? PrintApi.componentTest(this, query, raw) : run("Test", List.of());
                    break;
                case "reportdocking/printcheck": answer = PrintApi.printCheck(this, query, raw); break;
                case "print": answer = PrintApi.remotePrint(this, query, raw); break;
                case "mcp/v3/sys/checkprinterenablebind": case "mcp/v3/sys/bindprinter": case "mcp/v3/sys/unbindprinter": case "mcp/v3/sys/queryprinterstatus": case "mcp/v3/sys/queryprinterinfo": case "mcp/v3/sys/printrichhtmlcode": answer = PrintApi.cloud(this, path, query, raw); break;
                case "ztlist.api":
                    answer = run("ZTlist", List.of());
                    break;
                case "info.api":
                    answer = licenceInfo();
                    break;
                case "getkeybytel.api":
                    answer = licenceKey();
                    break;
                case "addbsimage2.api": answer = GoodsApi.addGoodsImage(this, query, raw); break;
                case "imge.api": answer = GoodsApi.goodsImage(this, query, raw); break;
                case "addbsimagebill.api": answer = GoodsApi.addBillImage(this, query, raw); break;
                case "bsimagebill.api": answer = GoodsApi.billImage(this, query, raw); break;
                case "addmobphotos.api": answer = GoodsApi.addVisitPhoto(this, query, raw); break;
                case "getappsoft.api": answer = OfflineApi.appSoft(this, query, raw); break;
                case "feedback.asmx": answer = OfflineApi.feedback(this, query, raw); break;
                case "getreportimagebs.api": answer = ShareApi.reportImage(this, query, raw); break;
                case "dogcheck/getyunprinttoken":
                    answer = cloudPrintToken();
                    break;
                default:
                    status = 404;
                    answer = error("没有这个接口：" + exchange.getRequestURI().getRawPath());
            }
        } catch (SQLException | RuntimeException e) {
            answer = error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // a byte[] answer (a file, an image, a ZIP) goes out as it is; everything else as JSON
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query values are %-decoded only ('+' stays '+': the app sends UID unescaped). */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(name.toLowerCase(Locale.ROOT), URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return map;
    }

    private Object postData(Map<String, String> query, String body) throws SQLException {
        String call = query.getOrDefault("call", "").trim();
        if (!call.matches("\\d+")) return error("Call 参数无效：" + call);
        String uid = query.getOrDefault("uid", "");
        int slash = uid.lastIndexOf('/');
        if (slash < 0) return error("UID 中没有帐套：" + uid);
        List<Object> args;
        try {
            args = SqlText.args(body);
        } catch (IllegalArgumentException e) {
            return error(e.getMessage());
        }
        return runInBook(uid.substring(slash + 1), call, args);
    }

    /*
     * Bill2.api (BundleRequestBody): a multipart body (the Content-Type header names no boundary,
     * so it is read from the first line) whose part "Param" is the bill's JSON in GB2312 with every
     * ' doubled. Served: the delete the detail screen sends, a bill resubmitted with its id
     * negated (M_Data[0] < 0), which runs "-- Call Bill2" with (bill id, uid); and the save/post of
     * a bill of JSON Call "WL" (SubmitOrderRequest: M_Data and the D_Data1 / D_Data2 rows by
     * position), read into the staging tables by "WL-bill" / "WL-line" / "WL-pay" and stored by
     * "WL-save" (calls-bill.sql) in one transaction. The answer is the simple form the client
     * parses (NormalBillResp): {"BillID": id > 0, "Result": message}, or BillID 0 and the refusal.
     */
    private Object bill2(Map<String, String> query, byte[] raw) throws SQLException {
        String uid = query.getOrDefault("uid", "");
        int slash = uid.lastIndexOf('/');
        if (slash < 0) return error("UID 中没有帐套：" + uid);
        String text = new String(raw, java.nio.charset.Charset.forName("GBK"));
        int eol = text.indexOf("\r\n");
        if (!text.startsWith("--") || eol < 0) return error("无法读取提交内容");
        String boundary = text.substring(0, eol);
        String param = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"Param\"")) {
                param = part.substring(head + 4).replaceFirst("\r\n$", "");
            }
        }
        if (param == null) return error("提交内容中没有 Param");
        com.google.gson.JsonObject bill = GSON.fromJson(param.replace("''", "'"), com.google.gson.JsonObject.class);
        if (bill.has("Call") && "YanHuo".equals(bill.get("Call").getAsString())) return QueryApi.inspection(this, uid.substring(slash + 1), bill);
        if (bill.has("Call") && "FLYH".equals(bill.get("Call").getAsString())) return QueryApi.splitInspection(this, uid.substring(slash + 1), bill);
        if (bill.has("Call") && "QL".equals(bill.get("Call").getAsString())) return MoneyApi.save(this, uid.substring(slash + 1), bill); // M_Data[0] is the post flag
        com.google.gson.JsonArray master = bill.getAsJsonArray("M_Data");
        long id = master == null || master.size() == 0 ? 0 : new java.math.BigDecimal(master.get(0).getAsString()).longValue();
        String kind = bill.has("Call") ? bill.get("Call").getAsString() : "";
        if (id >= 0 && "WL".equals(kind) && StockApi.isTransfer(bill)) return StockApi.transfer(this, uid.substring(slash + 1), bill);
        if (id >= 0 && BranchApi.isBranchBill(bill, kind)) return BranchApi.save(this, uid.substring(slash + 1), bill, kind);
        if (id >= 0 && "WL".equals(kind)) return saveBill(uid.substring(slash + 1), bill);
        if (id >= 0 && "DD".equals(kind)) return saveBill(uid.substring(slash + 1), Types2Api.orderAsWL(bill));
        if (id >= 0 && "YaoHuo".equals(kind)) return StockApi.requisition(this, uid.substring(slash + 1), bill);
        if (id >= 0 && "PDCJ".equals(kind)) return Stock2Api.capture(this, uid.substring(slash + 1), bill);
        if (id >= 0) return error("不支持的提交：Call=" + kind);
        Object answer = runInBook(uid.substring(slash + 1), "Bill2", List.of(-id, bill.get("UserID").getAsString()));
        if (!(answer instanceof Map) || !(((Map<?, ?>) answer).get("data") instanceof List)) return answer;
        List<?> rows = (List<?>) ((Map<?, ?>) answer).get("data");
        if (rows.isEmpty()) return error("单据不存在");
        List<?> row = (List<?>) rows.get(0);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BillID", Long.parseLong(String.valueOf(row.get(0))));
        result.put("Result", row.get(1));
        return result;
    }

    /** The JSON value as SQL takes it: numbers stay the decimal strings the client sends, true/false 1/0. */
    static Object value(com.google.gson.JsonArray row, int i) {
        if (row == null || i >= row.size() || row.get(i).isJsonNull()) return null;
        com.google.gson.JsonPrimitive v = row.get(i).getAsJsonPrimitive();
        if (v.isBoolean()) return v.getAsBoolean() ? 1 : 0;
        String text = v.getAsString();
        return "true".equalsIgnoreCase(text) ? (Object) 1 : "false".equalsIgnoreCase(text) ? (Object) 0 : text;
    }

    /** A WL bill (SubmitOrderRequest.createRequest): M_Data, D_Data1 lines and D_Data2 payments by position. */
    Object saveBill(String book, com.google.gson.JsonObject bill) throws SQLException {
        com.google.gson.JsonArray m = bill.getAsJsonArray("M_Data");
        if (m == null || m.size() < 55) return error("单据主表数据不完整");
        boolean settleFirst = "7".equals(String.valueOf(value(m, 2)));
        List<Object> master = new ArrayList<>(java.util.Arrays.asList(
                value(m, 0), value(m, 1), value(m, 2), value(m, 3), value(m, 4), value(m, 5), value(m, 6),
                value(m, settleFirst ? 8 : 7), value(m, settleFirst ? 7 : 8), value(m, 9), value(m, 10), value(m, 11),
                value(m, 12), value(m, 13), value(m, 14), value(m, 15), value(m, 32), value(m, 41), value(m, 45), value(m, 47)));
        List<List<Object>> lines = new ArrayList<>();
        com.google.gson.JsonArray d1 = bill.getAsJsonArray("D_Data1");
        for (int i = 0; d1 != null && i < d1.size(); i++) {
            com.google.gson.JsonArray l = d1.get(i).getAsJsonArray();
            lines.add(java.util.Arrays.asList(i + 1, value(l, 0), value(l, 2), value(l, 3), value(l, 4), value(l, 5),
                    value(l, 6), value(l, 7), value(l, 8), value(l, 10), value(l, 11), value(l, 12), value(l, 13), value(l, 14),
                    value(l, 15), value(l, 16), value(l, 21), value(l, 27), value(l, 40), value(l, 41), value(l, 43), value(l, 44), value(l, 46)));
        }
        List<List<Object>> pays = new ArrayList<>();
        com.google.gson.JsonArray d2 = bill.getAsJsonArray("D_Data2");
        for (int i = 0; d2 != null && i < d2.size(); i++) {
            com.google.gson.JsonArray p = d2.get(i).getAsJsonArray();
            pays.add(java.util.Arrays.asList(value(p, 2), value(p, 3)));
        }
        Object answer;
        synchronized (this) {
            try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM 帐套 WHERE 帐套标识 = ?")) {
                ps.setString(1, book);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return error("帐套不存在：" + book);
                }
            }
            this.book = book;
            db.setAutoCommit(false);
            try {
                exec("WL-bill", master);
                for (List<Object> line : lines) exec("WL-line", line);
                for (List<Object> pay : pays) exec("WL-pay", pay);
                answer = exec("WL-save", List.of());
                exec("WL-card", java.util.Collections.singletonList(value(m, 17)));
                db.commit();
            } catch (SQLException | RuntimeException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
                this.book = null;
            }
        }
        @SuppressWarnings("unchecked")
        List<List<String>> rows = (List<List<String>>) ((Map<String, Object>) answer).get("data");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BillID", Long.parseLong(rows.get(0).get(0)));
        result.put("Result", rows.get(0).get(1));
        return result;
    }

    /** Runs the statements of one Call inside the caller's transaction; the answer is the last result set. */
    private Object exec(String call, List<Object> args) throws SQLException {
        List<String> statements = calls.get(call);
        if (statements == null) throw new SQLException("不支持的调用：Call=" + call);
        Object answer = null;
        int next = 0;
        for (String sql : statements)
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 1, n = SqlText.placeholders(sql); i <= n; i++)
                    ps.setObject(i, args.get(next++));
                if (ps.execute())
                    try (ResultSet rs = ps.getResultSet()) {
                        answer = table(rs);
                    }
            }
        return answer;
    }

    // ---------------------------------------------------------------------------------- SQL

    synchronized Object runInBook(String book, String call, List<Object> args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM 帐套 WHERE 帐套标识 = ?")) {
            ps.setString(1, book);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return error("帐套不存在：" + book);
            }
        }
        this.book = book;
        try {
            return run(call, args);
        } finally {
            this.book = null;
        }
    }

    /** Runs the statements of one Call in a transaction; the answer is the last result set. */
    synchronized Object run(String call, List<Object> args) throws SQLException {
        // a Call that a caller sends with another count of values has its own section "N/count"
        List<String> statements = calls.getOrDefault(call + "/" + args.size(), calls.get(call));
        if (statements == null) return error("不支持的调用：Call=" + call);
        int wanted = statements.stream().mapToInt(SqlText::placeholders).sum();
        if (call.equals("80") && args.size() > wanted) { // Call 80 carries the bill's payment rows, any number, after its 6th value: read the head and the tail
            List<Object> kept = new ArrayList<>(args.subList(0, 6));
            kept.addAll(args.subList(args.size() - (wanted - 6), args.size()));
            args = kept;
        }
        if (wanted != args.size())
            return error("参数个数不符：Call=" + call + " 需要 " + wanted + " 个参数，收到 " + args.size() + " 个");
        Map<String, Object> answer = null;
        db.setAutoCommit(false);
        try {
            int next = 0;
            for (String sql : statements) {
                try (PreparedStatement ps = db.prepareStatement(sql)) {
                    for (int i = 1, n = SqlText.placeholders(sql); i <= n; i++)
                        ps.setObject(i, args.get(next++));
                    if (ps.execute())
                        try (ResultSet rs = ps.getResultSet()) {
                            answer = table(rs);
                        }
                }
            }
            db.commit();
        } catch (SQLException | RuntimeException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
        if (answer == null) { // only writes: a success with no rows
            answer = envelope(1, "");
            answer.put("columns", List.of());
            answer.put("data", List.of());
        }
        return answer;
    }

    /** SqlDataResponse: columns [[name, type]], data rows of strings (SQL NULL as ""). */
    private static Map<String, Object> table(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        List<List<String>> columns = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String type = meta.getColumnTypeName(i);
            columns.add(List.of(meta.getColumnLabel(i), type == null ? "" : type.toLowerCase(Locale.ROOT)));
        }
        List<List<String>> data = new ArrayList<>();
        while (rs.next()) {
            List<String> row = new ArrayList<>(count);
            for (int i = 1; i <= count; i++) {
                String value = rs.getString(i);
                row.add(value == null ? "" : value);
            }
            data.add(row);
        }
        Map<String, Object> answer = envelope(1, "");
        answer.put("columns", columns);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> envelope(int success, String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", success);
        map.put("isSuccess", success);
        map.put("Result", result);
        return map;
    }

    static Map<String, Object> error(String message) {
        return envelope(0, message);
    }

    /** "" for schema.sql, seed.sql, calls.sql, then "-area" for each line "area" of parts.txt (schema-area.sql, …). */
    private static List<String> parts() throws IOException {
        List<String> parts = new java.util.ArrayList<>(List.of(""));
        for (String line : resource("parts.txt").split("\r?\n"))
            if (!line.isBlank()) parts.add("-" + line.trim());
        return parts;
    }

    private static String resource(String name, boolean required) throws IOException {
        return required || ErpServer.class.getResource(name) != null ? resource(name) : "";
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = ErpServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource stub/" + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** DogCheck/GetYunPrintToken (the cloud-print service, pref printtokenserver): entry.CloudToken. */
    @SuppressWarnings("unchecked")
    private Object cloudPrintToken() throws SQLException {
        Map<String, Object> rows = (Map<String, Object>) run("YunPrintToken", List.of());
        List<List<String>> data = (List<List<String>>) rows.get("data");
        if (data == null || data.isEmpty()) return error("没有云打印令牌");
        Map<String, Object> answer = envelope(1, "");
        answer.put("accessToken", data.get(0).get(0));
        return answer;
    }

    // ---------------------------------------------------------------------------------- licence

    /*
     * The app's licence check: Info.api (entry.Authorize) and GETKEYBYTEL.API (entry.Token). This
     * stand-in grants no licence, whatever the request: Info.api always reports an authorization
     * that ran out yesterday (Day -1, so Login.checkAuthorizeValid and NewMainActivity.checkAuthorize
     * show the app's own "授权服务已到期"), and GETKEYBYTEL.API never hands out a key. Nothing here
     * reads the database, so no row can change either answer.
     */

    private static Map<String, Object> licenceInfo() {
        Map<String, Object> answer = envelope(1, "授权服务已到期");
        answer.put("BSVersion", "16.4000.0");
        answer.put("CSVersion", "16.4000.0");
        answer.put("Day", -1);
        answer.put("LastTime", LocalDate.now().minusDays(1).toString());
        answer.put("NowTime", LocalDateTime.now().format(DATE_TIME));
        answer.put("Version", "16.4000.0");
        return answer;
    }

    private static Map<String, Object> licenceKey() {
        Map<String, Object> answer = envelope(0, "授权码无效：本服务器不提供授权");
        answer.put("key", "");
        return answer;
    }
}
