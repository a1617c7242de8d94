package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bill2.api requests of the "money3" area: the save / post of a money bill (Call "QL",
 * OrderSubmitForm.createRequest: 收款单 101, 付款单 100, 现金费用单 102, 一般费用单 103, 转款单 105).
 * M_Data, the D_Data1 lines (account or expense subject, amount, note) and the D_Data2 paying
 * accounts are read by position into the staging tables ("QL-bill", "QL-line", "QL-pay") and
 * stored by "QL-save" (calls-money3.sql), all under the server's lock.
 */
final class MoneyApi {
    private MoneyApi() {}

    /** M_Data positions of QL-bill's values: id, type, date, time, number, partner, settlement unit,
     * staff, notes, department, additional, operator, discount, UUID, post. */
    private static final int[] MASTER = {2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 17, 18, 0};

    static Object save(ErpServer server, String book, JsonObject bill) throws SQLException {
        JsonArray m = bill.getAsJsonArray("M_Data");
        if (m == null || m.size() < 19) return ErpServer.error("单据主表数据不完整");
        List<Object> master = new ArrayList<>();
        for (int i : MASTER) master.add(ErpServer.value(m, i));
        Object answer;
        synchronized (server) {
            answer = server.runInBook(book, "QL-bill", master);
            if (!ok(answer)) return answer;
            JsonArray d1 = bill.getAsJsonArray("D_Data1");
            for (int i = 0; d1 != null && i < d1.size(); i++) {
                JsonArray l = d1.get(i).getAsJsonArray();
                answer = server.runInBook(book, "QL-line", List.of(i + 1, ErpServer.value(l, 0), ErpServer.value(l, 2),
                        amount(ErpServer.value(l, 3)), text(ErpServer.value(l, 4))));
                if (!ok(answer)) return answer;
            }
            JsonArray d2 = bill.getAsJsonArray("D_Data2");
            for (int i = 0; d2 != null && i < d2.size(); i++) {
                JsonArray p = d2.get(i).getAsJsonArray();
                answer = server.runInBook(book, "QL-pay", List.of(ErpServer.value(p, 0), ErpServer.value(p, 2), amount(ErpServer.value(p, 3))));
                if (!ok(answer)) return answer;
            }
            answer = server.runInBook(book, "QL-save", List.of());
        }
        if (!ok(answer)) return answer;
        @SuppressWarnings("unchecked")
        List<List<String>> rows = (List<List<String>>) ((Map<String, Object>) answer).get("data");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BillID", Long.parseLong(rows.get(0).get(0)));
        result.put("Result", rows.get(0).get(1));
        return result;
    }

    /** An answer of run / runInBook that carries rows (or none), not a refusal. */
    private static boolean ok(Object answer) {
        return answer instanceof Map && ((Map<?, ?>) answer).get("data") instanceof List;
    }

    /** An empty amount (a line or account not filled in) is 0. */
    private static Object amount(Object v) {
        return v == null || "".equals(v) ? "0" : v;
    }

    private static Object text(Object v) {
        return v == null ? "" : v;
    }
}
