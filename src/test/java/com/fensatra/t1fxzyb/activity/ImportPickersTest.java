package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.MoneyPickersTest.column;
import static com.fensatra.t1fxzyb.activity.MoneyPickersTest.openList;
import static com.fensatra.t1fxzyb.activity.MoneyPickersTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import entry.ShowItemKeys;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** Area pickers2: import from source orders, history batch lines, sales history, bill defaults, card points, the partner list. */
@RunWith(RobolectricTestRunner.class)
public class ImportPickersTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printtokenserver", server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The first view of type under v. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** The "kh" tile opens the partner list (Call 61), which a typed text filters. */
    @Test
    public void partnerListFromTile() throws Exception {
        GoodsStockTest.sql(server, "INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, '往来单位', 1)");
        Intent tile = AuditTest.tapTile(ShowItemKeys.REPORT, "kh");
        assertEquals(CustomerManage.class.getName(), tile.getComponent().getClassName());
        CustomerManage list = openList(CustomerManage.class, tile);
        assertTrue(column(list, "名称").toString(), column(list, "名称").containsAll(List.of("华联超市", "永辉便利店", "青岛啤酒华北分公司")));
        search(list, "超市", "名称");
        assertEquals(List.of("华联超市"), column(list, "名称"));
    }

    /** A sales bill line's 历史售价 opens SalesHistory (Call 130) with the goods' posted sales to the partner. */
    @Test
    public void salesHistoryOfALine() throws Exception {
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        MoneyPickersTest.pickPartner(bill, "华联超市");
        TypesBills.addGoods(bill, TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        View more = null;
        RecyclerView items = null;
        for (RecyclerView r : recyclers(bill.getWindow().getDecorView(), new java.util.ArrayList<>()))
            if (r.getChildCount() > 0 && r.getChildAt(0).findViewById(R.id.more) != null) { items = r; more = r.getChildAt(0); }
        assertNotNull("no goods line in " + Screens.visibleTexts(bill), items);
        app.bill.BaseBillFragment3<?> goodsPage = androidx.fragment.app.FragmentManager.findFragment(items);
        goodsPage.showItemMenu(more.findViewById(R.id.more), items.getChildViewHolder(more)).getMenu()
                .performIdentifierAction(R.id.action_sale_history, 0);
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(bill).getNextStartedActivity();
        while (open != null && !SalesHistory.class.getName().equals(open.getComponent().getClassName()))
            open = Shadows.shadowOf(bill).getNextStartedActivity();
        assertNotNull("no sales history opened", open);
        assertEquals(21, open.getIntExtra("商品ID", 0));
        SalesHistory history = openList(SalesHistory.class, open);
        // the seed's posted XS-0001 sold 伊利纯牛奶 to 华联超市 at 3.20 a 盒 from 总仓 (XS-0003 went from another warehouse)
        assertEquals(List.of("3.2"), column(history, "DisPrice"));
        assertEquals(List.of("盒"), column(history, "DWname"));
        assertTrue(Screens.visibleTexts(history).toString(), Screens.visibleTexts(history).contains("商品名称:伊利纯牛奶"));
    }

    static List<RecyclerView> recyclers(View v, List<RecyclerView> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) recyclers(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** 设置 → 单据默认值 picks a customer (CustomerManage, filtered) and saves; a new sales bill then opens with it. */
    @Test
    public void billDefaultsFromSettings() throws Exception {
        NewMainActivity main = NewMainActivityTest.open();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_bar);
        nav.setSelectedItemId(R.id.menu_set);
        androidx.viewpager2.widget.ViewPager2 pager = main.findViewById(R.id.view_pager);
        NewMainActivityTest.waitFor(() -> NewMainActivityTest.tabs(main).get(pager.getCurrentItem()).isResumed());
        androidx.fragment.app.Fragment settings = NewMainActivityTest.tabs(main).get(pager.getCurrentItem());
        settings.requireView().findViewById(R.id.order_defult).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        while (open != null && !DefultOrderSet.class.getName().equals(open.getComponent().getClassName()))
            open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("no bill defaults screen", open);
        DefultOrderSet defaults = Robolectric.buildActivity(DefultOrderSet.class, open).setup().get();

        TypesBills.clickRow(defaults, "客户");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(defaults, CustomerManage.class);
        CustomerManage partners = openList(CustomerManage.class, pick.intent);
        search(partners, "永辉", "名称");
        Intent chosen = MoneyPickersTest.pick(partners, "名称", "永辉便利店", 1);
        Shadows.shadowOf(defaults).receiveResult(pick.intent, 1, chosen);
        ShadowLooper.idleMainLooper();
        assertTrue(Screens.visibleTexts(defaults).toString(), Screens.visibleTexts(defaults).contains("永辉便利店"));
        defaults.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(defaults.isFinishing());

        // the main screen's start-up ends at the licence refusal, which opens Login: past it, later starts are the bill's
        NewMainActivityTest.waitFor(() -> {
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            return next != null && Login.class.getName().equals(next.getComponent().getClassName());
        });
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { /* the rest of the start-up's */ }
        TestSession.loginAsAdmin(server);
        app.util.ConfigLoader.clearCaches();
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        assertTrue(Screens.visibleTexts(bill).toString(), Screens.visibleTexts(bill).contains("永辉便利店"));
    }

    /** The history batch lines of a line (Call 183): none ticked is refused; two ticked come back (result 183). */
    @Test
    public void historyBatchLines() throws Exception {
        // a transfer of 华联超市's 伊利纯牛奶: line 3 of the seed's posted XS-0001
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportHistoryPcResult.class)
                .putExtra("调单明细ID", 3).putExtra("maxNum", 8).putExtra("title", "历史批次");
        ImportHistoryPcResult picker = openList(ImportHistoryPcResult.class, intent);
        assertEquals(List.of("XS-0001", "XS-0003"), column(picker, "单据编号"));
        assertEquals(List.of("5", "3"), column(picker, "出库数量"));
        picker.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("未填写商品批次的数量！", TypesBills.lastMessage());
        for (int row = 0; row < 2; row++) {
            View item = picker.contentList.getAdapter().getView(row + picker.contentList.getHeaderViewsCount(), null, picker.contentList);
            item.findViewById(R.id.choice).performClick();
        }
        picker.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("picker stayed open: " + TypesBills.lastMessage(), picker.isFinishing());
        assertEquals(183, Shadows.shadowOf(picker).getResultCode());
        List<?> selected = ((app.util.ParcelableList<?>) app.util.StringUtils.selectedBundle.getParcelable("selected")).getList();
        assertEquals(2, selected.size());
        assertEquals("3", ((Map<?, ?>) selected.get(1)).get("数量"));
        assertEquals("2", ((Map<?, ?>) selected.get(1)).get("调单类型"));
    }

    /** The batch picker opened for a goods without its row (no "item" extra) starts and queries its batches. */
    @Test
    public void batchesWithoutGoodsRow() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatchListChoose.class).putExtra("goodsid", 21).putExtra("storeid", 1);
        BatchListChoose picker = Robolectric.buildActivity(BatchListChoose.class, intent).setup().get();
        NewMainActivityTest.waitFor(() -> Screens.visibleTexts(picker).contains("未能查询到需求数据"));
    }

    /** The visible fragment of type in the activity. */
    static <T extends androidx.fragment.app.Fragment> T shown(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        return null;
    }

    /**
     * A 仓库出库单 (136) imports a saved 销售订单: 调入 opens the order query form, its search the order lines (Call 133);
     * lines of two partners are refused, the two lines of the order come into the bill (result 133) with its partner and
     * their totals, which the posted bill keeps.
     */
    @Test
    public void importSalesOrderLines() throws Exception {
        // the source order, saved as SalesReturnOrderBillsTest saves one
        BillActivity order = new TypesBills.Tiles().open("xsdd");
        TypesBills.pick(order, "往来单位", 1, "往来单位ID", "1", "名称", "华联超市");
        TypesBills.pick(order, "出库仓库", 62, "仓库ID", "1", "名称", "总仓");
        TypesBills.addGoods(order, TypesBills.goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        String number = TypesBills.submit(order, server, 6, "保存订单", new int[1]);
        // an older order of another partner
        GoodsStockTest.sql(server, "INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 制单人ID) VALUES (9001, 6, 'XD-OLD', date('now', 'localtime', '-1 days'), 2, 1, 1, 8, 1)");
        GoodsStockTest.sql(server, "INSERT INTO 单据明细 (单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES (9001, 12, 1, 1, 4, 2, 8)");

        TypesBills.setting(server, "进货立账方式", 1);
        BillActivity bill = new TypesBills.Tiles().open("ckckd");
        ShadowActivity.IntentForResult started = importFrom(bill, 1); // 销售订单
        assertEquals(6, started.intent.getIntExtra("importBillId", 0));
        BaseFragmentActivity query = Robolectric.buildActivity(BaseFragmentActivity.class, started.intent).setup().get();
        query.findViewById(R.id.search).performClick();
        app.report.OrderProductFragment[] lines = new app.report.OrderProductFragment[1];
        NewMainActivityTest.waitFor(() -> (lines[0] = shown(query, app.report.OrderProductFragment.class)) != null && lines[0].getAdapter().getCount() >= 3);
        List<String> numbers = new java.util.ArrayList<>();
        for (Map<String, String> row : lines[0].getAdapter().getItems()) numbers.add(row.get("单据编号") + " " + row.get("商品名称"));
        int first = numbers.indexOf(number + " 农夫山泉"), second = numbers.indexOf(number + " 伊利纯牛奶"), other = numbers.indexOf("XD-OLD 农夫山泉");
        assertTrue(numbers.toString(), first >= 0 && second >= 0 && other >= 0);

        android.widget.ListView list = lines[0].getBinding().getListView();
        for (int row : new int[] {first, second, other})
            list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).findViewById(R.id.choice).performClick();
        query.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("被调单据不能包含多个往来单位", TypesBills.lastMessage());
        list.getAdapter().getView(other + list.getHeaderViewsCount(), null, list).findViewById(R.id.choice).performClick();
        query.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(query.isFinishing());
        assertEquals(133, Shadows.shadowOf(query).getResultCode());
        Shadows.shadowOf(bill).receiveResult(started.intent, 133, Shadows.shadowOf(query).getResultIntent());
        NewMainActivityTest.waitFor(() -> bill.getPresenter5().getItemsAt(0).size() == 2);
        String got = TypesBills.lines(bill, 0).toString();
        assertTrue(got, got.contains("农夫山泉 3") && got.contains("伊利纯牛奶 2"));
        // the orders' partner reaches the bill and the lines its totals (3 × 2.0 + 2 × 3.5); posted, both are stored
        assertEquals(TypesBills.amounts(bill, 0).toString(), 13, TypesBills.amounts(bill, 0).getTotalDisMoney().doubleValue(), 0.001);
        int[] stored = {0};
        String posted = TypesBills.submit(bill, server, 136, "过账", stored);
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("SELECT 往来单位ID || '/' || 金额 FROM 单据 WHERE 单据编号 = ?")) {
            ps.setString(1, posted);
            try (java.sql.ResultSet rs = ps.executeQuery()) { rs.next(); assertEquals("1/13", rs.getString(1)); }
        }
    }

    /** 调入 on a 仓库出库单's goods page, the source kind chosen at choice; the query form it starts. */
    static ShadowActivity.IntentForResult importFrom(BillActivity bill, int choice) throws InterruptedException {
        MoneyPickersTest.showTab(bill, 1);
        TypesBills.ready(); // 调入 reads the bill's permissions (销售立账方式), applied 300 ms after they load
        MoneyPickersTest.click(bill.findViewById(R.id.importDdLayout));
        androidx.appcompat.app.AlertDialog kinds = null; // a loading dialog may come up after the list of kinds
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof androidx.appcompat.app.AlertDialog) kinds = (androidx.appcompat.app.AlertDialog) d;
        assertTrue(Screens.visibleTexts(bill).toString(), kinds != null && kinds.isShowing());
        kinds.getListView().performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
        if (kinds.isShowing()) kinds.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = MoneyPickersTest.started(bill, BaseFragmentActivity.class);
        assertEquals(app.report.OrderQueryFragment.class.getCanonicalName(), started.intent.getStringExtra("className"));
        return started;
    }

    /** Other sources: a 仓库出库单 imports 销售单 lines through ProductSelectFragment (Call 133 with the source type); two partners refused, two lines come in. */
    @Test
    public void importSalesBillLines() throws Exception {
        TypesBills.setting(server, "进货立账方式", 1);
        // 进货立账方式 alone lets a 进货单 import a 仓库入库单 (135) as well
        assertEquals(135, importFrom(new TypesBills.Tiles().open("jhd"), 1).intent.getIntExtra("importBillId", 0));
        BillActivity bill = new TypesBills.Tiles().open("ckckd");
        ShadowActivity.IntentForResult started = importFrom(bill, 0); // 销售单
        assertEquals(1, started.intent.getIntExtra("importBillId", 0));
        BaseFragmentActivity query = Robolectric.buildActivity(BaseFragmentActivity.class, started.intent).setup().get();
        query.findViewById(R.id.search).performClick();
        app.report.ProductSelectFragment[] lines = new app.report.ProductSelectFragment[1];
        NewMainActivityTest.waitFor(() -> (lines[0] = shown(query, app.report.ProductSelectFragment.class)) != null && lines[0].getAdapter().getCount() >= 4);
        List<String> rows = new java.util.ArrayList<>();
        for (Map<String, String> row : lines[0].getAdapter().getItems()) rows.add(row.get("单据编号") + " " + row.get("商品名称"));
        int beer = rows.indexOf("XS-0001 青岛啤酒经典"), water = rows.indexOf("XS-0001 农夫山泉"), other = rows.indexOf("XS-0002 伊利纯牛奶");
        assertTrue(rows.toString(), beer >= 0 && water >= 0 && other >= 0);
        android.widget.ListView list = lines[0].getBinding().getListView();
        for (int row : new int[] {beer, water, other})
            list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).findViewById(R.id.choice).performClick();
        query.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("被调单据不能包含多个往来单位", TypesBills.lastMessage());
        list.getAdapter().getView(other + list.getHeaderViewsCount(), null, list).findViewById(R.id.choice).performClick();
        query.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(133, Shadows.shadowOf(query).getResultCode());
        Shadows.shadowOf(bill).receiveResult(started.intent, 133, Shadows.shadowOf(query).getResultIntent());
        NewMainActivityTest.waitFor(() -> bill.getPresenter5().getItemsAt(0).size() == 2);
        String got = TypesBills.lines(bill, 0).toString();
        assertTrue(got, got.contains("青岛啤酒经典 4") && got.contains("农夫山泉 4"));
    }

    /**
     * 积分 on a sales bill's goods page: refused before a card is swiped; with a card, the points of the cart (Call 303).
     * The card goes to the bill's own handling of a picked card (result 300): the header's result path does not reach it.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // every header row shown
    public void cardPointsOfTheCart() throws Exception {
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        TypesBills.addGoods(bill, TypesBills.goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(R.id.pointslayout));
        assertEquals("你还未刷卡", TypesBills.lastMessage());

        Map<String, String> card = new java.util.LinkedHashMap<>(); // the row Call 300 gives for VIP0001
        for (String[] kv : new String[][] {{"卡ID", "1"}, {"会员卡ID", "1"}, {"卡号", "VIP0001"}, {"会员卡名称", "金卡"}, {"卡类型", "储值卡"},
                {"持卡人", "张敏"}, {"通用折扣率", "1"}, {"状态", "使用"}, {"储值余额", "500"}, {"有效积分", "1280"}, {"可用积分", "1280"}, {"积分类型", "1"}})
            card.put(kv[0], kv[1]);
        android.os.Bundle picked = new android.os.Bundle();
        picked.putParcelable("membercard", new app.util.ParcelableMap<>(card));
        assertTrue(bill.getPresenter5().handleResult(0, 300, -1, picked));
        TypesBills.settle();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

        MoneyPickersTest.click(bill.findViewById(R.id.pointslayout));
        app.bill.BillSource source = ((app.bill.BasePresenter<?>) bill.getPresenter5()).getSource();
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO; // one point a yuan of the card's 积分金额 1, for the card the bill sends
        for (Object o : bill.getPresenter5().getItemsAt(0)) sum = sum.add(app.util.AppUtils.toBigDecimal(((app.bill.BillItem) o).get("含税金额")));
        double points = "VIP0001".equals(source.getCategory()) ? sum.intValue() : 0;
        String expected = "本单积分:" + app.util.Misc.formatString(points);
        android.app.Dialog last = null;
        for (int i = 0; i < 300 && last == null; i++) {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && WarningsGoodsTest.texts(d.getWindow().getDecorView()).toString().contains("本单积分")) last = d;
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("no points dialog: " + TypesBills.lastMessage(), last);
        String shown = WarningsGoodsTest.texts(last.getWindow().getDecorView()).toString();
        assertTrue(shown + " / " + expected, shown.contains(expected) && shown.contains("持卡人:张敏"));
    }
}
