/*
 * Binds a three-choice radio group from R.layout.type_group. The group is the layout's root view
 * itself, not a child. inflate builds the tree and passes the root to bind. bind looks up the
 * three buttons and throws a NullPointerException naming the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.type_group}, written by hand in the form of a generated one.
 */
public final class Holder {
    private final RadioGroup rootView;

    /**
     * No lookup fills group; bind passes rootView for both it and the private root, so
     * type_group's top element must be the RadioGroup or the cast throws.
     */
    public final RadioGroup group;
    public final RadioButton radioFirst;
    public final RadioButton radioSecond;
    public final RadioButton radioThird;

    private Holder(RadioGroup rootView, RadioGroup group, RadioButton radioFirst, RadioButton radioSecond, RadioButton radioThird) {
        this.rootView = rootView;
        this.group = group;
        this.radioFirst = radioFirst;
        this.radioSecond = radioSecond;
        this.radioThird = radioThird;
    }

    public RadioGroup getRoot() {
        return rootView;
    }

    public static Holder inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates unattached and adds the root by hand, so bind gets the group and not the parent.
     * parent must be non-null when attachToParent is true.
     */
    public static Holder inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.type_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static Holder bind(View rootView) {
        int id = 0;
        // Lookups run first to third and stop at the first null, with id naming that button for
        // the message below.
        missingId: {
            id = R.id.radioFirst;
            View radioFirst = rootView.findViewById(id);
            if (radioFirst == null) {
                break missingId;
            }
            id = R.id.radioSecond;
            View radioSecond = rootView.findViewById(id);
            if (radioSecond == null) {
                break missingId;
            }
            id = R.id.radioThird;
            View radioThird = rootView.findViewById(id);
            if (radioThird == null) {
                break missingId;
            }
            return new Holder((RadioGroup) rootView,
                    (RadioGroup) rootView,
                    (RadioButton) radioFirst,
                    (RadioButton) radioSecond,
                    (RadioButton) radioThird);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
