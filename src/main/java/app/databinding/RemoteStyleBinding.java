/*
 * Binds the remote-style layout from a view tree built elsewhere. bind finds its two RadioGroup
 * children by id and keeps them with the LinearLayout root, or throws a NullPointerException
 * naming the first id it cannot find.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.remote_style}, written by hand in the form of a generated one.
 */
public final class RemoteStyleBinding {
    private final LinearLayout rootView;

    public final RadioGroup tabsLayout;
    public final RadioGroup radiosLayout;

    private RemoteStyleBinding(LinearLayout rootView, RadioGroup tabsLayout, RadioGroup radiosLayout) {
        this.rootView = rootView;
        this.tabsLayout = tabsLayout;
        this.radiosLayout = radiosLayout;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The only way to get an instance, as no inflate is offered. rootView must already be the
     * inflated LinearLayout root, and tabsLayout is checked before radiosLayout.
     */
    public static RemoteStyleBinding bind(View rootView) {
        int id = 0;
        missingId: {
            id = R.id.tabsLayout;
            View tabsLayout = rootView.findViewById(id);
            if (tabsLayout == null) {
                break missingId;
            }
            id = R.id.radiosLayout;
            View radiosLayout = rootView.findViewById(id);
            if (radiosLayout == null) {
                break missingId;
            }
            return new RemoteStyleBinding((LinearLayout) rootView,
                    (RadioGroup) tabsLayout,
                    (RadioGroup) radiosLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
