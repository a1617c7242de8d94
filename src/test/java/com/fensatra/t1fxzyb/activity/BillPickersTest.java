package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import app.bill.BillItem;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** C21–C25: the pickers of a bill line (batch, unit, price, serial numbers) and of the header (address, card). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // every header row shown
public class BillPickersTest {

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

    /**
     * Today's posted sale (to 永辉便利店) of 伊利纯牛奶 from two batches and of a beer with serial SN-QD-0002,
     * stored as the stand-in stores a posted bill (lines with their batch, serials and direction 1 = out).
     */
    private void postedSale() throws Exception {
        GoodsStockTest.sql(server, "INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 制单人ID)"
                + " VALUES (1101, 1, 'XS-0101', date('now', 'localtime'), 2, 1, 2, 51.00, '已过账', '已审核', 1)");
        GoodsStockTest.sql(server, "INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额, 批号, 出厂日期, 保质期截止日期, 序列号, 方向) VALUES"
                + " (1101, 1101, 21, 3, 1, 10, 3.00, 30.00, '20240301', '2024-03-01', '2024-09-01', '', 1),"
                + " (1102, 1101, 21, 3, 1, 5, 3.00, 15.00, '20240315', '2024-03-15', '2024-09-15', '', 1),"
                + " (1103, 1101, 11, 1, 1, 1, 6.00, 6.00, '', '', '', 'SN-QD-0002', 1)");
    }

    /** A sales bill with its warehouse and the two lines 农夫山泉 (瓶) and 伊利纯牛奶 (盒), on its goods page. */
    private static BillActivity billWithLines() throws InterruptedException {
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        SalesBillTest.pickOutWarehouse(bill);
        SalesBillTest.addTwoLines(bill);
        MoneyPickersTest.showTab(bill, 1);
        return bill;
    }

    /**
     * The line menu of the goods line as its "more" icon builds it (BaseBillFragment3.showItemMenu, an
     * androidx PopupMenu the shadows don't list), and its entry title tapped.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void lineMenu(BillActivity bill, String goods, String title) {
        View v = TypesBills.find(bill.getWindow().getDecorView(), goods);
        assertNotNull("no line " + goods + " in " + Screens.visibleTexts(bill), v);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v.getParent();
        app.bill.BaseBillFragment3 page = null;
        for (androidx.fragment.app.Fragment f : bill.getSupportFragmentManager().getFragments())
            if (f instanceof app.bill.BaseBillFragment3 && f.getView() != null && f.getView().findViewById(list.getId()) == list)
                page = (app.bill.BaseBillFragment3) f;
        assertNotNull("no goods page", page);
        androidx.appcompat.widget.PopupMenu menu = page.showItemMenu(v.findViewById(R.id.more), list.getChildViewHolder(v));
        android.view.MenuItem item = null;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).isVisible()) shown.add(String.valueOf(menu.getMenu().getItem(i).getTitle()));
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) item = menu.getMenu().getItem(i);
        }
        assertTrue(title + " not in " + shown, item != null && item.isVisible());
        menu.getMenu().performIdentifierAction(item.getItemId(), 0);
        ShadowLooper.idleMainLooper();
    }

    /** The bill's line of goods (list 0). */
    private static List<BillItem> lines(BillActivity bill, String goods) {
        List<BillItem> out = new ArrayList<>();
        for (Object o : bill.getPresenter5().getItemsAt(0))
            if (goods.equals(((BillItem) o).get("名称"))) out.add((BillItem) o);
        return out;
    }

    /** C22: the line menu's 选择单位 lists the goods' units (Call 65); the picked unit becomes the line's, priced anew. */
    @Test
    public void unitPickerChangesTheLinesUnit() throws Exception {
        BillActivity bill = billWithLines();
        lineMenu(bill, "农夫山泉", "选择单位");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, UnitChoose.class);
        UnitChoose picker = MoneyPickersTest.openList(UnitChoose.class, pick.intent);
        assertEquals(List.of("瓶", "箱"), MoneyPickersTest.column(picker, "单位名称"));
        assertTrue(Screens.visibleTexts(picker).toString(), Screens.visibleTexts(picker).contains("换算率:24"));
        Intent chosen = MoneyPickersTest.pick(picker, "单位名称", "箱", 65);
        MoneyPickersTest.answer(bill, pick, 65, chosen, "箱");
        NewMainActivityTest.waitFor(() -> "40".equals(String.valueOf(lines(bill, "农夫山泉").get(0).get("单价")).replaceAll("\\.0+$", "")));
        assertEquals("2", String.valueOf(lines(bill, "农夫山泉").get(0).get("单位ID")));
    }

    /** Whether a dialog shown so far holds text anywhere in its views. */
    static boolean dialogsSay(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && WarningsGoodsTest.texts(d.getWindow().getDecorView()).toString().contains(text)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<String> batches(android.widget.ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof Map) out.add(((Map<String, String>) a.getItem(i)).get("批号"));
        return out;
    }
}
