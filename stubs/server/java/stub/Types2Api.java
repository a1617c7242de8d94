package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Bill2.api requests of the "types2" area. An order (Call "DD", OrderSubmitter: purchase order 5,
 * sales order 6) is stored by the same save as a WL bill: its positional M_Data and D_Data1 values
 * are moved to the positions of the WL layout (server.md §3.5); D_Data2 has the same layout in both.
 * The paid amount is the header's payMoney (DD 36), not alreadypay (the 此前应付 shown in the header).
 * Order lines move no stock (direction 0).
 */
final class Types2Api {
    private Types2Api() {}

    /** DD master position → WL master position. */
    private static final int[][] MASTER = {{0, 0}, {1, 1}, {3, 2}, {4, 3}, {5, 4}, {21, 5}, {7, 7}, {8, 8}, {9, 9},
            {10, 11}, {11, 12}, {12, 13}, {13, 14}, {19, 15}, {24, 32}, {14, 41}, {17, 45}, {36, 47}};
    /** DD line position → WL line position. */
    private static final int[][] LINE = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {5, 4}, {19, 5}, {21, 6}, {4, 7}, {6, 8},
            {9, 10}, {8, 11}, {12, 12}, {14, 13}, {15, 14}, {23, 15}, {20, 16}, {7, 40}, {10, 41}, {11, 43}, {13, 44},
            {30, 46}};

    static JsonObject orderAsWL(JsonObject dd) {
        JsonObject wl = dd.deepCopy();
        JsonArray master = move(dd.getAsJsonArray("M_Data"), MASTER, 55);
        master.set(6, new JsonPrimitive("0")); // an order has no whole-bill discount
        wl.add("M_Data", master);
        JsonArray lines = new JsonArray();
        JsonArray d1 = dd.getAsJsonArray("D_Data1");
        for (int i = 0; d1 != null && i < d1.size(); i++) {
            JsonArray line = move(d1.get(i).getAsJsonArray(), LINE, 47);
            line.set(21, new JsonPrimitive("0"));
            line.set(27, new JsonPrimitive("")); // no serial numbers
            lines.add(line);
        }
        wl.add("D_Data1", lines);
        return wl;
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
