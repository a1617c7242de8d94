/*
 * Robolectric tests of the app's background and information features. Before each test a fresh
 * ErpServer is started and an admin session is logged in against it, and the server is stopped
 * afterwards. Each test builds a screen or MyService through Robolectric and drives it by clicks,
 * lifecycle steps or direct calls. It then checks what was left behind: view text, recorded
 * analytics events, scheduled alarms, log lines, stored preferences, started activities and
 * services, or rows in the server's database. Results that arrive asynchronously are polled
 * through NewMainActivityTest.waitFor or flushed with ShadowLooper.idleMainLooper before they are
 * asserted.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import com.umeng.analytics.MobclickAgent;
import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** Background and info jobs: about, analytics, reminder alarm, push forwarding, traffic. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Created anew in setUp and stopped in tearDown, so every test works against its own server
     * and database.
     */
    private ErpServer server;
    private Context context;

    @Before
    public void setUp() {
        // The server must exist before the login, because loginAsAdmin takes it as its argument.
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server started in setUp never outlives its test.
        server.stop();
    }

    /** About asks Info.api and shows the stand-in's refused (ran out) authorization. */
    @Test
    public void aboutShowsTheRefusedAuthorization() throws Exception {
        AboutMe about = Robolectric.buildActivity(AboutMe.class).setup().get();
        TextView info = about.findViewById(R.id.authorize);
        // The authorization text arrives after a request to the server, so the test waits for the
        // view to be non-empty before reading it.
        NewMainActivityTest.waitFor(() -> info.getText().length() > 0);
        // The expected expiry date is one day before today, which is why the remaining-day count
        // in the text is -1.
        assertEquals("到期时间:" + LocalDate.now().minusDays(1) + ",剩余天数:-1", info.getText().toString());
    }

    /** A screen opened with extras records the analytics event "params" with them. */
    @Test
    public void screenExtrasAreRecordedAsAnalyticsEvent() {
        Intent intent = new Intent(context, AboutMe.class).putExtra("from", "settings");
        Robolectric.buildActivity(AboutMe.class, intent).setup();
        // Events are recorded as the event name followed by its extras map. The failure message
        // prints every recorded event, so a mismatch shows what was actually logged.
        assertTrue(MobclickAgent.getEvents().toString(), MobclickAgent.getEvents().contains("params {from=settings}"));
    }

    /** With MyService running, the app going to the background sets the 4-hour reminder that opens Login. */
    @Test
    public void backgroundSetsTheReminderAlarm() {
        // MyService is created before the screen and is never stopped, so it is present while the
        // screen goes through pause and stop.
        Robolectric.buildService(MyService.class).create().get();
        ActivityController<AboutMe> screen = Robolectric.buildActivity(AboutMe.class).setup();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // This baseline proves that the alarm checked below comes from backgrounding and was not
        // there from the start.
        assertEquals(null, alarms.getNextScheduledAlarm());
        // Taken before the stop call, so the trigger time, which is computed later, cannot fall
        // below this value plus the delay.
        long before = System.currentTimeMillis();
        screen.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 4 * 3600_000L is 14,400,000 ms, or four hours. The check is a lower bound because the
        // exact scheduling instant is not known.
        assertTrue(alarm.getTriggerAtMs() >= before + 4 * 3600_000L);
        // The alarm's PendingIntent keeps the Intent it wraps, and that Intent names the screen
        // the reminder opens.
        Intent opens = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Login.class.getName(), opens.getComponent().getClassName());
        // Bringing the screen back to the foreground must cancel the reminder, leaving no
        // scheduled alarm.
        screen.start();
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    /** A push notification's click and dismiss reach the push service through MyService. */
    @Test
    public void pushClickAndDismissAreForwarded() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Clearing the log first means the search below only sees lines written by the two
        // commands.
        ShadowLog.clear();
        // The action string decides between click and dismiss. The start ids 1 and 2 keep the two
        // commands distinct.
        service.onStartCommand(new Intent("com.fensatra.pro.provider.click").putExtra("message", new CPushMessage("m-1", "t", "c")), 0, 1);
        service.onStartCommand(new Intent("com.fensatra.pro.provider.delete").putExtra("message", new CPushMessage("m-2", "t", "c")), 0, 2);
        String log = ShadowLog.getLogsForTag("CloudPushService").toString();
        assertTrue(log, log.contains("clicked m-1") && log.contains("dismissed m-2"));
    }

    /** The traffic counters start at zero and roll over when the stored month has passed. */
    @Test
    public void trafficCountersStartAndRollOver() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Robolectric.buildService(MyService.class).create();
        JSONObject fresh = new JSONObject(prefs.getString("traffic", ""));
        assertEquals(0, fresh.getLong("monthwifi"));
        // 40 days is 3,456,000,000 ms. No month is longer than 31 days, so this timestamp always
        // lies in an earlier calendar month.
        long lastMonth = System.currentTimeMillis() - 40L * 24 * 3600_000L;
        // Each counter is non-zero (5 + 6 + 7 + 8 + 9 + 10 = 45 = total), so a reset to zero can
        // be seen.
        prefs.edit().putString("traffic", "{\"todaywifi\":5,\"todaymobile\":6,\"weekwifi\":7,\"weekmobile\":8,"
                + "\"monthwifi\":9,\"monthmobile\":10,\"total\":45,\"lastupdate\":" + lastMonth + "}").commit();
        // A second create reads the stored JSON, finds its month passed, and writes the reset
        // counters back.
        Robolectric.buildService(MyService.class).create();
        JSONObject rolled = new JSONObject(prefs.getString("traffic", ""));
        assertEquals(0, rolled.getLong("monthwifi"));
        assertEquals(0, rolled.getLong("total"));
        // The rolled-over record carries a new update time, later than the stored one.
        assertTrue(rolled.getLong("lastupdate") > lastMonth);
    }

    /**
     * Returns the first dialog that is showing and whose text contains part, or null. The waitFor
     * callers rely on the null result to keep polling.
     */
    private static android.app.Dialog dialogSaying(String part) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && NewMainActivityTest.dialogText(d).contains(part)) return d;
        return null;
    }

    /** The help link opens the app list page in a browser chooser. */
    @Test
    public void helpLinkOpensTheAppListPage() {
        ConnectSet set = Robolectric.buildActivity(ConnectSet.class).setup().get();
        set.findViewById(R.id.appList).performClick();
        Intent chooser = Shadows.shadowOf(set).getNextStartedActivity();
        // The help link is wrapped in a chooser, and the URL itself sits in the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(set.getString(R.string.appList), view.getDataString());
    }

    /** Update downloads GetAppSoft.api's package, then refuses to install one not signed like the app. */
    @Test
    public void updateDownloadsAndRefusesAForeignSignature() throws Exception {
        ConnectSet set = Robolectric.buildActivity(ConnectSet.class).setup().get();
        set.findViewById(R.id.update).performClick();
        // Flushes the main looper so that the confirmation dialog for the update is showing before
        // it is searched for.
        ShadowLooper.idleMainLooper();
        // android.R.id.button1 is the dialog's positive button.
        dialogSaying("是否重新下载服务端app进行安装").findViewById(android.R.id.button1).performClick();
        NewMainActivityTest.waitFor(() -> dialogSaying("已下载到") != null);
        // The regex keeps the text between 已下载到 and the next 。, which is the downloaded file's
        // path. (?s) lets . match across line breaks in the dialog text.
        java.io.File apk = new java.io.File(NewMainActivityTest.dialogText(dialogSaying("已下载到")).replaceAll("(?s).*已下载到(.*?)。.*", "$1"));
        assertEquals(22, apk.length());
        assertEquals("example_fx_1.0.apk", apk.getName()); // the app's own version (manifest versionName)
        dialogSaying("已下载到").findViewById(android.R.id.button1).performClick();
        NewMainActivityTest.waitFor(() -> dialogSaying("安装文件签名与当前应用不一致，无法安装") != null);
        // Because the signature check refuses the package, no installer activity may have been
        // started.
        assertEquals(null, Shadows.shadowOf(set).getNextStartedActivity());
    }

    /** Feedback text goes to the feedback service (pref feedbackserver: the stand-in) and the screen thanks and closes. */
    @Test
    public void feedbackReachesTheService() throws Exception {
        // Pointing feedbackserver at the test server makes the submission land in its database.
        // telnumber becomes the 电话 part of the stored text.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("feedbackserver", server.address()).putString("telnumber", "13800000000").commit();
        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        ((TextView) feedback.findViewById(R.id.content)).setText("离线下载很快");
        feedback.findViewById(R.id.sub).performClick();
        // The screen finishing is the only completion signal that the test waits on.
        NewMainActivityTest.waitFor(feedback::isFinishing);
        try (java.sql.ResultSet rs = server.db().createStatement().executeQuery("SELECT 内容 FROM 意见反馈")) {
            assertTrue(rs.next());
            // The stored row joins the phone and the typed text as 电话：<number> 意见：<content>.
            assertEquals("电话：13800000000 意见：离线下载很快", rs.getString(1));
        }
    }

    /** The authorization watch's reports reach every screen: a failure warns, an exit leads back to Login. */
    @Test
    public void authorizationWatchLogsOutOnExit() throws Exception {
        AboutMe about = Robolectric.buildActivity(AboutMe.class).setup().get();
        androidx.lifecycle.MutableLiveData<java.util.Map<String, Object>> watch = new androidx.lifecycle.MutableLiveData<>();
        ((BaseApplication) about.getApplication()).setLiveData((androidx.lifecycle.LiveData) watch);
        java.util.Map<String, Object> failed = new java.util.HashMap<>();
        failed.put("success", false);
        watch.setValue(failed);
        // setValue only queues the observer callbacks, so the looper is flushed before the warning
        // dialog is looked for.
        ShadowLooper.idleMainLooper();
        // The first failure report is counted in the warning text as 1次.
        assertNotNull(dialogSaying("授权校验失败1次"));
        java.util.Map<String, Object> exit = new java.util.HashMap<>();
        exit.put("exit", true);
        // The exit report's msg is the text that the logout dialog shows.
        exit.put("msg", "授权已在其他设备登录");
        watch.setValue(exit);
        ShadowLooper.idleMainLooper();
        // Confirming the dialog is what starts Login and stops MyService.
        dialogSaying("授权已在其他设备登录").findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(MyService.class.getName(), Shadows.shadowOf(about).getNextStoppedService().getComponent().getClassName());
    }

    /** Settings' share-the-app entry opens the app's download link in a browser chooser. */
    @Test
    public void shareAppLinkOpensTheDownloadPage() throws Exception {
        // The share link is fetched from printtokenserver, so it is pointed at the test server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("printtokenserver", server.address()).commit();
        NewMainActivity main = NewMainActivityTest.open();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_bar);
        nav.setSelectedItemId(R.id.menu_set);
        androidx.viewpager2.widget.ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The tab's view is read only once its fragment is resumed; before that, requireView may
        // fail.
        NewMainActivityTest.waitFor(() -> NewMainActivityTest.tabs(main).get(pager.getCurrentItem()).isResumed());
        NewMainActivityTest.tabs(main).get(pager.getCurrentItem()).requireView().findViewById(R.id.shareSoft).performClick();
        Intent chooser = null;
        // Drains every started activity and keeps the last chooser, because other screens may have
        // been started before it.
        for (Intent i; (i = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser = i;
        assertNotNull(chooser);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://share.example/s/app", view.getDataString());
    }
}
