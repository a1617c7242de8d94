/*
 * Binds the two date text views of the filter_bottom layout. inflate creates the layout and passes
 * it to bind. bind looks up both views, fails on the first one missing and otherwise builds the
 * binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.filter_bottom}, written by hand in the form of a generated one.
 * startTime / endTime carry the ids starttime / endtime that BillFilterFragment4.onClick tests.
 */
public final class FilterBottomBinding {
    private final LinearLayout rootView;

    public final TextView startTime;
    public final TextView endTime;

    private FilterBottomBinding(LinearLayout rootView, TextView startTime, TextView endTime) {
        this.rootView = rootView;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FilterBottomBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with the parent but without attaching gives the root the parent's layout
        // params. The root is added by hand only when asked, and a null parent then fails in
        // addView.
        View root = inflater.inflate(R.layout.filter_bottom, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FilterBottomBinding bind(View rootView) {
        int id = 0;
        missingId: {
            // starttime is checked before endtime, so when both are missing the message names only
            // starttime.
            id = R.id.starttime;
            View starttime = rootView.findViewById(id);
            if (starttime == null) {
                break missingId;
            }
            id = R.id.endtime;
            View endtime = rootView.findViewById(id);
            if (endtime == null) {
                break missingId;
            }
            // The casts throw ClassCastException when the root is not a LinearLayout or either
            // date view is not a TextView.
            return new FilterBottomBinding((LinearLayout) rootView,
                    (TextView) starttime,
                    (TextView) endtime);
        }
        // getResourceName gives the full package:type/name of the last id tried, and the
        // NullPointerException carries it in its message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
