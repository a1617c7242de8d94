/*
 * Runs one end-to-end offline sales flow. It logs in online, opens the offline database file,
 * binds MyService and downloads the tables. It then restarts with an unreachable server address,
 * logs in offline and saves a sales bill on the phone, checking that the server's count of posted
 * bills is unchanged. Finally it goes back online, uploads the kept bill from the order-upload
 * screen and checks the count rose by one. The online and local helpers read the first column of
 * the first row from the server's JDBC database and from the phone's SQLite file.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.order.OrderDatabaseHelper;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** After a download, a restart and an offline login, a sales bill saved on the phone, uploaded later from the 离线单据 (lx) screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class OfflineBillTest {
    /**
     * Started inside the test itself; tearDown stops it.
     */
    private ErpServer server;

    @After
    public void tearDown() {
        // The offline flag is set through a static setter on BaseApplication, so it is cleared
        // here to keep it from carrying into later tests.
        BaseApplication.setOffline_mode(false);
        server.stop();
    }

    private String online(String sql) throws Exception {
        try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Returns null when there are no rows; count(*) queries always return one.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String local(String sql) {
        try (android.database.Cursor c = BaseApplication.getHelper().getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void billSavedOfflineUploadsLater() throws Exception {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        Context context = RuntimeEnvironment.getApplication();
        // Falls back to internal storage when external files dir is null, so the file named
        // OfflineTest.DB_NAME is always under some app directory.
        File dir = context.getExternalFilesDir("") == null ? context.getFilesDir() : context.getExternalFilesDir("");
        BaseApplication.setHelper(new OrderDatabaseHelper(context, new File(dir, OfflineTest.DB_NAME)));
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Any bindService for MyService is now answered with this instance's binder, which the
        // download and later screens rely on.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MyService.class), service.onBind(new Intent(context, MyService.class)));
        // Returns once the listener has reported as many tables as getSyncTables() lists.
        OfflineTest.download(service);

        // Baseline count of posted sales bills for partner 1 and warehouse 1; it is compared again
        // after the local save and after the upload.
        String before = online("SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'");
        // a restart with the server out of reach and no offline login before: the box 离线模式 opens the download
        ErpServer gone = ErpServer.start(0);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("neturladd", gone.address()).putString("telnumber", "13800000000").commit();
        // Stopped before the restart, so the stored address has nothing answering.
        gone.stop();
        // Clears the helper and offline flag and reruns onCreate, as a new process would, then
        // opens Login.
        Login login = OfflineTest.restart(context);
        // Ticking the offline box is what opens the local login path here, since no offline login
        // was made before.
        login.findViewById(com.fensatra.pro.R.id.offline_mode).performClick();
        ShadowLooper.idleMainLooper();
        OfflineTest.typeLogin(login, "123456");
        OfflineTest.mainStarted(login);
        // the sales bill, its pickers and prices come from the phone and it is kept there
        BillActivity bill = MoneyPickersTest.openBill(1, "销售单");
        MoneyPickersTest.pickPartner(bill, "华联超市");
        MoneyPickersTest.clickAfter(bill, "出库仓库", "请选择");
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        EDchoiceActivility stores = MoneyPickersTest.openList(EDchoiceActivility.class, pick.intent);
        MoneyPickersTest.answer(bill, pick, 62, MoneyPickersTest.pick(stores, "名称", "总仓", 62), "总仓");
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(com.fensatra.pro.R.id.singleadd));
        pick = MoneyPickersTest.started(bill, GoodsSelectListActivity.class);
        GoodsSelectListActivity goods = MoneyPickersTest.openList(GoodsSelectListActivity.class, pick.intent);
        MoneyPickersTest.settle(20);
        java.util.List<String> names = MoneyPickersTest.column(goods, "名称"); // each goods once
        // The picker must show every goods with 类别 0 and 停用 0 exactly once; the list is the
        // failure message.
        assertEquals(names.toString(), Integer.parseInt(online("SELECT count(*) FROM 商品 WHERE 类别 = 0 AND 停用 = 0")), names.size());
        MoneyPickersTest.search(goods, "农夫山泉", "名称");
        // ListView positions count header rows, so the first data row is at getHeaderViewsCount().
        goods.contentList.performItemClick(null, goods.contentList.getHeaderViewsCount(), 0);
        SalesBillTest.waitFor(goods::isFinishing, () -> "");
        MoneyPickersTest.answer(bill, pick, 9, Shadows.shadowOf(goods).getResultIntent(), "农夫山泉");
        SalesBillTest.submit(bill, "保存本地");
        // Waits for exactly one type-1 bill in orderMain; the latest toast explains a timeout.
        SalesBillTest.waitFor(() -> "1".equals(local("select count(*) from orderMain where ordertypeid = 1")),
                ShadowToast::getTextOfLatestToast);
        assertEquals(Double.parseDouble(online("SELECT 零售价 FROM 商品单位 WHERE 商品ID = 12 AND 基本单位 = 1")),
                Double.parseDouble(local("select 单价 from orderGoodsList")), 0.001); // the price as the phone keeps it
        // Unchanged server count shows the bill stayed on the phone.
        assertEquals(before, online("SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'"));

        // back online: the screen the lx tile opens uploads the kept bill as posted
        BaseApplication.setOffline_mode(false);
        // Points HTTP calls at the live server for the upload.
        BaseApplication.setBaseHttp(server.address());
        // BaseFragmentActivity hosts the fragment named by the "className" extra.
        Intent lx = new Intent(context, BaseFragmentActivity.class)
                .putExtra("className", app.report.OrderUploadFragment.class.getCanonicalName());
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, lx).setup().get();
        // The fragment's views appear after setup, so wait for the sync button.
        SalesBillTest.waitFor(() -> screen.findViewById(com.fensatra.pro.R.id.sync) != null, () -> "");
        screen.findViewById(com.fensatra.pro.R.id.sync).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1); // 过账单
        // Confirms the choice; the sync then runs and reports in scrolResult.
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.widget.TextView result = screen.findViewById(com.fensatra.pro.R.id.scrolResult);
        // Waits for the completion text; a timeout prints the text shown.
        SalesBillTest.waitFor(() -> result.getText().toString().contains("同步完成"), result::getText);
        // Exactly one more posted sales bill than before the upload.
        assertEquals(result.getText().toString(), Integer.parseInt(before) + 1, Integer.parseInt(online(
                "SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'")));
        // The result names the newest sales bill's number and contains no "null".
        assertTrue(result.getText().toString(), result.getText().toString().contains("单据:" + online(
                "SELECT 单据编号 FROM 单据 WHERE 单据ID = (SELECT max(单据ID) FROM 单据 WHERE 单据类型ID = 1)")) && !result.getText().toString().contains("null"));
        // One detail row, the single goods picked.
        assertEquals("1", online("SELECT count(*) FROM 单据明细 WHERE 单据ID = (SELECT max(单据ID) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1)"));
        // the grid's 销售单 (its module right granted) opens the list of the sales bills kept offline
        androidx.recyclerview.widget.RecyclerView grid = screen.findViewById(com.fensatra.pro.R.id.order_list);
        // Position 0 of the grid is the 销售单 tile; its started intent must carry
        // SalesOrderFragment, and a missing intent fails with null rather than an exception.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent list = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("the list the tile opens", app.report.SalesOrderFragment.class.getCanonicalName(),
                list == null ? null : list.getStringExtra("className"));
    }
}
