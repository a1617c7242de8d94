package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "query" area's part of the ERP server stand-in: Bill2.api's sales inspection ("Call":
 * "YanHuo", built by the app's InspectionSubmitTask) and split inspection ("FLYH"). M_Data is (bill id, orderTypeId, inspection
 * flag, uid, "Android"); each D_Data1 line is (line id, 0, bill id, orderTypeId, inspected
 * quantity, picked serials). Each line runs "-- Call YanHuo" (calls-query.sql); only a draft's
 * lines take the quantities. The answer is NormalBillResp: BillID (the bill) and Result.
 */
final class QueryApi {

    private QueryApi() {
    }

    static Object inspection(ErpServer server, String book, JsonObject bill) throws SQLException {
        JsonArray master = bill.getAsJsonArray("M_Data");
        if (master == null || master.size() == 0) return ErpServer.error("提交内容中没有 M_Data");
        long billId = new BigDecimal(master.get(0).getAsString()).longValue();
        JsonArray lines = bill.has("D_Data1") ? bill.getAsJsonArray("D_Data1") : new JsonArray();
        int taken = 0;
        for (JsonElement element : lines) {
            JsonArray line = element.getAsJsonArray();
            if (line.size() < 6) continue;
            List<Object> args = Arrays.asList(billId, new BigDecimal(line.get(0).getAsString()).longValue(),
                    new BigDecimal(line.get(4).getAsString()), line.get(5).isJsonNull() ? "" : line.get(5).getAsString());
            Object answer = server.runInBook(book, "YanHuo", args);
            if (answer instanceof Map && !"1".equals(String.valueOf(((Map<?, ?>) answer).get("success"))))
                return answer;
            taken++;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BillID", taken > 0 ? billId : 0);
        result.put("Result", taken > 0 ? "验货提交成功" : "没有要提交的验货明细");
        return result;
    }

    /**
     * Bill2.api's split inspection ("Call": "FLYH", BillOrderRequest): M_Data is (AutoID, number,
     * date, time, remark, sales bill id, 1, staff, operator, today, confirm, uid, "Android"); each
     * D_Data1 line is (line id, AutoID, GUIdentity of the bill's line, inspected quantity, serials,
     * notes). A negative AutoID removes that record first: with a date it is stored again under
     * its AutoID (the inspection screen's resubmit), without one it was SplitInspectFragment's delete.
     */
    static Object splitInspection(ErpServer server, String book, JsonObject bill) throws SQLException {
        JsonArray m = bill.getAsJsonArray("M_Data");
        if (m == null || m.size() < 12) return ErpServer.error("提交内容中没有 M_Data");
        long autoId = new BigDecimal(m.get(0).getAsString()).longValue();
        if (autoId < 0) server.runInBook(book, "FLYH-drop", Arrays.asList(-autoId, -autoId));
        Map<String, Object> result = new LinkedHashMap<>();
        if (autoId < 0 && (ErpServer.value(m, 2) == null || ErpServer.value(m, 2).toString().isEmpty())) {
            result.put("BillID", autoId);
            result.put("Result", "删除成功");
            return result;
        }
        Object saved = server.runInBook(book, "FLYH", Arrays.asList(autoId < 0 ? -autoId : null, ErpServer.value(m, 1),
                ErpServer.value(m, 2), ErpServer.value(m, 4), ErpServer.value(m, 7), ErpServer.value(m, 11), ErpServer.value(m, 5)));
        if (!(saved instanceof Map) || !(((Map<?, ?>) saved).get("data") instanceof List)) return saved;
        long stored = Long.parseLong(String.valueOf(((List<?>) ((List<?>) ((Map<?, ?>) saved).get("data")).get(0)).get(0)));
        JsonArray lines = bill.has("D_Data1") ? bill.getAsJsonArray("D_Data1") : new JsonArray();
        for (JsonElement element : lines) {
            JsonArray line = element.getAsJsonArray();
            if (line.size() < 5 || new BigDecimal(String.valueOf(ErpServer.value(line, 3))).signum() == 0) continue;
            server.runInBook(book, "FLYH-line", Arrays.asList(stored, ErpServer.value(line, 2), ErpServer.value(line, 3), ErpServer.value(line, 4)));
        }
        result.put("BillID", stored);
        result.put("Result", "分量验货单保存成功");
        return result;
    }
}
