/*
 * Tests for the warning tiles. Each test opens a tile's screen from AppUtils.getActivityClasses,
 * passing the key as the "title" extra, then waits until its ListView shows data rows and reads
 * each row as the visible TextView texts joined with "|". Before each test the caches are cleared,
 * the server is started and the admin logs in; after each test the server is stopped. Some tests
 * first write rows with sql() so the screen's query finds them. A wait that times out fails with a
 * message listing the screen's texts, any dialogs still showing and the latest toast.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.fensatra.t1fxzyb.TestSession;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.ErpServer;

/** The warning tiles (AppUtils.getActivityClasses) list the stand-in's rows that cross their limits. */
@RunWith(RobolectricTestRunner.class)
public class WarningsGoodsTest {
    /**
     * Set up anew for each test and stopped in tearDown; sql() writes through its db().
     */
    private ErpServer server;

    @Before
    public void setUp() {
        // Runs before the server starts and the admin logs in, so those steps begin with empty
        // caches.
        app.util.ConfigLoader.clearCaches();
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the tile's screen as ShowItemKeys.openWarning does (class from the map, "title"). */
    static Activity openTile(String key) {
        // A key missing from the map gives null here, and the test then fails when the Intent is
        // built.
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) app.util.AppUtils.getActivityClasses().get(key);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("title", key);
        // setup() runs create, start and resume, so the screen has begun loading before rows()
        // polls it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every row of the screen's list as the text of its views (waits until rows come). */
    static List<String> rows(Activity a) throws InterruptedException {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // Needs at least one data row beyond the headers and footers; with one header and no
        // footer, getCount() must reach 2.
        waitOn(a, () -> list.getAdapter() != null && list.getAdapter().getCount() > headers(list) + list.getFooterViewsCount());
        return rowsNow(a);
    }

    /** Waits for done; a timeout tells what the screen, its dialogs and the last toast show. */
    static void waitOn(Activity a, java.util.function.BooleanSupplier done) throws InterruptedException {
        waitOn(a, done, () -> "");
    }

    static void waitOn(Activity a, java.util.function.BooleanSupplier done, java.util.function.Supplier<String> more) throws InterruptedException {
        try {
            // A timeout arrives as an AssertionError. It is replaced by one whose message
            // describes what was on screen, and the original error is not chained.
            NewMainActivityTest.waitFor(done);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder("timed out; screen ").append(texts(a.getWindow().getDecorView()));
            // getShownDialogs can include dialogs already closed, so only those still showing are
            // reported.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d.isShowing()) seen.append("; dialog ").append(texts(d.getWindow().getDecorView()));
            // Extra detail from the caller goes last; the two-argument overload supplies an empty
            // string.
            seen.append("; toast ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append(more.get());
            throw new AssertionError(seen.toString());
        }
    }

    /** The rows the list holds now. */
    static List<String> rowsNow(Activity a) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Skips the header and footer positions. For example, getCount() 5 with one header and one
        // footer reads positions 1 to 3, giving three rows.
        for (int i = headers(list); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each position.
            android.view.View v = adapter.getView(i, null, list);
            out.add(String.join("|", texts(v)));
        }
        return out;
    }

    private static int headers(ListView l) {
        return l.getHeaderViewsCount();
    }

    static List<String> texts(android.view.View v) {
        List<String> out = new ArrayList<>();
        // A hidden TextView adds nothing, but the children of a hidden ViewGroup are still walked.
        // Texts come depth-first, each parent before its children.
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE)
            out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(android.view.View v, Class<T> type) {
        // A view that isn't visible hides its whole subtree. The result is the first match in
        // depth-first order, or null when there is none.
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Runs one update statement on the server's database and closes the statement even if the
     * update throws.
     */
    private void sql(String sql) throws Exception {
        try (Statement st = server.db().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** 上限报警 lists 青岛啤酒 in 总仓 (480 > 400) only; 下限报警 the two below their lower limit. */
    @Test
    public void stockLimits() throws Exception {
        // Inserts nothing and relies only on the rows the server starts with.
        List<String> upper = rows(openTile("上限报警"));
        assertTrue(upper.toString(), upper.size() == 1 && upper.get(0).contains("青岛啤酒经典") && upper.get(0).contains("总仓"));
        List<String> lower = rows(openTile("下限报警"));
        assertTrue(lower.toString(), lower.size() == 2 && lower.toString().contains("农夫山泉") && lower.toString().contains("伊利纯牛奶"));
    }

    /** 负库存报警 lists a stock row below zero. */
    @Test
    public void negativeStock() throws Exception {
        // Adds a stock row with quantity -6 for goods 12 in warehouse 2, and the row must show
        // "-6".
        sql("INSERT INTO 库存 (商品ID, 仓库ID, 批号, 实际数量, 可用数量, 成本价) VALUES (12, 2, '', -6, -6, 1.18)");
        List<String> rows = rows(openTile("负库存报警"));
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("农夫山泉") && rows.get(0).contains("-6"));
    }

    /** 保质期报警 lists the expired batches; a row opens GoodDetail with its fields. */
    @Test
    public void shelfLife() throws Exception {
        Activity a = openTile("保质期报警");
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).contains("伊利纯牛奶") && rows.get(0).contains("20240301"));
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // The position equal to the header count is the first data row; the Intent its click
        // starts is used to build GoodDetail.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(GoodDetail.class, next).setup().get();
        String shown = com.fensatra.t1fxzyb.Screens.visibleTexts(detail).toString();
        assertTrue(shown, shown.contains("保质期:6月") && shown.contains("批号:20240301"));
    }

    /** 超期应收款 / 超期应付款 list posted bills unpaid after the partner's credit days. */
    @Test
    public void overdueReceivablesAndPayables() throws Exception {
        // SQLite date() puts the two posted, approved bills 40 and 45 days before today.
        sql("INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态) VALUES "
                + "(9101, 1, 'XS-9101', date('now', 'localtime', '-40 days'), 2, 1, 2, 320, '已过账', '审核完成'), "
                + "(9102, 0, 'JH-9102', date('now', 'localtime', '-45 days'), 3, 1, 3, 552, '已过账', '审核完成')");
        // Pays 200 of bill 9102 only, so its payable balance is 552 - 200 = 352, while 9101 stays
        // fully unpaid at 320.
        sql("INSERT INTO 单据收付款 (单据ID, 账户ID, 金额, 收付类型) VALUES (9102, 2, 200, '付款')");
        List<String> rec = rows(openTile("超期应收款"));
        assertTrue(rec.toString(), rec.size() == 1 && rec.get(0).contains("XS-9101") && rec.get(0).contains("应收余额:320"));
        List<String> pay = rows(openTile("超期应付款"));
        assertTrue(pay.toString(), pay.size() == 1 && pay.get(0).contains("JH-9102") && pay.get(0).contains("应付余额:352"));
    }

    /** 过生日会员查询 lists the card whose holder has a birthday today. */
    @Test
    public void memberBirthdays() throws Exception {
        // Expects exactly one card, VIP0001, from the data the server starts with.
        List<String> rows = rows(openTile("过生日会员查询"));
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("VIP0001") && rows.get(0).contains("张敏"));
    }
}
