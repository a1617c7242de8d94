/*
 * These tests share a bill two ways from the bill detail screen and once from the bill editor,
 * each against a fresh server with an admin session. Each test opens a bill, brings up the share
 * sheet and waits until its preview is placed into the sheet's webView holder. Two tests then
 * press share, take the first board entry and follow the chooser intent to the shared file, which
 * they read back through the content resolver. The editor test checks only the HTML the preview
 * was loaded with.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import app.report.ShareConfirmFragment;
import app.util.ConfigLoader;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stub.ErpServer;

/** Sharing: a bill leaves the detail screen or the bill editor as a file through the share board. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Started per test in setUp and stopped in tearDown, so no bill or session carries over from
     * one test to the next.
     */
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        // Logging in needs the server that was just started, so these two calls keep this order.
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the activity's fragments for a resumed ShareConfirmFragment and answers null until one
     * is shown, so the waits call it again on each try instead of keeping a reference.
     */
    static ShareConfirmFragment sheet(BaseActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ShareConfirmFragment && f.isResumed()) return (ShareConfirmFragment) f;
        return null;
    }

    /** The detail screen's share button renders the bill, WeChat (not installed here) falls back to ACTION_SEND. */
    @Test
    public void billSharedAsFile() throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        // At least three list lines plus loaded accounts means the bill is complete before share
        // is pressed, so the rendered page holds its goods.
        BillQueryTest.waitFor("the bill lines and accounts", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3 && BillQueryTest.loaded(detail));
        detail.findViewById(R.id.filter).performClick();
        // The sheet counts as ready only once its webView holder has a child, since the preview
        // view is added into that FrameLayout after the sheet resumes.
        BillQueryTest.waitFor("the share sheet", () -> sheet(detail) != null
                && ((FrameLayout) sheet(detail).requireView().findViewById(R.id.webView)).getChildCount() > 0);
        View root = sheet(detail).requireView();
        WebView page = (WebView) ((FrameLayout) root.findViewById(R.id.webView)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("青岛啤酒经典")); // the bill rendered
        BillQueryTest.waitFor("the share button", () -> { // the page "loads" (Robolectric runs no WebView)
            FrameLayout holder = root.findViewById(R.id.webView);
            // While share is still disabled and the holder shows a WebView, this hands the
            // page-finished event to the view's own client; that event is what enables the share
            // button.
            if (!root.findViewById(R.id.share).isEnabled() && holder.getChildAt(0) instanceof WebView) {
                WebView view = (WebView) holder.getChildAt(0);
                if (shadowOf(view).getWebViewClient() != null) shadowOf(view).getWebViewClient().onPageFinished(view, null);
            }
            return root.findViewById(R.id.share).isEnabled();
        });
        root.findViewById(R.id.share).performClick();
        BillQueryTest.waitFor("the share board", () -> BillQueryTest.latestDialogText().contains("微信"));
        // Entry 0 of the share board is 微信.
        PrintTest.choose(0); // 微信: no WeChat app here, so the system chooser
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The system chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fensatra.pro.provider", uri.getAuthority());
        // The stream is read back in full as UTF-8 to prove the file itself, not only the preview,
        // holds the bill's goods and number.
        String html = new String(detail.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
        assertTrue(html, html.contains("青岛啤酒经典") && html.contains("XS-0001"));
    }
    /** The server's image of the bill (GetReportImageBS.api, default style of Call 127) goes out as a JPEG file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: the shared file is a decodable image
    public void billSharedAsServerImage() throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        BillQueryTest.waitFor("the bill lines and accounts", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3 && BillQueryTest.loaded(detail));
        detail.findViewById(R.id.filter).performClick();
        BillQueryTest.waitFor("the page preview", () -> sheet(detail) != null
                && ((FrameLayout) sheet(detail).requireView().findViewById(R.id.webView)).getChildAt(0) instanceof WebView);
        View root = sheet(detail).requireView();
        // Switching to the server image replaces the WebView in the holder, so the wait looks for
        // item_image inside the holder's new child.
        root.findViewById(R.id.remote_image).performClick();
        BillQueryTest.waitFor("the server image", () -> root.findViewById(R.id.share).isEnabled()
                && ((FrameLayout) root.findViewById(R.id.webView)).getChildAt(0).findViewById(R.id.item_image) != null);
        ImageView image = ((FrameLayout) root.findViewById(R.id.webView)).getChildAt(0).findViewById(R.id.item_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth()); // the stand-in's 640 px page, 3 lines: 9 rows of 30 px
        assertEquals(270, shown.getHeight());
        root.findViewById(R.id.share).performClick();
        BillQueryTest.waitFor("the share board", () -> BillQueryTest.latestDialogText().contains("微信"));
        PrintTest.choose(0); // 微信: the SDK finds no WeChat app here, so the system chooser
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fensatra.pro.provider", uri.getAuthority());
        // The file name is the bill number with a .jpg suffix.
        assertTrue(uri.getPath(), uri.getPath().endsWith("XS-0001.jpg"));
        // Decoding needs the NATIVE graphics mode set above; matching 640 × 270 shows the file is
        // the same image the sheet displayed.
        Bitmap file = BitmapFactory.decodeStream(detail.getContentResolver().openInputStream(uri));
        assertEquals(640, file.getWidth());
        assertEquals(270, file.getHeight());
    }
    /** The bill editor's share menu item (BillActivity → presenter.onShare) renders the bill being written. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp") // every header row shown, as in SalesBillTest
    public void billSharedFromEditor() throws Exception {
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        // openBill only starts BillActivity through an intent, so the test catches that intent and
        // builds the activity itself.
        ConfigLoader.openBill(host, 1, "销售单", null);
        Intent[] started = new Intent[1];
        // The lambda stores each polled intent in started[0], and the wait ends on the first
        // non-null one.
        BillQueryTest.waitFor("the bill screen", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, started[0]).setup().get();
        SalesBillTest.waitFor(() -> Screens.visibleTexts(bill).contains("往来单位"), () -> Screens.visibleTexts(bill));
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        SalesBillTest.addTwoLines(bill);
        // The menu item is clicked through the shadow, so no toolbar needs to be laid out.
        shadowOf(bill).clickMenuItem(BillActivity.MENU_SHARE);
        BillQueryTest.waitFor("the share sheet", () -> sheet(bill) != null
                && ((FrameLayout) sheet(bill).requireView().findViewById(R.id.webView)).getChildAt(0) instanceof WebView);
        WebView page = (WebView) ((FrameLayout) sheet(bill).requireView().findViewById(R.id.webView)).getChildAt(0);
        // The HTML handed to loadDataWithBaseURL is what the editor rendered for the bill being
        // written.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("农夫山泉") && html.contains("伊利纯牛奶"));
        assertTrue(html, html.contains("华联超市") && html.contains("总仓") && html.contains("18.40")); // the bill's header and total
    }
}
