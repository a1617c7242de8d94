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
import org.robolectric.RobolectricTestRunner;
import stub.ErpServer;

/** Issue 7: sales return (C2), sales exchange (C3), purchase and sales orders (C6), each from its tile. */
@RunWith(RobolectricTestRunner.class)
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
    private BillActivity fill(String tile, String title, String store) throws Exception {
        BillActivity bill = new TypesBills.Tiles().open(tile);
        assertTrue(texts(bill).toString(), texts(bill).contains(title));
        pick(bill, "往来单位", 1, "往来单位ID", "1", "名称", "华联超市");
        if (store != null) pick(bill, store, 62, "仓库ID", "1", "名称", "总仓");
        assertTrue(texts(bill).toString(), texts(bill).contains("华联超市"));
        addGoods(bill, goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        assertEquals(2, bill.getPresenter5().getItemsAt(0).size());
        entry.BillAmounts sum = amounts(bill, 0);
        assertEquals(TypesBills.lines(bill, 0) + " " + sum, 0, new BigDecimal(13).compareTo(sum.getTotalMoney()));
        return bill;
    }

    /** C2: sales return (4) from 销售退货单. */
    @Test
    public void salesReturn() throws Exception {
        BillActivity bill = fill("xsthd", "销售退货单", null);
        assertTrue(bill.getPresenter5() instanceof app.bill.MemberCardBillPresenter);
        int[] lines = {0};
        assertTrue(TypesBills.submit(bill, server, 4, "过账", lines).startsWith("XT-"));
        assertEquals(2, lines[0]);
    }

    /** C3: sales exchange (14) keeps its out and in sides apart. */
    @Test
    public void salesExchange() throws Exception {
        BillActivity bill = fill("xshhd", "销售换货单", null);
        // the out lines stay on the out side (list 0); the in side (list 1) is a list of its own
        assertEquals(0, bill.getPresenter5().getItemsAt(1).size());
        assertEquals(2, bill.getPresenter5().getItemsAt(0).size());
        int[] lines = {0};
        TypesBills.submit(bill, server, 14, "过账", lines);
        assertEquals(2, lines[0]);
    }

    /** C3 refusal: with 销售立账方式 on, the exchange tile shows the code's message and opens nothing. */
    @Test
    public void salesExchangeBlocked() throws Exception {
        TypesBills.setting(server, "销售立账方式", 1);
        TypesBills.Tiles tiles = new TypesBills.Tiles();
        assertNull(tiles.tap("xshhd"));
        assertEquals("已启用业务与仓库分开管理，不能使用此单据", TypesBills.lastMessage());
    }

    /** C6: purchase order (5) and sales order (6) open their order presenter and compute. */
    @Test
    public void purchaseAndSalesOrders() throws Exception {
        int[] lines = {0};
        assertTrue(TypesBills.submit(fill("jhdd", "进货订单", "入库仓库"), server, 5, "保存订单", lines).startsWith("JD-"));
        assertTrue(TypesBills.submit(fill("xsdd", "销售订单", "出库仓库"), server, 6, "保存订单", lines).startsWith("XD-"));
        assertEquals(2, lines[0]);
    }
}
