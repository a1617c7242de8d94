/*
 * Binds the two spinners of R.layout.layout_goods_cost, one for the cost method and one for the
 * serial number. inflate builds the tree and passes its root to bind. bind looks up both ids in
 * order, casts each view to Spinner and throws a NullPointerException naming the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.layout_goods_cost}, written by hand in the form of a generated one.
 */
public final class LayoutGoodsCostBinding {
    /**
     * bind casts its argument to LinearLayout, so the layout's top element must be one.
     */
    private final LinearLayout rootView;

    public final Spinner costMethodSpinner;
    public final Spinner serialNumSpinner;

    private LayoutGoodsCostBinding(LinearLayout rootView, Spinner costMethodSpinner, Spinner serialNumSpinner) {
        this.rootView = rootView;
        this.costMethodSpinner = costMethodSpinner;
        this.serialNumSpinner = serialNumSpinner;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates unattached so bind gets the layout's root, then adds it by hand. parent must be
     * non-null when attachToParent is true.
     */
    public static LayoutGoodsCostBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_goods_cost, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutGoodsCostBinding bind(View rootView) {
        int id = 0;
        // Each null lookup breaks out with id still naming that spinner; the constructor runs only
        // when both were found.
        missingId: {
            id = R.id.costMethodSpinner;
            View costMethodSpinner = rootView.findViewById(id);
            if (costMethodSpinner == null) {
                break missingId;
            }
            id = R.id.serialNumSpinner;
            View serialNumSpinner = rootView.findViewById(id);
            if (serialNumSpinner == null) {
                break missingId;
            }
            return new LayoutGoodsCostBinding((LinearLayout) rootView,
                    (Spinner) costMethodSpinner,
                    (Spinner) serialNumSpinner);
        }
        // Shows the missing id as its package:id/name rather than as a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
