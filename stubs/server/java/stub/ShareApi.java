package stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Sharing: GetReportImageBS.api, the server's image of a bill in a print style that
 * ShareConfirmFragment's "远程图片" shows and shares. The bill's rows (Call ReportImage,
 * calls-share2.sql) are drawn into a PNG: the style's name, number, date, partner, a table of the
 * lines and the total.
 */
final class ShareApi {
    private ShareApi() {}

    private static final int WIDTH = 640;
    private static final int ROW = 30;
    private static final int[] COLUMNS = {12, 272, 352, 432, 532}; // goods, quantity, unit, price, amount

    /** GetReportImageBS.api?BillType&Bill_ID&StyleID&UserID&db_name&u_Code&zt_name: the bill as a PNG. */
    @SuppressWarnings("unchecked")
    static Object reportImage(ErpServer server, Map<String, String> query, byte[] body) throws SQLException {
        Object answer = server.runInBook(query.getOrDefault("db_name", ""), "ReportImage", List.of(
                Long.parseLong(query.getOrDefault("bill_id", "0").trim()),
                Integer.parseInt(query.getOrDefault("billtype", "-1").trim()),
                Integer.parseInt(query.getOrDefault("styleid", "0").trim())));
        List<List<String>> rows = (List<List<String>>) ((Map<String, Object>) answer).get("data");
        if (rows == null) return answer; // the refusal (no such account set)
        if (rows.isEmpty()) return ErpServer.error("单据或打印样式不存在");
        List<String> bill = rows.get(0);

        int height = ROW * (rows.size() + 6);
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setColor(Color.BLACK);
        g.setFont(font(Font.BOLD, 22));
        g.drawString(bill.get(0), 12, ROW - 4);
        g.setFont(font(Font.PLAIN, 16));
        g.drawString("单号：" + bill.get(1) + "    日期：" + bill.get(2), 12, 2 * ROW - 8);
        g.drawString("往来单位：" + bill.get(3), 12, 3 * ROW - 8);
        int y = 3 * ROW;
        row(g, y, "商品", "数量", "单位", "单价", "金额");
        for (List<String> line : rows) {
            y += ROW;
            row(g, y, line.get(5), number(line.get(6)), line.get(7), number(line.get(8)), number(line.get(9)));
        }
        y += ROW;
        g.setStroke(new BasicStroke(2));
        g.drawLine(8, y, WIDTH - 8, y);
        g.drawString("合计：" + number(bill.get(4)), COLUMNS[3], y + ROW - 8);
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    private static void row(Graphics2D g, int top, String... cells) {
        g.drawRect(8, top, WIDTH - 16, ROW);
        for (int i = 0; i < cells.length; i++) g.drawString(cells[i], COLUMNS[i], top + ROW - 8);
    }

    private static String number(String value) {
        return value.isEmpty() ? "" : new BigDecimal(value).stripTrailingZeros().toPlainString();
    }

    /** A font that shows Chinese where the machine has one, else the logical sans serif. */
    private static Font font(int style, int size) {
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            Font f = new Font(family, style, size);
            if (f.canDisplay('单')) return f;
        }
        return new Font(Font.SANS_SERIF, style, size);
    }
}
