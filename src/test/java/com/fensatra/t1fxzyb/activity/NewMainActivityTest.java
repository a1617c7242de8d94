/*
 * Tests the main screen as it opens after an admin login against a local ErpServer: the settings
 * tab, the MyService start, logging out from Back, and the start-up chain that ends when the
 * licence check refuses. Each test gets a fresh server and login in setUp, and the server is
 * stopped in tearDown. The static helpers for waiting, reading dialog text and reaching the tabs
 * are also called from OfflineTest.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import com.fensatra.t1fxzyb.TestSession;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** The main screen opened behind the licence check with the session a login leaves. */
@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the cloud-print address is stored before any activity
        // in the test is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("printtokenserver", server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 600 times: each round drains the main looper, so results posted from background
     * threads are delivered, then checks the condition and sleeps 50 ms (600 × 50 ms = 30 s). A
     * condition already true returns after one idle with no sleep; otherwise an AssertionError
     * ends the test.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) { // ~30 s: a loaded machine answers slowly
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Dialogs without the standard message view give "", so callers can compare text without a
        // null check.
        return message == null ? "" : message.getText().toString();
    }

    /** Whether any dialog shown so far says text (the loading dialog comes and goes beside it). */
    public static boolean shown(String text) {
        // Checks every dialog shown during the test, not just the latest, because a loading dialog
        // may be shown after the one sought.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (dialogText(d).equals(text)) return true;
        return false;
    }

    /** Opens the main screen as the licence check would, and waits until its tabs are built. */
    public static NewMainActivity open() throws InterruptedException {
        // setup() takes the activity through create, start and resume, but the pager's adapter is
        // set later, so the wait ends only once the tabs exist.
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        androidx.viewpager2.widget.ViewPager2 pager = activity.findViewById(com.fensatra.pro.R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null);
        return activity;
    }

    public static java.util.List<androidx.fragment.app.Fragment> tabs(NewMainActivity activity) {
        androidx.viewpager2.widget.ViewPager2 pager = activity.findViewById(com.fensatra.pro.R.id.view_pager);
        // The adapter's fragment list is indexed like the pager, so get(pager.getCurrentItem())
        // gives the visible tab.
        return ((app.adapter.FragmentListAdapter) pager.getAdapter()).getFragments();
    }

    /** The settings tab opens SettingsFragment2 for an operator with sz. */
    @Test
    public void settingsTabOpens() throws Exception {
        NewMainActivity activity = open();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = activity.findViewById(com.fensatra.pro.R.id.bottom_navigation_bar);
        nav.setSelectedItemId(com.fensatra.pro.R.id.menu_set);
        // Runs the navigation listener, which switches the pager page.
        ShadowLooper.idleMainLooper();
        androidx.viewpager2.widget.ViewPager2 pager = activity.findViewById(com.fensatra.pro.R.id.view_pager);
        assertTrue(tabs(activity).get(pager.getCurrentItem()) instanceof app.report.SettingsFragment2);
        // The tab is checked by type before it is resumed; this wait fails after 30 s if it never
        // reaches resumed.
        waitFor(() -> tabs(activity).get(pager.getCurrentItem()).isResumed());
    }

    /** The main screen starts the foreground service MyService. */
    @Test
    public void startsMyService() throws Exception {
        NewMainActivity activity = open();
        // Consumes the first recorded startService intent, then builds the service from that same
        // intent and runs one start command to check it starts.
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        MyService running = Robolectric.buildService(MyService.class, service).create().startCommand(0, 1).get();
        assertNotNull(running);
    }

    /** Back asks to log out; confirming closes the main screen. */
    @Test
    public void backAsksToLogOut() throws Exception {
        NewMainActivity activity = open();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        String ask = activity.getString(com.fensatra.pro.R.string.logout_confirm);
        assertTrue(shown(ask));
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (dialogText(d).equals(ask)) d.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** Permissions, decimals, settings, offline db, server date, then Info.api's refusal leads back to Login. */
    @Test
    public void bootstrapEndsAtTheLicenceRefusal() throws Exception {
        // Unlike open(), this does not wait for tabs; it waits for the whole chain to start Login,
        // using peek so the intent stays queued.
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null
                && Login.class.getName().equals(Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        // After the chain: the "sz" right is granted, the print token is stored, the offline
        // database helper is set, and the latest dialog shows the refusal text, which is also the
        // failure message.
        assertTrue(activity.isAuthorized("sz"));
        assertEquals("yun-print-token-0001", app.api.PrinterCloudApi.PrinterCloudApiFactory.INSTANCE.getAccessToken());
        assertNotNull(BaseApplication.getHelper());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog), dialogText(dialog).contains("授权服务已到期"));
    }
}
