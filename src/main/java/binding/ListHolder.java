package binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import com.fensatra.pro.R;

/**
 * View binding of the {@code listContainer} part of {@code R.layout.activity}: the list it holds,
 * written by hand in the form of a generated one.
 */
public final class ListHolder {
    private final ViewGroup rootView;

    public final AbsListView listView;

    private ListHolder(ViewGroup rootView, AbsListView listView) {
        this.rootView = rootView;
        this.listView = listView;
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    /** The container itself. */
    public ViewGroup getView() {
        return rootView;
    }

    public static ListHolder bind(View rootView) {
        AbsListView listView = rootView.findViewById(R.id.containlist);
        if (listView == null) {
            throw new NullPointerException("Missing required view with ID: containlist");
        }
        return new ListHolder((ViewGroup) rootView, listView);
    }
}
