/*
 * Drives the server-address screen against a stub server under Robolectric: an empty port is
 * rejected with 服务器地址错误 and nothing is saved, then the stub's own port is accepted, stored under
 * neturladd in the default shared preferences, and a reset intent is sent to a Login already
 * running with a typed username.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** ConnectSet tests the address with Test.api and saves it, then resets the Login under it; an address without a port gets the code's message. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSetTest {
    /**
     * Returns null when no dialog is showing or it has no standard message view, so awaitMessage
     * keeps polling instead of failing early.
     */
    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
     * round so results posted back from the address check get delivered; the final assert reports
     * the last message seen.
     */
    private static void awaitMessage(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(latestMessage()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(text, latestMessage());
    }

    @Test
    public void testsAndSavesTheServerAddress() throws Exception {
        ErpServer server = TestSession.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // Clearing neturladd first makes the later empty-string check prove the rejected
            // address was not saved, whatever earlier tests stored.
            prefs.edit().remove("neturladd").commit();
            // Login is started and given a username before ConnectSet so the reset can later be
            // seen clearing that field.
            org.robolectric.android.controller.ActivityController<Login> login =
                    Robolectric.buildActivity(Login.class, new Intent(context, Login.class)).setup();
            ((TextView) login.get().findViewById(R.id.username)).setText("admin");
            ConnectSet screen = Robolectric.buildActivity(ConnectSet.class, new Intent(context, ConnectSet.class)).setup().get();

            ((TextView) screen.findViewById(R.id.address)).setText("127.0.0.1");
            ((TextView) screen.findViewById(R.id.portnum)).setText("");
            screen.findViewById(R.id.saveadd).performClick();
            awaitMessage("服务器地址错误");
            assertEquals("", prefs.getString("neturladd", ""));

            ((TextView) screen.findViewById(R.id.portnum)).setText(String.valueOf(server.port()));
            screen.findViewById(R.id.saveadd).performClick();
            awaitMessage("已成功设置服务器地址");
            assertEquals(server.address(), prefs.getString("neturladd", ""));
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(Login.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("reset", false));
            // Login (under ConnectSet) is singleTask: the reset reaches the running Login's onNewIntent
            assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK,
                    context.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
            // Delivering the intent to the existing controller mimics singleTask routing; the
            // emptied username shows onNewIntent handled reset.
            login.newIntent(next);
            assertEquals("", ((TextView) login.get().findViewById(R.id.username)).getText().toString());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the stub server running.
            server.stop();
        }
    }
}
