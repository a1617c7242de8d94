/*
 * Binds the policy layout. Both inflate overloads build the tree, and every instance is made by
 * bind, which finds four children by id in a fixed order and stores them with the LinearLayout
 * root. The field names follow the ids, except disagreeButton and agreeButton, which are read from
 * disagree and agree. A missing id stops binding with a NullPointerException naming that resource.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.policy}, written by hand in the form of a generated one.
 * agreeButton carries the id agree that PolicyDialogFragment.onClick tests.
 */
public final class PolicyBinding {
    private final LinearLayout rootView;

    public final TextView contentView;
    public final TextView policyText;
    public final Button disagreeButton;
    public final Button agreeButton;

    private PolicyBinding(LinearLayout rootView, TextView contentView, TextView policyText, Button disagreeButton, Button agreeButton) {
        this.rootView = rootView;
        this.contentView = contentView;
        this.policyText = policyText;
        this.disagreeButton = disagreeButton;
        this.agreeButton = agreeButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for a detached tree: no parent supplies layout params and nothing is attached.
     */
    public static PolicyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PolicyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.policy, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PolicyBinding bind(View rootView) {
        // Starts at 0 but is overwritten before the first lookup, so the failure path below reads
        // an id that was actually looked up.
        int id = 0;
        missingId: {
            id = R.id.contentView;
            View contentView = rootView.findViewById(id);
            if (contentView == null) {
                break missingId;
            }
            id = R.id.policyText;
            View policyText = rootView.findViewById(id);
            if (policyText == null) {
                break missingId;
            }
            id = R.id.disagree;
            View disagree = rootView.findViewById(id);
            if (disagree == null) {
                break missingId;
            }
            id = R.id.agree;
            View agree = rootView.findViewById(id);
            if (agree == null) {
                break missingId;
            }
            return new PolicyBinding((LinearLayout) rootView,
                    (TextView) contentView,
                    (TextView) policyText,
                    (Button) disagree,
                    (Button) agree);
        }
        // getResourceName gives the package:type/entry form of the id, used only to build the
        // error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
