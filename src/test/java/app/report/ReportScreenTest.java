package app.report;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.Report;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** The report screen (tile bb): the stock report, the general ledger per customer and its filter. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ReportKit.begin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The report screen opens with the stock list; 总账 sums today's posted sales per customer (Call 54); a customer typed in the filter without bills today empties it. */
    @Test
    public void ledgerAndFilter() throws Exception {
        Activity report = ReportKit.tap(ReportKit.home("", "bb"), "2:bb");
        assertTrue(report instanceof Report);
        ListView side = report.findViewById(R.id.listView);
        ReportKit.shows(report, "库存报表", "农夫山泉", "伊利纯牛奶"); // the first report: the stock list (Call 91)
        ReportKit.layout(side);
        side.performItemClick(side.getChildAt(1), 1, 1); // 总账 (staging lists 库存报表, 总账)
        ReportKit.shows(report, "华联超市", "416.00", "106.09");
        ListView ledger = ((FragmentActivity) report).getSupportFragmentManager().findFragmentByTag("总账").requireView().findViewById(R.id.listView);
        Activity detail = ReportKit.row(report, ledger, 0); // a row opens 应收总账明细 (Call 46)
        assertTrue(detail instanceof com.fensatra.t1fxzyb.activity.SalesStatisicList);
        ReportKit.shows(detail, "华联超市", "永辉便利店");
        report.findViewById(R.id.action_view).performClick();
        Report.FilterFragment[] filter = new Report.FilterFragment[1];
        ReportKit.waitFor("the filter", () -> {
            for (androidx.fragment.app.Fragment f : ((FragmentActivity) report).getSupportFragmentManager().getFragments())
                if (f instanceof ChildFragmentDialog)
                    for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments())
                        if (c instanceof Report.FilterFragment && c.isResumed()) filter[0] = (Report.FilterFragment) c;
            return filter[0] != null;
        });
        android.widget.EditText customer = ReportKit.find(filter[0].requireView(), android.widget.EditText.class);
        customer.requestFocus(); // typed as a user does: the field still has the focus when search is tapped
        customer.setText("永辉便利店");
        filter[0].requireView().findViewById(R.id.search).performClick();
        ReportKit.gone(report, "华联超市");
    }

    /** 流量统计 from the settings tab shows the counters MyService keeps (pref traffic), once bound to it. */
    @Test
    public void trafficStatistics() throws Exception {
        android.app.Application ctx = org.robolectric.RuntimeEnvironment.getApplication();
        app.util.PrefsHelper.getDefaultPreferences(ctx).edit().putString("traffic", "{\"todaywifi\":512000,\"todaymobile\":2097152,"
                + "\"weekwifi\":512000,\"weekmobile\":2097152,\"monthwifi\":1024000,\"monthmobile\":4194304,"
                + "\"lastupdate\":" + System.currentTimeMillis() + ",\"total\":0}").commit();
        com.fensatra.t1fxzyb.activity.NewMainActivity main = com.fensatra.t1fxzyb.activity.NewMainActivityTest.open();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation_bar))
                .setSelectedItemId(R.id.menu_set);
        ReportKit.waitFor("the settings tab", () -> main.findViewById(R.id.floodset) != null && main.findViewById(R.id.floodset).isShown());
        com.fensatra.t1fxzyb.activity.MyService service = org.robolectric.Robolectric
                .buildService(com.fensatra.t1fxzyb.activity.MyService.class).create().get();
        org.robolectric.Shadows.shadowOf(ctx).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(ctx, com.fensatra.t1fxzyb.activity.MyService.class), service.onBind(null));
        Activity traffic = ReportKit.after(main, () -> main.findViewById(R.id.floodset).performClick());
        assertTrue(traffic instanceof com.fensatra.t1fxzyb.activity.TrafficStatistics);
        ReportKit.shows(traffic, "移动流量", "WiFi流量", "今日", "本周", "本月", "2.00MB", "500.00KB", "4.00MB");
    }
}
