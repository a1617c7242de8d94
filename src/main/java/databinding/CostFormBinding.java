/*
 * Binds the cost and tax totals form from R.layout.cost_form: two amount fields, each with a
 * spinner. Only the three-argument inflate exists, so callers always say where the form is placed.
 * bind looks up the four ids in order and throws a NullPointerException naming the first one
 * absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatSpinner;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.cost_form}, written by hand in the form of a generated one.
 */
public final class CostFormBinding {
    private final LinearLayout rootView;

    public final EditText costTotalEt;
    /**
     * Typed as AppCompatSpinner, so the view under costspinner must be that class or a subclass,
     * or bind throws ClassCastException. The same holds for taxspinner.
     */
    public final AppCompatSpinner costspinner;
    public final EditText taxTotalEt;
    public final AppCompatSpinner taxspinner;

    private CostFormBinding(LinearLayout rootView, EditText costTotalEt, AppCompatSpinner costspinner, EditText taxTotalEt, AppCompatSpinner taxspinner) {
        this.rootView = rootView;
        this.costTotalEt = costTotalEt;
        this.costspinner = costspinner;
        this.taxTotalEt = taxTotalEt;
        this.taxspinner = taxspinner;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates unattached and adds the root by hand, so bind always gets the form's root. parent
     * must be non-null when attachToParent is true.
     */
    public static CostFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.cost_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CostFormBinding bind(View rootView) {
        int id = 0;
        // Each null lookup breaks out with id naming that view. The constructor runs only when all
        // four were found.
        missingId: {
            id = R.id.costTotalEt;
            View costTotalEt = rootView.findViewById(id);
            if (costTotalEt == null) {
                break missingId;
            }
            id = R.id.costspinner;
            View costspinner = rootView.findViewById(id);
            if (costspinner == null) {
                break missingId;
            }
            id = R.id.taxTotalEt;
            View taxTotalEt = rootView.findViewById(id);
            if (taxTotalEt == null) {
                break missingId;
            }
            id = R.id.taxspinner;
            View taxspinner = rootView.findViewById(id);
            if (taxspinner == null) {
                break missingId;
            }
            return new CostFormBinding((LinearLayout) rootView,
                    (EditText) costTotalEt,
                    (AppCompatSpinner) costspinner,
                    (EditText) taxTotalEt,
                    (AppCompatSpinner) taxspinner);
        }
        // Gives the missing id in package:id/name form rather than as a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
