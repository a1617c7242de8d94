package app.report;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.util.PrefsHelper;
import com.fensatra.t1fxzyb.TestSession;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.NewMainActivityTest;
import entry.ShowItemKeys;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** What the report tests share: the stand-in and session, tapping a home tile, following a start, reading a screen. */
public final class ReportKit {
    private ReportKit() {}

    static ErpServer begin() {
        ErpServer server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printtokenserver", server.address()).commit();
        return server;
    }

    static void sql(ErpServer server, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = server.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** Opens the main screen with these tiles on the home tab: type 1 (queries) and type 2 (reports). */
    public static NewMainActivity home(String queries, String reports) throws InterruptedException {
        PrefsHelper.getUserPreferences(RuntimeEnvironment.getApplication()).edit().putString("savehome",
                "{\"1\":\"[" + queries + "]\",\"2\":\"[" + reports + "]\"}").commit();
        return NewMainActivityTest.open();
    }

    /** Taps the tile "type:key" of the home tab and returns the screen its start opens. */
    public static Activity tap(NewMainActivity main, String typeKey) throws InterruptedException {
        HomeFragment tab = (HomeFragment) NewMainActivityTest.tabs(main).get(2);
        int pos = -1;
        for (int i = 0; i < tab.adapter.getItems().size(); i++) {
            ShowItemKeys k = tab.adapter.getItems().get(i);
            if (!k.isTitle() && typeKey.equals(k.getType() + ":" + k.getModelKey())) pos = i;
        }
        if (pos < 0) throw new AssertionError(typeKey + " not on the home tab");
        final int at = pos;
        tab.recyclerView.scrollToPosition(at);
        waitFor("tile " + typeKey, () -> {
            tab.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            tab.recyclerView.layout(0, 0, 480, 800);
            return tab.recyclerView.findViewHolderForAdapterPosition(at) != null;
        });
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { /* drop earlier starts */ }
        tab.recyclerView.findViewHolderForAdapterPosition(at).itemView.performClick();
        return follow(main);
    }

    /** Drops the starts made so far (they list app-wide), runs the action, and opens the screen it starts. */
    static Activity after(Activity from, Runnable action) throws InterruptedException {
        while (Shadows.shadowOf(from).getNextStartedActivity() != null) { /* drop earlier starts */ }
        action.run();
        return follow(from);
    }

    /** Drops the starts made so far, runs the action, and returns the start it makes (without opening it). */
    static Intent started(Activity from, Runnable action) throws InterruptedException {
        while (Shadows.shadowOf(from).getNextStartedActivity() != null) { /* drop earlier starts */ }
        action.run();
        Intent[] next = new Intent[1];
        waitFor("a start from " + from.getClass().getSimpleName(), () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null
                && !com.fensatra.t1fxzyb.activity.Login.class.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Taps row n (after the headers) of a list and opens the screen it starts. */
    static Activity row(Activity from, android.widget.ListView list, int n) throws InterruptedException {
        layout(list);
        int at = list.getHeaderViewsCount() + n;
        return after(from, () -> {
            View clickable = clickable(list.getChildAt(at - list.getFirstVisiblePosition()));
            if (clickable != null) clickable.performClick();
            else list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        });
    }

    /** The first view from v down that takes clicks (table rows take them on their cells). */
    static View clickable(View v) {
        if (v == null) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** Waits for the form's search button, and taps it. */
    static void search(Activity form) throws InterruptedException {
        View[] button = new View[1];
        waitFor("the search button", () -> {
            button[0] = form.findViewById(com.fensatra.pro.R.id.search);
            return button[0] != null && button[0].isShown();
        });
        button[0].performClick();
    }

    /** Waits for the next start the activity makes and opens that screen. */
    static Activity follow(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                        // the main screen's licence check (refused by the stand-in) goes back to Login on its own
                        && !com.fensatra.t1fxzyb.activity.Login.class.getName().equals(next[0].getComponent().getClassName()));
        return open(next[0]);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog == null || dialog.getWindow() == null ? "" : " (dialog: " + texts(dialog.getWindow().getDecorView()) + ")";
        throw new AssertionError("timed out waiting for " + what + shown + " toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the screen shows every text given (on screen, not clipped away); returns what it shows. */
    static String shows(Activity screen, String... wanted) throws InterruptedException {
        String[] seen = new String[1];
        try {
            waitFor(String.join(", ", wanted), () -> {
                layout(screen.getWindow().getDecorView());
                seen[0] = texts(screen.getWindow().getDecorView(), screen.getWindow().getDecorView());
                for (String w : wanted) if (!seen[0].contains(w)) return false;
                return true;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nscreen: " + seen[0]);
        }
        return seen[0];
    }

    /** Waits until the screen no longer shows the text. */
    static void gone(Activity screen, String text) throws InterruptedException {
        String[] seen = new String[1];
        try {
            waitFor(text + " gone", () -> {
                layout(screen.getWindow().getDecorView());
                seen[0] = texts(screen.getWindow().getDecorView());
                return !seen[0].contains(text);
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nscreen: " + seen[0]);
        }
    }

    /** Whether a dialog shown so far carries this text. */
    static boolean dialogSays(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && texts(d.getWindow().getDecorView()).contains(text)) return true;
        return false;
    }

    static String texts(View v) {
        return texts(v, null);
    }

    /** The visible texts under v; with a root, only those with a size in parents that have one (a zero-width column shows none). */
    static String texts(View v, View root) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && (root == null || onScreen(v, root)))
            out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i), root));
        return out.toString();
    }

    private static boolean onScreen(View v, View root) {
        for (View c = v; c != root; c = (View) c.getParent())
            if (c.getWidth() == 0 || c.getHeight() == 0) return false;
        return true;
    }

    /** The first view of the type from v down. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Lays a list out so its rows exist as views. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }
}
