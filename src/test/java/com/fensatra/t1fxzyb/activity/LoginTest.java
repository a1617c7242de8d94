/*
 * Robolectric tests of the splash screen, the login screen, and the login calls made through
 * LoaderFactory against an ErpServer. setUp starts the server and opens the SharedPreferences file
 * the app reads, and tests seed it, and sometimes the 帐套 table, before opening Login. Helpers poll
 * the main looper and collect the visible texts of dialogs. Some tests go through the UI; others
 * send the calls directly and either read the answer or hand it to Login's private handler by
 * reflection.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.api.FormRequestBody;
import app.api.LoaderFactory;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import entry.SqlDataResponse;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** Start-up, login and the credentials check (Call 71), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ErpServer server;
    /**
     * The packageName_preferences file is the default SharedPreferences name, and tests write
     * policy, telnumber, Ztname and demoaddress keys into it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds in all. The main looper is idled before
     * each check so that posted callbacks have run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree. Empty TextViews are left
     * out, and texts are collected depth first in child order.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> dialogTexts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    private static boolean dialogShows(String text) {
        // Only the most recent dialog is checked, so an older dialog that is still showing does
        // not count.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && dialogTexts(d).contains(text);
    }

    private static Login openLogin() {
        // setup runs create, start and resume, and the idle then runs work posted during them,
        // such as the policy dialog.
        Login login = Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void splashOpensLogin() {
        InitLogin splash = Robolectric.buildActivity(InitLogin.class).setup().get();
        // Three seconds of looper time let the splash's delayed start of Login run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void policyAskedOnceAndRemembered() {
        // Removed, and committed synchronously, so the Login opened next finds no stored answer
        // and shows the policy dialog.
        prefs.edit().remove("policy").commit();
        Login first = openLogin();
        DialogFragment policy = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("policy");
        assertNotNull(policy);
        policy.getDialog().findViewById(R.id.agree).performClick();
        ShadowLooper.idleMainLooper();
        // Agreeing stores policy as true.
        assertTrue(prefs.getBoolean("policy", false));
        Login second = openLogin();
        // The stored true keeps a second Login from adding the policy fragment.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("policy"));
    }

    @Test
    public void emptyFieldsGetTheCodesMessages() {
        Login login = openLogin();
        assertEquals("示例应用 ver:1.0", ((TextView) login.findViewById(R.id.version)).getText().toString());
        // Each click checks the fields in order, book, then user name, then password, and the
        // toast names the first empty one.
        login.findViewById(R.id.login).performClick();
        assertEquals("请录入手机号或客户号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.ztname, TestSession.BOOK);
        login.findViewById(R.id.login).performClick();
        assertEquals("用户名不能够为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, "admin");
        login.findViewById(R.id.login).performClick();
        assertEquals("密码不能够为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorizationCodeAskedThenRefusedAndRefreshSendsCall1000() throws Exception {
        Login login = openLogin();
        type(login, R.id.ztname, TestSession.BOOK);
        type(login, R.id.username, "admin");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.login).performClick();
        // With no telnumber stored, login stops at the request for an authorization code.
        await(() -> dialogShows("请先录入授权码"));

        // Storing a phone number and book lets a new Login get past that request to the server's
        // authorization check.
        prefs.edit().putString("telnumber", "13800000000").putString("Ztname", TestSession.BOOK).commit();
        Login withCode = openLogin();
        type(withCode, R.id.ztname, TestSession.BOOK);
        type(withCode, R.id.username, "admin");
        type(withCode, R.id.password, "123456");
        withCode.findViewById(R.id.login).performClick();
        String info = withCode.getString(R.string.authorityInfo);
        await(() -> dialogShows(info));
        AlertDialog authDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(authDialog).toString(), dialogTexts(authDialog).contains("授权码无效：本服务器不提供授权"));
        // The 授权刷新 table records each refresh the server receives; it is empty before the button
        // is clicked.
        assertEquals(0, refreshes());
        authDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> dialogShows("刷新授权成功，请过2分钟后再重试"));
        assertEquals(1, refreshes());
        // No activity is started, so the refused authorization blocks login.
        assertNull(Shadows.shadowOf(withCode).getNextStartedActivity());
    }

    private int refreshes() throws Exception {
        // Locks on the server object, as the inserts in this class do, around direct database
        // access.
        synchronized (server) {
            try (ResultSet rs = server.db().createStatement().executeQuery("SELECT count(*) FROM 授权刷新")) {
                return rs.getInt(1);
            }
        }
    }

    @Test
    public void accountSetListComesFromZtList() throws Exception {
        synchronized (server) {
            // Adds two more account sets with different passwords and isBS values; the picker
            // below is still expected to offer one entry.
            server.db().createStatement().executeUpdate("INSERT INTO 帐套 (帐套标识, 帐套名称, 密码, isBS, fVersion, 客户端版本, 数据库GUID) VALUES"
                    + " ('erp02', '旧版帐套', '', 21, 0, '164000', 'g2'), ('erp03', '加密帐套', 'pw3', 22, 0, '164000', 'g3')");
        }
        Login login = openLogin();
        // The list Login asks for once its authorization code is accepted (doLogin -> queryTelAccount);
        // the licence stand-in never accepts one, so the answer is handed to Login's own handler here.
        AtomicReference<SqlDataResponse> answer = new AtomicReference<>();
        // Sends the same lookup as the login flow, keyed by the device UID and a phone number, and
        // any error fails the test.
        LoaderFactory.create(login, 3).lookupAccount(BaseApplication.getUID(), "13800000000")
                .subscribe(login.getLifecycle(), answer::set, e -> { throw new AssertionError(e); });
        await(() -> answer.get() != null);
        // The handler is private, so it is called by reflection with the answer the lookup
        // returned.
        Method loaded = Login.class.getDeclaredMethod("onOfflineAccountsLoaded", SqlDataResponse.class);
        loaded.setAccessible(true);
        loaded.invoke(login, answer.get());
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("示例商贸有限公司", list.getAdapter().getItem(0));
        // Selecting entry 0 and pressing the positive button copies the book name into the ztname
        // field.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("示例商贸有限公司", ((TextView) login.findViewById(R.id.ztname)).getText().toString());
    }

    @Test
    public void demoModeReachesMainScreen() throws Exception {
        prefs.edit().putString("demoaddress", server.address()).commit();
        synchronized (server) {
            server.db().createStatement().executeUpdate("INSERT INTO 帐套 (帐套标识, 帐套名称, 密码, isBS, fVersion, 客户端版本, 数据库GUID) VALUES"
                    + " ('DBZX_164000', '演示帐套', '', 22, 0, '164000', 'demo')");
        }
        Login login = openLogin();
        login.findViewById(R.id.demo).performClick();
        AtomicReference<Intent> next = new AtomicReference<>();
        // compareAndSet keeps the first intent taken, since getNextStartedActivity removes each
        // one it returns.
        await(() -> { next.compareAndSet(null, Shadows.shadowOf(login).getNextStartedActivity()); return next.get() != null; });
        assertEquals(NewMainActivity.class.getName(), next.get().getComponent().getClassName());
        assertEquals("http://" + server.address(), BaseApplication.getBaseHttp());
        assertTrue(BaseApplication.isDemo());
    }

    @Test
    public void backAsksToExit() {
        Login login = openLogin();
        login.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogShows("是否退出应用?"));
    }

    @Test
    public void call71AnswersLoginInfoForRightAndWrongPassword() throws Exception {
        Login login = openLogin();
        // The same user is checked with two passwords; 登录信息 carries the server's verdict.
        assertEquals("登录成功", loginInfo(login, "123456"));
        assertEquals("密码错误", loginInfo(login, "wrong"));
    }

    /** A Call the stand-in doesn't serve, or a wrong parameter count, gets the error envelope: requireSuccess() throws its message. */
    @Test
    public void wrongCallOrParameterCountGetsTheErrorEnvelope() throws Exception {
        Login login = openLogin();
        BaseApplication.setBookName(TestSession.BOOK);
        // An unknown call number must appear in the error text. Call 71 with two fields, where
        // loginInfo sends three, must also be refused with a non-empty message.
        assertTrue(refusal(login, 99999, new FormRequestBody("admin")).contains("99999"));
        assertTrue(refusal(login, 71, new FormRequestBody("admin", "123456")).length() > 0);
    }

    private String refusal(Login login, int call, FormRequestBody body) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The path is UID/book, and both the value and the error go into one reference so the wait
        // ends either way.
        LoaderFactory.create(login, 3).submitForm(BaseApplication.getUID() + '/' + BaseApplication.getBookName(), call, body)
                .subscribe(login.getLifecycle(), outcome::set, outcome::set);
        await(() -> outcome.get() != null);
        Object answer = outcome.get();
        // A transport error gives its message; otherwise requireSuccess on the envelope must throw
        // IllegalStateException, and a success fails the test.
        if (answer instanceof Throwable) return String.valueOf(((Throwable) answer).getMessage());
        try {
            ((SqlDataResponse) answer).requireSuccess();
        } catch (IllegalStateException refused) {
            return String.valueOf(refused.getMessage());
        }
        throw new AssertionError("answered as a success");
    }

    /** Call 71 as Login.loginWithCredentials sends it; 登录信息 as onLoginSuccess reads it. */
    private String loginInfo(Login login, String password) throws InterruptedException {
        // The book name is set first because it forms part of the path built on the next line.
        BaseApplication.setBookName(TestSession.BOOK);
        AtomicReference<SqlDataResponse> answer = new AtomicReference<>();
        LoaderFactory.create(login, 3).submitForm(BaseApplication.getUID() + '/' + BaseApplication.getBookName(), 71,
                        new FormRequestBody("admin", password, "164000"))
                .subscribe(login.getLifecycle(), answer::set, e -> { throw new AssertionError(e); });
        await(() -> answer.get() != null);
        // Reads 登录信息 from the first row; String.valueOf turns a missing value into "null".
        return String.valueOf(answer.get().toMapList().get(0).get("登录信息"));
    }
}
