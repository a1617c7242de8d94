package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Bill2.api requests of the "stock" area. A warehouse requisition (Call "YaoHuo", OrderSubmitRequest:
 * type 119) is stored by the same save as a WL bill: its positional M_Data and D_Data1 values are moved
 * to the positions of the WL layout (ErpServer.saveBill). The requesting warehouse (storeid) is the
 * bill's warehouse, the warehouse asked (outstockid) its second one; a requisition moves no stock
 * (direction 0), its amount is the sum of its lines' amounts. A stock transfer (WL of type 7) is stored by
 * the same save with each line in the out-warehouse (outstockid, M_Data 10), which posting moves stock
 * out of; Call "Transfer-in" (calls-stock.sql) then moves the same quantities and their serials into the in-warehouse
 * (storeid, M_Data 9).
 */
final class StockApi {
    private StockApi() {}

    /** YaoHuo master position → WL master position (M_Data of OrderSubmitRequest.createRequest). */
    private static final int[][] MASTER = {{0, 0}, {3, 1}, {1, 3}, {2, 4}, {15, 5}, {9, 9}, {18, 10}, {7, 11},
            {6, 12}, {13, 13}, {12, 14}, {19, 15}, {17, 41}};
    /** YaoHuo line position → WL line positions: ListID, 商品ID, 单位ID, 数量, 单价 (also 折后单价, 含税单价),
     *  商品备注, 折后金额 (also 金额, 含税金额). */
    private static final int[][] LINE = {{0, 0}, {2, 3}, {4, 4}, {3, 7}, {9, 8}, {9, 11}, {9, 43}, {7, 14},
            {10, 40}, {10, 41}, {10, 44}};

    static Object requisition(ErpServer server, String book, JsonObject yh) throws SQLException {
        JsonObject wl = yh.deepCopy();
        JsonArray lines = new JsonArray();
        BigDecimal amount = BigDecimal.ZERO;
        JsonArray d1 = yh.getAsJsonArray("D_Data1");
        for (int i = 0; d1 != null && i < d1.size(); i++) {
            JsonArray from = d1.get(i).getAsJsonArray();
            JsonArray line = move(from, LINE, 47);
            line.set(10, new JsonPrimitive("1")); // discount rate: none
            line.set(21, new JsonPrimitive("0")); // direction: moves no stock
            lines.add(line);
            if (Long.parseLong(text(from, 0, "0")) >= 0) amount = amount.add(new BigDecimal(text(from, 10, "0")));
        }
        JsonArray master = move(yh.getAsJsonArray("M_Data"), MASTER, 55);
        master.set(2, new JsonPrimitive("119"));
        master.set(45, new JsonPrimitive(amount.toPlainString()));
        wl.add("M_Data", master);
        wl.add("D_Data1", lines);
        return server.saveBill(book, wl);
    }

    /** A WL request of a stock transfer (type 7). */
    static boolean isTransfer(JsonObject wl) {
        JsonArray m = wl.getAsJsonArray("M_Data");
        return "7".equals(text(m, 2, ""));
    }

    static Object transfer(ErpServer server, String book, JsonObject wl) throws SQLException {
        JsonObject bill = wl.deepCopy();
        String out = text(bill.getAsJsonArray("M_Data"), 10, "0");
        JsonArray d1 = bill.getAsJsonArray("D_Data1");
        if (new BigDecimal(out).signum() > 0)
            for (int i = 0; d1 != null && i < d1.size(); i++) {
                JsonArray line = d1.get(i).getAsJsonArray();
                line.set(2, new JsonPrimitive(out));
                line.set(21, new JsonPrimitive("1"));
            }
        Object answer = server.saveBill(book, bill);
        if (answer instanceof java.util.Map && ((java.util.Map<?, ?>) answer).get("BillID") instanceof Long) {
            long id = (Long) ((java.util.Map<?, ?>) answer).get("BillID");
            if (id > 0) {
                Object moved = server.runInBook(book, "Transfer-in", java.util.List.of(id, id, id));
                if (moved instanceof java.util.Map && Integer.valueOf(0).equals(((java.util.Map<?, ?>) moved).get("success"))) return moved;
            }
        }
        return answer;
    }

    private static String text(JsonArray row, int i, String absent) {
        return row == null || i >= row.size() || row.get(i).isJsonNull() ? absent : row.get(i).getAsString();
    }

    /** The values of from at the positions of to (size values; those it doesn't carry are "0" or ""). */
    private static JsonArray move(JsonArray from, int[][] map, int size) {
        JsonElement[] to = new JsonElement[size];
        java.util.Arrays.fill(to, new JsonPrimitive(""));
        for (int k : new int[] {0, 6, 7, 8, 9, 10, 11, 12, 15, 41, 45, 47}) if (size == 55) to[k] = new JsonPrimitive("0");
        for (int k : new int[] {0, 2, 7, 8, 10, 11, 12, 13, 15, 21, 40, 41, 43, 44, 46}) if (size == 47) to[k] = new JsonPrimitive("0");
        for (int[] m : map) if (from != null && m[0] < from.size() && !from.get(m[0]).isJsonNull()) to[m[1]] = from.get(m[0]);
        JsonArray out = new JsonArray();
        for (JsonElement e : to) out.add(e);
        return out;
    }
}
