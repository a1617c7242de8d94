/*
 * Drives the main screen's tile tabs under Robolectric against an ErpServer that setUp starts and
 * logs in to as admin, and that tearDown stops. Each test opens NewMainActivity and takes a tab's
 * HomeFragment by pager index: 0 audit, 1 bills, 2 home, 3 tools. It reads the tab's adapter items
 * as "type:key" strings, with "#" for titles. A tile is reached by scrolling the RecyclerView to
 * its item and forcing a 480×800 layout until its view holder exists. Taps are checked through the
 * shadow's queue of started intents. Permissions are written straight into the server's database,
 * and tile layouts are seeded or read through the per-user "savehome" preference.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.util.PrefsHelper;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import com.fensatra.t1fxzyb.activity.AddModelActivity;
import com.fensatra.t1fxzyb.activity.CommonAuditList;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.NewMainActivityTest;
import entry.ShowItemKeys;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** The main screen's tile tabs: home grid, bills, audit, tools, the dispatcher and adding modules. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        // Sets the default-preferences key printtokenserver to this server's address before any
        // screen is opened.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printtokenserver", server.address()).commit();
        // module switches of the tiles used below (xsthd stays without one: forbidden)
        grant("INSERT OR REPLACE INTO 模块权限 (UserID, QXCode, QXValue) VALUES (1, ?, 1)", "xsd");
        // INSERT OR REPLACE upserts, so a row that already exists for this user and item is
        // overwritten rather than failing on the duplicate.
        grant("INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, ?, 1)", "库存状况表");
        grant("INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, ?, 1)", "销售订单报警");
    }

    /**
     * Runs any statement with one string parameter. The DELETE in tileDispatcherAndPermissionGate
     * also goes through here, so it revokes as well as grants. The row count of executeUpdate is
     * ignored, so a DELETE that matches nothing still passes.
     */
    private void grant(String sql, String key) throws Exception {
        try (PreparedStatement ps = server.db().prepareStatement(sql)) {
            ps.setString(1, key);
            ps.executeUpdate();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps one entry per adapter item, so indexes here are adapter positions. For example, a
     * type-0 tile with key xsd gives "0:xsd" and a title gives "#". tile() relies on these
     * positions when it scrolls.
     */
    private static List<String> keys(HomeFragment tab) {
        List<String> out = new ArrayList<>();
        for (ShowItemKeys k : tab.adapter.getItems()) out.add(k.isTitle() ? "#" : k.getType() + ":" + k.getModelKey());
        return out;
    }

    /**
     * Fails and prints the current key list if the tile is absent. The measure and layout are
     * repeated inside the wait because the holder at pos exists only after a layout pass has bound
     * that row.
     */
    private static View tile(HomeFragment tab, String typeKey) throws InterruptedException {
        int pos = keys(tab).indexOf(typeKey);
        assertTrue(typeKey + " in " + keys(tab), pos >= 0);
        tab.recyclerView.scrollToPosition(pos);
        NewMainActivityTest.waitFor(() -> {
            tab.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            tab.recyclerView.layout(0, 0, 480, 800);
            return tab.recyclerView.findViewHolderForAdapterPosition(pos) != null;
        });
        return tab.recyclerView.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the tile and returns the start that it makes; starts list app-wide, so late ones of earlier screens are passed over. */
    private static Intent tapAndWait(NewMainActivity activity, HomeFragment tab, String typeKey,
            java.util.function.Predicate<Intent> wanted) throws InterruptedException {
        // Empties the queue first; intents started by earlier taps would otherwise be taken as
        // this tap's.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) { /* drop earlier starts */ }
        tile(tab, typeKey).performClick();
        Intent[] started = new Intent[1];
        // Each poll consumes the next start. A start that fails wanted is dropped and the wait
        // goes on, so only the first matching start is returned.
        NewMainActivityTest.waitFor(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && wanted.test(started[0]));
        return started[0];
    }

    /** Home tiles from default_order and the permissions; reorder and removal persist per user. */
    @Test
    public void homeTilesReorderAndRemovePersist() throws Exception {
        // setup() runs the activity through create, start and resume. The wait then requires the
        // pager and its adapter before the tab list is read.
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivityTest.waitFor(() -> main.get().findViewById(R.id.view_pager) != null && tabsReady(main.get()));
        HomeFragment home = (HomeFragment) NewMainActivityTest.tabs(main.get()).get(2);
        assertEquals(null, home.requireView().findViewById(R.id.view_pager)); // no empty pager above the grid
        List<String> before = keys(home);
        assertEquals("0:xsd", before.get(1));
        assertTrue(home.adapter.moveItem(1, 2));       // drag xsd behind the next tile
        home.adapter.removeAt(before.indexOf("0:xsdd")); // swipe xsdd away
        // The activity goes through pause, stop and destroy before the preference is read, so
        // anything saved during that teardown is already in savehome.
        main.pause().stop().destroy();
        String saved = PrefsHelper.getUserPreferences(RuntimeEnvironment.getApplication()).getString("savehome", "");
        // The substring shows xsd saved right after xsthd, which is the order the drag produced.
        assertTrue(saved, saved.contains("xsthd, xsd"));
        // A fresh main screen reads the saved order back: xsd sits one place later than before,
        // and the removed xsdd stays gone.
        NewMainActivity again = NewMainActivityTest.open();
        List<String> after = keys((HomeFragment) NewMainActivityTest.tabs(again).get(2));
        assertEquals("0:xsd", after.get(2));
        assertTrue(after.toString(), !after.contains("0:xsdd"));
    }

    /**
     * Called only after the view-pager lookup at the wait has returned non-null (the &&
     * short-circuits), so p is never null here.
     */
    private static boolean tabsReady(NewMainActivity a) {
        androidx.viewpager2.widget.ViewPager2 p = a.findViewById(R.id.view_pager);
        return p.getAdapter() != null;
    }

    /** The bills tab lists the query tiles of orders_serach. */
    @Test
    public void billsTabListsQueries() throws Exception {
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment bills = (HomeFragment) NewMainActivityTest.tabs(activity).get(1);
        assertTrue(bills instanceof OrderItemFragment);
        List<String> keys = keys(bills);
        assertTrue(keys.toString(), keys.contains("1:xsd") && keys.contains("1:xsthd"));
    }

    /** The audit tab shows the stand-in's waiting bills per type (Call 74). */
    @Test
    public void auditTabShowsCounts() throws Exception {
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment audit = (HomeFragment) NewMainActivityTest.tabs(activity).get(0);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation_bar))
                .setSelectedItemId(R.id.menu_audit);
        // One-slot array so the lambda can store the badge for the visibility check after the
        // wait.
        TextView[] badge = new TextView[1];
        NewMainActivityTest.waitFor(() -> {
            try {
                badge[0] = tile(audit, "4:销售单").findViewById(R.id.number);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // getText returns a CharSequence, hence contentEquals; the wait ends only when the
            // badge reads 2.
            return "2".contentEquals(badge[0].getText());
        });
        // A correct count alone is not enough; the badge must also be visible.
        assertEquals(View.VISIBLE, badge[0].getVisibility());
    }

    /** The tools tab lists the report tiles of report_items. */
    @Test
    public void toolsTabListsReports() throws Exception {
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment tools = (HomeFragment) NewMainActivityTest.tabs(activity).get(3);
        assertTrue(tools instanceof ToolsFragment);
        assertTrue(keys(tools).toString(), keys(tools).contains("2:kc"));
    }

    /** Each tile kind sends the intent the dispatcher builds; a forbidden tile shows the message. */
    @Test
    public void tileDispatcherAndPermissionGate() throws Exception {
        // Deleting the xsthd module switch after setUp leaves this user with no grant for it, so
        // the last tap below must be refused.
        grant("DELETE FROM 模块权限 WHERE UserID = 1 AND QXCode = ?", "xsthd"); // the tile the gate refuses
        // Replaces the grid with one or more tiles of each type from 0 to 4, keyed by type, so
        // every tile kind the dispatcher handles is on the home tab.
        PrefsHelper.getUserPreferences(RuntimeEnvironment.getApplication()).edit().putString("savehome",
                "{\"0\":\"[xsd, xsthd]\",\"1\":\"[xsd]\",\"2\":\"[kc]\",\"3\":\"[销售订单报警, 保质期报警]\",\"4\":\"[销售单]\"}").commit();
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment home = (HomeFragment) NewMainActivityTest.tabs(activity).get(2);
        // Each predicate identifies its start by what the dispatcher puts in the intent:
        // ordertypeid 1 for the bill tile, the name extra for the query tile, ordertypeid 6 for
        // the warning tile, and CommonAuditList for the audit tile.
        tapAndWait(activity, home, "0:xsd", i -> i.getIntExtra("ordertypeid", 0) == 1 && i.getComponent() != null);
        tapAndWait(activity, home, "1:xsd", i -> "销售单".equals(i.getStringExtra("name")));
        tapAndWait(activity, home, "2:kc", i -> i.getComponent() != null && i.hasExtra("name"));
        tapAndWait(activity, home, "3:销售订单报警", i -> i.getIntExtra("ordertypeid", 0) == 6);
        tapAndWait(activity, home, "4:销售单", i -> i.getComponent() != null
                && CommonAuditList.class.getName().equals(i.getComponent().getClassName()));
        // the warning badge counts the stand-in's stock batches past their expiry (Call 0)
        NewMainActivityTest.waitFor(() -> {
            try {
                return "2".contentEquals(((TextView) tile(home, "3:保质期报警").findViewById(R.id.number)).getText());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // A refused tile starts nothing, so the check waits for the author_forbidden text to be
        // shown instead.
        tile(home, "0:xsthd").performClick();
        NewMainActivityTest.waitFor(() -> NewMainActivityTest.shown(activity.getString(R.string.author_forbidden)));
    }

    /** "add common modules" opens AddModelActivity with the tiles shown; its pick replaces the grid. */
    @Test
    public void addCommonModules() throws Exception {
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment home = (HomeFragment) NewMainActivityTest.tabs(activity).get(2);
        activity.findViewById(R.id.action_view).performClick();
        // addPopupWindow is a private field, read by reflection to reach the popup that the action
        // view shows.
        java.lang.reflect.Field f = NewMainActivity.class.getDeclaredField("addPopupWindow");
        f.setAccessible(true);
        android.widget.PopupWindow popup = (android.widget.PopupWindow) f.get(activity);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.add_common_modules).performClick();
        // The start is read at once, with no wait, so it must happen inside the click.
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AddModelActivity.class.getName(), pick.getComponent().getClassName());
        // Built with the same intent, so AddModelActivity receives the extras describing the tiles
        // shown.
        Activity add = Robolectric.buildActivity(AddModelActivity.class, pick).setup().get();
        RecyclerView picker = add.findViewById(R.id.recyclerView);
        picker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 480, 800);
        picker.findViewHolderForAdapterPosition(1).itemView.performClick(); // untick the first bill tile, 0:xsd
        add.findViewById(R.id.action_view).performClick();
        // The grid is counted before the result is delivered, so the expected size is this count
        // minus one.
        int shown = keys(home).size();
        // Hands AddModelActivity's result code and intent back to the main activity as if it had
        // returned. The looper is then idled so the grid is rebuilt before it is counted.
        Shadows.shadowOf(activity).receiveResult(pick, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(keys(home).toString(), shown - 1, keys(home).size());
        // Only the bill tile 0:xsd goes; the query tile 1:xsd stays, so the pick is applied by
        // type as well as by key.
        assertTrue(keys(home).toString(), !keys(home).contains("0:xsd") && keys(home).contains("1:xsd"));
    }
}
