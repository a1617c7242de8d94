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

/** The pickers of a bill line (batch, unit, price, serial numbers) and of the header (address, card). */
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
                + " VALUES (1101, 1, 'XS-0101', date('now', 'localtime'), 2, 1, 2, 51.00, '已过账', '审核完成', 1)");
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
    static void lineMenu(BillActivity bill, String goods, String title) throws InterruptedException {
        View v = TypesBills.find(bill.getWindow().getDecorView(), goods);
        assertNotNull("no line " + goods + " in " + Screens.visibleTexts(bill), v);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v.getParent();
        app.bill.BaseBillFragment3 page = null;
        for (androidx.fragment.app.Fragment f : bill.getSupportFragmentManager().getFragments())
            if (f instanceof app.bill.BaseBillFragment3 && f.getView() != null && f.getView().findViewById(list.getId()) == list)
                page = (app.bill.BaseBillFragment3) f;
        assertNotNull("no goods page", page);
        androidx.appcompat.widget.PopupMenu menu = null;
        android.view.MenuItem item = null;
        List<String> shown = new ArrayList<>();
        // A page shown just now gets its permissions a moment later: the menu is built again until they are in.
        for (int tries = 0; tries < 100 && (item == null || !item.isVisible()); tries++) {
            if (tries > 0) MoneyPickersTest.settle(1);
            menu = page.showItemMenu(v.findViewById(R.id.more), list.getChildViewHolder(v));
            item = null;
            shown.clear();
            for (int i = 0; i < menu.getMenu().size(); i++) {
                if (menu.getMenu().getItem(i).isVisible()) shown.add(String.valueOf(menu.getMenu().getItem(i).getTitle()));
                if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) item = menu.getMenu().getItem(i);
            }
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

    /** The line menu's 选择单位 lists the goods' units (Call 65); the picked unit becomes the line's, priced anew. */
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

    /** The line menu's 选择批次 lists the goods' sold batches (Call 100); two ticked batches become two lines. */
    @Test
    public void batchPickerSplitsTheLine() throws Exception {
        postedSale();
        BillActivity bill = billWithLines();
        lineMenu(bill, "伊利纯牛奶", "选择批次");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, GoodsBatchFilter.class);
        GoodsBatchFilter picker = Robolectric.buildActivity(GoodsBatchFilter.class, pick.intent).setup().get();
        android.widget.ListView list = picker.findViewById(R.id.listView);
        NewMainActivityTest.waitFor(() -> batches(list).size() == 2);
        assertEquals("[20240301, 20240315]", batches(list).toString());
        for (int row = 0; row < 2; row++) {
            View item = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
            android.widget.EditText qty = item.findViewById(R.id.backnum);
            qty.setText(row == 0 ? "2" : "3");
            qty.getOnFocusChangeListener().onFocusChange(qty, false);
            item.findViewById(R.id.container).performClick();
        }
        picker.findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(100, Shadows.shadowOf(picker).getResultCode());
        Shadows.shadowOf(bill).receiveResult(pick.intent, 100, Shadows.shadowOf(picker).getResultIntent());
        NewMainActivityTest.waitFor(() -> lines(bill, "伊利纯牛奶").size() == 2);
        List<String> got = new ArrayList<>();
        for (BillItem line : lines(bill, "伊利纯牛奶")) got.add(line.get("批号") + "×" + line.get("数量"));
        got.sort(null);
        assertTrue(got.toString(), got.get(0).startsWith("20240301×2") && got.get(1).startsWith("20240315×3"));
    }

    /** 收货地址 asks for the partner first; then it lists the partner's addresses (Call 107) and the pick fills the bill. */
    @Test
    public void deliveryAddressPickerFillsBill() throws Exception {
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        TypesBills.clickRow(bill, "收货地址");
        NewMainActivityTest.waitFor(() -> TypesBills.lastMessage().contains("请先选择往来单位"));
        MoneyPickersTest.pickPartner(bill, "华联超市");
        while (Shadows.shadowOf(bill).getNextStartedActivityForResult() != null) { /* the partner picker's */ }
        TypesBills.clickRow(bill, "收货地址");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, DeliveryAddChoose.class);
        DeliveryAddChoose picker = MoneyPickersTest.openList(DeliveryAddChoose.class, pick.intent);
        assertEquals(List.of("北京市朝阳区建国路1号", "北京市朝阳区建国路88号华联仓库", "北京市海淀区中关村大街1号"),
                MoneyPickersTest.column(picker, "地址"));
        Intent chosen = MoneyPickersTest.pick(picker, "地址", "北京市海淀区中关村大街1号", 107);
        MoneyPickersTest.answer(bill, pick, 107, chosen, "北京市海淀区中关村大街1号");
    }

    /**
     * A serial-managed line of a sales return: its 序列号 opens SerialNumChoose, where typed numbers are
     * added; they come back into the line, and posting a number still in stock (序列号) is refused (Call 114).
     */
    @Test
    public void serialNumbersIntoLineAndUsedOneRefused() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 商品 SET 序列号管理 = 1 WHERE 商品ID = 11");
        BillActivity bill = returnWithBeer();
        chooseSerials(bill, "SN-QD-0001", "SN-QD-0009");

        while (Shadows.shadowOf(bill).getNextStartedActivity() != null) { /* the pickers started so far */ }
        SalesBillTest.submit(bill, "过账");
        NewMainActivityTest.waitFor(() -> dialogsSay("SN-QD-0001"));
        assertTrue(!dialogsSay("SN-QD-0009"));
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery("SELECT count(*) FROM 单据 WHERE 单据类型ID = 4")) {
            assertEquals(0, rs.getInt(1));
        }
    }

    /**
     * The price picker of a line (GoodsPriceChoose, with the extras BillChooserKt.startGoodsPriceChoose
     * gives it: goods, unit, warehouse, partner) lists the unit's prices (Call 66), those the rights don't
     * allow masked; a tap returns the price and its name (result 66).
     */
    @Test
    public void pricePickerMasksAndReturnsPrice() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 项目权限 SET 权限 = 0 WHERE UserID = 1 AND 权限项 = '商品零售价'");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GoodsPriceChoose.class)
                .putExtra("s_ID", 12).putExtra("DWID", 2).putExtra("storeid", 1).putExtra("partnerid", 1);
        // the bill that opens the picker has loaded the "ordergoods" rights already: a first picker loads them here
        GoodsPriceChoose first = Robolectric.buildActivity(GoodsPriceChoose.class, intent).setup().get();
        java.lang.reflect.Field rights = GoodsPriceChoose.class.getDeclaredField("permissionMap");
        rights.setAccessible(true);
        NewMainActivityTest.waitFor(() -> { try { return rights.get(first) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        GoodsPriceChoose picker = Robolectric.buildActivity(GoodsPriceChoose.class, intent).setup().get();
        List<String> rows = new ArrayList<>();
        NewMainActivityTest.waitFor(() -> {
            rows.clear();
            ListAdapter a = picker.contentList.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) if (a.getItem(i) instanceof String) rows.add((String) a.getItem(i));
            return rows.size() == 18;
        });
        assertTrue(rows.toString(), rows.contains("零售价:***") && rows.contains("预设售价4:***") && !rows.contains("最近售价:***"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("预设售价1:40(\\.0+)?")) && rows.stream().anyMatch(r -> r.matches("会员价:42(\\.0+)?")));
        int at = -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith("最近售价:")) at = i;
        picker.contentList.performItemClick(null, at + picker.contentList.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(66, Shadows.shadowOf(picker).getResultCode());
        Intent chosen = Shadows.shadowOf(picker).getResultIntent();
        assertEquals("最近售价", chosen.getStringExtra("priceName"));
        assertEquals(40.0, Double.parseDouble(chosen.getStringExtra("price")), 0.001);
    }

    /**
     * The bill's 会员卡 opens MemberShipCheck, whose search lists the card (Call 300) in choose mode; a card
     * of another department is refused (Call 305), a usable one comes back with result 300 ("membercard"):
     * the header, the cart's points (Call 303) and the posted bill take its number.
     */
    @Test
    public void memberCardPickRefusesOtherDepartmentsCard() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 会员卡 SET 部门ID = 2 WHERE 卡号 = 'VIP0001'");
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        TypesBills.clickRow(bill, "会员卡");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, MemberShipCheck.class);
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, pick.intent).setup().get();
        ((android.widget.EditText) check.findViewById(R.id.cardno)).setText("VIP0001");
        check.findViewById(R.id.search).performClick();
        ShadowActivity.IntentForResult list = Shadows.shadowOf(check).getNextStartedActivityForResult();
        MemberShipResult result = Robolectric.buildActivity(MemberShipResult.class, list.intent).setup().get();
        android.widget.ListView cards = WarningsGoodsTest.find(result.getWindow().getDecorView(), android.widget.ListView.class);
        NewMainActivityTest.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() - cards.getHeaderViewsCount() - cards.getFooterViewsCount() >= 1);
        assertTrue(WarningsGoodsTest.rows(result).toString(), WarningsGoodsTest.rows(result).size() == 1 && WarningsGoodsTest.rows(result).get(0).contains("张敏"));
        cards.getAdapter().getView(cards.getHeaderViewsCount(), null, cards).findViewById(R.id.checkBox).performClick();
        result.findViewById(R.id.action_view).performClick();
        NewMainActivityTest.waitFor(() -> dialogsSay("此会员卡不能在本部门使用"));
        assertTrue(!result.isFinishing());

        GoodsStockTest.sql(server, "UPDATE 会员卡 SET 部门ID = 0 WHERE 卡号 = 'VIP0001'");
        result.findViewById(R.id.action_view).performClick();
        NewMainActivityTest.waitFor(result::isFinishing);
        Shadows.shadowOf(check).receiveResult(list.intent, Shadows.shadowOf(result).getResultCode(), Shadows.shadowOf(result).getResultIntent());
        assertTrue(check.isFinishing());
        assertEquals(300, Shadows.shadowOf(check).getResultCode());
        app.util.ParcelableMap<?, ?> card = Shadows.shadowOf(check).getResultIntent().getParcelableExtra("membercard");
        assertEquals("VIP0001", String.valueOf(card.getMap().get("卡号")));
        // the bill takes the card (the listener the bill registers when it opens): the header shows its number
        MoneyPickersTest.answer(bill, pick, 300, Shadows.shadowOf(check).getResultIntent(), "VIP0001");
        assertEquals("VIP0001", bill.getPresenter5().getBillView().getMemcardno());
        // the cart's points (Call 303: one point a yuan) and the posted bill go out with the card's number
        TypesBills.addGoods(bill, TypesBills.goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"), TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 3.5, 2, 1, "总仓"));
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(R.id.pointslayout));
        NewMainActivityTest.waitFor(() -> dialogsSay("本单积分:" + app.util.Misc.formatString(13.0)));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) d.dismiss();
        String number = TypesBills.submit(bill, server, 1, "过账", new int[1]);
        assertEquals("VIP0001", BranchBillsTest.TestSql.one(server, "SELECT 会员卡号 FROM 单据 WHERE 单据编号 = ?", number));
    }

    /**
     * Picking a batch-managed goods (批号及保质期管理) in a sales bill's goods picker lists its batches in
     * stock (Call 90) in BatchSelectSheet; the ticked batch arrives in the bill line.
     */
    @Test
    public void batchSheetPicksBatchIntoLine() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 商品 SET 批号及保质期管理 = 1 WHERE 商品ID = 21");
        GoodsStockTest.sql(server, "INSERT INTO 库存 (商品ID, 仓库ID, 批号, 出厂日期, 保质期截止日期, 实际数量, 可用数量, 成本价)"
                + " VALUES (21, 1, '20240420', '2024-04-20', '2024-10-20', 24, 24, 2.40)");
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        SalesBillTest.pickOutWarehouse(bill);
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(R.id.singleadd));
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        GoodsSelectListActivity picker = MoneyPickersTest.openList(GoodsSelectListActivity.class, pick.intent);
        MoneyPickersTest.search(picker, "伊利纯牛奶", "名称");
        picker.contentList.performItemClick(null, picker.contentList.getHeaderViewsCount(), 0);
        androidx.recyclerview.widget.RecyclerView[] rows = new androidx.recyclerview.widget.RecyclerView[1];
        NewMainActivityTest.waitFor(() -> {
            androidx.fragment.app.Fragment sheet = picker.getSupportFragmentManager().findFragmentByTag("input");
            rows[0] = sheet == null || sheet.getView() == null ? null : sheet.getView().findViewById(R.id.recyclerView);
            if (rows[0] != null) rows[0].layout(0, 0, 400, 1400);
            return rows[0] != null && rows[0].getAdapter().getItemCount() == 2 && rows[0].getChildCount() == 2;
        });
        View sheetView = rows[0].getRootView();
        List<String> texts = WarningsGoodsTest.texts(sheetView);
        assertTrue(texts.toString(), texts.contains("批号:20240301") && texts.contains("批号:20240420"));
        for (int i = 0; i < 2; i++)
            if (WarningsGoodsTest.texts(rows[0].getChildAt(i)).contains("批号:20240420"))
                rows[0].getChildAt(i).findViewById(R.id.checkBox).performClick();
        ((View) rows[0].getParent()).getRootView().findViewById(R.id.confirm).performClick();
        NewMainActivityTest.waitFor(picker::isFinishing);
        assertEquals(9, Shadows.shadowOf(picker).getResultCode());
        MoneyPickersTest.answer(bill, pick, 9, Shadows.shadowOf(picker).getResultIntent(), "伊利纯牛奶");
        assertEquals("20240420", String.valueOf(lines(bill, "伊利纯牛奶").get(0).get("批号")));
    }

    /** 添加 (single) on a sales bill's goods page: the real goods picker, its first rows shown. */
    private static GoodsSelectListActivity goodsPicker(BillActivity bill, ShadowActivity.IntentForResult[] pick) throws Exception {
        SalesBillTest.pickOutWarehouse(bill);
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(R.id.singleadd));
        pick[0] = MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        return MoneyPickersTest.openList(GoodsSelectListActivity.class, pick[0].intent);
    }

    /** Taps goods in the (single) picker and hands its answer to the bill; returns the bill's line. */
    private static BillItem pickGoods(BillActivity bill, GoodsSelectListActivity picker, ShadowActivity.IntentForResult pick, String goods) throws Exception {
        MoneyPickersTest.search(picker, goods, "名称");
        picker.contentList.performItemClick(null, picker.contentList.getHeaderViewsCount(), 0);
        NewMainActivityTest.waitFor(picker::isFinishing);
        MoneyPickersTest.answer(bill, pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent(), goods);
        return lines(bill, goods).get(0);
    }

    /**
     * The goods picker opens its category tree as the drawer (Call 60's categories; a tap lists the category's
     * goods) and its title's text/picture popup; a goods picked with no quantity comes in with 单据默认值's 默认数量.
     */
    @Test
    public void goodsPickerTreePopupAndDefaultQuantity() throws Exception {
        DefultOrderSet defaults = Robolectric.buildActivity(DefultOrderSet.class).setup().get();
        ((android.widget.EditText) defaults.findViewById(R.id.defaultNum)).setText("5");
        defaults.moreButton.performClick();
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        GoodsSelectListActivity picker = goodsPicker(bill, pick);
        View menu = picker.findViewById(R.id.menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        android.widget.ListView tree = picker.findViewById(R.id.menulist);
        List<String> names = new ArrayList<>();
        androidx.drawerlayout.widget.DrawerLayout drawer = picker.findViewById(R.id.drawerlayout);
        for (int k = 0; k < 100 && !names.contains("乳制品"); k++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drawer.computeScroll(); // a frame drawn: the drawer slides open
            Thread.sleep(30);
            names.clear();
            for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++)
                names.add(String.valueOf(((Map<?, ?>) ((app.order.TreeNode<?>) tree.getAdapter().getItem(i)).getUserObject()).get("名称")));
        }
        assertTrue("tree " + names + ", drawer open " + drawer.isDrawerOpen(tree), names.containsAll(List.of("全部", "酒水饮料", "乳制品")));
        tree.performItemClick(null, names.indexOf("乳制品"), 0);
        NewMainActivityTest.waitFor(() -> MoneyPickersTest.column(picker, "名称").equals(List.of("伊利纯牛奶")));
        picker.titleView.performClick();
        android.widget.PopupWindow popup = Shadows.shadowOf(picker.getApplication()).getLatestPopupWindow();
        assertTrue("no popup", popup != null && popup.isShowing());
        popup.getContentView().findViewById(R.id.modeswitch).performClick();
        assertEquals(false, app.util.PrefsHelper.getUserValue(picker, "goodspicmode", true)); // text mode now
        assertEquals(5.0, pickGoods(bill, picker, pick[0], "伊利纯牛奶").getQuantity(), 1e-9);
    }

    /**
     * A serial-managed goods taken through the real goods picker (Call 60's 序列号管理ID) into a sales bill: its
     * line's 序列号 lists the numbers in stock (Call 110) to pick; the picked one comes into the line, the footer follows.
     * One sold, returned and sold again posts (Call 114 reads the serials' state).
     */
    @Test
    public void serialNumbersPickedFromStock() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 商品 SET 序列号管理 = 1 WHERE 商品ID = 11");
        GoodsStockTest.sql(server, "INSERT INTO 序列号 (序列号, 商品ID, 仓库ID, 入库单据ID) VALUES ('SN-QD-0003', 11, 1, 1004)");
        java.io.PrintStream stderr = System.err;
        java.io.ByteArrayOutputStream logged = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(logged, true));
        BillActivity bill;
        try {
            bill = MoneyPickersTest.openBill(1, "销售单");
        } finally {
            System.setErr(stderr);
        }
        assertTrue(logged.toString(), !logged.toString().contains("Required value was null")); // no crashed bill is no error
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        GoodsSelectListActivity picker = goodsPicker(bill, pick);
        pickGoods(bill, picker, pick[0], "青岛啤酒经典");
        List<Object> listed = chooseSerials(bill, "SN-QD-0001", "SN-QD-0003");
        assertTrue("a number gone out is listed: " + listed, !listed.contains("SN-QD-0002"));
        // the footer follows the serials at once: 2 × 5.20
        SalesBillTest.waitFor(() -> Screens.visibleTexts(bill).containsAll(List.of("数量合计:2.00", "成交金额:10.4")), () -> Screens.visibleTexts(bill));
        // the two serials make the line 2, and its amount follows: stored 2 × 5.20
        String number = TypesBills.submit(bill, server, 1, "过账", new int[1]);
        assertEquals("2x5.20=10.40", BranchBillsTest.TestSql.one(server, "SELECT printf('%g', d.数量) || 'x' || printf('%.2f', d.单价)"
                + " || '=' || printf('%.2f', d.金额) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = ?", number));
        // SN-QD-0003 returned by a 销售退货单 is in stock again, and a new sale of it posts (Call 114 lets it out)
        BillActivity back = returnWithBeer();
        chooseSerials(back, "SN-QD-0003");
        TypesBills.submit(back, server, 4, "过账", new int[1]);
        BillActivity again = MoneyPickersTest.openBill(1, "销售单");
        pickGoods(again, goodsPicker(again, pick), pick[0], "青岛啤酒经典");
        chooseSerials(again, "SN-QD-0003");
        number = TypesBills.submit(again, server, 1, "过账", new int[1]);
        assertEquals(number, BranchBillsTest.TestSql.one(server, "SELECT b.单据编号 FROM 序列号 n JOIN 单据 b ON b.单据ID = n.出库单据ID WHERE n.序列号 = ?", "SN-QD-0003"));
    }

    /** A 销售退货单 from 华联超市 into 总仓 with a line of the serial-managed 青岛啤酒经典, its goods page shown. */
    private static BillActivity returnWithBeer() throws Exception {
        BillActivity bill = MoneyPickersTest.openBill(4, "销售退货单");
        TypesBills.pick(bill, "往来单位", 1, "往来单位ID", "1", "名称", "华联超市");
        TypesBills.pick(bill, "入库仓库", 62, "仓库ID", "1", "名称", "总仓", "货位管理", "0");
        MoneyPickersTest.showTab(bill, 1);
        TypesBills.addGoods(bill, StockBillsTest.beer(1, "总仓"));
        return bill;
    }

    /**
     * The line menu's 序列号 on 青岛啤酒经典 (SerialNumChoose): the serials typed (an in-line) or tapped among those listed
     * in stock (an out-line) come into the line (result 110); gives what the chooser listed.
     */
    static List<Object> chooseSerials(BillActivity bill, String... chosen) throws Exception {
        lineMenu(bill, "青岛啤酒经典", "序列号");
        ShadowActivity.IntentForResult serials = MoneyPickersTest.started(bill, SerialNumChoose.class);
        SerialNumChoose chooser = Robolectric.buildActivity(SerialNumChoose.class, serials.intent).setup().get();
        boolean typed = serials.intent.getBooleanExtra("canAdd", false);
        for (String serial : typed ? chosen : new String[0]) {
            chooser.searchText.setText(serial);
            chooser.searchText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        }
        List<Object> listed = new ArrayList<>();
        NewMainActivityTest.waitFor(() -> {
            listed.clear();
            for (int i = 0; chooser.contentList.getAdapter() != null && i < chooser.contentList.getAdapter().getCount(); i++)
                listed.add(chooser.contentList.getAdapter().getItem(i));
            return listed.containsAll(List.of(chosen));
        });
        for (String serial : typed ? new String[0] : chosen) chooser.contentList.performItemClick(null, listed.indexOf(serial), 0);
        chooser.findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(110, Shadows.shadowOf(chooser).getResultCode());
        Shadows.shadowOf(bill).receiveResult(serials.intent, 110, Shadows.shadowOf(chooser).getResultIntent());
        NewMainActivityTest.waitFor(() -> String.join(",", chosen).equals(lines(bill, "青岛啤酒经典").get(0).get("序列号")));
        return listed;
    }

    /**
     * On a bin-managed 总仓 (货位管理, through the warehouse picker, Call 62) a goods picked through the real goods
     * picker (Call 60: the line takes the bill's warehouse and its bin flag) offers 选择货位 (the bins, Call 113), and
     * the stocktaking capture's submit asks for the bin. So does a scanned line (Call 90's row), which keeps
     * its stock once its bin is chosen, and a second goods is added after it.
     */
    @Test
    public void binManagedWarehouseOffersPickedLinesTheirBin() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 仓库 SET 货位管理 = 1 WHERE 仓库ID = 1");
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        ((View) TypesBills.find(bill.getWindow().getDecorView(), "出库仓库").getParent()).findViewById(R.id.value).performClick();
        ShadowActivity.IntentForResult store = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        EDchoiceActivility stores = MoneyPickersTest.openList(EDchoiceActivility.class, store.intent);
        MoneyPickersTest.answer(bill, store, 62, MoneyPickersTest.pick(stores, "名称", "总仓", 62), "总仓");
        MoneyPickersTest.showTab(bill, 1);
        // a scanned line (Call 90) offers its bin too, and once a bin is chosen a second goods is still added
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        com.baijunty.scanner.ScannerView scan = ScanTest.scanner(bill);
        NewMainActivityTest.waitFor(() -> scan.onCodeScanned("6907992500133"));
        NewMainActivityTest.waitFor(() -> Screens.visibleTexts(bill).contains("伊利纯牛奶"));
        lineMenu(bill, "伊利纯牛奶", "选择货位");
        ShadowActivity.IntentForResult bin = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        MoneyPickersTest.answer(bill, bin, 113, MoneyPickersTest.pick(MoneyPickersTest.openList(EDchoiceActivility.class, bin.intent), "货位名称", "A区01架", 113), "伊利纯牛奶");
        MoneyPickersTest.click(bill.findViewById(R.id.singleadd));
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        pickGoods(bill, MoneyPickersTest.openList(GoodsSelectListActivity.class, pick.intent), pick, "农夫山泉");
        lineMenu(bill, "农夫山泉", "选择货位");
        bin = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        assertEquals(113, bin.intent.getIntExtra("callno", 0));
        // the line keeps its stock (总仓's 960) once its bin is chosen (the tab shown again redraws its row)
        MoneyPickersTest.answer(bill, bin, 113, MoneyPickersTest.pick(MoneyPickersTest.openList(EDchoiceActivility.class, bin.intent), "货位名称", "A区01架", 113), "农夫山泉");
        MoneyPickersTest.showTab(bill, 0);
        MoneyPickersTest.showTab(bill, 1);
        List<String> texts = Screens.visibleTexts(bill);
        texts = texts.subList(texts.indexOf("农夫山泉"), texts.size());
        assertEquals(texts.toString(), "960.00", texts.get(texts.indexOf("库存数量:") + 1));
        // the stocktaking capture (1002) on 总仓: a counted line without its bin is refused at submit (OrderRequest)
        BillActivity capture = new TypesBills.Tiles().open("pdcjd");
        TypesBills.clickRow(capture, "仓库");
        store = Shadows.shadowOf(capture).getNextStartedActivityForResult();
        stores = MoneyPickersTest.openList(EDchoiceActivility.class, store.intent);
        MoneyPickersTest.answer(capture, store, 62, MoneyPickersTest.pick(stores, "名称", "总仓", 62), "总仓");
        TypesBills.pick(capture, "经手人", 63, "职员ID", "3", "职员信息", "张伟");
        TypesBills.ready();
        TypesBills.click(capture, "添加");
        pick = Shadows.shadowOf(capture).getNextStartedActivityForResult();
        pickGoods(capture, MoneyPickersTest.openList(GoodsSelectListActivity.class, pick.intent), pick, "农夫山泉");
        List<android.widget.EditText> counts = new ArrayList<>();
        StockBillsTest.collect(capture.getWindow().getDecorView(), counts);
        counts.get(0).setText("5");
        counts.get(0).getOnFocusChangeListener().onFocusChange(counts.get(0), false);
        TypesBills.submitAs(capture, "提交");
        TypesBills.waitFor("the bin asked for", () -> TypesBills.lastMessage().contains("商品农夫山泉仓库必须录入货位信息"));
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
