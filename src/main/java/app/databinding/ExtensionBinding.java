/*
 * Wraps the footer part of an inflated layout. bind checks only footerView and then builds the
 * binding, whose constructor looks up the five money text views itself. getRoot and getView return
 * the same root LinearLayout.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.extension}, written by hand in the form of a generated one.
 */
public final class ExtensionBinding {
    private final LinearLayout rootView;

    public final LinearLayout footerView;
    public final TextView totalMoney;
    public final TextView totalDisMoney;
    public final TextView taxMoney;
    public final TextView gitsMoney;
    public final TextView costMoney;

    private ExtensionBinding(LinearLayout rootView, LinearLayout footerView) {
        this.rootView = rootView;
        this.footerView = footerView;
        // These five lookups are not checked, so each field is null when the layout lacks its id
        // and no exception is raised for it.
        this.totalMoney = rootView.findViewById(R.id.totalMoney);
        this.totalDisMoney = rootView.findViewById(R.id.totalDisMoney);
        this.taxMoney = rootView.findViewById(R.id.taxMoney);
        this.gitsMoney = rootView.findViewById(R.id.gitsMoney);
        this.costMoney = rootView.findViewById(R.id.costMoney);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /** The root view (the {@code moreinfo} part of fragment_detail). */
    public LinearLayout getView() {
        return rootView;
    }

    public static ExtensionBinding bind(View rootView) {
        // id keeps the last id tried, so the exception below can name the missing view; it is set
        // before the only break, so its initial 0 is never looked up.
        int id = 0;
        missingId: {
            id = R.id.footerView;
            View footerView = rootView.findViewById(id);
            if (footerView == null) {
                break missingId;
            }
            // This throws ClassCastException when the given root or the footerView is not a
            // LinearLayout.
            return new ExtensionBinding((LinearLayout) rootView,
                    (LinearLayout) footerView);
        }
        // getResourceName turns the id into its full package:type/name form for the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
