package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The image endpoints of the "goods" area of the ERP server stand-in (not the product's server):
 * uploads come as the file Base64-encoded in lines (app/api/FileRequestBody.kt) and are stored in
 * the database; the GET endpoints serve the stored bytes back (server.md E7, E8, E11, E13, E14).
 * <ul>
 * <li>addBSimage2.api, Param "goodsId,seq,flag" (flag 0 the original, 1 the 480x640 copy), or
 * "-goodsId,seq" to delete a photo; 商品.图片序号集合 then lists the goods' photo numbers.</li>
 * <li>Imge.api, Param "goodsId,seq" (the small copy) or "goodsId,seq,1" (the original).</li>
 * <li>addBSImageBill.api, Param a BillImage JSON (BillId negative = delete the slot ImageName).</li>
 * <li>BSImageBill.api, Param "billId,billTypeId,slot,uid".</li>
 * <li>AddMobPhotos.api, Param "0,recordId,photoTypeId,index" (a photo of a Call 166 record).</li>
 * </ul>
 */
final class GoodsApi {
    private static final Gson GSON = new Gson();

    private GoodsApi() {}

    private static byte[] decode(byte[] body) {
        String text = new String(body == null ? new byte[0] : body, StandardCharsets.US_ASCII).replaceAll("\\s", "");
        return Base64.getDecoder().decode(text);
    }

    private static String[] param(Map<String, String> query) {
        return query.getOrDefault("param", "").split(",", -1);
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", 1);
        answer.put("isSuccess", 1);
        answer.put("Result", "");
        return answer;
    }

    /** addBSimage2.api: stores or deletes one goods photo. */
    static Object addGoodsImage(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String[] p = param(query);
        if (p.length < 2) return ErpServer.error("Param 格式错误");
        long goodsId = Long.parseLong(p[0].trim());
        int seq = Integer.parseInt(p[1].trim());
        synchronized (server) {
            Connection db = server.db();
            if (goodsId < 0) {
                try (PreparedStatement ps = db.prepareStatement("DELETE FROM 商品图片 WHERE 商品ID = ? AND 序号 = ?")) {
                    ps.setLong(1, -goodsId);
                    ps.setInt(2, seq);
                    ps.executeUpdate();
                }
                goodsId = -goodsId;
            } else {
                byte[] image = decode(body);
                if (image.length == 0) return ErpServer.error("没有图片内容");
                try (PreparedStatement ps = db.prepareStatement(
                        "INSERT OR REPLACE INTO 商品图片 (商品ID, 序号, 缩略图, 图片) VALUES (?, ?, ?, ?)")) {
                    ps.setLong(1, goodsId);
                    ps.setInt(2, seq);
                    ps.setInt(3, p.length > 2 && "1".equals(p[2].trim()) ? 1 : 0);
                    ps.setBytes(4, image);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement(
                    "UPDATE 商品 SET 图片序号集合 = coalesce((SELECT group_concat(序号, ',') FROM "
                            + "(SELECT DISTINCT 序号 FROM 商品图片 WHERE 商品ID = ? ORDER BY 序号)), '') WHERE 商品ID = ?")) {
                ps.setLong(1, goodsId);
                ps.setLong(2, goodsId);
                ps.executeUpdate();
            }
        }
        return ok();
    }

    /** Imge.api: a stored goods photo. */
    static Object goodsImage(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String[] p = param(query);
        if (p.length < 2) return ErpServer.error("Param 格式错误");
        int wanted = p.length > 2 && "1".equals(p[2].trim()) ? 0 : 1;
        return image(server, "SELECT 图片 FROM 商品图片 WHERE 商品ID = ? AND 序号 = ? ORDER BY 缩略图 = " + wanted + " DESC",
                "图片不存在", Long.parseLong(p[0].trim()), Integer.parseInt(p[1].trim()));
    }

    /** addBSImageBill.api: stores (or, with a negative BillId, deletes) one of a bill's 4 photos. */
    static Object addBillImage(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        JsonObject image = GSON.fromJson(query.getOrDefault("param", "{}"), JsonObject.class);
        long billId = Long.parseLong(image.get("BillId").getAsString().trim());
        int type = Integer.parseInt(image.get("BillTypeId").getAsString().trim());
        int slot = Integer.parseInt(image.get("ImageName").getAsString().trim());
        synchronized (server) {
            if (billId < 0) {
                try (PreparedStatement ps = server.db().prepareStatement(
                        "DELETE FROM 单据图片 WHERE 单据ID = ? AND 单据类型ID = ? AND 序号 = ?")) {
                    ps.setLong(1, -billId);
                    ps.setInt(2, type);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                }
                return ok();
            }
            byte[] bytes = decode(body);
            if (bytes.length == 0) return ErpServer.error("没有图片内容");
            try (PreparedStatement ps = server.db().prepareStatement(
                    "INSERT OR REPLACE INTO 单据图片 (单据ID, 单据类型ID, 序号, 图片) VALUES (?, ?, ?, ?)")) {
                ps.setLong(1, billId);
                ps.setInt(2, type);
                ps.setInt(3, slot);
                ps.setBytes(4, bytes);
                ps.executeUpdate();
            }
        }
        return ok();
    }

    /** BSImageBill.api: one stored bill photo. */
    static Object billImage(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String[] p = param(query);
        if (p.length < 3) return ErpServer.error("Param 格式错误");
        return image(server, "SELECT 图片 FROM 单据图片 WHERE 单据ID = ? AND 单据类型ID = ? AND 序号 = ?", "图片不存在",
                Long.parseLong(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
    }

    /** AddMobPhotos.api: one photo of a visit record (Call 166). */
    static Object addVisitPhoto(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        String[] p = param(query);
        if (p.length < 4) return ErpServer.error("Param 格式错误");
        byte[] bytes = decode(body);
        if (bytes.length == 0) return ErpServer.error("没有图片内容");
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement(
                    "INSERT OR REPLACE INTO 拍照图片 (单据ID, 照片类型ID, 序号, 图片) "
                            + "SELECT 单据ID, ?, ?, ? FROM 拍照记录 WHERE 单据ID = ?")) {
                ps.setInt(1, Integer.parseInt(p[2].trim()));
                ps.setInt(2, Integer.parseInt(p[3].trim()));
                ps.setBytes(3, bytes);
                ps.setLong(4, Long.parseLong(p[1].trim()));
                if (ps.executeUpdate() == 0) return ErpServer.error("拍照记录不存在：" + p[1]);
            }
        }
        return ok();
    }

    private static Object image(ErpServer server, String sql, String missing, Object... args) throws SQLException {
        synchronized (server) {
            try (PreparedStatement ps = server.db().prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : ErpServer.error(missing);
                }
            }
        }
    }
}
