package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Bill2.api saves of the branch bills (area "branch", types 150–155 as "WL", 158/159 as "DD"). The
 * client sends the bill's branch (机构ID) in the partner slot M_Data[7]; it is stored as 单据.机构ID
 * and the bill keeps no partner. The save itself is the shared one (a DD bill laid out as WL first,
 * Types2Api.orderAsWL). A WL line imported from a source line (List_ID, D_Data1[23]) is linked to it
 * in 机构引单, which Call 157 reads for the quantity executed.
 */
final class BranchApi {
    private BranchApi() {}

    /** A bill of a branch type: its type id is M_Data[2] in a WL bill and M_Data[3] in a DD bill. */
    static boolean isBranchBill(JsonObject bill, String kind) {
        JsonArray m = bill.getAsJsonArray("M_Data");
        int at = "WL".equals(kind) ? 2 : "DD".equals(kind) ? 3 : -1;
        if (m == null || at < 0 || m.size() <= 7 || m.get(at).isJsonNull()) return false;
        int type = new java.math.BigDecimal(m.get(at).getAsString()).intValue();
        return type >= 150 && type <= 159;
    }

    static Object save(ErpServer server, String book, JsonObject bill, String kind) throws SQLException {
        JsonObject copy = bill.deepCopy();
        JsonArray m = copy.getAsJsonArray("M_Data");
        String branch = m.get(7).isJsonNull() ? "0" : m.get(7).getAsString();
        m.set(7, new JsonPrimitive("0"));
        Object answer = server.saveBill(book, "DD".equals(kind) ? Types2Api.orderAsWL(copy) : copy);
        Object id = answer instanceof Map ? ((Map<?, ?>) answer).get("BillID") : null;
        if (!(id instanceof Long) || (Long) id <= 0) return answer;
        server.runInBook(book, "Branch-bill", List.of(branch, id));
        JsonArray lines = "WL".equals(kind) ? copy.getAsJsonArray("D_Data1") : null;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JsonArray line = lines.get(i).getAsJsonArray();
            long source = line.size() > 23 && !line.get(23).isJsonNull()
                    ? new java.math.BigDecimal(line.get(23).getAsString()).longValue() : 0;
            if (source > 0) server.runInBook(book, "Branch-link", List.of(id, i + 1, source));
        }
        return answer;
    }
}
