/*
 * Drives a sales bill (type 1) end to end against a local test server and its database. `setUp`
 * logs in and captures the bill-screen intent, and `openBill` builds a fresh `BillActivity` from
 * it. Static helpers (`pickPartner`, `pickOutWarehouse`, `addTwoLines`, `swipeAway`, `submit`)
 * answer each picker's started activity with a result code and extras, and other test classes
 * reuse them. Every step then waits through `waitFor` for the visible texts or model values to
 * settle. Each test checks its result by querying the server's tables through `one`.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import androidx.appcompat.app.AlertDialog;
import app.util.ConfigLoader;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** A new sales bill (type 1) opened, filled, kept as a draft and submitted the way the program does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough to show every header row
public class SalesBillTest {

    /**
     * Created fresh in each `setUp` and stopped in `tearDown`; `one` queries its database to check
     * what a submit stored.
     */
    private ErpServer server;
    /**
     * Intent of the bill screen started by `openBill`; reused so that several independent bill
     * screens can be built in one test.
     */
    private Intent billIntent;

    /**
     * Order matters: the server must run and the admin be logged in before the host activity opens
     * the bill, and the intent only exists after the main looper has run.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        ConfigLoader.openBill(host, 1, "销售单", null);
        // The assignment inside the lambda stores the started intent as a side effect; polling
        // stops on the first non-null one.
        waitFor(() -> (billIntent = Shadows.shadowOf(host).getNextStartedActivity()) != null);
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps tests from sharing one server.
        server.stop();
    }

    /** Runs the main looper with the clock moving (the presenter applies its permissions after a delay). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The empty state supplier makes a timeout message carry no extra detail.
        waitFor(done, () -> "");
    }

    /**
     * Polls up to 300 times, each time advancing the main looper's clock by 50 ms and then
     * sleeping 20 ms of real time for background work. That gives 15 s of looper time and about 6
     * s of wall time before the `AssertionError`, whose message appends `state` to show what the
     * screen held.
     */
    static void waitFor(BooleanSupplier done, java.util.function.Supplier<Object> state) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + state.get());
    }

    private static boolean said(String text) {
        // True when the text is the latest toast exactly, or appears anywhere in any dialog shown
        // so far, including dialogs since closed.
        if (text.equals(ShadowToast.getTextOfLatestToast())) return true;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (NewMainActivityTest.dialogText(d).contains(text)) return true;
        return false;
    }

    private BillActivity openBill() throws InterruptedException {
        // Each call builds a new activity from the same intent, which is how the draft test
        // reopens the bill after the first screen finishes.
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, billIntent).setup().get();
        // The header label 往来单位 shows once the header rows are laid out, so callers can click them
        // right away.
        waitFor(() -> Screens.visibleTexts(bill).contains("往来单位"));
        return bill;
    }

    /**
     * Clicks the closest view with a click listener that holds the first `TextView` whose text
     * equals `text`, so a label inside a row clicks its row.
     */
    static void clickText(android.app.Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        assertNotNull("nothing clickable around " + text, v);
        v.performClick();
    }

    private static android.view.View find(android.view.View v, String text) {
        // `contentEquals` compares the characters of any `CharSequence`, so styled text matches
        // too; the match must be exact, not a substring.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        // Depth-first and in child order, so the first match in layout order wins when several
        // views show the same text.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = find(g.getChildAt(i), text); if (f != null) return f; }
        }
        return null;
    }

    /** The partner picker (CustomerManage) answers result 1 with the row as strings. */
    static void pickPartner(BillActivity bill) throws InterruptedException {
        // "请选择" is the placeholder shown by every empty picker row, so the partner row has to be
        // the first in the layout for this click to hit it.
        clickText(bill, "请选择"); // the value of the first picker row, 往来单位
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertTrue(pick.intent.getComponent().getClassName().endsWith("CustomerManage"));
        Intent row = new Intent().putExtra("往来单位ID", "1").putExtra("名称", "华联超市").putExtra("电话", "010-66660001");
        // Result code 1 with string extras is the shape the bill expects from the partner picker;
        // the wait then confirms the new name is shown.
        Shadows.shadowOf(bill).receiveResult(pick.intent, 1, row);
        waitFor(() -> Screens.visibleTexts(bill).contains("华联超市"));
    }

    /** The warehouse picker (EDchoiceActivility, call 62) answers result 62 with the row. */
    static void pickOutWarehouse(BillActivity bill) throws InterruptedException {
        // Finds the row by its label and clicks the value view beside it, because the value may
        // also read "请选择" like other rows.
        android.view.View label = find(bill.getWindow().getDecorView(), "出库仓库");
        assertNotNull("no row 出库仓库", label);
        ((android.view.View) label.getParent()).findViewById(com.fensatra.pro.R.id.value).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        // `callno` 62 identifies the warehouse pick; the same number is used as the result code
        // below.
        assertEquals(62, pick.intent.getIntExtra("callno", 0));
        Intent row = new Intent().putExtra("仓库ID", "1").putExtra("名称", "总仓").putExtra("货位管理", "0");
        Shadows.shadowOf(bill).receiveResult(pick.intent, 62, row);
        waitFor(() -> Screens.visibleTexts(bill).contains("总仓"), () -> Screens.visibleTexts(bill));
    }

    /** A goods row as the picker hands it back (its amounts computed): every column empty, then the goods. */
    private static java.util.Map<String, Object> goods(Object... values) {
        Object[] empty = {"可用数量", 0.0, "库存数量", 0.0, "商品ID", 0, "名称", "", "商品编码", "", "规格", "", "型号", "", "条码", "", "成本算法", "", "保质期", "", "产地", "", "税率", 0.0, "成本价", 0.0, "特价", "", "批次", "", "备注1", "", "赠品", false, "仓库ID", 0, "仓库名称", "", "ListID", 0, "单位ID", 0, "单位名称", "", "换算率", 0.0, "批号", "", "出厂日期", "", "保质期截止日期", "", "单价", 0.0, "数量", 0.0, "金额", 0.0, "折扣", 0.0, "折后单价", 0.0, "折后金额", 0.0, "成本金额", 0.0, "第二计量单位ID", 0, "第二计量单位", "", "第二换算率", 0.0, "第二计量数量", 0.0, "notes", "", "pos", 0, "序列号", "", "List_ID", 0, "Bill_ID", 0, "货位名称", "", "货位ID", 0, "货位名称1", "", "货位ID1", 0, "保质期单位", "", "批次单据编号_ID", 0, "批次单据编号_Code", "", "源单据编号", "", "含税单价", 0.0, "含税金额", 0.0, "备注2", "", "备注3", "", "序列号管理ID", 0, "验货数量", 0.0, "inTray", false, "outTray", false, "批号及保质期管理", false, "应计成本费用", 0.0, "运费税金", 0.0, "商品属性", 0, "批次赠送标识", false};
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        for (int k = 0; k < empty.length; k += 2) row.put((String) empty[k], empty[k + 1]);
        for (int k = 0; k < values.length; k += 2) row.put((String) values[k], values[k + 1]);
        return row;
    }

    /** Two goods lines: 添加 opens GoodsSelectListActivity, which answers result 9 with CommonData's bundle. */
    static void addTwoLines(BillActivity bill) throws InterruptedException {
        clickText(bill, "添加");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertTrue(pick.intent.getComponent().getClassName().endsWith("GoodsSelectListActivity"));
        android.os.Bundle chosen = new android.os.Bundle();
        chosen.putParcelable("selectedList", new app.util.ParcelableList<>(java.util.Arrays.asList(
                goods("商品ID", 12, "名称", "农夫山泉", "商品编码", "0102", "规格", "550ml", "条码", "6921168509256", "成本价", 1.18,
                        "仓库ID", 1, "仓库名称", "总仓", "单位ID", 1, "单位名称", "瓶", "换算率", 1.0, "单价", 1.7, "数量", 2.0,
                        "折扣", 100.0, "折后单价", 1.7, "含税单价", 1.7, "金额", 3.4, "折后金额", 3.4, "含税金额", 3.4, "成本金额", 2.36,
                        "可用数量", 960.0, "库存数量", 960.0),
                goods("商品ID", 21, "名称", "伊利纯牛奶", "商品编码", "0201", "规格", "250ml", "条码", "6907992500133", "成本价", 2.35,
                        "仓库ID", 1, "仓库名称", "总仓", "单位ID", 3, "单位名称", "盒", "换算率", 1.0, "批号", "20240301",
                        "出厂日期", "2024-03-01", "保质期截止日期", "2024-09-01", "单价", 3.0, "数量", 5.0, "折扣", 100.0,
                        "折后单价", 3.0, "含税单价", 3.0, "金额", 15.0, "折后金额", 15.0, "含税金额", 15.0, "成本金额", 11.75,
                        "可用数量", 300.0, "库存数量", 320.0))));
        // The lines travel through this shared bundle, not the result intent, so it must be set
        // before the result is delivered; the intent only carries the `ok` flag.
        app.util.CommonData.setBundle(chosen);
        Shadows.shadowOf(bill).receiveResult(pick.intent, 9, new Intent().putExtra("ok", true));
        // Footer check: two goods rows give 条目数量:2.
        waitFor(() -> Screens.visibleTexts(bill).contains("条目数量:2"), () -> Screens.visibleTexts(bill));
    }

    /** Swipes the goods row showing name to the left with the finger (the page's ItemTouchHelper) and answers 确认删除? with OK. */
    static void swipeAway(BillActivity bill, String name) throws InterruptedException {
        android.view.View row = find(bill.getWindow().getDecorView(), name);
        assertNotNull("no row " + name, row);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (android.view.View) row.getParent();
        android.view.ViewGroup list = (android.view.ViewGroup) row.getParent();
        // The drag starts 10 px inside the row's right edge, at half its height.
        float x = row.getRight() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart shift left by width/12 each, so the finger ends 10/12 of the row
        // width to the left, enough for the swipe to count.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 12f, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x - 10 * row.getWidth() / 12f, y, 0));
        // One-element array so the lambda can set the dialog it finds.
        AlertDialog[] confirm = new AlertDialog[1]; // a loading dialog may come and go after it
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && NewMainActivityTest.dialogText(d).contains("确认删除?")) confirm[0] = (AlertDialog) d;
            return confirm[0] != null;
        });
        confirm[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** 提交 offers the submit choices; the one named choice is taken and confirmed. */
    static void submit(BillActivity bill, String choice) throws InterruptedException {
        // Counts the dialogs already shown so that only dialogs opened by this menu click are
        // searched.
        int before = ShadowDialog.getShownDialogs().size();
        Shadows.shadowOf(bill).clickMenuItem(BillActivity.MENU_SUBMIT);
        // the AlertDialog it shows: a loading dialog of a request still running may come after it
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            // `reduce` keeps the last new `AlertDialog` still showing, which is the choices dialog
            // once any earlier ones have closed.
            ShadowDialog.getShownDialogs().stream().skip(before).filter(d -> d instanceof AlertDialog && d.isShowing())
                    .reduce((a, b) -> b).ifPresent(d -> shown[0] = (AlertDialog) d);
            return shown[0] != null;
        });
        AlertDialog dialog = shown[0];
        ListAdapter options = dialog.getListView().getAdapter();
        int at = -1;
        // Matches the choice against each item's string value; if the text appears twice, the last
        // index wins.
        for (int i = 0; i < options.getCount(); i++) if (choice.equals(String.valueOf(options.getItem(i)))) at = i;
        assertTrue("no choice " + choice, at >= 0);
        // Selects the item first, then confirms with the positive button; the confirm alone would
        // submit without a choice.
        dialog.getListView().performItemClick(null, at, at);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String one(String sql) throws Exception {
        // Returns the first column of the first row as a string, or null when the query returns no
        // rows; try-with-resources closes both.
        try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void salesBillComputesTotalsKeepsDraftSubmitsAndLists() throws Exception {
        BillActivity bill = openBill();
        // the new bill shows its number (Call 96) on opening
        waitFor(() -> Screens.visibleTexts(bill).stream().anyMatch(t -> t.matches("XS-\\d{8}-0001")), () -> Screens.visibleTexts(bill));
        pickPartner(bill);
        pickOutWarehouse(bill);
        addTwoLines(bill);
        // Totals: 2 x 1.70 + 5 x 3.00
        waitFor(() -> Screens.visibleTexts(bill).contains("数量合计:7.00") && Screens.visibleTexts(bill).contains("成交金额:18.4"),
                () -> Screens.visibleTexts(bill));
        // 伊利 swiped away and confirmed leaves the rows, the footer and (below) the stored bill
        swipeAway(bill, "伊利纯牛奶");
        // Removing the 5 × 3.00 line leaves one line: 2 × 1.70 = 3.40 and quantity 2.00.
        waitFor(() -> Screens.visibleTexts(bill).containsAll(List.of("条目数量:1", "数量合计:2.00", "成交金额:3.4")), () -> Screens.visibleTexts(bill));

        // Draft: kept on the device, the screen closes; a new screen takes it back.
        Shadows.shadowOf(bill).clickMenuItem(BillActivity.MENU_DRAFT);
        // The draft is kept only after the line was removed, so the restored bill below must show
        // a single line.
        assertTrue(said("暂存单据保存成功,请使用同一用户登录提取"));
        assertTrue(bill.isFinishing());
        // The second screen is a new activity on the same intent; restoring fills it with the
        // draft's partner and line.
        BillActivity again = openBill();
        Shadows.shadowOf(again).clickMenuItem(BillActivity.MENU_RESTORE);
        waitFor(() -> Screens.visibleTexts(again).containsAll(List.of("华联超市", "条目数量:1")),
                () -> Screens.visibleTexts(again));

        // Submit and post: the stand-in stores and numbers the bill, stock moves, the bill list opens.
        while (Shadows.shadowOf(again).getNextStartedActivity() != null) { } // the pickers started so far
        submit(again, "过账");
        Intent[] list = new Intent[1];
        // The timeout message shows the latest toast and dialog text, which hold the server's
        // answer when posting fails.
        waitFor(() -> (list[0] = Shadows.shadowOf(again).getNextStartedActivity()) != null
                        && list[0].getComponent().getClassName().endsWith("BaseFragmentActivity"),
                () -> ShadowToast.getTextOfLatestToast() + " / " + (ShadowDialog.getLatestDialog() == null ? "" : NewMainActivityTest.dialogText(ShadowDialog.getLatestDialog())));
        // Only a posted sales bill with the picked partner and warehouse matches; its number feeds
        // the next queries.
        String number = one("SELECT 单据编号 FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账' AND 单据编号 LIKE 'XS-2%'");
        assertNotNull(number);
        // Only the first goods line (ID 12) remains in the stored details, so the swiped line
        // never reached the server.
        assertEquals("12", one("SELECT group_concat(d.商品ID) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = '" + number + "'"));
        // Posting the line's 2 units moves that warehouse's stock from 960 to 958.
        assertEquals("958", one("SELECT 实际数量 FROM 库存 WHERE 商品ID = 12 AND 仓库ID = 1"));
        BaseFragmentActivity listScreen = Robolectric.buildActivity(BaseFragmentActivity.class, list[0]).setup().get();
        // The list screen is built from the intent the submit started and must show the new bill's
        // number.
        waitFor(() -> Screens.visibleTexts(listScreen).toString().contains(number), () -> Screens.visibleTexts(listScreen));
    }

    /** Types the quantity into the row of the goods (by 名称) in the multi-choice goods picker, which takes it. */
    private static void pickWithQuantity(GoodsSelectListActivity picker, String name, String quantity) throws InterruptedException {
        MoneyPickersTest.search(picker, name, "名称");
        // Position `getHeaderViewsCount()` is the first data row after the search, so the search
        // must leave the wanted goods first.
        android.view.View row = picker.contentList.getAdapter().getView(picker.contentList.getHeaderViewsCount(), null, picker.contentList);
        android.widget.EditText number = row.findViewById(com.fensatra.pro.R.id.number);
        number.setText(quantity);
        // The quantity is taken only when the field loses focus, so the listener is called by hand
        // after `setText`.
        number.getOnFocusChangeListener().onFocusChange(number, false);
        // Waits until the picker's selection holds the goods with a price above zero, meaning it
        // was priced, not only added.
        waitFor(() -> picker.getSelectedGoods().values().stream().flatMap(List::stream)
                .anyMatch(g -> name.equals(g.get("名称")) && app.util.AppUtils.toBigDecimal(g.get("单价")).doubleValue() > 0));
    }

    /**
     * The UI running: two goods picked with quantities in the goods picker (3 x 5.20, 4 x 1.70) are
     * priced and totalled; 收款金额 20 in 现金 pays; the first submit posts with the amounts, the payment and the stock moves.
     */
    @Test
    public void firstSubmitPostsPickedQuantitiesAndPayment() throws Exception {
        BillActivity bill = openBill();
        pickPartner(bill);
        pickOutWarehouse(bill);
        // The goods tab (index 1) holds the multi-add button.
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(com.fensatra.pro.R.id.multadd));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        GoodsSelectListActivity picker = MoneyPickersTest.openList(GoodsSelectListActivity.class, pick.intent);
        pickWithQuantity(picker, "青岛啤酒经典", "3");
        pickWithQuantity(picker, "农夫山泉", "4");
        // The picker answers and finishes; its result intent is passed back by hand with code 9.
        picker.moreButton.performClick();
        waitFor(picker::isFinishing);
        Shadows.shadowOf(bill).receiveResult(pick.intent, 9, Shadows.shadowOf(picker).getResultIntent());
        // 3 × 5.20 = 15.60 plus 4 × 1.70 = 6.80 gives 22.40.
        waitFor(() -> Screens.visibleTexts(bill).contains("成交金额:22.4"), () -> Screens.visibleTexts(bill));
        // Stock for the second picked goods is shown as 960.00 before posting.
        assertTrue(Screens.visibleTexts(bill).toString(), Screens.visibleTexts(bill).contains("960.00"));

        MoneyPickersTest.showTab(bill, 0);
        // The account picker is on the header tab (index 0).
        MoneyPickersTest.clickAfter(bill, "收款账户", "请选择");
        org.robolectric.shadows.ShadowActivity.IntentForResult[] account = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The start is polled because the picker opens only after the totals are counted.
        waitFor(() -> { // the picker opens once the totals are counted
            org.robolectric.shadows.ShadowActivity.IntentForResult next = Shadows.shadowOf(bill).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().endsWith(".AccountChoose")) account[0] = next;
            return account[0] != null;
        });
        AccountChoose accounts = MoneyPickersTest.openList(AccountChoose.class, account[0].intent);
        MoneyPickersTest.answer(bill, account[0], 75, MoneyPickersTest.pick(accounts, "账户名称", "现金", 75), "现金");
        android.widget.EditText paid = MoneyBillTest.fieldAfter(bill, "收款金额");
        paid.setText("20");
        // As in `pickWithQuantity`, losing focus is what applies the typed amount.
        paid.getOnFocusChangeListener().onFocusChange(paid, false);

        MoneyPickersTest.settle(5);
        submit(bill, "过账");
        waitFor(() -> { Intent next = Shadows.shadowOf(bill).getNextStartedActivity(); return next != null && next.getComponent().getClassName().endsWith("BaseFragmentActivity"); },
                () -> ShadowToast.getTextOfLatestToast() + " / " + TypesBills.lastMessage());
        // Header keeps amount 22.40 and received 20.00, two decimals each.
        assertEquals("22.40|20.00", one("SELECT printf('%.2f', 金额) || '|' || printf('%.2f', 收付款金额) FROM 单据 WHERE 单据编号 LIKE 'XS-2%'"));
        // Lines ordered by goods ID give 15.60 then 6.80.
        assertEquals("15.60,6.80", one("SELECT group_concat(printf('%.2f', 金额)) FROM (SELECT d.金额 FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 LIKE 'XS-2%' ORDER BY d.商品ID)"));
        // Warehouse 1 stock after the sale is 477 for goods 11 and 956 for goods 12 (960 less 4);
        // the cash account shows 5020.00 after the 20.00 received.
        assertEquals("477|956|5020.00", one("SELECT (SELECT 实际数量 FROM 库存 WHERE 商品ID = 11 AND 仓库ID = 1) || '|' || (SELECT 实际数量 FROM 库存 WHERE 商品ID = 12 AND 仓库ID = 1) || '|' || (SELECT printf('%.2f', 余额) FROM 账户 WHERE 账户名称 = '现金')"));
    }

    /**
     * The bill's field listeners, registered when it opens: a new partner re-reads the lines' prices (a stale 9.90
     * goes back to the partner's 1.70); a new 出库仓库 asks 部分商品库存不足…, and answered, the lines move to it and are
     * priced again (伊利 typed at 3.30 goes back to 3.00), the total and the lines' stock follow; a unit changed by the line
     * menu prices its line anew: posted, header and lines are on 门店仓 with the amounts shown, its stock goes down.
     */
    @Test
    public void partnerAndWarehouseChangesReachTheLines() throws Exception {
        BillActivity bill = openBill();
        pickPartner(bill);
        pickOutWarehouse(bill);
        addTwoLines(bill);
        app.bill.BillItem water = (app.bill.BillItem) bill.getPresenter5().getItemsAt(0).stream()
                .filter(o -> "农夫山泉".equals(((app.bill.BillItem) o).get("名称"))).findFirst().get();
        // Sets a stale price straight on the model so that only a re-price by the partner listener
        // can bring it back to 1.70.
        water.put("单价", 9.9);
        clickText(bill, "华联超市");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, CustomerManage.class);
        Intent row = new Intent().putExtra("往来单位ID", "2").putExtra("名称", "永辉便利店").putExtra("电话", "010-66660002");
        Shadows.shadowOf(bill).receiveResult(pick.intent, 1, row);
        // Compares model values, not screen text, so the check doesn't depend on how the row
        // formats its price.
        waitFor(() -> app.util.AppUtils.toBigDecimal(water.get("单价")).doubleValue() == 1.7, () -> water.get("单价"));
        app.bill.BillItem milk = (app.bill.BillItem) bill.getPresenter5().getItemsAt(0).stream()
                .filter(o -> "伊利纯牛奶".equals(((app.bill.BillItem) o).get("名称"))).findFirst().get();
        TypesBills.typeInRow(bill, 1, "伊利纯牛奶", com.fensatra.pro.R.id.price, "3.3");
        // 5 × 3.30 = 16.50, showing the typed price applied before the warehouse change.
        assertEquals("16.5", String.valueOf(milk.get("金额")));

        android.view.View label = find(bill.getWindow().getDecorView(), "出库仓库");
        ((android.view.View) label.getParent()).findViewById(com.fensatra.pro.R.id.value).performClick();
        pick = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        Shadows.shadowOf(bill).receiveResult(pick.intent, 62, new Intent().putExtra("仓库ID", "2").putExtra("名称", "门店仓").putExtra("货位管理", "0"));
        // Picking warehouse 2 raises the shortage question before the lines move.
        waitFor(() -> said("部分商品库存不足，是否查看并重新选择？"), () -> Screens.visibleTexts(bill));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button moves the lines and prices them again, so the second line returns to
        // 5 × 3.00 = 15.0.
        waitFor(() -> "15.0".equals(String.valueOf(milk.get("金额"))), () -> TypesBills.lines(bill, 0));
        // Both lines now carry warehouse ID 2.
        assertEquals("2|2", water.get("仓库ID") + "|" + milk.get("仓库ID"));
        waitFor(() -> Screens.visibleTexts(bill).contains("成交金额:18.4"), () -> Screens.visibleTexts(bill)); // 3.40 + 15.00
        // 门店仓's stock (Call 164), not 总仓's 960 / 300: it holds no 农夫山泉 and not 伊利's batch 20240301
        assertEquals("0.0|0.0", water.get("库存数量") + "|" + milk.get("库存数量"));
        // 选择单位 箱 (24 瓶) prices the line anew: 2 × 40.00
        BillPickersTest.lineMenu(bill, "农夫山泉", "选择单位");
        pick = MoneyPickersTest.started(bill, UnitChoose.class);
        MoneyPickersTest.answer(bill, pick, 65, MoneyPickersTest.pick(MoneyPickersTest.openList(UnitChoose.class, pick.intent), "单位名称", "箱", 65), "箱");
        // 箱 at 40.00 gives 2 × 40.00 = 80.00, plus 15.00 gives 95.
        waitFor(() -> Screens.visibleTexts(bill).contains("成交金额:95"), () -> TypesBills.lines(bill, 0) + " " + Screens.visibleTexts(bill));
        TypesBills.submit(bill, server, 1, "过账", new int[1]);
        assertEquals("2|2:2x40.00=80.00,2:5x3.00=15.00", one("SELECT max(仓库) || '|' || group_concat(行, ',') FROM (SELECT b.仓库ID AS 仓库, d.仓库ID || ':' || printf('%g', d.数量) || 'x' "
                + "|| printf('%.2f', d.单价) || '=' || printf('%.2f', d.金额) AS 行 FROM 单据 b JOIN 单据明细 d ON d.单据ID = b.单据ID WHERE b.单据编号 LIKE 'XS-2%' ORDER BY d.商品ID)"));
        // the 箱 line stores its cost per 瓶 (1.18) and 成本金额 = 2 × 24 × 1.18
        assertEquals("1.18|56.64", one("SELECT printf('%.2f', d.成本价) || '|' || printf('%.2f', d.成本金额) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID"
                + " WHERE b.单据编号 LIKE 'XS-2%' AND d.商品ID = 12"));
        // Goods 21 leaves warehouse 2, whose stock is now 43, while warehouse 1's 320 is
        // untouched.
        assertEquals("43|320", one("SELECT (SELECT sum(实际数量) FROM 库存 WHERE 商品ID = 21 AND 仓库ID = 2) || '|' || (SELECT sum(实际数量) FROM 库存 WHERE 商品ID = 21 AND 仓库ID = 1)"));
    }

    @Test
    public void billWithoutGoodsGetsTheCodesMessage() throws Exception {
        // No goods lines are added, so the submit must be refused.
        BillActivity bill = openBill();
        pickPartner(bill);
        submit(bill, "过账");
        // The refusal arrives as a message on the device.
        waitFor(() -> said("商品信息不能为空"));
        // Refused before saving: no sales bill row exists.
        assertEquals("0", one("SELECT count(*) FROM 单据 WHERE 单据编号 LIKE 'XS-2%'"));
    }
}
