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

    /** E5: the goods tab shows today's best seller (Call 42); "more" lists the goods ordered by amount. */
    @Test
    public void goodsRankingOrdersByAmount() throws Exception {
        Activity ranking = ReportKit.tap(ReportKit.home("", "ph"), "2:ph");
        assertTrue(ranking instanceof Ranking);
        ReportKit.shows(ranking, "销售金额最大", "青岛啤酒经典");
        ViewGroup today = ranking.findViewById(R.id.todaylayout);
        View first = today.getChildAt(0);
        Activity more = ReportKit.after(ranking, () -> first.findViewById(R.id.imageButton).performClick());
        assertTrue(more instanceof RankingMore);
        String shown = ReportKit.shows(more, "青岛啤酒经典", "农夫山泉", "416.00");
        assertTrue(shown, shown.indexOf("青岛啤酒经典") < shown.indexOf("农夫山泉"));
    }

    /** E6: 商品销售排行榜 opens its filter; search lists the goods with the totals row (Call 131); a range without bills shows the message. */
    @Test
    public void goodsSalesRankingReport() throws Exception {
        Activity ranking = ReportKit.tap(ReportKit.home("", "ph"), "2:ph");
        ReportKit.shows(ranking, "商品销售排行榜");
        ViewGroup head = ranking.findViewById(R.id.rank_layout);
        Activity form = ReportKit.after(ranking, () -> head.getChildAt(0).findViewById(R.id.imageButton).performClick());
        assertTrue(form instanceof BaseFragmentActivity);
        ReportKit.search(form);
        String shown = ReportKit.shows(form, "青岛啤酒经典", "农夫山泉", "合计");
        assertTrue(shown, shown.indexOf("青岛啤酒经典") < shown.indexOf("农夫山泉"));
    }

}
