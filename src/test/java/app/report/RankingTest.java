package app.report;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.Ranking;
import com.fensatra.t1fxzyb.activity.RankingMore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.ErpServer;

/** Rankings (tile ph): today's goods ranked by amount, and the goods sales ranking report behind them. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ReportKit.begin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The goods tab shows today's best seller (Call 42), without 新增/删除; "more" lists the goods ordered by amount. */
    @Test
    public void goodsRankingOrdersByAmount() throws Exception {
        Activity ranking = ReportKit.tap(ReportKit.home("", "ph"), "2:ph");
        assertTrue(ranking instanceof Ranking);
        ReportKit.shows(ranking, "销售金额最大", "青岛啤酒经典");
        assertTrue(!ranking.findViewById(R.id.button).isShown() && !ranking.findViewById(R.id.delbtn).isShown()); // no 新增/删除
        ViewGroup today = ranking.findViewById(R.id.todaylayout);
        View first = today.getChildAt(0);
        Activity more = ReportKit.after(ranking, () -> first.findViewById(R.id.imageButton).performClick());
        assertTrue(more instanceof RankingMore);
        String shown = ReportKit.shows(more, "青岛啤酒经典", "240.0", "农夫山泉", "160.0");
        assertTrue(shown, shown.indexOf("青岛啤酒经典") < shown.indexOf("农夫山泉"));
    }

    /** 商品销售排行榜 opens its filter; search lists the goods with their decimal averages and the totals row (Call 131). */
    @Test
    public void goodsSalesRankingReport() throws Exception {
        Activity ranking = ReportKit.tap(ReportKit.home("", "ph"), "2:ph");
        ReportKit.shows(ranking, "商品销售排行榜");
        ViewGroup head = ranking.findViewById(R.id.rank_layout);
        Activity form = ReportKit.after(ranking, () -> head.getChildAt(0).findViewById(R.id.imageButton).performClick());
        assertTrue(form instanceof BaseFragmentActivity);
        ReportKit.search(form);
        String shown = ReportKit.shows(form, "青岛啤酒经典", "农夫山泉", "1.67", "合计"); // 平均售价 160 / 96
        assertTrue(shown, shown.indexOf("青岛啤酒经典") < shown.indexOf("农夫山泉"));
    }

    /**
     * The partner and staff ranking reports, opened with the intents their ranking tabs build
     * (the staging build shows only the goods tab): search lists today's partners (Call 134) and
     * staff (Call 139) by amount with the totals row.
     */
    @Test
    public void partnerAndStaffRankingReports() throws Exception {
        ReportKit.home("", "");
        android.content.Intent partners = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        partners.putExtra("name", "往来单位排行榜");
        partners.putExtra("className", BillFilterFragment2.class.getCanonicalName());
        Activity form = ReportKit.open(partners);
        ReportKit.search(form);
        ReportKit.shows(form, "华联超市", "416", "合计");
        android.content.Intent staff = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        staff.putExtra("name", "业务员销售排行");
        staff.putExtra("className", SalesmanFilterFragment.class.getCanonicalName());
        Activity staffForm = ReportKit.open(staff);
        ReportKit.search(staffForm);
        ReportKit.shows(staffForm, "李娜", "合计");
    }
}
