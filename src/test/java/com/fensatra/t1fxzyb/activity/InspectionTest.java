/*
 * Robolectric tests that drive sales inspection on ActivityVerification from start to finish
 * against an ErpServer, then check both the screen and the 验货数量 column in the database. setUp logs
 * in as admin and seeds a draft bill 3001 with detail rows 3001 and 3002. The static helpers find
 * the inspection list, open a row, locate and fill screen rows, send scanner broadcasts and choose
 * a submit mode, and the tests chain them in that order. tearDown resets StringUtils.tempBundle
 * before stopping the server.
 */
package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillQueryTest.openQueryTile;
import static com.fensatra.t1fxzyb.activity.BillQueryTest.texts;
import static com.fensatra.t1fxzyb.activity.BillQueryTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.report.InspectListFragment;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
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
import org.robolectric.shadows.ShadowDialog;
import stub.ErpServer;

/** Sales inspection, split inspection, QC tolerance. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTest {
    /**
     * Created in setUp and stopped in tearDown; tests add rows through its db() connection, and
     * inspected reads results back through the same connection.
     */
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        // a sales draft of today with two lines: 2 箱 青岛啤酒经典, 6 瓶 农夫山泉
        try (Statement st = server.db().createStatement()) {
            // The header amount 132 is the sum of the two detail amounts below: 2 × 60 = 120 plus
            // 6 × 2 = 12.
            st.execute("INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 制单人ID)"
                    + " VALUES (3001, 1, 'XS-0101', date('now', 'localtime'), 1, 1, 2, 132, '草稿', '未审核', 1)");
            // ListIDs 3001 and 3002 are the keys later passed to inspected; goods 11 is in unit 2
            // and goods 12 is in unit 1.
            st.execute("INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES"
                    + " (3001, 3001, 11, 2, 1, 2, 60, 120), (3002, 3001, 12, 1, 1, 6, 2, 12)");
        }
    }

    @After
    public void tearDown() {
        // Reset before the server stops so that a value a split inspection leaves here cannot
        // reach a later test that sees the same static.
        app.util.StringUtils.tempBundle = null; // what the split inspection hands over stays static
        server.stop();
    }

    /** The inspection list of the 销售单验货 tile, and the screen a row's check icon opens. */
    static ActivityVerification openInspection(String billNo) throws InterruptedException {
        // Opens the xsdyh tile and runs its search, then polls until a visible InspectListFragment
        // lists billNo. It builds that row's view straight from the adapter, clicks its check icon
        // and waits for the started intent. The intent must target ActivityVerification, and the
        // activity is then built from it.
        BaseFragmentActivity form = openQueryTile("xsdyh");
        form.findViewById(R.id.search).performClick();
        AtomicReference<InspectListFragment> list = new AtomicReference<>();
        // The fragment is looked up again on every poll because it may not be attached or visible
        // until the search result arrives.
        waitFor("the inspection list", () -> {
            list.set(inspectList(form));
            return list.get() != null && rows(list.get()).contains(billNo);
        });
        ListView listView = list.get().requireView().findViewById(R.id.containlist);
        int position = rows(list.get()).indexOf(billNo);
        // rows counts only Map items. Adding the header count turns that index into an adapter
        // position, provided headers come first; for example, with one header, row 0 is position
        // 1.
        View row = listView.getAdapter().getView(position + listView.getHeaderViewsCount(), null, listView);
        // The view is inflated outside the ListView, so the click listener bound in getView is the
        // only handler that runs.
        row.findViewById(R.id.imageView).performClick();
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the inspection screen", () -> {
            // getNextStartedActivity removes the intent it returns, so each poll consumes at most
            // one start.
            next.set(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        // The extras are put in the failure message so that a wrong target shows what was sent
        // with it.
        assertEquals(String.valueOf(next.get().getExtras()), ActivityVerification.class.getName(), next.get().getComponent().getClassName());
        return Robolectric.buildActivity(ActivityVerification.class, next.get()).setup().get();
    }

    /**
     * Returns the first InspectListFragment that is visible, or null while none is; callers poll
     * until it is non-null.
     */
    static InspectListFragment inspectList(BaseFragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof InspectListFragment && f.isVisible()) return (InspectListFragment) f;
        return null;
    }

    /** "单据编号 验货状态" of each row. */
    static List<String> rows(InspectListFragment list) {
        // Header or footer entries that are not Maps are skipped. String.valueOf turns a missing
        // 单据编号 into "null" instead of throwing.
        ListAdapter adapter = ((ListView) list.requireView().findViewById(R.id.containlist)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Map) out.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("单据编号")));
        return out;
    }

    /** Types a quantity into the inspection row showing goods. */
    static void type(ActivityVerification screen, String goods, String quantity) {
        // The focus listener is called directly with hasFocus false, as leaving the box would call
        // it. The box must have a focus listener, or this call throws NullPointerException.
        EditText box = row(screen, goods).findViewById(R.id.number_value);
        box.requestFocus();
        box.setText(quantity);
        box.getOnFocusChangeListener().onFocusChange(box, false);
    }

    /** The inspection row showing goods. */
    static View row(ActivityVerification screen, String goods) {
        // The RecyclerView attaches no children until it is measured and laid out, so it is forced
        // to a 1080 × 1920 size first. Only rows that fit in that area can be found.
        RecyclerView lines = screen.findViewById(R.id.listView);
        lines.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 1080, 1920);
        for (int i = 0; i < lines.getChildCount(); i++)
            if (texts(lines.getChildAt(i)).contains(goods)) return lines.getChildAt(i);
        // The message lists every visible text of the list, so a failure shows what the rows held.
        throw new AssertionError("no row of " + goods + ": " + texts(lines));
    }

    /** Scans a code the way a PDA's scanner service broadcasts it. */
    static void scan(String code) {
        // The action and the extra key match what a PDA scanner service broadcasts, so the
        // screen's receiver handles this like a real scan.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.server.scannerservice.broadcast")
                .putExtra("scannerdata", code));
    }

    /** Taps the check icon and picks a submit mode of the yh_submit list. */
    static void submit(ActivityVerification screen, int mode) throws InterruptedException {
        // After the click, every shown dialog is searched rather than just the latest, because a
        // loading dialog can open on top of the mode list.
        screen.findViewById(R.id.action_view).performClick();
        android.app.Dialog[] shown = new android.app.Dialog[1]; // a loading dialog may come up after it
        waitFor("the submit modes", () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && BillQueryTest.texts(d.getWindow().getDecorView()).contains("按验货数量提交")) shown[0] = d;
            return shown[0] != null;
        });
        android.app.Dialog dialog = shown[0];
        // The mode list can be either an AppCompat or a framework AlertDialog, so both casts are
        // handled.
        ListView modes = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // The mode index is used as child index, position and id, so mode 0 picks the first entry,
        // which the wait above matched as 按验货数量提交.
        modes.performItemClick(modes.getChildAt(mode), mode, mode);
    }

    /** The goods names and inspected quantities of the inspection screen's lines. */
    static String lines(ActivityVerification screen) {
        StringBuilder out = new StringBuilder();
        // Reads the adapter's items rather than views, so rows off screen are included; a line
        // reads like "农夫山泉=6 ".
        for (app.bill.BillItem item : ((app.adapter.VerificationAdapter) ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter()).getItems())
            out.append(item.getName()).append('=').append(item.getItem("验货数量")).append(' ');
        return out.toString();
    }

    /**
     * Returns the 验货数量 of one detail row as text, so the callers compare against strings such as
     * "2" or "0".
     */
    static String inspected(ErpServer server, int listId) throws Exception {
        try (Statement st = server.db().createStatement();
             ResultSet rs = st.executeQuery("SELECT 验货数量 FROM 单据明细 WHERE ListID = " + listId)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** One line scanned (hardware scanner), one typed, submitted by inspected quantity. */
    @Test
    public void inspectScanTypeAndSubmit() throws Exception {
        ActivityVerification screen = openInspection("XS-0101");
        waitFor("the bill's lines", () -> lines(screen).contains("农夫山泉"));
        // Two scans of the same code are expected to land on the 箱 line, detail row 3001.
        scan("16901035603178"); // one 箱 of 青岛啤酒经典
        scan("16901035603178");
        String row = texts(row(screen, "农夫山泉")); // the bill's quantity, the goods code, the warehouse
        org.junit.Assert.assertTrue(row, row.contains("数量:6.00") && row.contains("商品编码:0102") && row.contains("仓库名称:总仓"));
        type(screen, "农夫山泉", "6");
        // The total is the 2 scanned plus the 6 typed: 8.
        waitFor("the scanned quantity", () -> texts(screen.findViewById(R.id.yanhuonum)).contains("验货总数:8"));
        submit(screen, 0);
        // A submit starts the next screen, whose intent is used below to build the list that
        // should show the new state.
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the inspection list after the submit", () -> {
            next.set(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        // The two scans are stored on row 3001 and the typed 6 on row 3002.
        assertEquals("2 6", inspected(server, 3001) + " " + inspected(server, 3002));
        BaseFragmentActivity after = Robolectric.buildActivity(BaseFragmentActivity.class, next.get()).setup().get();
        waitFor("the bill's state in the list", () -> {
            InspectListFragment list = inspectList(after);
            if (list == null) return false;
            ListAdapter adapter = ((ListView) list.requireView().findViewById(R.id.containlist)).getAdapter();
            // Returns on the first XS-0101 row, so the test passes only once that row reads 已验货.
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i) instanceof Map && "XS-0101".equals(((Map<?, ?>) adapter.getItem(i)).get("单据编号")))
                    return "已验货".equals(((Map<?, ?>) adapter.getItem(i)).get("验货状态"));
            return false;
        });
    }

    /** A scan past the 箱 line's quantity, the goods also having a 瓶 line, is counted once on the 箱 line. */
    @Test
    public void extraScanOfGoodsInTwoUnitsCountedOnce() throws Exception {
        try (Statement st = server.db().createStatement()) {
            // Adds row 3000 for the same goods 11 in unit 1 (6 at 5 = 30), so bill 3001 now holds
            // goods 11 in two units.
            st.execute("INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES (3000, 3001, 11, 1, 1, 6, 5, 30)");
        }
        ActivityVerification screen = openInspection("XS-0101");
        waitFor("the bill's lines", () -> lines(screen).contains("农夫山泉"));
        for (int i = 0; i < 3; i++) scan("16901035603178"); // three 箱; the 箱 line has 2
        // Three scans give a total of 3, one more than the 2 on the 箱 line.
        waitFor("the scanned quantity", () -> texts(screen.findViewById(R.id.yanhuonum)).contains("验货总数:3"));
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) // a unit choice, if asked: the 箱 line
            if (d.isShowing() && BillQueryTest.texts(d.getWindow().getDecorView()).contains("明细目标单位")) {
                ListView units = ((androidx.appcompat.app.AlertDialog) d).getListView();
                // Index 1 is clicked, both as the child and as the position.
                units.performItemClick(units.getChildAt(1), 1, 1);
            }
        submit(screen, 0);
        waitFor("the inspection list after the submit", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        // All three scans are expected on row 3001 and none on row 3000.
        assertEquals("0 3", inspected(server, 3000) + " " + inspected(server, 3001));
    }

    /** The 验货设置 page switches on 控制多验; inspecting more than the bill then is refused. */
    @Test
    public void overInspectionBeyondToleranceRefused() throws Exception {
        // SettingsFragment2 is hosted by BaseFragmentActivity through the className extra, and its
        // qcset button opens PreferencesActivity.
        Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", app.report.SettingsFragment2.class.getName());
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, hostIntent).setup().get();
        host.findViewById(R.id.qcset).performClick();
        Intent open = AuditTest.nextStart();
        assertEquals(PreferencesActivity.class.getName(), open.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, open).setup().get();
        // The looper is idled so the preference fragment is committed before findFragmentById
        // looks it up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        app.report.CtrlPreferenceFragment page = (app.report.CtrlPreferenceFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content);
        androidx.preference.CheckBoxPreference more = page.findPreference("check_box_more_ctrl");
        // A single click switches the checkbox from off to on, which the next line asserts.
        more.performClick();
        assertEquals(true, more.isChecked());
        androidx.preference.ListPreference limit = page.findPreference("check_box_more_ctrl_value");
        assertEquals("[0, 1]", java.util.Arrays.toString(limit.getEntryValues())); // forbid / allow, as the screen reads it
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the settings' starts

        ActivityVerification screen = openInspection("XS-0101");
        waitFor("the bill's lines", () -> lines(screen).contains("农夫山泉"));
        // 8 is more than the bill's 6, which the setting switched on above forbids.
        type(screen, "农夫山泉", "8"); // the bill has 6
        submit(screen, 0);
        waitFor("the refusal", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() // a loading dialog may come up after it
                && BillQueryTest.texts(d.getWindow().getDecorView()).contains("当前设置不允许验货数量大于本单数量")));
        // After the refusal, row 3002 keeps 验货数量 0.
        assertEquals("0", inspected(server, 3002));
    }

    /** The 分量验货单 tile lists XS-0002's two split inspections; a tap opens the inspection with its line. */
    @Test
    public void splitInspectionOpensInInspection() throws Exception {
        // The flyhd tile lists split inspections; two rows are expected, FLYH-0002 first.
        BaseFragmentActivity form = openQueryTile("flyhd");
        form.findViewById(R.id.search).performClick();
        AtomicReference<List<Map<String, String>>> rows = new AtomicReference<>();
        waitFor("the split inspections", () -> {
            rows.set(BillQueryTest.listRows(form));
            return rows.get().size() == 2;
        });
        assertEquals("FLYH-0002 FLYH-0001", rows.get().get(0).get("BillSN") + " " + rows.get().get(1).get("BillSN"));
        app.report.BaseListFragment2 list = null;
        // If no visible SplitInspectFragment is found, list stays null and the next line throws.
        for (Fragment f : form.getSupportFragmentManager().getFragments())
            if (f instanceof app.report.SplitInspectFragment && f.isVisible()) list = (app.report.BaseListFragment2) f;
        ListView listView = list.getBinding().getListView();
        // Position 1 is the second row, which is FLYH-0001.
        listView.performItemClick(listView, 1, listView.getItemIdAtPosition(1)); // FLYH-0001: 12 of 30
        Intent next = AuditTest.nextStart();
        assertEquals(ActivityVerification.class.getName(), next.getComponent().getClassName());
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, next).setup().get();
        // A failure adds the screen's lines and tempBundle to the message, since the split line
        // comes in through that static.
        try {
            waitFor("the split line", () -> lines(screen).contains("伊利纯牛奶=12"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " lines: " + lines(screen) + " tempBundle: " + app.util.StringUtils.tempBundle);
        }
        // Here the total is shown with two decimals.
        assertEquals("验货总数:12.00", ((android.widget.TextView) screen.findViewById(R.id.yanhuonum)).getText().toString());
        String row = texts(row(screen, "伊利纯牛奶"));
        org.junit.Assert.assertTrue(row, row.contains("数量:30.00盒") && row.contains("商品编码:0201") && row.contains("仓库名称:总仓"));

        type(screen, "伊利纯牛奶", "15"); // saved again (Bill2 FLYH) in place of FLYH-0001
        // On this screen the check icon saves and finishes the activity without a mode list, so
        // the test waits for isFinishing.
        screen.findViewById(R.id.action_view).performClick();
        waitFor("the save", screen::isFinishing);
        // Reads the bill at AutoID 1 together with its detail row and the total count of 分量验货单
        // rows.
        try (Statement st = server.db().createStatement();
             ResultSet rs = st.executeQuery("SELECT f.BillSN, d.Former_List_ID, d.CheckNumber, (SELECT count(*) FROM 分量验货单)"
                     + " FROM 分量验货单 f JOIN 分量验货明细 d ON d.AutoID = f.AutoID WHERE f.AutoID = 1")) {
            rs.next();
            // A count that is still 2 shows the save replaced FLYH-0001 and did not add a third
            // bill; CheckNumber holds the typed 15.
            assertEquals("FLYH-0001 4 15 2", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
        }
    }
}
