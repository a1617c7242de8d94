package binding;

import android.view.View;
import android.widget.AbsListView;
import com.fensatra.pro.R;

/**
 * View binding of the {@code listContainer} part of {@code R.layout.activity}: the list it holds,
 * written by hand in the form of a generated one.
 */
public final class ListHolder {
    private final View rootView;

    public final AbsListView listView;

    private ListHolder(View rootView, AbsListView listView) {
        this.rootView = rootView;
        this.listView = listView;
    }

    public View getRoot() {
        return rootView;
    }

    public AbsListView getListView() {
        return listView;
    }

    public static ListHolder bind(View rootView) {
        AbsListView listView = rootView.findViewById(R.id.containlist);
        if (listView == null) {
            throw new NullPointerException("Missing required view with ID: containlist");
        }
        return new ListHolder(rootView, listView);
    }
}
