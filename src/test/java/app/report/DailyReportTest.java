package app.report;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.CashList;
import com.fensatra.t1fxzyb.activity.DailyReport;
import com.fensatra.t1fxzyb.activity.DailySalesList;
import com.fensatra.t1fxzyb.activity.CostDailyList;
import com.fensatra.t1fxzyb.activity.ListItemDetail;
import com.fensatra.t1fxzyb.activity.PurchaseDaily;
import com.fensatra.t1fxzyb.activity.TodayIncome;
import com.fensatra.t1fxzyb.activity.TodaySalePur;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.ErpServer;

/** The daily report (tile rb): its reports, drill-downs and today lists, computed from the stand-in's bills. */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ReportKit.begin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity openDaily() throws InterruptedException {
        Activity daily = ReportKit.tap(ReportKit.home("", "rb"), "2:rb");
        assertTrue(daily instanceof DailyReport);
        return daily;
    }

    private static void pick(Activity daily, int position) {
        ListView side = daily.findViewById(R.id.listView);
        ReportKit.layout(side);
        side.performItemClick(side.getChildAt(position), position, position);
    }

    /** The sales, income and own-performance reports of the day, from the posted bills (Calls 30, 39, 106). */
    @Test
    public void dailyReports() throws Exception {
        Activity daily = openDaily();
        pick(daily, 3); // 销售日报: today's sales per goods
        ReportKit.shows(daily, "销售日报(", "青岛啤酒经典", "240.0", "农夫山泉", "160.0");
        pick(daily, 6); // 收入日报: today's receipts
        ReportKit.shows(daily, "收入日报(", "XS-0001", "建设银行", "216");
    }

    /** Each daily's action opens its list: sales (a row opens its bills, ListItemDetail), purchases (with its title), expenses with their total. */
    @Test
    public void dailyDrillDown() throws Exception {
        Activity daily = openDaily();
        pick(daily, 3);
        ReportKit.shows(daily, "青岛啤酒经典");
        Activity list = ReportKit.after(daily, () -> daily.findViewById(R.id.action_view).performClick());
        assertTrue(list instanceof DailySalesList);
        ReportKit.shows(list, "青岛啤酒经典", "416.00");
        Activity detail = ReportKit.row(list, list.findViewById(R.id.listView), 0);
        assertTrue(detail instanceof ListItemDetail);
        ReportKit.shows(detail, "XS-0001", "240.00");
        pick(daily, 4); // 采购日报 -> today's purchase bills
        ReportKit.shows(daily, "JH-0001");
        Activity purchases = ReportKit.after(daily, () -> daily.findViewById(R.id.action_view).performClick());
        assertTrue(purchases instanceof PurchaseDaily);
        ReportKit.shows(purchases, "采购日报统计", "JH-0001", "552.00");
        pick(daily, 5); // 费用日报 -> today's expenses
        ReportKit.shows(daily, "运费");
        Activity costs = ReportKit.after(daily, () -> daily.findViewById(R.id.action_view).performClick());
        assertTrue(costs instanceof CostDailyList);
        ReportKit.shows(costs, "运费 | 1 | 1008 | 50.0 | 合计 |  | 50.00 |"); // the amount (Call 36's [3]) summed, loaded once
        Thread.sleep(300);
        ReportKit.shows(costs, "运费 | 1 | 1008 | 50.0 | 合计 |  | 50.00 |");
    }

    /** The funds report's buttons open today's receipts, sales and cash lists with their totals. */
    @Test
    public void todayLists() throws Exception {
        Activity daily = openDaily();
        ReportKit.shows(daily, "资金日报(");
        Activity income = ReportKit.after(daily, () -> daily.findViewById(R.id.today_in_btn).performClick());
        assertTrue(income instanceof TodayIncome);
        ReportKit.shows(income, "华联超市", "416.00");
        Activity sales = ReportKit.after(daily, () -> daily.findViewById(R.id.today_sale_btn).performClick());
        assertTrue(sales instanceof TodaySalePur);
        ReportKit.shows(sales, "XS-0001", "416.00");
        Activity cash = ReportKit.after(daily, () -> daily.findViewById(R.id.cash_btn).performClick());
        assertTrue(cash instanceof CashList);
        ReportKit.shows(cash, "XS-0001", "216.00");
    }
}
