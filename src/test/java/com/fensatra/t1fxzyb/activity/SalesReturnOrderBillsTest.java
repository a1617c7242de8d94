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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import stub.ErpServer;

/** Sales return, sales exchange, purchase and sales orders, each from its tile. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // tall enough to show every header row
public class SalesReturnOrderBillsTest {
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

    /** A bill of the tile's type with partner 华联超市 and two goods lines (3 × 2.00 and 2 × 3.50). */
    private BillActivity fill(String tile, String title, String store, String... partner) throws Exception {
        BillActivity bill = new TypesBills.Tiles().open(tile);
        TypesBills.ready(); // the clock moves: the bill applies its permissions (查看金额权限 …) 300 ms after it opens
        assertTrue(texts(bill).toString(), texts(bill).contains(title));
        if (partner.length == 0) pick(bill, "往来单位", 1, "往来单位ID", "1", "名称", "华联超市");
        else MoneyPickersTest.pickPartner(bill, partner[0]); // through the partner picker (Call 61)
        if (store != null) pick(bill, store, 62, "仓库ID", "1", "名称", "总仓");
        assertTrue(texts(bill).toString(), texts(bill).contains(partner.length == 0 ? "华联超市" : partner[0]));
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        assertEquals(2, bill.getPresenter5().getItemsAt(0).size());
        entry.BillAmounts sum = amounts(bill, 0);
        assertEquals(TypesBills.lines(bill, 0) + " " + sum, 0, new BigDecimal(13).compareTo(sum.getTotalMoney()));
        return bill;
    }

    /** Sales return (4) from 销售退货单, with the member card picked the way the bill picks it. */
    @Test
    public void salesReturn() throws Exception {
        BillActivity bill = fill("xsthd", "销售退货单", null);
        assertTrue(bill.getPresenter5() instanceof app.bill.MemberCardBillPresenter);
        TypesBills.clickRow(bill, "会员卡");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, started.intent).setup().get();
        ((android.widget.EditText) check.findViewById(com.fensatra.pro.R.id.cardno)).setText("VIP0001");
        check.findViewById(com.fensatra.pro.R.id.search).performClick();
        ShadowActivity.IntentForResult search = Shadows.shadowOf(check).getNextStartedActivityForResult();
        MemberShipResult result = Robolectric.buildActivity(MemberShipResult.class, search.intent).setup().get();
        assertEquals(1, WarningsGoodsTest.rows(result).size());
        android.widget.ListView list = WarningsGoodsTest.find(result.getWindow().getDecorView(), android.widget.ListView.class);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(com.fensatra.pro.R.id.checkBox).performClick();
        result.findViewById(com.fensatra.pro.R.id.action_view).performClick();
        TypesBills.waitFor("card checked", result::isFinishing);
        Shadows.shadowOf(check).receiveResult(search.intent, Shadows.shadowOf(result).getResultCode(), Shadows.shadowOf(result).getResultIntent());
        Shadows.shadowOf(bill).receiveResult(started.intent, Shadows.shadowOf(check).getResultCode(), Shadows.shadowOf(check).getResultIntent());
        TypesBills.settle();
        android.app.Dialog reprice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (reprice instanceof androidx.appcompat.app.AlertDialog && reprice.isShowing())
            ((androidx.appcompat.app.AlertDialog) reprice).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TypesBills.settle();
        // the return holds the card with its stored value and points (its number field is filled by the
        // presenter's vipCard hook, which BillPresenter5.refresh() registers when the bill opens)
        java.util.Map<String, String> card = ((app.bill.BaseListPresenter<?, ?, ?, ?>) bill.getPresenter5()).getBill().getVipCard();
        assertEquals(card.toString(), "VIP0001", card.get("卡号"));
        assertEquals("500", card.get("储值余额"));
        assertEquals("1280", card.get("可用积分"));
        int[] lines = {0};
        assertTrue(TypesBills.submit(bill, server, 4, "过账", lines).startsWith("XT-"));
        assertEquals(2, lines[0]);
    }

    /** Sales exchange (14) keeps its out side (page 1, list 0) and its in side (page 2, list 1). */
    @Test
    public void salesExchange() throws Exception {
        BillActivity bill = fill("xshhd", "销售换货单", null);
        TypesBills.addGoodsOn(bill, 2, goods(12, "农夫山泉", 1, "瓶", 2.0, 1, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 1, 1, "总仓"));
        assertEquals(2, bill.getPresenter5().getItemsAt(0).size());
        assertEquals(2, bill.getPresenter5().getItemsAt(1).size());
        entry.BillAmounts in = amounts(bill, 1);
        assertEquals(TypesBills.lines(bill, 1) + " " + in, 0, new BigDecimal("5.5").compareTo(in.getTotalMoney()));
        assertTrue(texts(bill).toString(), texts(bill).contains("成交金额:5.5"));
        int stock12 = stock(12), stock21 = stock(21);
        int[] lines = {0};
        String number = TypesBills.submit(bill, server, 14, "过账", lines);
        assertEquals(4, lines[0]);
        // the bill's amount is the out side's less the in side's: 13 - 5.5
        assertEquals(0, new BigDecimal("7.5").compareTo(new BigDecimal(one("SELECT 金额 FROM 单据 WHERE 单据编号 = ?", number))));
        // out lines (方向 1) take 3 + 2 out of stock, in lines (方向 2) bring 1 + 1 back
        assertEquals(stock12 - 3 + 1, stock(12));
        assertEquals(stock21 - 2 + 1, stock(21));
        assertEquals("1:2 2:2", one("SELECT group_concat(方向 || ':' || n, ' ') FROM (SELECT d.方向, count(*) n FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = ? GROUP BY d.方向 ORDER BY d.方向)", number));
    }

    private int stock(int goodsId) throws java.sql.SQLException {
        return (int) Double.parseDouble(one("SELECT coalesce(sum(实际数量), 0) FROM 库存 WHERE 商品ID = ? AND 仓库ID = 1", goodsId));
    }

    /** The first column of the first row the stand-in's database answers. */
    private String one(String sql, Object... args) throws java.sql.SQLException {
        try (java.sql.PreparedStatement ps = server.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (java.sql.ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    /** Refusal: with 销售立账方式 on, the exchange tile shows the code's message and opens nothing. */
    @Test
    public void salesExchangeBlocked() throws Exception {
        TypesBills.setting(server, "销售立账方式", 1);
        TypesBills.Tiles tiles = new TypesBills.Tiles();
        assertNull(tiles.tap("xshhd"));
        assertEquals("已启用业务与仓库分开管理，不能使用此单据", TypesBills.lastMessage());
    }

    /** Purchase order (5) and sales order (6) open their order presenter, take their date and compute. */
    @Test
    public void purchaseAndSalesOrders() throws Exception {
        int[] lines = {0};
        BillActivity purchase = fill("jhdd", "进货订单", "入库仓库", "伊利乳业经销处");
        date(purchase, "到货日期", 24);
        assertEquals(0, new BigDecimal(800).compareTo(((app.bill.BaseListPresenter<?, ?, ?, ?>) purchase.getPresenter5()).getBill().getAlreadypay())); // 此前应付
        String order = TypesBills.submit(purchase, server, 5, "保存订单", lines);
        assertTrue(order, order.startsWith("JD-"));
        assertEquals("0.00", BranchBillsTest.TestSql.one(server, "SELECT printf('%.2f', 收付款金额) FROM 单据 WHERE 单据编号 = ?", order)); // nothing paid
        BillActivity sales = fill("xsdd", "销售订单", "出库仓库");
        date(sales, "交货日期", 28);
        assertTrue(TypesBills.submit(sales, server, 6, "保存订单", lines).startsWith("XD-"));
        assertEquals(2, lines[0]);
    }

    /** Picks 2026-12-day in the date row label: the row shows it and the order holds it as its arrivedate. */
    private static void date(BillActivity bill, String label, int day) {
        TypesBills.clickRow(bill, label);
        android.app.DatePickerDialog picker = null; // the latest date picker (a loading dialog may show after it)
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof android.app.DatePickerDialog) picker = (android.app.DatePickerDialog) d;
        picker.updateDate(2026, 11, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(texts(bill).toString(), texts(bill).contains("2026-12-" + day));
        assertEquals("2026-12-" + day, ((app.bill.BaseListPresenter<?, ?, ?, ?>) bill.getPresenter5()).getBill().getArrivedate());
    }
}
