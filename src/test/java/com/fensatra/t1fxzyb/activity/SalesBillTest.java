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
        } finally {
            server.stop();
        }
    }
}
