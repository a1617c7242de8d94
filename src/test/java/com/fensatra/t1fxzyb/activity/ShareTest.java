package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import app.report.ShareConfirmFragment;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.ErpServer;

/** Sharing (N1): a bill leaves the detail screen as a file through the share board. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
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

    static ShareConfirmFragment sheet(BaseActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ShareConfirmFragment && f.isResumed()) return (ShareConfirmFragment) f;
        return null;
    }

    /** N1: the detail screen's share button renders the bill, WeChat (not installed here) falls back to ACTION_SEND. */
    @Test
    public void billSharedAsFile() throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        BillQueryTest.waitFor("the bill lines", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3);
        detail.findViewById(R.id.filter).performClick();
        BillQueryTest.waitFor("the share sheet", () -> sheet(detail) != null
                && ((FrameLayout) sheet(detail).requireView().findViewById(R.id.webView)).getChildCount() > 0);
        View root = sheet(detail).requireView();
        WebView page = (WebView) ((FrameLayout) root.findViewById(R.id.webView)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("青岛啤酒经典")); // the bill rendered
        BillQueryTest.waitFor("the share button", () -> { // the page "loads" (Robolectric runs no WebView)
            FrameLayout holder = root.findViewById(R.id.webView);
            if (!root.findViewById(R.id.share).isEnabled() && holder.getChildAt(0) instanceof WebView) {
                WebView view = (WebView) holder.getChildAt(0);
                if (shadowOf(view).getWebViewClient() != null) shadowOf(view).getWebViewClient().onPageFinished(view, null);
            }
            return root.findViewById(R.id.share).isEnabled();
        });
        root.findViewById(R.id.share).performClick();
        BillQueryTest.waitFor("the share board", () -> BillQueryTest.latestDialogText().contains("微信"));
        PrintTest.choose(0); // 微信: no WeChat app here, so the system chooser
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fensatra.pro.provider", uri.getAuthority());
        String html = new String(detail.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
        assertTrue(html, html.contains("青岛啤酒经典") && html.contains("XS-0001"));
    }
}
