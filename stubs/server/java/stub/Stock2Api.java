package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Bill2.api requests of the "stock2" area. A stocktaking capture (Call "PDCJ", OrderRequest: type
 * 1002) is stored by the same save as a WL bill: its M_Data and D_Data1 values are moved to the
 * positions of the WL layout; a capture line carries no unit, so it gets the goods' base unit
 * ("-- Call PDCJ-unit", calls-stock2.sql), and it moves no stock (direction 0).
 */
final class Stock2Api {
    private Stock2Api() {}

    /** PDCJ master position → WL master position (id, no, date, time, warehouse, staff, additional, user, UUID, notes). */
    private static final int[][] MASTER = {{0, 0}, {1, 1}, {2, 3}, {3, 4}, {4, 10}, {5, 11}, {6, 13}, {7, 15}, {8, 32}, {9, 14}};
    /** PDCJ line position → WL line position (ListID, goods, batch, made, expiry, cost, qty, notes, serials). */
    private static final int[][] LINE = {{0, 0}, {2, 3}, {3, 5}, {4, 6}, {5, 16}, {6, 15}, {8, 7}, {11, 14}, {12, 27}};

    static Object capture(ErpServer server, String book, JsonObject pdcj) throws SQLException {
        JsonObject wl = pdcj.deepCopy();
        JsonArray master = move(pdcj.getAsJsonArray("M_Data"), MASTER, 55);
        master.set(2, new JsonPrimitive("1002"));
        master.set(5, new JsonPrimitive("1")); // a submitted capture is kept as posted
        BigDecimal count = BigDecimal.ZERO, money = BigDecimal.ZERO;
        JsonArray lines = new JsonArray();
        JsonArray d1 = pdcj.getAsJsonArray("D_Data1");
        for (int i = 0; d1 != null && i < d1.size(); i++) {
            JsonArray line = move(d1.get(i).getAsJsonArray(), LINE, 47);
            Object unit = server.runInBook(book, "PDCJ-unit", List.of(line.get(3).getAsString()));
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) ((Map<String, Object>) unit).get("data");
            if (rows == null || rows.isEmpty()) return ErpServer.error("商品不存在：" + line.get(3).getAsString());
            line.set(4, new JsonPrimitive(rows.get(0).get(0)));
            BigDecimal qty = number(line.get(7)), cost = number(line.get(15));
            BigDecimal amount = qty.multiply(cost);
            for (int at : new int[] {8, 11, 43}) line.set(at, new JsonPrimitive(cost));
            for (int at : new int[] {40, 41, 44, 46}) line.set(at, new JsonPrimitive(amount));
            line.set(10, new JsonPrimitive(1));
            line.set(12, new JsonPrimitive(0));
            line.set(13, new JsonPrimitive(0));
            line.set(21, new JsonPrimitive(0));
            if (line.get(2).isJsonNull()) line.set(2, master.get(10));
            for (int at = 0; at < 47; at++) if (line.get(at).isJsonNull()) line.set(at, new JsonPrimitive(""));
            count = count.add(qty);
            money = money.add(amount);
            lines.add(line);
        }
        master.set(41, new JsonPrimitive(count));
        master.set(45, new JsonPrimitive(money));
        for (int at : new int[] {6, 7, 8, 9, 12, 47}) master.set(at, new JsonPrimitive(0));
        for (int at : new int[] {1, 3, 4, 13, 14, 32}) if (master.get(at).isJsonNull()) master.set(at, new JsonPrimitive(""));
        wl.add("M_Data", master);
        wl.add("D_Data1", lines);
        return server.saveBill(book, wl);
    }

    private static BigDecimal number(JsonElement e) {
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(e.getAsString());
    }

    private static JsonArray move(JsonArray from, int[][] map, int size) {
        JsonElement[] to = new JsonElement[size];
        java.util.Arrays.fill(to, JsonNull.INSTANCE);
        for (int[] m : map) if (from != null && m[0] < from.size()) to[m[1]] = from.get(m[0]);
        JsonArray out = new JsonArray();
        for (JsonElement e : to) out.add(e);
        return out;
    }
}
