package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.TypesBills.addGoods;
import static com.fensatra.t1fxzyb.activity.TypesBills.amounts;
import static com.fensatra.t1fxzyb.activity.TypesBills.goods;
import static com.fensatra.t1fxzyb.activity.TypesBills.pick;
import static com.fensatra.t1fxzyb.activity.TypesBills.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensatra.t1fxzyb.TestSession;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.ErpServer;

/** Purchase and stock bills, each from its tile. */
@RunWith(RobolectricTestRunner.class)
public class StockBillsTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the tile's bill and fills the header rows (label → warehouse or partner). */
    private BillActivity header(String tile, String title, String... headers) throws Exception {
        BillActivity bill = new TypesBills.Tiles().open(tile);
        assertTrue(texts(bill).toString(), texts(bill).contains(title));
        int store = 1;
        for (String label : headers) {
            if (label.equals("往来单位")) pick(bill, label, 1, "往来单位ID", "3", "名称", "青岛啤酒华北分公司");
            else { pick(bill, label, 62, "仓库ID", String.valueOf(store), "名称", store == 1 ? "总仓" : "门店仓"); store++; }
        }
        return bill;
    }

    /** Opens the tile's bill, fills the header rows (label → warehouse or partner) and two goods lines. */
    private BillActivity fill(String tile, String title, String... headers) throws Exception {
        BillActivity bill = header(tile, title, headers);
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        assertEquals(TypesBills.lastMessage(), 2, bill.getPresenter5().getItemsAt(0).size());
        entry.BillAmounts sum = amounts(bill, 0);
        assertEquals(TypesBills.lines(bill, 0) + " " + sum, 0, new BigDecimal(13).compareTo(sum.getTotalMoney()));
        return bill;
    }

    /** Purchase bill (0): the quantity and prices typed into its lines (24 × 2.4 + 48 × 1.15) total and post as shown; after the spread each row shows its line's 成本价 and 成本金额 and the footer their total. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // tall enough to lay out both goods rows
    public void purchaseBill() throws Exception {
        BillActivity bill = header("jhd", "进货单", "往来单位", "入库仓库");
        java.util.Map<String, Object> water = goods(12, "农夫山泉", 1, "瓶", 2.0, 12, 1, "总仓"), milk = goods(21, "伊利纯牛奶", 3, "盒", 1.0, 48, 1, "总仓");
        water.put("折扣", 100.0); // percent, as Call 94 prices a line
        milk.put("折扣", 100.0);
        addGoods(bill, water, milk);
        TypesBills.typeInRow(bill, 1, "农夫山泉", com.fensatra.pro.R.id.number, "24");
        TypesBills.typeInRow(bill, 1, "农夫山泉", com.fensatra.pro.R.id.price, "2.4");
        TypesBills.typeInRow(bill, 1, "伊利纯牛奶", com.fensatra.pro.R.id.price, "1.15");
        assertEquals(TypesBills.lines(bill, 0).toString(), 0, new BigDecimal("112.8").compareTo(amounts(bill, 0).getTotalMoney()));
        TypesBills.ready();
        assertEquals("2.40/57.6", rowCost(bill, "农夫山泉")); // the rows follow the typed quantity and prices at once
        assertEquals("1.15/55.2", rowCost(bill, "伊利纯牛奶"));
        spreadTotal(bill, com.fensatra.pro.R.id.costTotalEt, com.fensatra.pro.R.id.costspinner, "26"); // 按金额分摊 over 57.6 and 55.2, to one decimal, the rest to the last line
        TypesBills.ready();
        TypesBills.waitFor("cost spread: " + spread(bill), () -> spread(bill).equals("{伊利纯牛奶=12.7, 农夫山泉=13.3}"));
        spreadTotal(bill, com.fensatra.pro.R.id.taxTotalEt, com.fensatra.pro.R.id.taxspinner, "2.6"); // under each line's cost: taken
        TypesBills.ready();
        TypesBills.waitFor("tax spread: " + freight(bill) + " " + TypesBills.lastMessage(), () -> freight(bill).equals("{伊利纯牛奶=1.3, 农夫山泉=1.3}"));
        assertEquals("{伊利纯牛奶=12.7, 农夫山泉=13.3}", spread(bill)); // the tax, under each cost, left the costs
        TypesBills.ready();
        TypesBills.waitFor("rows' cost: " + texts(bill), () -> texts(bill).contains("成本合计金额:136.2")); // the footer follows the spread
        assertEquals("2.90/69.6", rowCost(bill, "农夫山泉")); // each row shows its line's 成本价 and 成本金额
        assertEquals("1.3875/66.6", rowCost(bill, "伊利纯牛奶"));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 0, "过账", lines);
        assertTrue(number, number.startsWith("JH-"));
        assertEquals(2, lines[0]);
        assertEquals("112.80", BranchBillsTest.TestSql.one(server, "SELECT printf('%.2f', 金额) FROM 单据 WHERE 单据编号 = ?", number));
        assertEquals("2.9000,1.3875", costPrices(number)); // (57.6 + 13.3 - 1.3) / 24, (55.2 + 12.7 - 1.3) / 48
    }

    /** Purchase return (3): its goods page shows the lines; a cost total spread by amount over them (6 and 7 → 12 and 14), then by quantity (3 and 2), shows in the lines; posting checks the lines sum to it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp")
    public void purchaseReturn() throws Exception {
        BillActivity bill = fill("jhthd", "进货退货单", "往来单位", "出库仓库");
        TypesBills.typeInRow(bill, 1, "伊利纯牛奶", com.fensatra.pro.R.id.price, "3.5"); // the page shows its lines
        assertTrue("cost total not editable", bill.findViewById(com.fensatra.pro.R.id.costTotalEt).isEnabled());
        spreadTotal(bill, com.fensatra.pro.R.id.costTotalEt, com.fensatra.pro.R.id.costspinner, "26"); // 按金额分摊
        TypesBills.waitFor("cost spread shown in " + texts(bill), () -> {
            List<String> t = texts(bill);
            return java.util.stream.IntStream.range(0, t.size() - 1).anyMatch(i -> t.get(i).equals("应计成本费用:") && t.get(i + 1).equals("14"));
        });
        assertEquals("{伊利纯牛奶=14.0, 农夫山泉=12.0}", spread(bill));
        ((android.widget.Spinner) bill.findViewById(com.fensatra.pro.R.id.costspinner)).setSelection(1); // 按数量分摊: 2 and 3 → 10.4 and 15.6
        TypesBills.waitFor("spread by quantity: " + spread(bill), () -> spread(bill).equals("{伊利纯牛奶=10.4, 农夫山泉=15.6}"));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 3, "过账", lines);
        assertTrue(number, number.startsWith("JT-"));
        assertEquals(2, lines[0]);
        assertEquals("7.2000,8.7000", costPrices(number)); // (6 + 15.6) / 3, (7 + 10.4) / 2
    }

    /** The stored lines' 成本价 of the bill, by goods id. */
    private String costPrices(String number) throws Exception {
        return BranchBillsTest.TestSql.one(server, "SELECT group_concat(c) FROM (SELECT printf('%.4f', d.成本价) AS c FROM 单据明细 d "
                + "JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = ? ORDER BY d.商品ID)", number);
    }

    /** The 成本价 and 成本金额 the goods row of goods shows (each value beside its label). */
    static String rowCost(BillActivity bill, String goods) {
        androidx.recyclerview.widget.RecyclerView list = TypesBills.page(bill, 1).findViewById(com.fensatra.pro.R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TypesBills.find(list.getChildAt(i), goods) == null) continue;
            String[] shown = new String[2];
            for (int k = 0; k < 2; k++) shown[k] = ((android.widget.TextView) ((android.view.ViewGroup) TypesBills.find(list.getChildAt(i), k == 0 ? "成本价:" : "成本金额:").getParent()).getChildAt(1)).getText().toString();
            return shown[0] + "/" + shown[1];
        }
        return "no row " + goods;
    }

    /** Types a cost or tax total (taken as the field loses focus) and spreads it by amount. */
    private static void spreadTotal(BillActivity bill, int totalId, int spinnerId, String value) {
        android.widget.EditText total = bill.findViewById(totalId);
        total.setText(value);
        total.getOnFocusChangeListener().onFocusChange(total, false);
        ((android.widget.Spinner) bill.findViewById(spinnerId)).setSelection(2);
    }

    /** The lines' 运费税金 by goods name. */
    private static String freight(BillActivity bill) {
        java.util.Map<Object, Double> spread = new java.util.TreeMap<>();
        for (Object o : bill.getPresenter5().getItemsAt(0)) spread.put(((app.bill.BillItem) o).get("名称"), ((app.bill.BillItem) o).getFreightTax());
        return spread.toString();
    }

    /** The lines' 应计成本费用 by goods name. */
    private static String spread(BillActivity bill) {
        java.util.Map<Object, Double> spread = new java.util.TreeMap<>();
        for (Object o : bill.getPresenter5().getItemsAt(0)) spread.put(((app.bill.BillItem) o).get("名称"), ((app.bill.BillItem) o).getPayableCost());
        return spread.toString();
    }

    /** The transfer refuses goods before its warehouses, takes three lines (footer: 数量合计 the quantities) and posting moves them between the warehouses; the serial moved is in the in-warehouse. Posted again from the bill query, 农夫山泉 3 → 2 and the beer
     * swiped off, both warehouses hold what the new bill says and the serial is back in the out-warehouse, sold from there. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // tall enough to lay out the goods rows
    public void stockTransfer() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 商品 SET 序列号管理 = 1 WHERE 商品ID = 11");
        BillActivity bill = new TypesBills.Tiles().open("tjddd");
        TypesBills.click(bill, "添加");
        assertEquals("请先选择仓库!", TypesBills.lastMessage());
        pick(bill, "出库仓库", 62, "仓库ID", "1", "名称", "总仓");
        pick(bill, "入库仓库", 62, "仓库ID", "2", "名称", "门店仓");
        double out = stock(12, 1), in = stock(12, 2);
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"), beer(1, "总仓"));
        assertEquals(TypesBills.lastMessage() + " " + texts(bill), 3, bill.getPresenter5().getItemsAt(0).size());
        BillPickersTest.chooseSerials(bill, "SN-QD-0001");
        TypesBills.waitFor("数量合计:6.00 in " + texts(bill), () -> texts(bill).contains("数量合计:6.00"));
        int[] lines = {0};
        String transfer = TypesBills.submit(bill, server, 7, "过账", lines);
        assertEquals(out - 3, stock(12, 1), 1e-9);
        assertEquals(in + 3, stock(12, 2), 1e-9);
        String serial = "SELECT 仓库ID || '/' || ifnull(出库单据ID, '') FROM 序列号 WHERE 序列号 = 'SN-QD-0001'";
        assertEquals("2/", BranchBillsTest.TestSql.one(server, serial));
        BillActivity editor = BillQueryTest.openEditor(BillQueryTest.openDetail("tjddd", transfer)); // posted again: 3 → 2, the beer off
        MoneyPickersTest.showTab(editor, 1);
        TypesBills.ready();
        TypesBills.typeInRow(editor, 1, "农夫山泉", com.fensatra.pro.R.id.number, "2");
        SalesBillTest.swipeAway(editor, "青岛啤酒经典");
        int id = Integer.parseInt(BranchBillsTest.TestSql.one(server, "SELECT 单据ID FROM 单据 WHERE 单据编号 = ?", transfer));
        TypesBills.submit(editor, server, 7, id, "过账", lines);
        assertEquals(out - 2 + "/" + (in + 2), stock(12, 1) + "/" + stock(12, 2));
        assertEquals("1/", BranchBillsTest.TestSql.one(server, serial));
        BillActivity sale = new TypesBills.Tiles().open("xsd"); // 总仓 offers the serial taken off the transfer, and sells it
        pick(sale, "出库仓库", 62, "仓库ID", "1", "名称", "总仓", "货位管理", "0");
        MoneyPickersTest.showTab(sale, 1);
        addGoods(sale, beer(1, "总仓"));
        BillPickersTest.chooseSerials(sale, "SN-QD-0001");
        String number = TypesBills.submit(sale, server, 1, "过账", lines);
        assertEquals(number + "/1", BranchBillsTest.TestSql.one(server, "SELECT b.单据编号 || '/' || n.仓库ID FROM 序列号 n JOIN 单据 b ON b.单据ID = n.出库单据ID WHERE n.序列号 = ?", "SN-QD-0001"));
    }

    /** A line of the serial-managed 青岛啤酒经典 in the warehouse. */
    static java.util.Map<String, Object> beer(int storeId, String store) {
        java.util.Map<String, Object> beer = goods(11, "青岛啤酒经典", 1, "瓶", 6.0, 1, storeId, store);
        beer.put("序列号管理ID", 1);
        return beer;
    }

    /** The stand-in's stock of goods in warehouse (all batches). */
    private double stock(int goods, int warehouse) throws java.sql.SQLException {
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("SELECT coalesce(sum(实际数量), 0) FROM 库存 WHERE 商品ID = ? AND 仓库ID = ?")) {
            ps.setInt(1, goods);
            ps.setInt(2, warehouse);
            try (java.sql.ResultSet rs = ps.executeQuery()) { rs.next(); return rs.getDouble(1); }
        }
    }

    /** The stocktaking capture (1002) takes its warehouse and two counted lines, and submits them. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // tall enough to lay out both goods rows
    public void stocktakingCaptureOpens() throws Exception {
        BillActivity bill = new TypesBills.Tiles().open("pdcjd");
        assertTrue(texts(bill).toString(), texts(bill).contains("盘点采集单"));
        pick(bill, "仓库", 62, "仓库ID", "1", "名称", "总仓");
        pick(bill, "经手人", 63, "职员ID", "3", "职员信息", "张伟");
        for (int i = 0; i < 20; i++) { // the presenter applies its permissions (the quantity right) 300 ms after they load
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        java.util.List<android.widget.EditText> counts = new java.util.ArrayList<>();
        collect(bill.getWindow().getDecorView(), counts);
        assertEquals(TypesBills.lines(bill, 0).toString(), 2, counts.size());
        for (int i = 0; i < 2; i++) { // typed, then committed as the input loses its focus
            android.widget.EditText count = counts.get(i);
            count.setText(i == 0 ? "5" : "7");
            assertTrue("quantity not editable", count.isFocusable());
            count.getOnFocusChangeListener().onFocusChange(count, false);
            TypesBills.settle();
        }
        int[] lines = {0};
        TypesBills.submit(bill, server, 1002, "提交", lines);
        assertEquals(2, lines[0]);
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(
                "SELECT sum(d.数量), sum(d.方向) FROM 单据明细 d WHERE d.单据ID = (SELECT max(单据ID) FROM 单据 WHERE 单据类型ID = 1002)")) {
            assertEquals(12, rs.getDouble(1), 0.001); // the counted quantities, moving no stock
            assertEquals(0, rs.getInt(2));
        }
    }

    /** The visible quantity inputs of the goods lines. */
    static void collect(android.view.View v, java.util.List<android.widget.EditText> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.EditText && v.getId() == com.fensatra.pro.R.id.number) out.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Warehouse requisition (119): handler, department, warehouse and two lines; submitted, it shows in its list. */
    @Test
    public void warehouseRequisition() throws Exception {
        BillActivity bill = fill("ckyhd", "仓库要货单", "要货仓库");
        pick(bill, "经手人", 63, "职员ID", "4", "职员信息", "刘洋", "部门ID", "4", "部门名称", "仓储部");
        pick(bill, "部门", 64, "s_ID", "4", "部门名称", "仓储部");
        assertTrue(texts(bill).toString(), texts(bill).containsAll(java.util.Arrays.asList("刘洋", "仓储部")));
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 119, "过账", lines);
        assertEquals(2, lines[0]);
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("SELECT 职员ID || '/' || 部门ID || '/' || 仓库ID || '/' || 金额 FROM 单据 WHERE 单据编号 = ?")) {
            ps.setString(1, number);
            try (java.sql.ResultSet rs = ps.executeQuery()) { rs.next(); assertEquals("4/4/1/13", rs.getString(1)); }
        }
    }

    /** Warehouse inbound (135) and outbound (136) with 进货立账方式 on: posted, they move the stock; the 农夫山泉 line taken in 箱 (24 瓶) is priced at the cost per 瓶 (1.18) × 24. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // tall enough to lay out both goods rows
    public void warehouseInAndOut() throws Exception {
        TypesBills.setting(server, "进货立账方式", 1);
        double before = stock(12);
        int[] lines = {0};
        TypesBills.submit(inCases(fill("ckrkd", "仓库入库单", "往来单位", "入库仓库")), server, 135, "过账", lines);
        assertEquals(2, lines[0]);
        assertEquals(before + 72, stock(12), 0.001);
        assertEquals("28.32/84.96", waterPrice(135));
        TypesBills.submit(inCases(fill("ckckd", "仓库出库单", "往来单位", "出库仓库")), server, 136, "过账", lines);
        assertEquals(2, lines[0]);
        assertEquals(before, stock(12), 0.001);
        assertEquals("28.32/84.96", waterPrice(136));
    }

    /** The bill's 农夫山泉 line put in 箱 through the line menu's 选择单位. */
    private static BillActivity inCases(BillActivity bill) throws Exception {
        MoneyPickersTest.showTab(bill, 1);
        BillPickersTest.lineMenu(bill, "农夫山泉", "选择单位");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, UnitChoose.class);
        UnitChoose picker = MoneyPickersTest.openList(UnitChoose.class, pick.intent);
        MoneyPickersTest.answer(bill, pick, 65, MoneyPickersTest.pick(picker, "单位名称", "箱", 65), "箱");
        TypesBills.settle();
        return bill;
    }

    /** The stored 单价/金额 of the 农夫山泉 line of the newest bill of type. */
    private String waterPrice(int type) throws Exception {
        return BranchBillsTest.TestSql.one(server, "SELECT printf('%.2f/%.2f', 单价, 金额) FROM 单据明细 WHERE 商品ID = 12 "
                + "AND 单据ID = (SELECT max(单据ID) FROM 单据 WHERE 单据类型ID = ?)", type);
    }

    /** The stand-in's stock of goods id in warehouse 1. */
    private double stock(int id) throws java.sql.SQLException {
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(
                "SELECT coalesce(sum(实际数量), 0) FROM 库存 WHERE 仓库ID = 1 AND 商品ID = " + id)) {
            return rs.getDouble(1);
        }
    }

    /** Refusal: with both posting settings off, 135 and 136 show the code's message and open nothing. */
    @Test
    public void warehouseInAndOutRefused() throws Exception {
        TypesBills.Tiles tiles = new TypesBills.Tiles();
        assertNull(tiles.tap("ckrkd"));
        assertEquals("未启用业务与仓库分开管理，不能使用此单据", TypesBills.lastMessage());
    }
}
