package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import app.order.OrderDatabaseHelper;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import java.io.File;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** M1-M4, A9: the offline database downloaded from the stand-in, and work served from it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /** The file name NewMainActivity gives the offline database of erp01 (Call 103's key). */
    static final String DB_NAME = "erp01{3F2A9C1E-7B4D-4E21-9A0C-5D8E6B1F2A47}.db";
    private ErpServer server;
    private Context context;
    private MyService service;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("") == null ? context.getFilesDir() : context.getExternalFilesDir("");
        BaseApplication.setHelper(new OrderDatabaseHelper(context, new File(dir, DB_NAME)));
        service = Robolectric.buildService(MyService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MyService.class), service.onBind(new Intent(context, MyService.class)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void loop(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        loop(done, seconds, () -> "");
    }

    private static void loop(java.util.function.BooleanSupplier done, int seconds, java.util.function.Supplier<String> what) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out " + what.get());
    }

    private String local(String sql) {
        try (Cursor c = BaseApplication.getHelper().getReadableDatabase().rawQuery(sql, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
                sb.append(';');
            }
            return sb.toString();
        }
    }

    /** Runs a whole download through MyService (as the offline screen starts it) and waits for its end. */
    static String download(MyService service) throws InterruptedException {
        StringBuilder log = new StringBuilder();
        boolean[] end = {false};
        service.setOfflineListener((isEnd, num, msg) -> {
            synchronized (log) {
                log.append(num).append(':').append(msg).append('\n');
                if (num >= app.util.AppUtils.getSyncTables().size()) end[0] = true;
            }
        });
        assertTrue(service.startOfflineDownload(true));
        loop(() -> end[0], 60);
        return log.toString();
    }

    /** M2 (+M1): the offline screen's update button downloads every table; a second run fetches only changed rows. */
    @Test
    public void downloadFillsTheOfflineDatabase() throws Exception {
        ActivityOfflineManage activity = Robolectric.buildActivity(ActivityOfflineManage.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView state = activity.findViewById(R.id.offdata_state);
        assertEquals("离线数据状态:未下载", state.getText().toString());
        activity.findViewById(R.id.download).performClick();
        TextView log = activity.findViewById(R.id.scrollText);
        TextView button = activity.findViewById(R.id.download);
        loop(() -> state.getText().toString().endsWith("已完成") || state.getText().toString().endsWith("失败"), 60,
                () -> state.getText() + " / " + button.getText() + " / " + log.getText());
        assertEquals(log.getText().toString(), "离线数据状态:已完成", state.getText().toString());
        String goods = local("select s_id, 商品名称 from products order by s_id");
        StringBuilder online = new StringBuilder();
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery("select 商品ID, 商品名称 from 商品 order by 商品ID")) {
            while (rs.next()) online.append(rs.getString(1)).append(',').append(rs.getString(2)).append(';');
        }
        assertEquals(online.toString(), goods);
        assertTrue(local("select 用户名, 密码 from UserList").contains("admin,123456;"));

        // a goods renamed on the server: the next run takes that one row of products
        try (Statement st = server.db().createStatement()) {
            st.execute("UPDATE 商品 SET 商品名称 = '改名商品', editTime = 2 WHERE 商品ID = (SELECT max(商品ID) FROM 商品 WHERE 类别 = 0)");
        }
        String second = download(service);
        assertTrue(second, second.contains("下载第1页共1条完成"));
        assertTrue(local("select 商品名称 from products").contains("改名商品;"));
        assertEquals(online.toString().split(";").length, local("select s_id from products").split(";").length);
    }
}
