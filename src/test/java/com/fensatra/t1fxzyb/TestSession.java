package com.fensatra.t1fxzyb;

import android.content.Context;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import entry.User;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import stub.ErpServer;

/**
 * The state the tests start from: the ERP server stand-in on a free loopback port with the app's
 * server setting pointed at it, and (behind the licence check, which the stand-in always refuses)
 * the session a successful login of the seed operator admin in account set erp01 leaves.
 */
public final class TestSession {
    public static final String BOOK = "erp01";

    private TestSession() {}

    /** Starts the stand-in and stores its address as the app's server (pref neturladd); a new server, no cached permissions. */
    public static ErpServer startServer() {
        ErpServer server = ErpServer.start(0);
        app.util.ConfigLoader.clearCaches();
        try { // FileProvider keeps its roots in a static map: each test has its own sandbox folders
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("neturladd", server.address()).putBoolean("policy", true).commit();
        return server;
    }

    /** Sets the session Login sets after Call 71 accepted admin (server address, UID, book, user). */
    public static void loginAsAdmin(ErpServer server) {
        BaseApplication.setDemoMode(false); // as Login's online login does
        BaseApplication.setOffline_mode(false); // the offline-mode box unticked
        BaseApplication.setBaseHttp(server.address());
        BaseApplication.setUID("test-device");
        BaseApplication.setBookName(BOOK);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("UserID", "1");
        row.put("职员ID", "1");
        row.put("职员名称", "王建国");
        row.put("用户名", "admin");
        row.put("部门ID", "1");
        row.put("机构ID", "1");
        BaseApplication.setUser(new User(row));
    }
}
