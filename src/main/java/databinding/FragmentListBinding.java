/*
 * Binds the shared list screen from R.layout.fragment_list: a RecyclerView, a SmartRefreshLayout
 * and two container layouts. inflate builds the tree and passes its root to bind. bind looks up
 * four ids in order, casts each view and throws a NullPointerException naming the first one
 * absent. Callers then use the fields directly and attach getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * View binding of {@code R.layout.fragment_list}, written by hand in the form of a generated one.
 * refreshLayout is the same view as refresh (BluetoothDeviceListFragment reads it under that name).
 */
public final class FragmentListBinding {
    private final LinearLayout rootView;

    public final RecyclerView recyclerView;
    /**
     * Typed as SmartRefreshLayout from the imported refresh library, so the view under
     * R.id.refresh must be that class or bind throws ClassCastException.
     */
    public final SmartRefreshLayout refresh;
    public final SmartRefreshLayout refreshLayout;
    /**
     * containerLayout and layoutContainer come from two separate lookups under different ids, so
     * they are two distinct views, and the layout must define both.
     */
    public final LinearLayout containerLayout;
    public final LinearLayout layoutContainer;

    private FragmentListBinding(LinearLayout rootView, RecyclerView recyclerView, SmartRefreshLayout refresh, SmartRefreshLayout refreshLayout, LinearLayout containerLayout, LinearLayout layoutContainer) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.refresh = refresh;
        this.refreshLayout = refreshLayout;
        this.containerLayout = containerLayout;
        this.layoutContainer = layoutContainer;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates unattached so bind gets the layout's root, then adds it by hand. parent must be
     * non-null when attachToParent is true.
     */
    public static FragmentListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentListBinding bind(View rootView) {
        int id = 0;
        // Breaks out at the first absent view, with id naming it. Only when all four are found is
        // the binding built.
        missingId: {
            id = R.id.recyclerView;
            View recyclerView = rootView.findViewById(id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.refresh;
            View refresh = rootView.findViewById(id);
            if (refresh == null) {
                break missingId;
            }
            id = R.id.containerLayout;
            View containerLayout = rootView.findViewById(id);
            if (containerLayout == null) {
                break missingId;
            }
            id = R.id.layoutContainer;
            View layoutContainer = rootView.findViewById(id);
            if (layoutContainer == null) {
                break missingId;
            }
            return new FragmentListBinding((LinearLayout) rootView,
                    (RecyclerView) recyclerView,
                    (SmartRefreshLayout) refresh,
                    (SmartRefreshLayout) refresh,
                    (LinearLayout) containerLayout,
                    (LinearLayout) layoutContainer);
        }
        // Shows the missing id as its package:id/name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
