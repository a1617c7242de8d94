package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.util.ConfigLoader;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** C0 + C1: a new sales bill (type 1) opened the way the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class SalesBillTest {

    private static Intent waitForStart(android.app.Activity host) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(host).getNextStartedActivity();
            if (next != null) return next;
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
                throw new AssertionError("dialog: " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            Thread.sleep(50);
        }
        return null;
    }

    private static void clickText(android.app.Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        assertNotNull("nothing clickable around " + text, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = find(g.getChildAt(i), text); if (f != null) return f; }
        }
        return null;
    }

    @Test
    public void salesBillOpensWithHeaderFields() throws Exception {
        ErpServer server = TestSession.startServer();
        try {
            TestSession.loginAsAdmin(server);
            org.robolectric.android.controller.ActivityController<AboutMe> c = Robolectric.buildActivity(AboutMe.class);
            c.get().setTheme(com.fensatra.pro.R.style.AppTheme_NoActionBar);
            AboutMe host = c.setup().get();
            ConfigLoader.openBill(host, 1, "销售单", null);
            Intent intent = waitForStart(host);
            assertNotNull("openBill started no screen", intent);
            BillActivity bill = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
            for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
            List<String> texts = Screens.visibleTexts(bill);
            System.out.println("BILL: " + texts);
            assertTrue(texts.toString(), texts.contains("销售单") && texts.contains("往来单位"));

            // Partner: click the row, answer the way CustomerManage answers (result 1, the row as strings).
            clickText(bill, "请选择"); // the value of the first picker row, 往来单位
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
            assertNotNull("no partner picker", pick);
            assertTrue(pick.intent.getComponent().getClassName().endsWith("CustomerManage"));
            Intent row = new Intent().putExtra("往来单位ID", "1").putExtra("名称", "华联超市").putExtra("电话", "0571-1");
            Shadows.shadowOf(bill).receiveResult(pick.intent, 1, row);
            for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
            texts = Screens.visibleTexts(bill);
            System.out.println("BILL2: " + texts);
            assertTrue(texts.toString(), texts.contains("华联超市"));

            // A goods line: click 添加, answer the way GoodsSelectListActivity answers (CommonData.bundle, result 9).
            clickText(bill, "添加");
            pick = Shadows.shadowOf(bill).getNextStartedActivityForResult();
            assertNotNull("no goods picker", pick);
            assertTrue(pick.intent.getComponent().getClassName().endsWith("GoodsSelectListActivity"));
            java.util.Map<String, Object> goods = new java.util.HashMap<>();
            // Typed as the goods query's rows come to the picker: every column empty, then the goods.
            Object[] empty = {"可用数量", 0.0, "库存数量", 0.0, "商品ID", 0, "名称", "", "商品编码", "", "规格", "", "型号", "", "条码", "", "成本算法", "", "保质期", "", "产地", "", "税率", 0.0, "成本价", 0.0, "特价", "", "批次", "", "备注1", "", "赠品", false, "仓库ID", 0, "仓库名称", "", "ListID", 0, "单位ID", 0, "单位名称", "", "换算率", 0.0, "批号", "", "出厂日期", "", "保质期截止日期", "", "单价", 0.0, "数量", 0.0, "金额", 0.0, "折扣", 0.0, "折后单价", 0.0, "折后金额", 0.0, "成本金额", 0.0, "第二计量单位ID", 0, "第二计量单位", "", "第二换算率", 0.0, "第二计量数量", 0.0, "notes", "", "pos", 0, "序列号", "", "List_ID", 0, "Bill_ID", 0, "货位名称", "", "货位ID", 0, "货位名称1", "", "货位ID1", 0, "保质期单位", "", "批次单据编号_ID", 0, "批次单据编号_Code", "", "源单据编号", "", "含税单价", 0.0, "含税金额", 0.0, "备注2", "", "备注3", "", "序列号管理ID", 0, "验货数量", 0.0, "inTray", false, "outTray", false, "批号及保质期管理", false, "应计成本费用", 0.0, "运费税金", 0.0, "商品属性", 0, "批次赠送标识", false};
            for (int k = 0; k < empty.length; k += 2) goods.put((String) empty[k], empty[k + 1]);
            Object[] row2 = {"商品ID", 1, "名称", "矿泉水", "商品编码", "G001", "规格", "550ml", "型号", "", "条码", "690001",
                    "成本算法", "移动加权平均", "保质期", "", "产地", "", "税率", 0.0, "成本价", 1.2, "特价", "", "批次", "",
                    "备注1", "", "赠品", false, "仓库ID", 1, "仓库名称", "总仓", "ListID", 0, "单位ID", 1, "单位名称", "瓶",
                    "换算率", 1.0, "批号", "", "出厂日期", "", "保质期截止日期", "", "单价", 3.5, "数量", 2.0, "金额", 0.0,
                    "折扣", 1.0, "折后单价", 3.5, "折后金额", 0.0, "成本金额", 0.0, "可用数量", 100.0, "库存数量", 100.0};
            for (int k = 0; k < row2.length; k += 2) goods.put((String) row2[k], row2[k + 1]);
            android.os.Bundle chosen = new android.os.Bundle();
            chosen.putParcelable("selectedList", new app.util.ParcelableList<>(java.util.Collections.singletonList(goods)));
            app.util.CommonData.setBundle(chosen);
            Shadows.shadowOf(bill).receiveResult(pick.intent, 9, new Intent().putExtra("ok", true));
            for (int i = 0; i < 60 && !Screens.visibleTexts(bill).contains("矿泉水"); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
            texts = Screens.visibleTexts(bill);
            System.out.println("BILL3: " + texts);
            assertTrue(texts.toString(), texts.contains("矿泉水"));
        } finally {
            server.stop();
        }
    }
}
