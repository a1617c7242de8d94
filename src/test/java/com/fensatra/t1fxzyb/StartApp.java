package com.fensatra.t1fxzyb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/**
 * Not a test: starts the program the way a launcher does, inside Robolectric, with the ERP server
 * stand-in running and the app's server setting (pref neturladd) pointed at it. Follows the
 * start-up chain (splash, then the screen it opens), prints the visible texts of the screen
 * reached and writes target/screenshots/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ErpServer server = ErpServer.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().putString("neturladd", server.address()).commit();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) throw new AssertionError("no launcher activity in the manifest");
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            System.out.println("Started " + activity.getClass().getName() + " (stand-in server at " + server.address() + ")");
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                System.out.println("Reached " + activity.getClass().getName());
            }
            for (String text : Screens.visibleTexts(activity)) System.out.println("  " + text);
            System.out.println("Screenshot: " + Screens.screenshot(activity, "start").getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
