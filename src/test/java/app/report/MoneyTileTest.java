/*
 * Opens the partner list from the home tab's kh tile and checks its 名称 column and a quick-code
 * search. setUp starts an ErpServer, logs in as admin, sets printtokenserver to the server's
 * address and grants 往来单位 in 项目权限; tearDown stops the server. The test seeds savehome with kh as
 * the only type-2 tile and finds that tile's adapter position. It lays the RecyclerView out until
 * the row is bound, drains earlier starts, taps, and waits for a CustomerManage start.
 * MoneyPickersTest then opens that screen and reads or searches it.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import app.util.PrefsHelper;
import com.fensatra.t1fxzyb.TestSession;
import com.fensatra.t1fxzyb.activity.CustomerManage;
import com.fensatra.t1fxzyb.activity.MoneyPickersTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.NewMainActivityTest;
import entry.ShowItemKeys;
import java.sql.PreparedStatement;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stub.ErpServer;

/** The partner list (CustomerManage) opened from its home tile "kh". */
@RunWith(RobolectricTestRunner.class)
public class MoneyTileTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printtokenserver", server.address()).commit();
        // The key is written into the SQL directly; INSERT OR REPLACE overwrites any existing row
        // for user 1 and this item.
        try (PreparedStatement ps = server.db().prepareStatement("INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, '往来单位', 1)")) {
            ps.executeUpdate();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void partnerListFromTile() throws Exception {
        // Only type 2 is listed, so kh is the sole report tile on the home tab.
        PrefsHelper.getUserPreferences(RuntimeEnvironment.getApplication()).edit().putString("savehome", "{\"2\":\"[kh]\"}").commit();
        NewMainActivity activity = NewMainActivityTest.open();
        HomeFragment home = (HomeFragment) NewMainActivityTest.tabs(activity).get(2);
        int pos = -1;
        // The items may arrive after the activity opens, so the scan below waits until the adapter
        // has at least one.
        NewMainActivityTest.waitFor(() -> home.adapter.getItems().size() > 0);
        for (int i = 0; i < home.adapter.getItems().size(); i++) {
            ShowItemKeys k = home.adapter.getItems().get(i);
            // Title rows are skipped; pos keeps the last kh match, or stays -1 if none is found.
            if (!k.isTitle() && "kh".equals(k.getModelKey())) pos = i;
        }
        assertTrue("no kh tile", pos >= 0);
        // An effectively final copy of pos, since the lambdas below cannot capture a variable that
        // was reassigned.
        int at = pos;
        home.recyclerView.scrollToPosition(at);
        NewMainActivityTest.waitFor(() -> {
            home.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            home.recyclerView.layout(0, 0, 480, 800);
            return home.recyclerView.findViewHolderForAdapterPosition(at) != null;
        });
        // Drains starts made before this tap, so the wait below sees only starts that come after
        // it.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) { /* earlier starts */ }
        home.recyclerView.findViewHolderForAdapterPosition(at).itemView.performClick();
        Intent[] started = new Intent[1];
        // Starts with no component, or for any other class, are consumed and skipped until the
        // CustomerManage start arrives.
        NewMainActivityTest.waitFor(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null && CustomerManage.class.getName().equals(started[0].getComponent().getClassName()));
        CustomerManage list = MoneyPickersTest.openList(CustomerManage.class, started[0]);
        assertTrue(MoneyPickersTest.column(list, "名称").containsAll(List.of("华联超市", "永辉便利店", "青岛啤酒华北分公司")));
        // Searching qdpj in the 速记码 field leaves exactly one row, so the next check compares the
        // whole column, not a subset.
        MoneyPickersTest.search(list, "qdpj", "速记码");
        assertEquals(List.of("青岛啤酒华北分公司"), MoneyPickersTest.column(list, "名称"));
    }
}
