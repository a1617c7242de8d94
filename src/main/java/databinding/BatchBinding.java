/*
 * Binds the batch sheet's title, list and two buttons from R.layout.batch. inflate builds the tree
 * and passes its root to bind. bind looks up the four ids in order, casts each view and throws a
 * NullPointerException naming the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.batch}, written by hand in the form of a generated one.
 * addBatch carries the id add_batch that BatchSelectSheet.onClick tests.
 */
public final class BatchBinding {
    /**
     * bind casts its argument to LinearLayout, so the layout's top element must be one.
     */
    private final LinearLayout rootView;

    public final TextView title;
    public final RecyclerView recyclerView;
    public final Button addBatch;
    public final Button confirm;

    private BatchBinding(LinearLayout rootView, TextView title, RecyclerView recyclerView, Button addBatch, Button confirm) {
        this.rootView = rootView;
        this.title = title;
        this.recyclerView = recyclerView;
        this.addBatch = addBatch;
        this.confirm = confirm;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static BatchBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so bind receives the sheet's root and not the parent, then adds
     * it by hand. parent must be non-null when attachToParent is true.
     */
    public static BatchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.batch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BatchBinding bind(View rootView) {
        // Tracks the id being looked up, so the throw below can name whichever view was absent.
        int id = 0;
        missingId: {
            id = R.id.title;
            View title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }
            id = R.id.recyclerView;
            View recyclerView = rootView.findViewById(id);
            if (recyclerView == null) {
                break missingId;
            }
            // The field is addBatch, but the id looked up is add_batch, so the layout must keep
            // the underscore name.
            id = R.id.add_batch;
            View add_batch = rootView.findViewById(id);
            if (add_batch == null) {
                break missingId;
            }
            id = R.id.confirm;
            View confirm = rootView.findViewById(id);
            if (confirm == null) {
                break missingId;
            }
            return new BatchBinding((LinearLayout) rootView,
                    (TextView) title,
                    (RecyclerView) recyclerView,
                    (Button) add_batch,
                    (Button) confirm);
        }
        // Reached only by a break, with id holding the first id whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
