package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

/** Bill queries (D1): the 销售单 query tile's form lists the stand-in's bills (Call 89). */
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
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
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
        OrderListFragment4 list = openTodaysSalesBills();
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

    /** Opens the list of today's 销售单 (the form's default date range) from the tile. */
    static OrderListFragment4 openTodaysSalesBills() throws InterruptedException {
        BaseFragmentActivity form = openQueryTile("xsd");
        form.findViewById(R.id.search).performClick();
        AtomicReference<OrderListFragment4> list = new AtomicReference<>();
        waitFor("the bill list", () -> {
            list.set(shownList(form));
            return list.get() != null && billNumbers(list.get()).size() >= 2;
        });
        return list.get();
    }

    @Test
    public void salesBillsOfTodayWithSearchAndTotal() throws Exception {
        OrderListFragment4 list = openTodaysSalesBills();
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

    /** Bill detail (D2): a row tap opens OrdersDetail with the lines (58), the header and the accounts (137). */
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

        // accounts loaded (Call 137): editing a posted, audited bill is refused for its state,
        // not for missing bill data
        detail.findViewById(R.id.action_view).performClick();
        waitFor("the edit answer", () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && texts(d.getWindow().getDecorView()).contains("当前单据状态不允许编辑");
        });
    }

    /** Delete a bill (D4): a draft is resubmitted through Bill2.api and gone; a posted bill is refused. */
    @Test
    public void deleteDraftAndRefusePosted() throws Exception {
        OrdersDetail posted = openDetail("XS-0001");
        waitFor("the posted bill's lines", () -> lines(posted.findViewById(R.id.listView)) > 0);
        posted.findViewById(R.id.delbtn).performClick();
        confirm();
        waitFor("the refusal", () -> latestDialogText().contains("非草稿单据不能删除"));

        OrdersDetail draft = openDetail("XS-0002");
        waitFor("the draft's lines", () -> lines(draft.findViewById(R.id.listView)) > 0);
        draft.findViewById(R.id.delbtn).performClick();
        confirm();
        waitFor("the delete answer", () -> latestDialogText().contains("删除成功") && draft.isFinishing());
        try (java.sql.Statement st = server.db().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT count(*) FROM 单据 WHERE 单据编号 IN ('XS-0001', 'XS-0002')")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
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
