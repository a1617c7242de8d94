package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.report.BaseScanFragment;
import app.report.OrderListFragment4;
import app.util.ConfigLoader;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import entry.ShowItemKeys;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** Bill queries: the 销售单 query tile's form lists the stand-in's bills (Call 89). */
@RunWith(RobolectricTestRunner.class)
public class BillQueryTest {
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

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) { // ~30 s: a loaded machine answers slowly
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); // frames too: lists lay out
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String shown = dialog == null ? "" : " (dialog: " + texts(dialog.getWindow().getDecorView()) + ")";
        throw new AssertionError("timed out waiting for " + what + shown
                + " toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static int lines(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the row of a bill in today's 销售单 list; returns the detail screen it opens. */
    static OrdersDetail openDetail(String billNo) throws InterruptedException {
        return openDetail("xsd", billNo);
    }

    /** The same in today's list of the query tile's bills. */
    static OrdersDetail openDetail(String tile, String billNo) throws InterruptedException {
        OrderListFragment4 list = openTodaysBills(tile);
        ListView rows = list.requireView().findViewById(R.id.containlist);
        int position = billNumbers(list).indexOf(billNo) + rows.getHeaderViewsCount();
        BaseFragmentActivity host = (BaseFragmentActivity) list.requireActivity();
        rows.performItemClick(rows, position, rows.getItemIdAtPosition(position));
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the detail screen", () -> {
            next.set(Shadows.shadowOf(host).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(OrdersDetail.class.getName(), next.get().getComponent().getClassName());
        ConfigLoader.clearCaches(); // as after a logout: the detail loads its own rights (Call 95)
        return Robolectric.buildActivity(OrdersDetail.class, next.get()).setup().get();
    }

    /** Opens the query form of a tile the way the home screen does (ShowItemKeys.startActivity). */
    static BaseFragmentActivity openQueryTile(String modelKey) throws InterruptedException {
        Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", BaseScanFragment.class.getName());
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, hostIntent).setup().get();
        BaseScanFragment tileHost = (BaseScanFragment) host.getSupportFragmentManager().getFragments().get(0);
        AtomicReference<ConfigLoader.PermissionMap> model = new AtomicReference<>();
        new ConfigLoader(tileHost, "model").loadWithCallback(model::set);
        waitFor("module permissions", () -> model.get() != null);
        new ShowItemKeys(ShowItemKeys.ORDER_QUERY, modelKey).startActivity(tileHost, model.get());
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the query form", () -> {
            next.set(Shadows.shadowOf(host).getNextStartedActivity());
            return next.get() != null;
        });
        return Robolectric.buildActivity(BaseFragmentActivity.class, next.get()).setup().get();
    }

    static OrderListFragment4 shownList(BaseFragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof OrderListFragment4 && f.isVisible()) return (OrderListFragment4) f;
        return null;
    }

    static List<String> billNumbers(OrderListFragment4 list) {
        ListAdapter adapter = ((ListView) list.requireView().findViewById(R.id.containlist)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map) out.add(String.valueOf(((Map<?, ?>) item).get("单据编号")));
        }
        return out;
    }

    /** Opens the list of today's bills of the query tile (the form's default date range). */
    static OrderListFragment4 openTodaysBills(String tile) throws InterruptedException {
        BaseFragmentActivity form = openQueryTile(tile);
        form.findViewById(R.id.search).performClick();
        AtomicReference<OrderListFragment4> list = new AtomicReference<>();
        waitFor("the bill list", () -> {
            list.set(shownList(form));
            return list.get() != null && !billNumbers(list.get()).isEmpty();
        });
        return list.get();
    }

    @Test
    public void salesBillsOfTodayWithSearchAndTotal() throws Exception {
        OrderListFragment4 list = openTodaysBills("xsd");
        View root = list.requireView();
        // today's two 销售单: the purchase bill and the 销售单 of ten days ago stay out
        assertEquals(List.of("XS-0002", "XS-0001"), billNumbers(list));
        TextView total = root.findViewById(R.id.footer_total);
        assertEquals("总金额:512.00", total.getText().toString());

        EditText search = root.findViewById(R.id.search_input);
        search.setText("0002");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the searched list", () -> billNumbers(list).equals(List.of("XS-0002")));
        assertEquals("总金额:96.00", total.getText().toString());
    }

    /** Bill detail: a row tap opens OrdersDetail with the lines (58), the header and the accounts (137). */
    @Test
    public void rowTapShowsBillDetail() throws Exception {
        OrdersDetail detail = openDetail("XS-0001");
        ListView items = detail.findViewById(R.id.listView);
        waitFor("the bill lines", () -> items.getAdapter() != null && lines(items) >= 3);
        assertEquals(3, lines(items));
        String shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("青岛啤酒经典"));
        assertTrue(shown, shown.contains("单据编号 | XS-0001")); // header tab
        assertTrue(shown, shown.contains("审核步骤:审核通过")); // audit history (88)
        List<String> visible = com.fensatra.t1fxzyb.Screens.visibleTexts(detail);
        assertTrue(visible.toString(), visible.containsAll(List.of("审核意见:同意", "打印")));

        // accounts loaded (Call 137): editing a posted, audited bill is refused for its state,
        // not for missing bill data
        waitFor("the accounts", () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(detail, "dataLoaded"));
        detail.findViewById(R.id.action_view).performClick();
        waitFor("the edit answer", () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && texts(d.getWindow().getDecorView()).contains("当前单据状态不允许编辑");
        });

        // a tapped line opens in the bill editor with the bill's lines
        items.performItemClick(items, items.getHeaderViewsCount(), 0);
        Intent line = Shadows.shadowOf(detail).getNextStartedActivity();
        BillActivity editor = Robolectric.buildActivity(BillActivity.class, line).setup().get();
        waitFor("the line", () -> texts(editor.getWindow().getDecorView()).contains("青岛啤酒经典"));
    }

    /** Delete a bill: a draft is resubmitted through Bill2.api and gone; a posted bill is refused. */
    @Test
    public void deleteDraftAndRefusePosted() throws Exception {
        OrdersDetail posted = openDetail("XS-0001");
        waitFor("the posted bill's lines", () -> lines(posted.findViewById(R.id.listView)) > 0);
        posted.findViewById(R.id.delbtn).performClick();
        confirm();
        waitFor("the refusal", () -> latestDialogText().contains("非草稿单据不能删除"));

        OrdersDetail draft = openDetail("XS-0002");
        waitFor("the draft's lines and accounts", () -> lines(draft.findViewById(R.id.listView)) > 0 && loaded(draft));
        draft.findViewById(R.id.delbtn).performClick();
        confirm();
        waitFor("the delete answer", () -> latestDialogText().contains("删除成功") && draft.isFinishing());
        try (java.sql.Statement st = server.db().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT count(*) FROM 单据 WHERE 单据编号 IN ('XS-0001', 'XS-0002')")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    /** Edit and copy: a draft is edited and posted under its number; a posted bill is copied and posted as a new bill. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // every header row shown, as in SalesBillTest
    public void editDraftAndCopyPostedThenSave() throws Exception {
        OrdersDetail draft = openDetail("XS-0002");
        waitFor("the draft's lines and accounts", () -> lines(draft.findViewById(R.id.listView)) > 0 && loaded(draft));
        draft.findViewById(R.id.action_view).performClick();
        Bundle edited = editorBundle(draft);
        assertEquals("XS-0002", edited.getString("单据编号"));
        assertEquals(1002, app.util.AppUtils.toInt(edited.get("s_ID")));
        org.robolectric.android.controller.ActivityController<BillActivity> editing =
                Robolectric.buildActivity(BillActivity.class, new Intent(draft, BillActivity.class)).setup();
        BillActivity editor = editing.get();
        waitFor("the draft in the editor", () -> texts(editor.getWindow().getDecorView()).contains("伊利纯牛奶"));
        assertTrue(texts(editor.getWindow().getDecorView()), texts(editor.getWindow().getDecorView()).contains("总仓")); // its header (57)
        keptLocally(editor, "XS-0002");
        editing.pause().stop().destroy(); // left unsaved: a new bill offers its local copy back
        BillActivity restored = restoredInNewBill();
        List<String> line = List.of("伊利纯牛奶", "商品编码:0201", "盒", "320.00", "数量合计:30.00", "成交金额:96");
        waitFor("the restored line and totals " + line, () -> com.fensatra.t1fxzyb.Screens.visibleTexts(restored).containsAll(line));
        TypesBills.submit(restored, server, 1, 1002, "过账", new int[1]); // posted under a new number (Call 96)
        try (java.sql.Statement st = server.db().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT 单据状态, 仓库ID, 往来单位ID FROM 单据 WHERE 单据ID = 1002")) {
            rs.next(); // the draft itself posted, not a new bill
            assertEquals("已过账 1 2", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
        try (java.sql.Statement st = server.db().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT 商品ID, 单位ID, 数量, 金额 FROM 单据明细 WHERE 单据ID = 1002")) {
            assertTrue(rs.next()); // the restored line saved: its goods, unit, quantity and amount
            assertEquals("21 3 30.0 96.0", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getDouble(3) + " " + rs.getDouble(4));
            assertTrue(!rs.next());
        }

        OrdersDetail posted = openDetail("XS-0001");
        waitFor("the posted bill's lines and accounts", () -> lines(posted.findViewById(R.id.listView)) >= 3 && loaded(posted));
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the edit's starts
        posted.findViewById(R.id.actionbtn).performClick();
        Bundle copy = editorBundle(posted);
        assertEquals("XS-0001", copy.getString("单据编号"));
        assertTrue(copy.toString(), !copy.containsKey("s_ID") && !copy.containsKey("单据状态"));
        BillActivity copyEditor = Robolectric.buildActivity(BillActivity.class,
                new Intent(posted, BillActivity.class)).setup().get();
        waitFor("the copied lines in the editor", () -> texts(copyEditor.getWindow().getDecorView()).contains("青岛啤酒经典"));
        keptLocally(copyEditor, "XS-0001");
        int[] lines = new int[1];
        String number = TypesBills.submit(copyEditor, server, 1, "过账", lines);
        try (java.sql.Statement st = server.db().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT 单据状态, 仓库ID, 往来单位ID FROM 单据 WHERE 单据编号 = '" + number + "'")) {
            rs.next();
            assertEquals(number, "已过账 1 1", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
        assertEquals(3, lines[0]);
    }

    /**
     * An own posted, unaudited 销售单 edited from its detail (编辑 with 审核中心单据修改), 伊利纯牛奶 swiped away
     * (it leaves the footer at once), 农夫山泉 2 → 5 and 青岛啤酒经典 3 added, and posted is stored again
     * once, stock and 华联超市's receivable moved by the difference; audited meanwhile, its next edit is refused.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // every header row shown, as in SalesBillTest
    public void editPostedUnauditedBillPostsTheDifference() throws Exception {
        String state = "SELECT (SELECT sum(实际数量) FROM 库存 WHERE 仓库ID = 1 AND 商品ID = 11) || '|' || (SELECT sum(实际数量) FROM 库存 WHERE 仓库ID = 1 AND 商品ID = 12)"
                + " || '|' || (SELECT sum(实际数量) FROM 库存 WHERE 仓库ID = 1 AND 商品ID = 21) || '|' || (SELECT printf('%.2f', 应收余额) FROM 往来单位 WHERE 往来单位ID = 1)";
        assertEquals("480|960|320|1250.00", BranchBillsTest.TestSql.one(server, state));
        BillActivity bill = new TypesBills.Tiles().open("xsd");
        waitFor("its header", () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).contains("往来单位"));
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        SalesBillTest.addTwoLines(bill); // 农夫山泉 2 × 1.70, 伊利纯牛奶 5 × 3.00
        String number = TypesBills.submit(bill, server, 1, "过账", new int[1]);
        assertEquals("480|958|315|1268.40", BranchBillsTest.TestSql.one(server, state));

        BillActivity editor = openEditor(number);
        SalesBillTest.swipeAway(editor, "伊利纯牛奶"); // the stored line leaves the footer at once and the bill
        waitFor("the footer without it", () -> com.fensatra.t1fxzyb.Screens.visibleTexts(editor).containsAll(List.of("条目数量:1", "数量合计:2.00", "成交金额:3.4")));
        TypesBills.typeInRow(editor, 1, "农夫山泉", R.id.number, "5");
        TypesBills.addGoods(editor, TypesBills.goods(11, "青岛啤酒经典", 1, "瓶", 5.2, 3, 1, "总仓"));
        int id = Integer.parseInt(BranchBillsTest.TestSql.one(server, "SELECT 单据ID FROM 单据 WHERE 单据编号 = ?", number));
        TypesBills.submit(editor, server, 1, id, "过账", new int[1]);
        assertEquals("6 24.10 已过账|11 3,12 5", BranchBillsTest.TestSql.one(server, "SELECT (SELECT count(*) FROM 单据 WHERE 单据类型ID = 1) || ' ' || printf('%.2f', 金额) || ' ' || 单据状态"
                + " || '|' || (SELECT group_concat(商品ID || ' ' || 数量, ',') FROM (SELECT 商品ID, 数量 FROM 单据明细 WHERE 单据ID = b.单据ID ORDER BY 商品ID)) FROM 单据 b WHERE 单据ID = ?", id));
        assertEquals("477|955|320|1274.10", BranchBillsTest.TestSql.one(server, state));

        BillActivity again = openEditor(BranchBillsTest.TestSql.one(server, "SELECT 单据编号 FROM 单据 WHERE 单据ID = ?", id));
        GoodsStockTest.sql(server, "UPDATE 单据 SET 审核状态 = '审核完成' WHERE 单据ID = " + id); // an auditor approves it meanwhile
        TypesBills.submitAs(again, "过账");
        waitFor("the refusal", () -> TypesBills.lastMessage().contains("不能再次保存"));
        assertEquals("477|955|320|1274.10", BranchBillsTest.TestSql.one(server, state));
    }

    /** The bill editor that 编辑 opens on the detail of the bill number, showing its lines. */
    static BillActivity openEditor(String number) throws InterruptedException {
        return openEditor(openDetail(number));
    }

    static BillActivity openEditor(OrdersDetail detail) throws InterruptedException {
        waitFor("the bill's lines and accounts", () -> lines(detail.findViewById(R.id.listView)) > 0 && loaded(detail));
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // earlier starts
        detail.findViewById(R.id.action_view).performClick();
        editorBundle(detail);
        BillActivity editor = Robolectric.buildActivity(BillActivity.class, new Intent(detail, BillActivity.class)).setup().get();
        waitFor("the bill in the editor", () -> !editor.getPresenter5().getItemsAt(0).isEmpty() // its first line shown
                && texts(editor.getWindow().getDecorView()).contains(String.valueOf(((app.bill.BillItem) editor.getPresenter5().getItemsAt(0).get(0)).get("名称"))));
        return editor;
    }

    /**
     * An own posted 进货单 of a serial-managed 青岛啤酒经典 (SN-JH-01, SN-JH-02) shows the serials in
     * its detail (Call 58); 编辑 opens it with its 入库仓库 (Call 57) and the line's serials and takes 农夫山泉 by 添加; its
     * 过账 is refused for the serials it took in (Call 114) and nothing stored changes: they stay in stock.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp")
    public void editPostedPurchaseKeepsItsWarehouseAndSerials() throws Exception {
        GoodsStockTest.sql(server, "UPDATE 商品 SET 序列号管理 = 1 WHERE 商品ID = 11");
        BillActivity bill = new TypesBills.Tiles().open("jhd");
        TypesBills.pick(bill, "往来单位", 1, "往来单位ID", "3", "名称", "青岛啤酒华北分公司");
        TypesBills.pick(bill, "入库仓库", 62, "仓库ID", "1", "名称", "总仓", "货位管理", "0");
        Map<String, Object> beer = TypesBills.goods(11, "青岛啤酒经典", 1, "瓶", 4.0, 2, 1, "总仓");
        beer.put("序列号管理ID", 1);
        beer.put("序列号", "SN-JH-01,SN-JH-02");
        TypesBills.addGoods(bill, beer, TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 3.0, 5, 1, "总仓"));
        String number = TypesBills.submit(bill, server, 0, "过账", new int[1]);
        String stored = "SELECT (SELECT group_concat(序列号 || ' ' || 仓库ID || ' ' || coalesce(出库单据ID, '-'), ',') FROM (SELECT * FROM 序列号 WHERE 序列号 LIKE 'SN-JH-%' ORDER BY 序列号))"
                + " || '|' || (SELECT group_concat(商品ID || ' ' || 数量 || ' ' || 序列号, ',') FROM (SELECT d.* FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = ? ORDER BY d.商品ID))";
        assertEquals("SN-JH-01 1 -,SN-JH-02 1 -|11 2 SN-JH-01,SN-JH-02,21 5 ", BranchBillsTest.TestSql.one(server, stored, number));

        OrdersDetail detail = openDetail("jhd", number);
        waitFor("the serials in the detail", () -> texts(detail.getWindow().getDecorView()).contains("SN-JH-01,SN-JH-02"));
        BillActivity editor = openEditor(detail);
        View store = ((View) TypesBills.find(editor.getWindow().getDecorView(), "入库仓库").getParent()).findViewById(R.id.value);
        assertEquals("总仓", ((TextView) store).getText().toString());
        for (Object o : editor.getPresenter5().getItemsAt(0)) { // the beer keeps its serials and flag, the milk has none
            app.bill.BillItem line = (app.bill.BillItem) o;
            assertEquals(line.get("名称").equals("青岛啤酒经典") ? "SN-JH-01,SN-JH-02 1" : " 0", line.get("序列号") + " " + line.get("序列号管理ID"));
        }
        MoneyPickersTest.showTab(editor, 1);
        TypesBills.addGoods(editor, TypesBills.goods(12, "农夫山泉", 1, "瓶", 2.0, 3, 1, "总仓"));
        assertEquals(TypesBills.lines(editor, 0).toString(), 3, editor.getPresenter5().getItemsAt(0).size());
        TypesBills.submitAs(editor, "过账");
        waitFor("the serials refused", () -> BillPickersTest.dialogsSay("SN-JH-01"));
        assertEquals("SN-JH-01 1 -,SN-JH-02 1 -|11 2 SN-JH-01,SN-JH-02,21 5 ", BranchBillsTest.TestSql.one(server, stored, number));
    }

    /**
     * An own posted 进货单 of the supplier (类型 1) 青岛啤酒华北分公司, 青岛啤酒经典 3 箱 (12 瓶) @ 48
     * and 伊利纯牛奶 5 盒 @ 3, opened by 编辑 shows each row's 成本价 / 成本金额 and the footer as the new bill did, and 此前应付
     * as Call 61 gives it (the partner's balance now, the bill in it: 3600 + 159); posted again with only the milk
     * changed (5 → 8), the beer keeps its own cost (4 a 瓶, 144).
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp")
    public void editPostedPurchaseKeepsItsCostsAndBalance() throws Exception {
        BillActivity bill = new TypesBills.Tiles().open("jhd");
        MoneyPickersTest.pickPartner(bill, "青岛啤酒华北分公司");
        TypesBills.pick(bill, "入库仓库", 62, "仓库ID", "1", "名称", "总仓", "货位管理", "0");
        String balance = headerValue(bill, "此前应付");
        Map<String, Object> beer = TypesBills.goods(11, "青岛啤酒经典", 2, "箱", 40.0, 3, 1, "总仓");
        beer.put("换算率", 12.0);
        TypesBills.addGoods(bill, beer, TypesBills.goods(21, "伊利纯牛奶", 3, "盒", 2.0, 5, 1, "总仓"));
        TypesBills.typeInRow(bill, 1, "青岛啤酒经典", R.id.price, "48");
        TypesBills.typeInRow(bill, 1, "伊利纯牛奶", R.id.price, "3");
        String costs = StockBillsTest.rowCost(bill, "青岛啤酒经典") + " " + StockBillsTest.rowCost(bill, "伊利纯牛奶");
        assertEquals("3600.00 48.00/144 3.00/15", balance + " " + costs);
        assertTrue(TypesBills.texts(bill).toString(), TypesBills.texts(bill).contains("成本合计金额:159"));
        String number = TypesBills.submit(bill, server, 0, "过账", new int[1]);

        BillActivity editor = openEditor(openDetail("jhd", number));
        assertEquals("3759.00", headerValue(editor, "此前应付"));
        MoneyPickersTest.showTab(editor, 1);
        TypesBills.ready();
        assertEquals(costs, StockBillsTest.rowCost(editor, "青岛啤酒经典") + " " + StockBillsTest.rowCost(editor, "伊利纯牛奶"));
        assertTrue(TypesBills.texts(editor).toString(), TypesBills.texts(editor).contains("成本合计金额:159"));
        TypesBills.typeInRow(editor, 1, "伊利纯牛奶", R.id.number, "8");
        assertTrue(TypesBills.texts(editor).toString(), TypesBills.texts(editor).contains("成本合计金额:168"));
        int id = Integer.parseInt(BranchBillsTest.TestSql.one(server, "SELECT 单据ID FROM 单据 WHERE 单据编号 = ?", number));
        TypesBills.submit(editor, server, 0, id, "过账", new int[1]);
        assertEquals("11 4.00 144.00,21 3.00 24.00", BranchBillsTest.TestSql.one(server, "SELECT group_concat(c) FROM (SELECT 商品ID || ' ' || printf('%.2f', 成本价)"
                + " || ' ' || printf('%.2f', 成本金额) AS c FROM 单据明细 WHERE 单据ID = ? ORDER BY 商品ID)", id));
    }

    /** The value a bill's header row label shows once the bill has its rights (amounts shown). */
    static String headerValue(BillActivity bill, String label) throws InterruptedException {
        TypesBills.ready();
        return ((TextView) ((View) TypesBills.find(bill.getWindow().getDecorView(), label).getParent()).findViewById(R.id.value)).getText().toString();
    }

    /** The editor keeps its local copy (a row of its cache's orderMain) and shows no save error. */
    static void keptLocally(BillActivity editor, String number) throws InterruptedException {
        java.io.File dir = editor.getExternalFilesDir("") != null ? editor.getExternalFilesDir("") : editor.getFilesDir();
        java.io.File cache = new java.io.File(dir, BaseApplication.getBookName() + "_cache.db");
        waitFor("the editor's local copy", () -> {
            try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(cache.getPath(), null, 0);
                 android.database.Cursor c = db.rawQuery("SELECT count(*) FROM orderMain WHERE 单据编号 = ?", new String[] {number})) {
                return c.moveToFirst() && c.getInt(0) > 0;
            } catch (android.database.sqlite.SQLiteException notYet) {
                return false;
            }
        });
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertTrue(texts(d.getWindow().getDecorView()), !texts(d.getWindow().getDecorView()).matches("(?s).*(duplicate column|保存单据失败).*"));
    }

    /** A new 销售单 from its tile, its 是否恢复上次崩溃数据? answered OK, on its goods tab (商品明细). */
    static BillActivity restoredInNewBill() throws InterruptedException {
        AboutMe home = Robolectric.buildActivity(AboutMe.class).setup().get();
        ConfigLoader.openBill(home, 1, "销售单", null);
        AtomicReference<Intent> open = new AtomicReference<>();
        waitFor("a new 销售单", () -> open.updateAndGet(i -> i != null ? i : Shadows.shadowOf(home).getNextStartedActivity()) != null);
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, open.get()).setup().get();
        AtomicReference<android.app.Dialog> ask = new AtomicReference<>(); // a loading dialog may show above it
        waitFor("the restore question", () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains("是否恢复上次崩溃数据?")) ask.set(d);
            return ask.get() != null;
        });
        ((androidx.appcompat.app.AlertDialog) ask.get()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ((com.google.android.material.tabs.TabLayout) bill.findViewById(R.id.tabs)).getTabAt(1).select();
        return bill;
    }

    /** Whether the detail screen has its accounts (Call 137): editing and copying wait for them. */
    static boolean loaded(OrdersDetail detail) {
        try {
            java.lang.reflect.Field f = OrdersDetail.class.getDeclaredField("dataLoaded");
            f.setAccessible(true);
            return f.getBoolean(detail);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the detail screen starts the bill editor; returns the bundle it hands over. */
    static Bundle editorBundle(OrdersDetail detail) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the bill editor", () -> {
            next.set(Shadows.shadowOf(detail).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(BillActivity.class.getName(), next.get().getComponent().getClassName());
        return app.util.StringUtils.pendingBundle;
    }

    /** Branch lists: the 仓库要货单 tile lists requisitions (187), the 盘点采集单 tile collections (109). */
    @Test
    public void requisitionAndStocktakeLists() throws Exception {
        BaseFragmentActivity form = openQueryTile("ckyhd");
        form.findViewById(R.id.search).performClick();
        AtomicReference<List<Map<String, String>>> rows = new AtomicReference<>();
        waitFor("the requisitions", () -> {
            rows.set(listRows(form));
            return rows.get().size() >= 2;
        });
        assertEquals("YH-0002", rows.get().get(0).get("单据编号"));
        Map<String, String> first = rows.get().get(1);
        assertEquals("YH-0001 部分出库 6", first.get("单据编号") + " " + first.get("出库情况") + " " + first.get("未执行数量"));

        BaseFragmentActivity collections = openQueryTile("pdcjd");
        collections.findViewById(R.id.search).performClick();
        waitFor("the stocktake collections", () -> {
            rows.set(listRows(collections));
            return !rows.get().isEmpty();
        });
        assertEquals("PD-0001 未引用", rows.get().get(0).get("单据编号") + " " + rows.get().get(0).get("采集记录状态"));
    }

    /** The rows of the list (a BaseListFragment2) the form has shown, or an empty list. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> listRows(BaseFragmentActivity activity) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof app.report.BaseListFragment2 && f.isVisible()) {
                ListAdapter adapter = ((app.report.BaseListFragment2) f).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++)
                    if (adapter.getItem(i) instanceof Map) out.add((Map<String, String>) adapter.getItem(i));
            }
        return out;
    }

    static void confirm() throws InterruptedException {
        waitFor("the confirm dialog", () -> latestDialogText().contains("是否删除单据"));
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (latest instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) latest).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) latest).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String latestDialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }
}
