/*
 * Binds the action_view layout, whose root is itself the type RadioGroup holding the allRadio and
 * normalRadio buttons. inflate builds the view, and bind looks up the two buttons. If either
 * button is absent, bind throws and names the first id it could not find.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.action_view}, written by hand in the form of a generated one.
 */
public final class ActionViewBinding {
    private final RadioGroup rootView;

    /**
     * The same object as rootView, since bind passes the root for both.
     */
    public final RadioGroup typeGroup;
    public final RadioButton allRadio;
    public final RadioButton normalRadio;

    private ActionViewBinding(RadioGroup rootView, RadioGroup typeGroup, RadioButton allRadio, RadioButton normalRadio) {
        this.rootView = rootView;
        this.typeGroup = typeGroup;
        this.allRadio = allRadio;
        this.normalRadio = normalRadio;
    }

    public RadioGroup getRoot() {
        return rootView;
    }

    public static ActionViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActionViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated unattached and added by hand only when asked, so parent must
        // not be null when attachToParent is true.
        View root = inflater.inflate(R.layout.action_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActionViewBinding bind(View rootView) {
        int id = 0;
        // id holds the last id looked up, so breaking out names the first missing view in the
        // error message.
        missingId: {
            id = R.id.allRadio;
            View allRadio = rootView.findViewById(id);
            if (allRadio == null) {
                break missingId;
            }
            id = R.id.normalRadio;
            View normalRadio = rootView.findViewById(id);
            if (normalRadio == null) {
                break missingId;
            }
            // The root is cast to RadioGroup and used twice, once as the root and once as
            // typeGroup.
            return new ActionViewBinding((RadioGroup) rootView,
                    (RadioGroup) rootView,
                    (RadioButton) allRadio,
                    (RadioButton) normalRadio);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
