package app.util;

import android.view.View;
import android.widget.EditText;

import com.fensatra.pro.R;

/**
 * View binding of the {@code searchPartLayout} part of {@code R.layout.list_holder}: the search
 * input (also named searchInput / keywordEdit by the screens) and its action button, written by
 * hand in the form of a generated one.
 */
public final class SearchBinding {
    private final View rootView;

    public final EditText input;

    public final EditText searchInput;

    public final EditText keywordEdit;

    public final View actionView;

    private SearchBinding(View rootView, EditText input, View actionView) {
        this.rootView = rootView;
        this.input = input;
        this.searchInput = input;
        this.keywordEdit = input;
        this.actionView = actionView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SearchBinding bind(View rootView) {
        EditText input = rootView.findViewById(R.id.search_input);
        View actionView = rootView.findViewById(R.id.search_action);
        if (input == null || actionView == null) {
            throw new NullPointerException("Missing required view with ID: search_input or search_action");
        }
        return new SearchBinding(rootView, input, actionView);
    }
}
