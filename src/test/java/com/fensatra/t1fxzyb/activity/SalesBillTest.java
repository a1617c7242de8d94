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

/** C0 + C1: a new sales bill (type 1) opened, filled, kept as a draft and submitted the way the program does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough to show every header row
public class SalesBillTest {

    private ErpServer server;
    private Intent billIntent;

    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        ConfigLoader.openBill(host, 1, "销售单", null);
        waitFor(() -> (billIntent = Shadows.shadowOf(host).getNextStartedActivity()) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper with the clock moving (the presenter applies its permissions after a delay). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, () -> "");
    }

    static void waitFor(BooleanSupplier done, java.util.function.Supplier<Object> state) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + state.get());
    }

    private static boolean said(String text) {
        if (text.equals(ShadowToast.getTextOfLatestToast())) return true;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (NewMainActivityTest.dialogText(d).contains(text)) return true;
        return false;
    }

    private BillActivity openBill() throws InterruptedException {
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, billIntent).setup().get();
        waitFor(() -> Screens.visibleTexts(bill).contains("往来单位"));
        return bill;
    }

    static void clickText(android.app.Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        assertNotNull("nothing clickable around " + text, v);
        v.performClick();
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = find(g.getChildAt(i), text); if (f != null) return f; }
        }
        return null;
    }

    /** The partner picker (CustomerManage) answers result 1 with the row as strings. */
    static void pickPartner(BillActivity bill) throws InterruptedException {
        clickText(bill, "请选择"); // the value of the first picker row, 往来单位
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertTrue(pick.intent.getComponent().getClassName().endsWith("CustomerManage"));
        Intent row = new Intent().putExtra("往来单位ID", "1").putExtra("名称", "华联超市").putExtra("电话", "010-66660001");
        Shadows.shadowOf(bill).receiveResult(pick.intent, 1, row);
        waitFor(() -> Screens.visibleTexts(bill).contains("华联超市"));
    }

    /** The warehouse picker (EDchoiceActivility, call 62) answers result 62 with the row. */
    static void pickOutWarehouse(BillActivity bill) throws InterruptedException {
        android.view.View label = find(bill.getWindow().getDecorView(), "出库仓库");
        assertNotNull("no row 出库仓库", label);
        ((android.view.View) label.getParent()).findViewById(com.fensatra.pro.R.id.value).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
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
                        "折扣", 1.0, "折后单价", 1.7, "含税单价", 1.7, "金额", 3.4, "折后金额", 3.4, "含税金额", 3.4, "成本金额", 2.36,
                        "可用数量", 960.0, "库存数量", 960.0),
                goods("商品ID", 21, "名称", "伊利纯牛奶", "商品编码", "0201", "规格", "250ml", "条码", "6907992500133", "成本价", 2.35,
                        "仓库ID", 1, "仓库名称", "总仓", "单位ID", 3, "单位名称", "盒", "换算率", 1.0, "批号", "20240301",
                        "出厂日期", "2024-03-01", "保质期截止日期", "2024-09-01", "单价", 3.0, "数量", 5.0, "折扣", 1.0,
                        "折后单价", 3.0, "含税单价", 3.0, "金额", 15.0, "折后金额", 15.0, "含税金额", 15.0, "成本金额", 11.75,
                        "可用数量", 300.0, "库存数量", 320.0))));
        app.util.CommonData.setBundle(chosen);
        Shadows.shadowOf(bill).receiveResult(pick.intent, 9, new Intent().putExtra("ok", true));
        waitFor(() -> Screens.visibleTexts(bill).contains("条目数量:2"), () -> Screens.visibleTexts(bill));
    }

    /** 提交 offers the submit choices; the one named choice is taken and confirmed. */
    static void submit(BillActivity bill, String choice) throws InterruptedException {
        Shadows.shadowOf(bill).clickMenuItem(BillActivity.MENU_SUBMIT);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        int at = -1;
        for (int i = 0; i < options.getCount(); i++) if (choice.equals(String.valueOf(options.getItem(i)))) at = i;
        assertTrue("no choice " + choice, at >= 0);
        dialog.getListView().performItemClick(null, at, at);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String one(String sql) throws Exception {
        try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void salesBillComputesTotalsKeepsDraftSubmitsAndLists() throws Exception {
        BillActivity bill = openBill();
        pickPartner(bill);
        pickOutWarehouse(bill);
        addTwoLines(bill);
        // Totals: 2 x 1.70 + 5 x 3.00
        waitFor(() -> Screens.visibleTexts(bill).contains("数量合计:7.00") && Screens.visibleTexts(bill).contains("成交金额:18.4"),
                () -> Screens.visibleTexts(bill));

        // Draft: kept on the device, the screen closes; a new screen takes it back.
        Shadows.shadowOf(bill).clickMenuItem(BillActivity.MENU_DRAFT);
        assertTrue(said("暂存单据保存成功,请使用同一用户登录提取"));
        assertTrue(bill.isFinishing());
        BillActivity again = openBill();
        Shadows.shadowOf(again).clickMenuItem(BillActivity.MENU_RESTORE);
        waitFor(() -> Screens.visibleTexts(again).containsAll(List.of("华联超市", "条目数量:2")),
                () -> Screens.visibleTexts(again));

        // Submit and post: the stand-in stores and numbers the bill, stock moves, the bill list opens.
        while (Shadows.shadowOf(again).getNextStartedActivity() != null) { } // the pickers started so far
        submit(again, "过账");
        Intent[] list = new Intent[1];
        waitFor(() -> (list[0] = Shadows.shadowOf(again).getNextStartedActivity()) != null
                        && list[0].getComponent().getClassName().endsWith("BaseFragmentActivity"),
                () -> ShadowToast.getTextOfLatestToast() + " / " + (ShadowDialog.getLatestDialog() == null ? "" : NewMainActivityTest.dialogText(ShadowDialog.getLatestDialog())));
        String number = one("SELECT 单据编号 FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账' AND 单据编号 LIKE 'XS-2%'");
        assertNotNull(number);
        assertEquals("2", one("SELECT count(*) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID WHERE b.单据编号 = '" + number + "'"));
        assertEquals("958", one("SELECT 实际数量 FROM 库存 WHERE 商品ID = 12 AND 仓库ID = 1"));
        BaseFragmentActivity listScreen = Robolectric.buildActivity(BaseFragmentActivity.class, list[0]).setup().get();
        waitFor(() -> Screens.visibleTexts(listScreen).toString().contains(number), () -> Screens.visibleTexts(listScreen));
    }

    @Test
    public void billWithoutGoodsGetsTheCodesMessage() throws Exception {
        BillActivity bill = openBill();
        pickPartner(bill);
        submit(bill, "过账");
        waitFor(() -> said("商品信息不能为空"));
        assertEquals("0", one("SELECT count(*) FROM 单据 WHERE 单据编号 LIKE 'XS-2%'"));
    }
}
