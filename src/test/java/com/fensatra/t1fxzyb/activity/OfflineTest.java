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

/** The offline database downloaded from the stand-in, and work served from it. */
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

    private static String lastDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? "" : NewMainActivityTest.dialogText(d);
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

    /** The offline screen's update button downloads every table; a second run fetches only changed rows. */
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

    private static String online(ErpServer server, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i == 1 ? "" : ",").append(rs.getString(i));
                sb.append(';');
            }
        }
        return sb.toString();
    }

    private String ask(loader.DataLoader loader, int call, Object... args) throws InterruptedException {
        entry.SqlDataResponse[] out = {null};
        Throwable[] err = {null};
        loader.query(call, new app.api.FormRequestBody(args)).subscribe(service.getLifecycle(), r -> out[0] = r, e -> err[0] = e);
        loop(() -> out[0] != null || err[0] != null, 20);
        if (err[0] != null) throw new AssertionError("Call " + call, err[0]);
        StringBuilder sb = new StringBuilder();
        for (java.util.Map<String, String> row : out[0].toMapList()) sb.append(row).append(';');
        return sb.toString();
    }

    /** Goods, partner and stock queries of a loader of kind 2 are answered from the downloaded tables. */
    @Test
    public void queriesAnswerOffline() throws Exception {
        download(service);
        server.stop();
        loader.DataLoader offline = app.api.LoaderFactory.create(service, app.api.LoaderFactory.OFFLINE);
        server = ErpServer.start(0); // (for tearDown) a fresh stand-in: the answers below come from the phone
        String goods = ask(offline, 12, 20, 1, 0, "", 1, "", "", "", "0,1,2,3");
        for (String name : online(server, "SELECT 商品名称 FROM 商品 WHERE 类别 = 0 ORDER BY 商品编码").split(";"))
            assertTrue(goods, goods.contains("商品名称=" + name + ","));
        assertTrue(goods, goods.startsWith("{商品ID=11, 商品名称=青岛啤酒经典, s_ID=11, 编码=0101, 规格=500ml, 型号=JD500, 商品条码=6901035603171, 单位名称=瓶, 可用数量=516, 最近售价=5.2, 现存量=540"));
        String partner = ask(offline, 61, "", 0, 0, 0, 1, 1, 20, 0, 1, 3);
        assertTrue(partner, partner.startsWith("{往来单位ID=3, 往来单位编码=GY001, 名称=" + online(server, "SELECT 名称 FROM 往来单位 WHERE 往来单位ID = 3").replace(";", ",")));
        assertTrue(partner, partner.contains("此前应付=3600"));
        String stock = ask(offline, 164, 11, 2, 1, 0, "", 1, "", "", "", 0, 0, 0, 1);
        assertEquals("{可用数量=38};", stock);
    }

    /**
     * After a download and a restart with the server gone, Login in offline mode checks the operator against the
     * downloaded operators; the main screen's start-up, the goods list and the stock query are answered by the phone.
     */
    @Test
    public void offlineLoginUsesTheDownloadedOperators() throws Exception {
        GoodsStockTest.sql(server, "INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, '库存状况表', 1)");
        download(service);
        // the server's password changes after the download: the phone still knows the old one
        try (Statement st = server.db().createStatement()) {
            st.execute("UPDATE 操作员 SET 密码 = 'changed' WHERE 登录名 = 'admin'");
        }
        File db = BaseApplication.getHelper().getDatabaseFile();
        server.stop();
        server = ErpServer.start(0); // the cloud-print token's service only: the ERP address stays the stopped one
        // as an offline login left them: the box ticked, its database
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("telnumber", "13800000000").putString("DataBaseFile", db.getAbsolutePath())
                .putBoolean("offlinemode", true).putString("printtokenserver", server.address()).commit();
        // the app restarts: Login shows the box ticked and the app is offline, with no tick again
        Login login = restart(context);
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.offline_mode)).isChecked());
        assertTrue(BaseApplication.isOffMode());
        typeLogin(login, "wrong");
        loop(() -> NewMainActivityTest.shown("密码错误"), 20, OfflineTest::lastDialog);
        assertTrue(Shadows.shadowOf(login).getNextStartedActivity() == null);

        typeLogin(login, "123456");
        Intent main = mainStarted(login);
        assertEquals("admin", BaseApplication.getUserInfo().getUsername());
        assertEquals(TestSession.BOOK, BaseApplication.getBookName());

        // the start-up chain runs to its last step, Info.api, which only the (stopped) server answers
        cache.GlobalCache.allowFlags.clear();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class, main).setup().get();
        loop(() -> !cache.GlobalCache.allowFlags.isEmpty() && lastDialog().startsWith("Failed to connect"), 30, OfflineTest::lastDialog);
        assertTrue(home.isAuthorized("sz"));

        // the goods list asks the server first, then offers the offline data
        GoodsManage manage = GoodsStockTest.goodsList(null);
        loop(() -> lastDialog().equals("网络连接出现故障,是否使用离线数据"), 20, OfflineTest::lastDialog);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        java.util.List<String> goods = WarningsGoodsTest.rows(manage);
        assertEquals(goods.toString(), 4, goods.size());
        app.util.PrefsHelper.putUserValue(context, NowStockList.class.getName(), 7L);
        NowStockSearch search = Robolectric.buildActivity(NowStockSearch.class,
                new Intent(context, app.util.AppUtils.getActivityClasses().get("kc"))).setup().get();
        ((TextView) search.findViewById(R.id.goodsname)).setText("青岛");
        search.findViewById(R.id.search).performClick();
        Intent[] next = new Intent[1];
        loop(() -> (next[0] = Shadows.shadowOf(search).getNextStartedActivity()) != null, 20);
        java.util.List<String> stock = WarningsGoodsTest.rows(Robolectric.buildActivity(NowStockList.class, next[0]).setup().get());
        assertTrue(stock.toString(), stock.size() == 1 && stock.get(0).contains("青岛啤酒经典") && stock.get(0).contains("540"));
    }

    /** The app starts anew (no database open, the offline flag off, as in a new process) and Login opens. */
    static Login restart(Context context) {
        BaseApplication.setHelper(null);
        BaseApplication.setOffline_mode(false);
        ((BaseApplication) context).onCreate();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /** Logs admin into erp01 (typed: staging builds take the account number) with the password. */
    static void typeLogin(Login login, String password) {
        ((TextView) login.findViewById(R.id.ztname)).setText(TestSession.BOOK);
        ((TextView) login.findViewById(R.id.username)).setText("admin");
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Waits for Login to open the main screen; its intent. */
    static Intent mainStarted(Login login) throws InterruptedException {
        loop(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null, 20, OfflineTest::lastDialog);
        Intent main = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** The offline screen shows each table downloaded; reset drops them and shows the data as not downloaded. */
    @Test
    public void offlineScreenShowsAndResetsTheTables() throws Exception {
        download(service);
        ActivityOfflineManage activity = Robolectric.buildActivity(ActivityOfflineManage.class).setup().get();
        TextView state = activity.findViewById(R.id.offdata_state);
        loop(() -> "离线数据状态:已完成".equals(state.getText().toString()), 10);
        android.widget.GridView grid = activity.findViewById(R.id.tables_status);
        assertEquals(app.util.AppUtils.getSyncTables().size(), grid.getAdapter().getCount());
        assertEquals("products\tOK", grid.getAdapter().getItem(4));
        activity.findViewById(R.id.del).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        loop(() -> "删除成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10);
        assertEquals("离线数据状态:未下载", state.getText().toString());
        assertEquals("products\t未开始", grid.getAdapter().getItem(4));
        assertEquals("", local("select name from sqlite_master where name in ('products', 'tablesinfo')"));
    }
}
