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
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("printtokenserver", server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A10: permissions, decimals, settings, offline db, server date, then Info.api's refusal leads back to Login. */
    @Test
    public void bootstrapEndsAtTheLicenceRefusal() throws Exception {
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null
                && Login.class.getName().equals(Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        assertTrue(activity.isAuthorized("sz"));
        assertEquals("yun-print-token-0001", app.api.PrinterCloudApi.PrinterCloudApiFactory.INSTANCE.getAccessToken());
        assertNotNull(BaseApplication.getHelper());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog), dialogText(dialog).contains("授权服务已到期"));
    }
}
