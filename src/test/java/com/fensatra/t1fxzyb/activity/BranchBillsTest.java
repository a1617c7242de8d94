package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.TypesBills.addGoods;
import static com.fensatra.t1fxzyb.activity.TypesBills.goods;
import static com.fensatra.t1fxzyb.activity.TypesBills.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.fensatra.t1fxzyb.TestSession;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import stub.ErpServer;

/** Branch bills (150–159) and the branch picker, each from its tile. */
@RunWith(RobolectricTestRunner.class)
public class BranchBillsTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        // the operator of an account set that runs branches (Call 71's 分支机构)
        Map<String, String> row = new java.util.LinkedHashMap<>();
        row.put("UserID", "1"); row.put("职员ID", "1"); row.put("职员名称", "王建国"); row.put("用户名", "admin");
        row.put("部门ID", "1"); row.put("机构ID", "1"); row.put("分支机构", "1");
        BaseApplication.setUser(new entry.User(row));
    }

    @After
    public void tearDown() {
        TestSession.loginAsAdmin(server);
        server.stop();
    }

    /** Clicks the branch row labelled label and answers its picker (BranchGroupChoice, result 142) with the branch, once the bill's hooks are registered. */
    static void branch(BillActivity bill, String label, String id, String name) throws InterruptedException {
        TypesBills.ready();
        TypesBills.clickRow(bill, label);
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, BranchGroupChoice.class);
        Map<String, String> row = new java.util.HashMap<>(Map.of("机构ID", id, "名称", name));
        Intent chosen = new Intent().putExtra("select", new app.util.ParcelableList<>(List.of(row)));
        Shadows.shadowOf(bill).receiveResult(pick.intent, 142, chosen);
        TypesBills.settle();
    }

    /** The branch picker of a requisition confirmation lists the branches (Call 142), filters by typed text, and the pick fills the bill. */
    @Test
    public void branchPickerFillsBill() throws Exception {
        BillActivity bill = new TypesBills.Tiles().open("jgyhqrd");
        TypesBills.clickRow(bill, "要货机构");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, BranchGroupChoice.class);
        BranchGroupChoice picker = MoneyPickersTest.openList(BranchGroupChoice.class, pick.intent);
        List<String> names = MoneyPickersTest.column(picker, "名称");
        assertTrue(names.toString(), names.containsAll(List.of("总部", "东城分店", "西城分店", "开发区分店")));
        assertFalse("a stopped branch is listed", names.contains("老城分店"));
        MoneyPickersTest.search(picker, "城", "名称");
        assertEquals(List.of("东城分店", "西城分店"), MoneyPickersTest.column(picker, "名称"));
        Intent chosen = MoneyPickersTest.pick(picker, "名称", "东城分店", 142);
        MoneyPickersTest.answer(bill, pick, 142, chosen, "东城分店");
    }

    /** A requisition confirmation (159) for a branch takes goods and posts; it shows in its list. */
    @Test
    public void requisitionConfirmationPosts() throws Exception {
        confirmation();
    }

    /** Fills and posts a requisition confirmation of 东城分店 (2 lines); returns its number. */
    private String confirmation() throws Exception {
        BillActivity bill = new TypesBills.Tiles().open("jgyhqrd");
        branch(bill, "要货机构", "2", "东城分店");
        TypesBills.pick(bill, "业务员", 63, "职员ID", "2", "职员信息", "李娜", "部门ID", "2", "部门名称", "销售部");
        MoneyPickersTest.showTab(bill, 1);
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 6, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 4, 1, "总仓"));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 159, "过账", lines);
        assertTrue(number, number.startsWith("JGQR-"));
        assertEquals(2, lines[0]);
        assertEquals("2", TestSql.one(server, "SELECT 机构ID FROM 单据 WHERE 单据编号 = ?", number));
        return number;
    }

    /** A branch requisition (158) takes goods and posts; it shows in its list. */
    @Test
    public void requisitionPosts() throws Exception {
        goodsBill("jgyhd", 158, "JGYH-", "发货机构", "入库仓库");
    }

    /** A branch shipment return (152) takes goods and posts; it shows in its list. */
    @Test
    public void shipmentReturnPosts() throws Exception {
        goodsBill("jgfhthd", 152, "JGFT-", "收货机构", "入库仓库");
    }

    /** A branch receipt return (153) takes goods and posts; it shows in its list. */
    @Test
    public void receiptReturnPosts() throws Exception {
        goodsBill("jgshthd", 153, "JGST-", "发货机构", "出库仓库");
    }

    /** Opens the tile's bill, picks 东城分店, 总仓 and 李娜, adds two goods, posts it; checks number, lines and branch. */
    private void goodsBill(String tile, int type, String prefix, String branchLabel, String storeLabel) throws Exception {
        BillActivity bill = new TypesBills.Tiles().open(tile);
        branch(bill, branchLabel, "2", "东城分店");
        TypesBills.pick(bill, storeLabel, 62, "仓库ID", "1", "名称", "总仓");
        people(bill);
        MoneyPickersTest.showTab(bill, 1);
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, type, "过账", lines);
        assertTrue(number, number.startsWith(prefix));
        assertEquals(2, lines[0]);
        assertEquals("2", TestSql.one(server, "SELECT 机构ID FROM 单据 WHERE 单据编号 = ?", number));
    }

    /** Picks 李娜 (of 销售部) as 经手人; the staging build shows no 部门 row. */
    private static void people(BillActivity bill) throws InterruptedException {
        TypesBills.pick(bill, "经手人", 63, "职员ID", "2", "职员信息", "李娜", "部门ID", "2", "部门名称", "销售部");
    }

    /** A branch shipment (150) imports the lines of a posted requisition confirmation (Call 157) and posts. */
    @Test
    public void shipmentImportsConfirmation() throws Exception {
        shipment(confirmation());
    }

    /** A branch receipt (151) imports the lines of that shipment and posts; each shows in its list (prices, warehouse, stock). */
    @Test
    public void receiptImportsShipment() throws Exception {
        String shipped = shipment(confirmation());
        BillActivity bill = new TypesBills.Tiles().open("jgshd");
        branch(bill, "发货机构", "1", "总部");
        TypesBills.pick(bill, "入库仓库", 62, "仓库ID", "2", "名称", "门店仓");
        people(bill);
        // with its warehouse chosen, 多选 opens the goods picker
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(com.fensatra.pro.R.id.multadd));
        MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        // the second 调入 no longer offers 农夫, taken by the first
        importLines(bill, shipped, "农夫山泉");
        importLines(bill, shipped, "伊利纯牛奶");
        // the page's 成交金额 and the stored 单据.金额 are the shipment's (6 × 2 + 4 × 3.5)
        String amount = "SELECT 金额 FROM 单据 WHERE 单据编号 = ?";
        assertEquals(26, Double.parseDouble(TestSql.one(server, amount, shipped)), 0.001);
        TypesBills.waitFor("成交金额 26 in " + texts(bill), () -> texts(bill).stream().anyMatch(t -> t.matches("成交金额:26(\\.0+)?")));
        String stock = "SELECT coalesce(sum(实际数量), 0) FROM 库存 WHERE 商品ID = 12 AND 仓库ID = 2";
        double before = Double.parseDouble(TestSql.one(server, stock));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 151, "过账", lines);
        assertTrue(number, number.startsWith("JGSH-"));
        assertEquals(2, lines[0]);
        // the lines keep the shipment's prices and go into the receipt's warehouse (门店仓), whose stock rises
        assertEquals("2", TestSql.one(server, "SELECT count(*) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID"
                + " WHERE b.单据编号 = ? AND d.仓库ID = 2 AND d.单价 IN (2, 3.5) AND d.单价 * d.数量 = d.金额", number));
        assertEquals(before + 6, Double.parseDouble(TestSql.one(server, stock)), 0);
        // 成本价 is what the 151 formula gives, the line's 折后单价, and 成本金额 follows it
        assertEquals("2", TestSql.one(server, "SELECT count(*) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID"
                + " WHERE b.单据编号 = ? AND d.成本价 = d.折后单价 AND d.成本金额 = d.折后金额", number));
        assertEquals(26, Double.parseDouble(TestSql.one(server, amount, number)), 0.001);
        assertEquals("2", TestSql.one(server, "SELECT count(*) FROM 机构引单 r JOIN 单据 b ON b.单据ID = r.单据ID WHERE b.单据编号 = ?", number));
    }

    /** Fills a shipment to 东城分店 from 总仓 by importing the confirmation's lines and posts it; returns its number. */
    private String shipment(String confirmed) throws Exception {
        BillActivity bill = new TypesBills.Tiles().open("jgfhd");
        branch(bill, "收货机构", "2", "东城分店");
        TypesBills.pick(bill, "出库仓库", 62, "仓库ID", "1", "名称", "总仓");
        people(bill);
        importLines(bill, confirmed, "农夫山泉", "伊利纯牛奶");
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 150, "过账", lines);
        assertTrue(number, number.startsWith("JGFH-"));
        assertEquals(2, lines[0]);
        assertEquals("2", TestSql.one(server, "SELECT 机构ID FROM 单据 WHERE 单据编号 = ?", number));
        return number;
    }

    /**
     * 调入 on the goods page: the import query (OrderQueryFragment2), 查询, the source lines (OrderListFragment, Call 157);
     * none of the lines the bill already holds offered again; ticks the named lines of bill source, confirms, and hands the result (133) to the bill.
     */
    static void importLines(BillActivity bill, String source, String... names) throws Exception {
        MoneyPickersTest.showTab(bill, 1);
        TypesBills.click(bill, "调入");
        ShadowActivity.IntentForResult started = MoneyPickersTest.started(bill, BaseFragmentActivity.class);
        BaseFragmentActivity query = org.robolectric.Robolectric.buildActivity(BaseFragmentActivity.class, started.intent).setup().get();
        TypesBills.settle();
        TypesBills.click(query, "查询");
        TypesBills.waitFor("lines of " + source + " in " + texts(query), () -> texts(query).contains("单据编号:" + source));
        for (Object taken : bill.getPresenter5().getItemsAt(0)) {
            String name = String.valueOf(((app.bill.BillItem) taken).get("名称"));
            assertTrue(name + " offered again: " + texts(query), TypesBills.find(query.getWindow().getDecorView(), name) == null
                    && TypesBills.find(query.getWindow().getDecorView(), "名称:" + name) == null);
        }
        for (String name : names) {
            android.view.View row = TypesBills.find(query.getWindow().getDecorView(), name);
            if (row == null) row = TypesBills.find(query.getWindow().getDecorView(), "名称:" + name);
            assertTrue(name + " not in " + texts(query), row != null);
            MoneyPickersTest.click(row);
        }
        query.moreButton.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(TypesBills.lastMessage(), 133, Shadows.shadowOf(query).getResultCode());
        Shadows.shadowOf(bill).receiveResult(started.intent, 133, Shadows.shadowOf(query).getResultIntent());
        try {
            TypesBills.waitFor("imported lines", () -> {
                String lines = TypesBills.lines(bill, 0).toString();
                for (String name : names) if (!lines.contains(name + " ")) return false;
                return true;
            });
        } catch (AssertionError e) {
            StringBuilder log = new StringBuilder();
            for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
                if (item.type >= android.util.Log.WARN) log.append(item.tag).append(": ").append(item.msg).append(item.throwable == null ? "" : " " + android.util.Log.getStackTraceString(item.throwable).substring(0, Math.min(1500, android.util.Log.getStackTraceString(item.throwable).length()))).append('\n');
            throw new AssertionError("no imported lines: " + texts(bill) + " / " + TypesBills.lastMessage() + " / " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + " / bundle " + app.util.CommonData.getBundle() + "\n" + log, e);
        }
        TypesBills.settle();
    }

    /** One value of the stand-in's database. */
    static final class TestSql {
        static String one(ErpServer server, String sql, Object... args) throws java.sql.SQLException {
            try (java.sql.PreparedStatement ps = server.db().prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
    }
}
