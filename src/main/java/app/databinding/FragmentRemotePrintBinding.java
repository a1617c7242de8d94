/*
 * Binds the views of the remote-print fragment layout. inflate builds the view tree and hands it
 * to bind, which looks up four child views by id and stores them with the root in one holder. If
 * any of those ids is missing, bind throws before a holder exists, so every public field is
 * non-null once construction succeeds.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.fragment_remote_print}, written by hand in the form of a generated one.
 */
public final class FragmentRemotePrintBinding {
    /**
     * Cast from the view passed to bind, so that view must be the layout's ScrollView root, or
     * bind fails with a ClassCastException.
     */
    private final ScrollView rootView;

    public final LinearLayout droplist;
    public final TextView address;
    public final TextView portnum;
    public final Button confirm;

    private FragmentRemotePrintBinding(ScrollView rootView, LinearLayout droplist, TextView address, TextView portnum, Button confirm) {
        this.rootView = rootView;
        this.droplist = droplist;
        this.address = address;
        this.portnum = portnum;
        this.confirm = confirm;
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static FragmentRemotePrintBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the parent only supplies layout params; attaching
        // is done below, and a true flag with a null parent fails at addView.
        View root = inflater.inflate(R.layout.fragment_remote_print, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRemotePrintBinding bind(View rootView) {
        // id is set before each lookup, so on a break it names the first missing view; with
        // droplist present and address absent, the message names address.
        int id = 0;
        missingId: {
            id = R.id.droplist;
            View droplist = rootView.findViewById(id);
            if (droplist == null) {
                break missingId;
            }
            id = R.id.address;
            View address = rootView.findViewById(id);
            if (address == null) {
                break missingId;
            }
            id = R.id.portnum;
            View portnum = rootView.findViewById(id);
            if (portnum == null) {
                break missingId;
            }
            id = R.id.confirm;
            View confirm = rootView.findViewById(id);
            if (confirm == null) {
                break missingId;
            }
            return new FragmentRemotePrintBinding((ScrollView) rootView,
                    (LinearLayout) droplist,
                    (TextView) address,
                    (TextView) portnum,
                    (Button) confirm);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
