package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.order.OrderDatabaseHelper;
import app.util.ConfigLoader;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** M4: a sales bill saved on the phone while offline, uploaded later from the 离线单据 (lx) screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class OfflineBillTest {
    private ErpServer server;

    @After
    public void tearDown() {
        BaseApplication.setOffline_mode(false);
        server.stop();
    }

    private String online(String sql) throws Exception {
        try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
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
        BaseApplication.setHelper(new OrderDatabaseHelper(context, new File(context.getFilesDir(), OfflineTest.DB_NAME)));
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MyService.class), service.onBind(new Intent(context, MyService.class)));
        OfflineTest.download(service);

        String before = online("SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'");
        // offline: the sales bill is kept on the phone only
        BaseApplication.setOffline_mode(true);
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        ConfigLoader.openBill(host, 1, "销售单", null);
        Intent[] billIntent = {null};
        SalesBillTest.waitFor(() -> (billIntent[0] = Shadows.shadowOf(host).getNextStartedActivity()) != null, () -> "");
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, billIntent[0]).setup().get();
        SalesBillTest.waitFor(() -> Screens.visibleTexts(bill).contains("往来单位"), () -> Screens.visibleTexts(bill));
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        SalesBillTest.addTwoLines(bill);
        SalesBillTest.submit(bill, "保存本地");
        SalesBillTest.waitFor(() -> "1".equals(local("select count(*) from orderMain where ordertypeid = 1")),
                ShadowToast::getTextOfLatestToast);
        assertEquals(before, online("SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'"));

        // back online: the screen the lx tile opens uploads the kept bill as posted
        BaseApplication.setOffline_mode(false);
        Intent lx = new Intent(context, BaseFragmentActivity.class)
                .putExtra("className", app.report.OrderUploadFragment.class.getCanonicalName());
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, lx).setup().get();
        SalesBillTest.waitFor(() -> screen.findViewById(com.fensatra.pro.R.id.sync) != null, () -> "");
        screen.findViewById(com.fensatra.pro.R.id.sync).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1); // 过账单
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.widget.TextView result = screen.findViewById(com.fensatra.pro.R.id.scrolResult);
        SalesBillTest.waitFor(() -> result.getText().toString().contains("同步完成"), result::getText);
        assertEquals(result.getText().toString(), Integer.parseInt(before) + 1, Integer.parseInt(online(
                "SELECT count(*) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1 AND 仓库ID = 1 AND 单据状态 = '已过账'")));
        assertEquals("2", online("SELECT count(*) FROM 单据明细 WHERE 单据ID = (SELECT max(单据ID) FROM 单据 WHERE 单据类型ID = 1 AND 往来单位ID = 1)"));
    }
}
