package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.NewMainActivityTest;
import entry.ShowItemKeys;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import stub.ErpServer;

/** The report screens the query and report tiles open (query tiles), through the tile dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class ReportTilesTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ReportKit.begin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The tile's dispatch (ShowItemKeys.startActivity, as a tap runs it) and the screen it starts. */
    static Activity dispatch(NewMainActivity main, int type, String key) throws InterruptedException {
        HomeFragment home = (HomeFragment) NewMainActivityTest.tabs(main).get(2);
        ReportKit.waitFor("permissions", () -> home.permissions != null);
        return ReportKit.after(main, () -> new ShowItemKeys(type, key).startActivity(home, home.permissions));
    }

    static Fragment shown(Activity screen) throws InterruptedException {
        Fragment[] f = new Fragment[1];
        ReportKit.waitFor("a form in " + screen.getClass().getSimpleName(), () -> {
            for (Fragment x : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
                if (x.isResumed() && !x.getClass().getName().startsWith("com.bumptech")) f[0] = x; // not Glide's
            return f[0] != null;
        });
        return f[0];
    }

    /** Every report and query tile opens its form (or its list where it has none). */
    @Test
    public void tilesOpenTheirForms() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        Object[][] tiles = {
            {1, "xsddqcgzb", OrderTrackingFragment.class}, {1, "lx", OrderUploadFragment.class},
            {1, "ckyhd", BillQueryFragment.class}, {1, "flyhd", BillSearchFragment.class},
            {1, "pdcjd", OrderFilterFragment.class}, {1, "xsdyh", OrderSearchFragment.class},
            {1, "xsddzxqk", SalesExecFragment.class},
            {2, "xs", BillFilterFragment3.class}, {2, "xsskhz", SalesReceiptSummaryFragment.class},
            {2, "xsdzcx", OrderStatisticFragment.class}, {2, "zycgjh", StaffPurchaseStatFragment2.class},
            {2, "dwysyf", ReceivablePayableFilterFragment.class}, {2, "xlhztb", SerialStateFragment.class},
            {2, "spjgyhtj", GoodsOrganizeStatFragment.class}, {2, "jgfhphb", BillFilterFragment7.class},
            {2, "jgyhdcx", BillListFragment2.class}, {2, "jgkcfb", BranchStockFragment.class},
            {2, "jgwldz", BranchReconcileFragment.class}, {2, "jgxsfb", GoodsStatisticFragment2.class},
            {2, "jgysyfcx", BillFilterFragment6.class}, {2, "jgzdxshzb", SalesSummaryFilterFragment.class},
            {2, "jgfhmxtj", BillFilterFragment.class}, {2, "jgshmxtj", BillTypeFilterFragment.class},
            {2, "jgyhqrdcl", BranchOrderFragment.class}, {2, "jgyhqrdcx", ConfirmOrderQueryFragment.class},
            {2, "jgyhqrdzxqk", GoodsReceiptStatFragment.class}, {2, "jgyhzxqk", StockExecutionFragment.class},
            {3, "客户无交易预警", DayOutTimeFragment.class}, {3, "交货日期报警", DeliveryDateStatFragment.class},
        };
        StringBuilder wrong = new StringBuilder();
        for (Object[] t : tiles) {
            Activity screen = dispatch(main, (Integer) t[0], (String) t[1]);
            Fragment form = shown(screen);
            if (form.getClass() != t[2]) wrong.append(t[1]).append(" -> ").append(form.getClass().getSimpleName()).append('\n');
        }
        Activity costs = dispatch(main, 2, "wldwfytj");
        assertEquals(fragments.PartnerCostList.class, costs.getClass());
        // 商品信息 and 负库存报警 open on the seed admin's rights
        assertEquals(com.fensatra.t1fxzyb.activity.GoodsManage.class, dispatch(main, 2, "sp").getClass());
        assertEquals(com.fensatra.t1fxzyb.activity.NegativeStore.class, dispatch(main, 3, "负库存报警").getClass());
        assertTrue(wrong.toString(), wrong.length() == 0);
    }

    /** Opens the tile's form, taps its search, and waits for the rows and the totals row. */
    private static String searchShows(NewMainActivity main, int type, String key, String... wanted) throws InterruptedException {
        Activity form = dispatch(main, type, key);
        shown(form);
        ReportKit.search(form);
        String[] all = java.util.Arrays.copyOf(wanted, wanted.length + 1);
        all[wanted.length] = "合计";
        return ReportKit.shows(form, all);
    }

    /** 销售明细 lists today's sales lines with the totals row (Call 93). */
    @Test
    public void salesDetail() throws Exception {
        // 青岛啤酒经典 4 箱 of 12 at 60: 48 in the base unit at 5.00 (金额 over the base quantity)
        searchShows(ReportKit.home("", ""), 2, "xs", "XS-0001", "青岛啤酒经典", "农夫山泉", "48.00 | 0.00 | 5.00 | 5.00 | ");
    }

    /** A 单据编号 that matches nothing shows the empty list, no error dialog (Call 93 answers its 合计 row too). */
    @Test
    public void salesDetailNoMatch() throws Exception {
        Activity form = dispatch(ReportKit.home("", ""), 2, "xs");
        android.widget.EditText number = ReportKit.find(shown(form).requireView(), android.widget.EditText.class);
        number.setText("XS-9999");
        number.getOnFocusChangeListener().onFocusChange(number, false);
        ReportKit.search(form);
        ReportKit.shows(form, "没有数据显示");
        for (int i = 0; i < 40; i++) { Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50); }
        assertFalse(ReportKit.dialogSays("out of bounds"));
    }

    /**
     * A 单据编号 typed with the focus left in the box, as a tap on 查询 leaves it, takes effect at once: on
     * 机构要货单查询 (a BaseBillFragment form) a number that matches nothing gets the list's message; on 销售明细, over the
     * form's saved range from ten days back (XS-0003 and today's XS-0001), XS-0003's lines alone.
     */
    @Test
    public void typedNumberSearchesAtOnce() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        app.util.PrefsHelper.getUserPreferences(main).edit().putString(BillFilterFragment3.class.getName(),
                "{\"startdate\":\"" + java.time.LocalDate.now().minusDays(10) + "\"}").commit();
        Activity form = dispatch(main, 2, "xs");
        android.widget.EditText number = ReportKit.find(shown(form).requireView(), android.widget.EditText.class);
        assertTrue(number.requestFocus());
        number.setText("XS-0003");
        ReportKit.search(form);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String screen = ReportKit.shows(form, "141.00", "合计");
        assertFalse(screen, screen.contains("XS-0001"));
        // the forms with a search of their own, the same (tile, typed value, then shown, not shown);
        // after the no-match message's OK no 加载中… dialog stays (机构库存分布 with a branch picked)
        String[][] forms = {{"1", "ckyhd", "YH-0001", "未执行数量:6.00", "YH-0002"}, {"2", "xlhztb", "SN-QD-0002", "已出库", "SN-QD-0001"},
            {"2", "jgyhdcx", "JGYH-9999", "没有找到", "JGYH-0001"}, {"2", "jgfhmxtj", "JGFH-9999", "没有找到", "JGFH-0001"},
            {"2", "jgshmxtj", "JGSH-9999", "没有找到", "JGSH-0001"}, {"2", "jgyhqrdcx", "JGQR-9999", "没有找到", "JGQR-0001"},
            {"2", "spjgyhtj", "9999", "没有找到", "青岛啤酒"}, {"2", "jgkcfb", "0499", "没有找到", "青岛啤酒"}};
        for (String[] t : forms) {
            Activity f = dispatch(main, Integer.parseInt(t[0]), t[1]);
            android.view.View view = shown(f).requireView(), decor = f.getWindow().getDecorView();
            if (t[1].equals("jgkcfb")) ((BillFilterFragment4) shown(f)).getBillParams().writeValue((android.view.View) null, "branchid", "2");
            ReportKit.layout(decor);
            number = ReportKit.find(view, android.widget.EditText.class);
            assertTrue(number.requestFocus());
            number.setText(t[2]);
            int dialogs = ShadowDialog.getShownDialogs().size();
            ReportKit.search(f);
            ReportKit.waitFor(t[1] + ": " + t[3], () -> { ReportKit.layout(decor); return ReportKit.texts(decor, decor).contains(t[3])
                    || ShadowDialog.getShownDialogs().stream().skip(dialogs).anyMatch(d -> ReportKit.texts(d.getWindow().getDecorView()).contains(t[3])); });
            assertFalse(t[1], ReportKit.texts(decor, decor).contains(t[4]));
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(-1).performClick();
            for (int i = 0; i < 20; i++) { Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
            assertFalse(t[1], ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && ReportKit.texts(d.getWindow().getDecorView()).contains("加载中")));
        }
        // back from 机构库存分布's report: its visible columns are stored
        Activity stock = dispatch(main, 2, "jgkcfb");
        ((BillFilterFragment4) shown(stock)).getBillParams().writeValue((android.view.View) null, "branchid", "2");
        ReportKit.search(stock);
        ReportKit.waitFor("the report", () -> ((androidx.fragment.app.FragmentActivity) stock).getSupportFragmentManager().findFragmentByTag("GoodsStatisticFragment") != null);
        stock.onBackPressed();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(app.util.PrefsHelper.getUserValue(stock, "GoodsStatisticFragmentconfig", 0L) > 0);
    }

    /** 销售收款汇总 sums today's sales and receipts per customer (Call 180); print hands the report to BluetoothMain. */
    @Test
    public void salesReceiptSummary() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        Activity form = dispatch(main, 2, "xsskhz");
        shown(form);
        ReportKit.search(form);
        ReportKit.shows(form, "华联超市", "416", "合计");
        android.content.Intent print = ReportKit.started(form, () -> form.findViewById(com.fensatra.pro.R.id.filter).performClick());
        assertEquals(com.fensatra.t1fxzyb.activity.BluetoothMain.class.getName(), print.getComponent().getClassName());
        assertTrue(app.util.StringUtils.tempBundle.getBoolean("report"));
    }

    /** 销售对账查询, opened without a form, lists the posted sales bills with their settlement (Call 177). */
    @Test
    public void salesReconciliation() throws Exception {
        Activity list = dispatch(ReportKit.home("", ""), 2, "xsdzcx");
        ReportKit.shows(list, "XS-0001", "XS-0003", "已对账", "合计");
    }

    /** 职员进货统计 sums today's purchases per staff (Call 192), its averages as decimals. */
    @Test
    public void staffPurchases() throws Exception {
        searchShows(ReportKit.home("", ""), 2, "zycgjh", "张伟", "552", "3.8333"); // 进货均价 552 / 144
    }

    /** 单位应收应付 per settlement partner (Call 173); with branches on, a search without a branch shows the message. */
    @Test
    public void receivablesPayables() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        searchShows(main, 2, "dwysyf", "华联超市", "青岛啤酒华北分公司");
        java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
        row.put("UserID", "1");
        row.put("职员ID", "1");
        row.put("分支机构", "1");
        com.fensatra.t1fxzyb.activity.BaseApplication.setUser(new entry.User(row));
        Activity form = dispatch(main, 2, "dwysyf");
        shown(form);
        ReportKit.search(form);
        ReportKit.waitFor("the branch message", () -> ReportKit.dialogSays("请选择营业机构!"));
    }

    /** 销售订单全程跟踪表 lists today's sales order (Call 132). */
    @Test
    public void salesOrderTracking() throws Exception {
        Activity form = dispatch(ReportKit.home("", ""), 1, "xsddqcgzb");
        shown(form);
        ReportKit.search(form);
        ReportKit.shows(form, "XSDD-0002", "华联超市", "600");
    }

    /** 销售订单执行情况 lists the order's lines still to sell, with the totals row (Call 135). */
    @Test
    public void salesOrderExecution() throws Exception {
        searchShows(ReportKit.home("", ""), 1, "xsddzxqk", "XSDD-0002", "青岛啤酒经典");
    }

    /** The inactivity warning lists the customer who never bought (Call 176); the delivery warning the overdue order (Call 184). */
    @Test
    public void customerAndDeliveryWarnings() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        ReportKit.shows(dispatch(main, 3, "客户无交易预警"), "伊利乳业经销处");
        ReportKit.shows(dispatch(main, 3, "交货日期报警"), "XSDD-0002", "合计");
    }

    /**
     * The branch report tiles: each search lists today's branch bills (Calls 143-163, 89) with the totals row
     * (summed once) where the list has one; 机构要货确认单处理 lists the requisition; 机构库存分布 without a branch shows the message.
     */
    @Test
    public void branchReports() throws Exception {
        NewMainActivity main = ReportKit.home("", "");
        String[][] tiles = {
            {"jgyhdcx", "JGYH-0001", "合计 |  |  |  | 5.00 | 230.00 | 230.00 | 5.00 | 230.00 |"},
            {"spjgyhtj", "青岛啤酒经典", "合计 | 60.00 | 60.00 | 60.00 | 48.00 |"},
            {"jgfhmxtj", "JGFH-0001", "合计 |  |  |  |  |  |  |  | 60.00 |"}, {"jgshmxtj", "JGSH-0001", "合计 |  |  |  |  |  |  |  | 48.00 |"},
            {"jgfhphb", "东城分店 | 60 | 230.00 | 3.83", "合计 | 60.00 | 230.00 |"},
            {"jgzdxshzb", "0101 | 青岛啤酒经典 | 60 | 230.00 | 3.83", "合计 | 60.00 | 230.00 |"},
            {"jgysyfcx", "东城分店", "合计 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 230.00 | 56.00 |"},
            {"jgyhqrdcx", "JGQR-0001", "合计 |  |  |  | 5.00 | 230.00 | 0.00 | 5.00 | 230.00 | 5.00 |"},
            {"jgyhqrdcl", "机构要货确认单处理", "JGYH-0001 | 2026"},
        };
        StringBuilder wrong = new StringBuilder();
        for (String[] t : tiles) {
            Activity form = dispatch(main, 2, t[0]);
            shown(form);
            ReportKit.search(form);
            try {
                if (ReportKit.shows(form, java.util.Arrays.copyOfRange(t, 1, t.length)).contains("XS-")) wrong.append(t[0]).append(": a sales bill\n");
            } catch (AssertionError e) {
                wrong.append(t[0]).append(": ").append(e.getMessage()).append('\n');
            }
        }
        String[][] lists = {{"jgxsfb", "青岛啤酒经典", "合计 |  |  |  |  |  | 60.00 | 230.00 |"},
            {"jgyhqrdzxqk", "JGQR-0001", "合计 |  |  |  |  | 5.00 | 230.00 | 5.00 | 230.00 | 5.00 |"},
            {"jgyhzxqk", "JGYH-0001", "合计 |  |  |  | 5.00 | 230.00 | 5.00 | 230.00 | 5.00 | 230.00 |"}};
        for (String[] t : lists) {
            try {
                ReportKit.shows(dispatch(main, 2, t[0]), java.util.Arrays.copyOfRange(t, 1, t.length));
            } catch (AssertionError e) {
                wrong.append(t[0]).append(": ").append(e.getMessage()).append('\n');
            }
        }
        // 机构往来对账 needs a branch: without one the form says so; with the one the branch picker gives it lists the statement (Call 158)
        Activity reconcile = dispatch(main, 2, "jgwldz");
        BillFilterFragment4 filter = (BillFilterFragment4) shown(reconcile);
        ReportKit.search(reconcile);
        ReportKit.waitFor("the branch toast", () -> "机构名称不能为空!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        filter.getBillParams().writeValue((android.view.View) null, "branchid", 2);
        filter.getBillParams().writeValue((android.view.View) null, "branch", "东城分店");
        ReportKit.search(reconcile);
        ReportKit.shows(reconcile, "JGFH-0001", "JGSH-0001", "合计 |  |  | 230 | 56 |  |  |  |  | 7.00 |");
        Activity stock = dispatch(main, 2, "jgkcfb");
        shown(stock);
        ReportKit.search(stock);
        ReportKit.waitFor("the branch message", () -> ReportKit.dialogSays("机构名称不能为空!"));
        assertTrue(wrong.toString(), wrong.length() == 0);
    }
    /** 往来单位费用统计 lists today's expenses per partner (Call 174), without the print-template panel; a row opens its payments (StatisticActivity, Call 175). */
    @Test
    public void partnerCosts() throws Exception {
        Activity costs = dispatch(ReportKit.home("", ""), 2, "wldwfytj");
        ReportKit.shows(costs, "青岛啤酒华北分公司", "合计费用:50.00", "合计收入:0.00");
        assertTrue(!costs.findViewById(com.fensatra.pro.R.id.printTemplate).isShown());
        Activity detail = ReportKit.row(costs, costs.findViewById(com.fensatra.pro.R.id.containlist), 0);
        ReportKit.shows(detail, "FY-0001", "现金", "合计");
    }

    /** 序列号状态表 lists the serial numbers taken in today, in stock or out (Call 178). */
    @Test
    public void serialNumberStatus() throws Exception {
        Activity form = dispatch(ReportKit.home("", ""), 2, "xlhztb");
        shown(form);
        ReportKit.search(form);
        ReportKit.shows(form, "SN-QD-0001", "在库", "SN-QD-0002", "已出库");
    }
}
