/*
 * Inflates or wraps the bill's bottom bar and looks up its two buttons, exposing them as final
 * fields; inflate hands its result to bind, which throws rather than return a holder with a
 * missing button.
 */
package app.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.bill_bottom_bar} (the Reset / Print bar under a bill form),
 * written by hand in the form of a generated one.
 */
public final class MapValueSource {
    private final LinearLayout rootView;

    public final View reset;
    public final View print;

    private MapValueSource(LinearLayout rootView, View reset, View print) {
        this.rootView = rootView;
        this.reset = reset;
        this.print = print;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MapValueSource inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and then adding by hand returns the bar's own root
        // rather than the parent, which bind needs to cast to LinearLayout.
        View root = inflater.inflate(R.layout.bill_bottom_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MapValueSource bind(View rootView) {
        // id always holds the last id looked up, so the message names the first missing button:
        // reset when both are absent, print when only print is.
        int id = R.id.reset;
        View reset = rootView.findViewById(id);
        if (reset != null) {
            id = R.id.print;
            View print = rootView.findViewById(id);
            if (print != null) {
                // The root must be a LinearLayout, or this cast throws ClassCastException.
                return new MapValueSource((LinearLayout) rootView, reset, print);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
