/*
 * Robolectric tests of the audit and warning flows. They open a home-screen tile, read the bills
 * it lists, and follow one into AuditDetail, checking the outcome against the server database.
 * tapTile hosts a BaseScanFragment in BaseFragmentActivity and waits for the module permissions
 * that ConfigLoader loads. It then starts the tile's screen through ShowItemKeys, and nextStart
 * polls the application's started-activity queue for the resulting intent. items and column
 * flatten a ListView adapter into text, or into one field of its map rows, so tests can wait on
 * them and compare them.
 */
package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillQueryTest.texts;
import static com.fensatra.t1fxzyb.activity.BillQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import app.report.BaseScanFragment;
import app.util.ConfigLoader;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import entry.ShowItemKeys;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stub.ErpServer;

/** Audit of pending bills and the order warnings. */
@RunWith(RobolectricTestRunner.class)
public class AuditTest {
    /**
     * Started and logged in before each test and stopped after it, so approvals made by one test
     * do not leak into another.
     */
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

    /** Taps a tile of the given kind the way the home screen does; returns the screen it starts. */
    static Intent tapTile(int kind, String modelKey) throws InterruptedException {
        // The className extra tells BaseFragmentActivity which fragment to host.
        Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", BaseScanFragment.class.getName());
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, hostIntent).setup().get();
        // The hosted BaseScanFragment is the first fragment; it acts as the tile's host.
        BaseScanFragment tileHost = (BaseScanFragment) host.getSupportFragmentManager().getFragments().get(0);
        // The callback may run on another thread, so the result is kept in an AtomicReference and
        // polled for.
        AtomicReference<ConfigLoader.PermissionMap> model = new AtomicReference<>();
        new ConfigLoader(tileHost, "model").loadWithCallback(model::set);
        waitFor("module permissions", () -> model.get() != null);
        // Starting the tile needs the loaded permission map, which is why the wait above must come
        // first.
        new ShowItemKeys(kind, modelKey).startActivity(tileHost, model.get());
        return nextStart();
    }

    static Intent nextStart() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        // Each poll removes one intent from the application's queue, so the first non-null one is
        // consumed here and returned.
        waitFor("a screen to start", () -> {
            next.set(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static String items(ListView list) {
        StringBuilder out = new StringBuilder();
        // Each item's toString is appended with " | ", a trailing separator included. Callers only
        // test it with contains.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(list.getAdapter().getItem(i)).append(" | ");
        return out.toString();
    }

    static List<String> column(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Map) out.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get(key)));
        return out;
    }

    /** The 销售单 audit tile lists the waiting bills; approving one takes it off the list. */
    @Test
    public void approvePendingBill() throws Exception {
        Intent open = tapTile(ShowItemKeys.AUDIT, "销售单");
        assertEquals(CommonAuditList.class.getName(), open.getComponent().getClassName());
        CommonAuditList list = Robolectric.buildActivity(CommonAuditList.class, open).setup().get();
        ListView rows = list.findViewById(R.id.containlist);
        // Waits for exactly two rows, because the list fills asynchronously and comparing too
        // early would see fewer.
        waitFor("the waiting bills", () -> column(rows, "单据编号").size() == 2);
        assertEquals(List.of("XS-0002", "XS-0005"), column(rows, "单据编号"));

        // performItemClick counts header views, so the adapter index is shifted. For example,
        // index 0 with one header becomes position 1.
        int position = column(rows, "单据编号").indexOf("XS-0002") + rows.getHeaderViewsCount();
        rows.performItemClick(rows, position, rows.getItemIdAtPosition(position));
        Intent detailIntent = nextStart();
        assertEquals(AuditDetail.class.getName(), detailIntent.getComponent().getClassName());
        AuditDetail detail = Robolectric.buildActivity(AuditDetail.class, detailIntent).setup().get();
        waitFor("the bill's lines", () -> items(detail.findViewById(R.id.field_list)).contains("伊利纯牛奶"));
        detail.findViewById(R.id.agree).performClick();
        waitFor("the approval", detail::isFinishing);
        // AuditDetail reports the approval to its caller as RESULT_OK.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(detail).getResultCode());

        // The result is handed back to the list by hand, which makes it reload its bills.
        Shadows.shadowOf(list).receiveResult(detailIntent, Activity.RESULT_OK, new Intent());
        waitFor("the list without the approved bill", () -> column(rows, "单据编号").equals(List.of("XS-0005")));
        // Bill 1002 is expected to be the approved XS-0002, now marked 审核完成 in the database.
        try (Statement st = server.db().createStatement();
             ResultSet rs = st.executeQuery("SELECT 审核状态 FROM 单据 WHERE 单据ID = 1002")) {
            rs.next();
            assertEquals("审核完成", rs.getString(1));
        }
    }

    /** The 进货订单报警 tile lists the overdue purchase order; a tap shows it without approving. */
    @Test
    public void purchaseOrderWarning() throws Exception {
        Intent open = tapTile(ShowItemKeys.WARNING, "进货订单报警");
        assertEquals(PurchaseList.class.getName(), open.getComponent().getClassName());
        PurchaseList list = Robolectric.buildActivity(PurchaseList.class, open).setup().get();
        ListView rows = list.findViewById(R.id.containlist);
        // Polls until at least one row arrives; the exact list is compared afterwards.
        waitFor("the overdue orders", () -> !column(rows, "单据编号").isEmpty());
        assertEquals(List.of("JHDD-0001"), column(rows, "单据编号"));
        assertEquals("2天", column(rows, "超期天数").get(0));

        // The first data row sits right after the header views.
        int position = rows.getHeaderViewsCount();
        rows.performItemClick(rows, position, rows.getItemIdAtPosition(position));
        Intent detailIntent = nextStart();
        AuditDetail detail = Robolectric.buildActivity(AuditDetail.class, detailIntent).setup().get();
        waitFor("the order's lines", () -> items(detail.findViewById(R.id.field_list)).contains("青岛啤酒经典"));
        assertTrue(items(detail.findViewById(R.id.field_list)), items(detail.findViewById(R.id.field_list)).contains("往来单位:青岛啤酒华北分公司"));
        // The audit bar is hidden here, so this warning detail offers no way to approve.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.audit_bar).getVisibility());
    }
}
